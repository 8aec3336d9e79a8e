/*
 * Describes one looks tab: its type, whether it is enabled, and the designer, tag set and display
 * name that go with it.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Set;

public class LookTabModel
{
	public enum LooksTabType
	{
		LooksTabTypeAll,
		LooksTabTypeTags,
		LooksTabTypeDesigner,
		LooksTabTypeUnkown
	}

	public String identifier;
	public LooksTabType tabType;
	public boolean enabled;
	public DesignerModel designer;
	public Set<String> tags;
	public String displayName;
}

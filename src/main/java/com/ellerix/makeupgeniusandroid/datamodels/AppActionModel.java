/*
 * Holds one app action; AppActionManager skips it when verb is Unknown, and maxDisplay 0 lifts its
 * display limit.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class AppActionModel
{	
	public enum Verb
	{
		Unknown,		
		Message,
	}	
	
	public boolean allowCancel;
	public String identifier;
	public int maxDisplay;
	public String okAction;
	public String text;
	public Verb verb;
}

/*
 * Holds a designer profile with its lessons and looks; DataModelManager indexes designers by
 * identifier.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;

public class DesignerModel
{
	public String about;
	public Date dateModified;
	public String identifier;
	public LessonModel[] lessons;
	public LookModel[] looks;
	public String name;
	public String thumbnail;
}

/*
 * Data holder for one lesson: its designer, sort order and the slides it shows.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;

public class LessonModel
{
	public Date dateModified;
	public String name;
	public DesignerModel designer;
	public String identifier;
	public int order;
	public LessonSlideModel slides[];
}

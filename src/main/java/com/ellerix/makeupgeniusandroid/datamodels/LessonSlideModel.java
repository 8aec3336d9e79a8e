/*
 * Data holder for one lesson slide, pairing a thumbnail with a video identifier.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class LessonSlideModel
{
	public String thumbnail;
	public String videoId;
}

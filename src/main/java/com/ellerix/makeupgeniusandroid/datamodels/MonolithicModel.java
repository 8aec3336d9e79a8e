/*
 * Top-level model bundling categories, looks, tech file lists, country, lessons and designers; the
 * downloader reads its techFiles.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class MonolithicModel
{
	public CategoryModel categories[];
	public LookModel looks[];
	public TechFilesModel techFiles;
	public CountryModel country;
	public LessonModel[] lessons;
	public DesignerModel[] designers;
}

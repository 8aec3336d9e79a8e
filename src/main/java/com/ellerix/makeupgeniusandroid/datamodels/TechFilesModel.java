/*
 * Lists the URLs of region and texture files, each split into png and imbin sets that the
 * downloader fetches into separate folders.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class TechFilesModel
{
	public String regionPngs[];
	public String regionImbins[];
	public String texturePngs[];
	public String textureImbins[];
}

/*
 * Holds a country's code, name and app data; DataModelManager compares codes to detect a country
 * switch.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class CountryModel
{
	public CountryAppDataModel appData;
	public String code;
	public String name;
}

/*
 * Holds the selectable countries together with a best-guess country code.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class CountriesModel
{
	public CountryModel[] availableCountries;
	public String bestGuessCountryCode;
	public String code;
	public String name;
}

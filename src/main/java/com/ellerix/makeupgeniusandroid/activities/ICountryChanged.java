/*
 * Declares a single no-argument callback, onCountryChanged, for implementers.
 */
package com.ellerix.makeupgeniusandroid.activities;

public interface ICountryChanged
{
    void onCountryChanged();
}

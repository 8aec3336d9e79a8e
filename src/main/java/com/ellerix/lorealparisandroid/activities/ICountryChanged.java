/*
 * Declares one no-argument callback method for implementers to provide.
 */
package com.ellerix.lorealparisandroid.activities;

public interface ICountryChanged {
    void onCountryChanged();
}

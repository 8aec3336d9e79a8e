package com.quarinix.jsbinding;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;

public interface JSinterceptor {


	public void cartBag(ArrayList<String> data, Activity activity, WebView mWebView);

	// methods to retrieve values from the webpage
	public void addQuantity(ArrayList<String> data, Activity activity);

	public void removeQuantity(ArrayList<String> data, Activity activity);

	// method to go to respective retailer when go to retailer button is clicked.
	public void goToRetailer(ArrayList<String> data, Activity activity, WebView mWebView);

	public void closeView(Activity activity);

	// method to remove an item
	public void removeItemFromCart(ArrayList<String> data, Activity activity, WebView mWebView);

	// method called when the item is out of stock
	public void showAlert(ArrayList<String> data, Activity activity);

	// method called when the page starts loading
	public void pageStartedLoading(Activity activity);

	// method called when the page fails to load
	public void pageFailedToLoading(Activity activity);

	// method that checks whether the device has enabled internet
	public void checkNetwork(Activity activity);
}

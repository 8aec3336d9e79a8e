/*
 * Hosts a WebView whose page calls native code by navigating to URLs that begin with "invoke".
 * init configures the view, installs the client and loads the page. The client splits each invoke
 * URL into a method name and colon-separated string arguments, then calls that method by
 * reflection on the handler object, looking up its class from the name given to init. Page starts
 * and load errors are passed to the handler the same way, through pageStartedLoading and
 * pageFailedToLoading.
 */
package com.quarinix.jsbinding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends Activity {
	Activity thisActivity;
	/**
	 * Shared by every callback and overwritten on each reflective lookup.
	 */
	Method method;
	WebView webView1;
	/**
	 * Fully qualified class name given to Class.forName; the handler object must be an instance of
	 * it, or invoke throws IllegalArgumentException, which is only printed.
	 */
	public String PackageName = "";

	public Object object;

	/*
	 * the following method is called when we add our webView to JSbinding we
	 * have to pass Url of webpage, webview, class name of the handler and the
	 * handler object
	 */
	public void init(WebView mWebview, String url, String packagepath, Object object) {
		// These fields are read by the client's callbacks, so they are set before loadUrl starts
		// navigation.
		webView1 = mWebview;
		thisActivity = this;
		PackageName = packagepath;
		this.object = object;

		// JavaScript must be on for the page to trigger invoke navigations.
		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Database
		webView1.getSettings().setDatabaseEnabled(true);
		webView1.getSettings().setDomStorageEnabled(true);
		// Other plugins
		webView1.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Allow access to files
		webView1.getSettings().setAllowFileAccess(true);
		// Zoom off
		webView1.getSettings().setBuiltInZoomControls(false);

		// Installed before loadUrl so the first page start and any invoke URL reach this client.
		webView1.setWebViewClient(new webViewClient());
		webView1.loadUrl(url);
	}

	class webViewClient extends WebViewClient {
		/*
		 * this method detects weather the URL of the page starts with the
		 * specified name spacing- 'invoke' and calls the named method on the
		 * handler object, if not it starts the page as usual
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isInvocation = false;
			if (url.startsWith("invoke")) {
				isInvocation = true;
				try {

					Class<?> c = Class.forName(PackageName);
					// Example: "invoke:cartBag:12:3" splits into four parts, giving the name
					// "cartBag" and the argument list ["12", "3"].
					String methodname = url.split(":")[1].trim();
					Log.e("methodname", url);
					// More than two parts means at least one argument; otherwise, as in
					// "invoke:closeView", only the overload taking an Activity is looked up.
					if (url.split(":").length - 2 > 0) {
						ArrayList<String> list = new ArrayList<String>();
						for (int j = 2; j < url.split(":").length; j++) {
							list.add(url.split(":")[j]);
						}
						// These three names get the WebView as well, matching their
						// three-parameter signatures in JSinterceptor.
						if (methodname.equals("goToRetailer") || methodname.equals("cartBag")
								|| methodname.equals("removeItemFromCart")) {
							method = c.getMethod(methodname, ArrayList.class, Activity.class, WebView.class);
							method.invoke(object, list, thisActivity, webView1);
						} else if (methodname.equals("outofstockAlert")) {
							Log.e("outofstockAlert if", methodname);
							method = c.getMethod("showAlert", ArrayList.class, Activity.class);
							method.invoke(object, list, thisActivity);
						} else {
							method = c.getMethod(methodname, ArrayList.class, Activity.class);
							method.invoke(object, list, thisActivity);
						}
					} else {
						method = c.getMethod(methodname, Activity.class);
						method.invoke(object, thisActivity);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// Returning true stops the WebView from trying to load the invoke URL itself.
				return isInvocation;
			} else {
				// URLs without the prefix get the default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		/*
		 * this method notifies the handler object when the page fails to load
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			try {
				// The handler is notified after the default error handling has run.
				Class<?> c = Class.forName(PackageName);
				method = c.getMethod("pageFailedToLoading", Activity.class);
				method.invoke(object, thisActivity);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Tells the handler each time a page starts loading, by the same reflective lookup as the
		 * error callback.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				Class<?> c = Class.forName(PackageName);
				method = c.getMethod("pageStartedLoading", Activity.class);
				method.invoke(object, thisActivity);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}
}

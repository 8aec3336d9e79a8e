/*
 * Bridges three UI callbacks, for load, error and close, from Java to a managed peer. Class
 * loading registers all three native methods in one table, and construction activates the managed
 * object. Each public callback forwards its arguments to its native counterpart in the same order.
 * The trailing Object argument of each callback passes through untouched. A list created on first
 * use holds references for the runtime until they are cleared.
 */
package mono.com.gigya.socialize.android.event;

public class GSUIListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.gigya.socialize.android.event.GSUIListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per callback. Each entry's signature must match its private native
		// declaration; for example, (ZLjava/lang/Object;)V describes the boolean and Object
		// parameters of n_onClose.
		__md_methods = 
			"n_onClose:(ZLjava/lang/Object;)V:GetGSUIClose_ZLjava_lang_Object_Handler:GigyaSDK.Android.Event.IGSUIListenerInvoker, GigyaSDK.Android\n" +
			"n_onError:(Lcom/gigya/socialize/GSResponse;Ljava/lang/Object;)V:GetGSUIError_Lcom_gigya_socialize_GSResponse_Ljava_lang_Object_Handler:GigyaSDK.Android.Event.IGSUIListenerInvoker, GigyaSDK.Android\n" +
			"n_onLoad:(Ljava/lang/Object;)V:GetGSUILoad_Ljava_lang_Object_Handler:GigyaSDK.Android.Event.IGSUIListenerInvoker, GigyaSDK.Android\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("GigyaSDK.Android.Event.IGSUIListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", GSUIListenerImplementor.class, __md_methods);
	}


	public GSUIListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == GSUIListenerImplementor.class)
			mono.android.TypeManager.Activate ("GigyaSDK.Android.Event.IGSUIListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onClose (boolean p0, java.lang.Object p1)
	{
		n_onClose (p0, p1);
	}

	private native void n_onClose (boolean p0, java.lang.Object p1);


	public void onError (com.gigya.socialize.GSResponse p0, java.lang.Object p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.gigya.socialize.GSResponse p0, java.lang.Object p1);


	public void onLoad (java.lang.Object p0)
	{
		n_onLoad (p0);
	}

	private native void n_onLoad (java.lang.Object p0);

	private java.util.ArrayList refList;
	/**
	 * refList stays null until the first reference arrives. Because ArrayList permits duplicates,
	 * adding the same object twice stores it twice.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

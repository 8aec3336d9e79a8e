/*
 * Forwards response callbacks from Java to a managed peer object. Loading the class registers its
 * one native method with the runtime, and the constructor creates the matching managed instance.
 * Each onGSResponse call hands its three arguments unchanged to that native method. The reference
 * list keeps objects reachable from this peer until the runtime clears them.
 */
package mono.com.gigya.socialize;

public class GSResponseListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.gigya.socialize.GSResponseListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI type signature and the
		// managed type that handles it. The empty final string closes the table.
		__md_methods = 
			"n_onGSResponse:(Ljava/lang/String;Lcom/gigya/socialize/GSResponse;Ljava/lang/Object;)V:GetOnGSResponse_Ljava_lang_String_Lcom_gigya_socialize_GSResponse_Ljava_lang_Object_Handler:GigyaSDK.Android.IGSResponseListenerInvoker, GigyaSDK.Android\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("GigyaSDK.Android.IGSResponseListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", GSResponseListenerImplementor.class, __md_methods);
	}


	public GSResponseListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == GSResponseListenerImplementor.class)
			mono.android.TypeManager.Activate ("GigyaSDK.Android.IGSResponseListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onGSResponse (java.lang.String p0, com.gigya.socialize.GSResponse p1, java.lang.Object p2)
	{
		n_onGSResponse (p0, p1, p2);
	}

	private native void n_onGSResponse (java.lang.String p0, com.gigya.socialize.GSResponse p1, java.lang.Object p2);

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, so a peer that never receives a reference allocates none.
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

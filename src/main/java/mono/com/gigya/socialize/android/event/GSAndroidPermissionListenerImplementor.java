/*
 * Relays permission-request results from Java to a managed peer object. The static block registers
 * the native callback once, when the class loads and before any instance exists. The constructor
 * then activates the managed counterpart for this exact class. onAndroidPermissionsResult passes
 * both arrays straight to the native method, so the managed side sees the same array objects.
 */
package mono.com.gigya.socialize.android.event;

public class GSAndroidPermissionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.gigya.socialize.android.event.GSAndroidPermissionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature ([Ljava/lang/String;[I)V must match the native method declared below: a
		// String array and an int array, returning void.
		__md_methods = 
			"n_onAndroidPermissionsResult:([Ljava/lang/String;[I)V:GetOnAndroidPermissionsResult_arrayLjava_lang_String_arrayIHandler:GigyaSDK.Android.Event.IGSAndroidPermissionListenerInvoker, GigyaSDK.Android\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("GigyaSDK.Android.Event.IGSAndroidPermissionListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", GSAndroidPermissionListenerImplementor.class, __md_methods);
	}


	/**
	 * Activate receives an empty signature and an empty argument array, which matches this
	 * constructor taking no arguments.
	 */
	public GSAndroidPermissionListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == GSAndroidPermissionListenerImplementor.class)
			mono.android.TypeManager.Activate ("GigyaSDK.Android.Event.IGSAndroidPermissionListenerImplementor, GigyaSDK.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAndroidPermissionsResult (java.lang.String[] p0, int[] p1)
	{
		n_onAndroidPermissionsResult (p0, p1);
	}

	private native void n_onAndroidPermissionsResult (java.lang.String[] p0, int[] p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing leaves the list allocated, so later additions reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

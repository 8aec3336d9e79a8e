/*
 * Forwards application background and foreground notifications from Java to a managed listener
 * peer. Loading the class registers two native methods once, and construction then activates the
 * managed object. The background callback takes no arguments. The foreground callback takes a
 * boolean and an int and passes them to native code without interpreting them. A reference list
 * lets the runtime keep objects reachable through this peer.
 */
package mono.com.mstv.factorics.appstate;

public class AppStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.fenbenor.primo.appstate.AppStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry ends with a newline. In the foreground entry, (ZI)V describes the boolean and
		// int parameters of n_onApplicationDidEnterForeground, returning void.
		__md_methods = 
			"n_onApplicationDidEnterBackground:()V:GetOnApplicationDidEnterBackgroundHandler:Com.Mstv.Factorics.Appstate.IAppStateListenerInvoker, PrimoScanAndroid\n" +
			"n_onApplicationDidEnterForeground:(ZI)V:GetOnApplicationDidEnterForeground_ZIHandler:Com.Mstv.Factorics.Appstate.IAppStateListenerInvoker, PrimoScanAndroid\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("Com.Mstv.Factorics.Appstate.IAppStateListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", AppStateListenerImplementor.class, __md_methods);
	}


	public AppStateListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == AppStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Mstv.Factorics.Appstate.IAppStateListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onApplicationDidEnterBackground ()
	{
		n_onApplicationDidEnterBackground ();
	}

	private native void n_onApplicationDidEnterBackground ();


	public void onApplicationDidEnterForeground (boolean p0, int p1)
	{
		n_onApplicationDidEnterForeground (p0, p1);
	}

	private native void n_onApplicationDidEnterForeground (boolean p0, int p1);

	private java.util.ArrayList refList;
	/**
	 * Adding the same object twice stores it twice, and monodroidClearReferences releases every
	 * stored reference at once.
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

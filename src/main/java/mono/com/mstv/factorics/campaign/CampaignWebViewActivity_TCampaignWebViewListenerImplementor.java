/*
 * Notifies a managed peer when the campaign web view activity closes. The single native callback
 * takes no arguments and returns nothing. It is registered when the class loads, under a managed
 * type name in which '+' marks a nested type. Construction activates that managed peer only when
 * the instance is exactly this class.
 */
package mono.com.mstv.factorics.campaign;

public class CampaignWebViewActivity_TCampaignWebViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.fenbenor.primo.campaign.CampaignWebViewActivity.TCampaignWebViewListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The ()V signature matches n_onCampaignWebViewActivityClosed, which takes no parameters
		// and returns void.
		__md_methods = 
			"n_onCampaignWebViewActivityClosed:()V:GetOnCampaignWebViewActivityClosedHandler:Com.Mstv.Factorics.Campaign.CampaignWebViewActivity/ITCampaignWebViewListenerInvoker, PrimoScanAndroid\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("Com.Mstv.Factorics.Campaign.CampaignWebViewActivity+ITCampaignWebViewListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", CampaignWebViewActivity_TCampaignWebViewListenerImplementor.class, __md_methods);
	}


	public CampaignWebViewActivity_TCampaignWebViewListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == CampaignWebViewActivity_TCampaignWebViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Mstv.Factorics.Campaign.CampaignWebViewActivity+ITCampaignWebViewListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onCampaignWebViewActivityClosed ()
	{
		n_onCampaignWebViewActivityClosed ();
	}

	private native void n_onCampaignWebViewActivityClosed ();

	private java.util.ArrayList refList;
	/**
	 * Objects added here stay reachable through this instance until monodroidClearReferences runs.
	 * Clearing before any addition does nothing, because refList is still null.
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

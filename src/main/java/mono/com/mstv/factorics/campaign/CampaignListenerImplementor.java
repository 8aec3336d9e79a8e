/*
 * Passes campaign events from Java to a managed peer. One event is a new campaign with two ints
 * and a boolean flag; the other is a new push link. The static initializer registers both native
 * methods against the managed implementor type when the class loads. The constructor activates the
 * managed instance only when the object is exactly this class. Both callbacks forward their
 * arguments as received.
 */
package mono.com.mstv.factorics.campaign;

public class CampaignListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.fenbenor.primo.campaign.CampaignListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signatures name the campaign and link classes by their JNI paths. Renaming or moving
		// either Java class would require updating these strings to match the native declarations
		// below.
		__md_methods = 
			"n_onNewCampaign:(Lcom/fenbenor/primo/handshake/TCampaign;IIZ)V:GetOnNewCampaign_Lcom_fenbenor_factorics_handshake_TCampaign_IIZHandler:Com.Mstv.Factorics.Campaign.ICampaignListenerInvoker, PrimoScanAndroid\n" +
			"n_onNewPushLink:(Lcom/fenbenor/primo/handshake/Link;)V:GetOnNewPushLink_Lcom_fenbenor_factorics_handshake_Link_Handler:Com.Mstv.Factorics.Campaign.ICampaignListenerInvoker, PrimoScanAndroid\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("Com.Mstv.Factorics.Campaign.ICampaignListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", CampaignListenerImplementor.class, __md_methods);
	}


	public CampaignListenerImplementor () throws java.lang.Throwable
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == CampaignListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Mstv.Factorics.Campaign.ICampaignListenerImplementor, PrimoScanAndroid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Arguments keep their declared order. The two ints and the boolean must stay in the order the
	 * registered signature (IIZ) gives.
	 */
	public void onNewCampaign (com.fenbenor.primo.handshake.TCampaign p0, int p1, int p2, boolean p3)
	{
		n_onNewCampaign (p0, p1, p2, p3);
	}

	private native void n_onNewCampaign (com.fenbenor.primo.handshake.TCampaign p0, int p1, int p2, boolean p3);


	public void onNewPushLink (com.fenbenor.primo.handshake.Link p0)
	{
		n_onNewPushLink (p0);
	}

	private native void n_onNewPushLink (com.fenbenor.primo.handshake.Link p0);

	private java.util.ArrayList refList;
	/**
	 * refList is created on first use and holds references until monodroidClearReferences empties
	 * it.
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

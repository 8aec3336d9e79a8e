/*
 * Converts a look identifier to and from a versioned JSON string. metadataString writes the
 * Version and LookId keys, and metadataWithContextString reads them back, accepting only version
 * 1. Both directions return null instead of throwing on bad input.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import android.util.Log;

import org.json.JSONObject;

public class MesContextMetadata
{
	// statics
	private static int MesContextMetadataVersion1 = 1;
	private static int MesContextMetadataVersionCurrent = MesContextMetadataVersion1;
	private static final String MesContextMetadataVersionKey = "Version";
	private static final String MesContextMetadataLookIdKey = "LookId";
	private static String TAG = MesContextMetadata.class.getSimpleName();
	
	// ivars
	public String lookId;
	
	/**
	 * A null look id gives null, not an object with an empty id.
	 */
	public static MesContextMetadata metadataWithLookId(String lookId)
	{
		MesContextMetadata metadata = null;
		if (lookId != null)
		{
			metadata = new MesContextMetadata();
			metadata.lookId = lookId;
		}
		return metadata;
	}

	/**
	 * Null input, malformed JSON or a missing key is caught and returns null. A well-formed string
	 * with Version 2 is logged as unsupported and also returns null.
	 */
	static public MesContextMetadata metadataWithContextString(String contextString)
	{
		MesContextMetadata metadata = null;
		try
		{
			JSONObject dict = new JSONObject(contextString);

			int version = dict.getInt(MesContextMetadataVersionKey);
			if (version == MesContextMetadataVersion1)
			{
				metadata = new MesContextMetadata();
				metadata.lookId = dict.getString(MesContextMetadataLookIdKey);
			}
			else
			{
				Log.e(TAG, "Error parsing context metadata: Unsupported metadata version " + version);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			metadata = null;
		}
		return metadata;
	}
	
	/**
	 * Returns null when lookId is null; lookId abc yields a JSON object with Version 1 and LookId
	 * abc.
	 */
	public String metadataString()
	{
		
		String metadataString = null;
		if (lookId != null)
		{
			try
			{
				JSONObject dict = new JSONObject();
				dict.put(MesContextMetadataVersionKey, MesContextMetadataVersionCurrent);
				dict.put(MesContextMetadataLookIdKey, lookId);
				
				metadataString = dict.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return metadataString;
	}
	


}

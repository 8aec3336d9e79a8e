/*
 * Reports recognised barcodes and images to Primo after running the superclass handlers. Each
 * callback builds a tag and JSON parameters and sends only when both identifying fields are
 * non-empty. The last sent tag and time are shared by both callbacks, so a new tag passes at once
 * while a repeat waits five seconds.
 */
package com.raldabex.core;

import android.content.Context;
import android.util.Log;

import com.fenbenor.primo.Primo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrimoScan extends Raldabex {

	private static final String TAG_BARCODE = "barcode_recognised";
	private static final String TAG_IMAGE = "image_recognised";
	private static final Long DELAY_BETWEEN_SAME_TAG = 5 * 1000L;

	private String mLastSentTag = "";
    private Long mLastSentDate = 0L;

	private Context mContext;
	
	public PrimoScan(final Context context) {
		mContext = context;
	}
	
	/**
	 * Example: a tag sent at t=0 is blocked at t=3000 ms and allowed again at t=5000 ms; an empty
	 * tag always passes.
	 */
	private boolean shouldReportToPrimo(final String tag) {
		return tag.isEmpty() || !mLastSentTag.equals(tag) || ((new Date()).getTime() - mLastSentDate) >= DELAY_BETWEEN_SAME_TAG;
	}
	
	@Override
	void onRecognizedBarcode(RecognitionResult r, boolean isFromVideo) {
		super.onRecognizedBarcode(r, isFromVideo);
		if (r.error == null) {
			final BarcodeUtils.BarcodeResult[] barcodes = (BarcodeUtils.BarcodeResult[])r.data;
			// Only the first barcode of a multi-barcode result is reported.
			if (barcodes.length > 0) {
				final BarcodeUtils.BarcodeResult barcode = barcodes[0];
				String tag = TAG_BARCODE;
				try {
					final JSONObject params = new JSONObject();
					if (barcode.type != null && !barcode.type.isEmpty()) {
						tag += "_" + barcode.type;
						params.put("barcodeType", barcode.type);
						if (barcode.data != null && !barcode.data.isEmpty()) {
							params.put("value", barcode.data);
							tag += "_" + barcode.data;
							if (shouldReportToPrimo(tag)) {
								Primo.trackEvent(mContext, tag, params);
		                        // Tag and time change only after a send, so suppressed repeats do
		                        // not extend the window.
		                        mLastSentDate = (new Date()).getTime();
								mLastSentTag = tag;
								Log.d(tag, "onRecognizedImage: " + params.toString());
							}
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	void onRecognizedImage(RecognitionResult r, boolean isFromVideo) {
		super.onRecognizedImage(r, isFromVideo);
		if (r.error == null && r.data != null && !((String)r.data).isEmpty()) {
			String tag = TAG_IMAGE;
			try {
				final JSONObject params = new JSONObject();
				if (r.tag != null && !r.tag.isEmpty()) {
					// The image id goes into the parameters but not the tag, so images sharing a
					// tag are throttled together whatever their ids.
					tag += "_tag_" + r.tag;
					params.put("imageTag", r.tag);
					if (r.id != null && !r.id.isEmpty()) {
						params.put("imageId", r.id);
						if (shouldReportToPrimo(tag)) {
							Primo.trackEvent(mContext, tag, params);
							mLastSentDate = (new Date()).getTime();
							mLastSentTag = tag;
							Log.d(tag, "onRecognizedImage: " + params.toString());
						}
					}
				}
			} catch (JSONException e) {
    			e.printStackTrace();
			}
		}
	}

}

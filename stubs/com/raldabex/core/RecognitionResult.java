// Stand-in for the Raldabex recognition SDK (not served): one recognition's outcome as the SDK
// hands it to its subclass hooks. data is a BarcodeUtils.BarcodeResult[] for barcodes and the
// recognised image's name (a String) for images; error is null when recognition ran.
package com.raldabex.core;

public class RecognitionResult {
    public Exception error;
    public Object data;
    public String tag;
    public String id;
}

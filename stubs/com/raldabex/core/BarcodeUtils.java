// Stand-in for the Raldabex recognition SDK (not served): barcode reading, done for real with
// zxing (core 3.5.4) over an image's ARGB pixels.
package com.raldabex.core;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeUtils {

    /** One barcode found: its symbology (zxing's format name, e.g. "EAN_13") and its text. */
    public static class BarcodeResult {
        public String type;
        public String data;

        BarcodeResult(String type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    /** Every barcode in the image (width x height ARGB pixels, row by row); none gives an empty array. */
    static BarcodeResult[] decode(int[] argb, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
        Result[] found;
        try {
            found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            return new BarcodeResult[0];
        }
        BarcodeResult[] results = new BarcodeResult[found.length];
        for (int i = 0; i < found.length; i++) {
            results[i] = new BarcodeResult(found[i].getBarcodeFormat().name(), found[i].getText());
        }
        return results;
    }
}

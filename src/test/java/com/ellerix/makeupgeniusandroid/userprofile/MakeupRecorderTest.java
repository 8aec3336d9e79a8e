package com.ellerix.makeupgeniusandroid.userprofile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NEW watermark: recent looks and shades are new until applied once, and that is remembered. */
@RunWith(RobolectricTestRunner.class)
public class MakeupRecorderTest {

    @Test
    public void applyingALookEndsNewForTheLookAndItsShadesAcrossRestarts() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        DataModelManager data = app.getDataModelManager();
        LookModel look = data.getLookById("look-red-carpet");
        ProductVariantModel shade = look.productVariants[0];
        ProductVariantModel otherShade = data.getProductVariantById("v-eye-gold");
        // Modified an hour ago, well within NEW_MAKEUP_PERIOD; the catalogue's own dates are years old.
        Date recent = new Date(System.currentTimeMillis() - 3600 * 1000L);
        look.dateModified = recent;
        shade.dateModified = recent;
        otherShade.dateModified = recent;
        MakeupRecorder recorder = app.getMakeupRecorder();
        assertTrue(recorder.isNewLook(look));
        assertTrue(recorder.isNewVariant(shade));
        assertTrue(recorder.isNewProduct(shade.product));

        app.getLooksManager().applyLook(look);

        assertFalse(recorder.isNewLook(look));
        assertFalse(recorder.isNewVariant(shade));
        assertTrue(recorder.isNewVariant(otherShade));
        // A new recorder reads the applied ids back from its file.
        assertFalse(new MakeupRecorder().isNewLook(look));

        // Past the period nothing is new, applied or not.
        otherShade.dateModified = new Date(System.currentTimeMillis() - (LOrealParisAndroidConstants.NEW_MAKEUP_PERIOD + 60) * 1000L);
        assertFalse(recorder.isNewVariant(otherShade));
    }
}

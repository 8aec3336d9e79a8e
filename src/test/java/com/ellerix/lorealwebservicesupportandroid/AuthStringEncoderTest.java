/*
 * Checks the Authorization token that AuthStringEncoder builds by recomputing it separately: an
 * HMAC-SHA256 over the verb, date, path and content hash, keyed with the secret, Base64-encoded
 * and prefixed with "IM " and the key id. getIso8601Date is read after getToken, so the assertions
 * rely on it giving the same date the token was signed with.
 */
package com.ellerix.lorealwebservicesupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthStringEncoderTest {

    /**
     * Reference signer. Secret and message are both taken as UTF-8 bytes, and the raw MAC output
     * is Base64-encoded with padding by the standard java.util encoder.
     */
    private static String sign(String value, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void tokenSignsVerbDatePathFromApiAndContentHash() throws Exception {
        AuthStringEncoder encoder = new AuthStringEncoder("key-id");

        String token = encoder.getToken("POST", "http://127.0.0.1:8080/v2/api/users?x=1", "d41d8cd9", "secret");

        String date = encoder.getIso8601Date();
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        // The signed path starts at "/api/" and drops the scheme, host, port and "/v2", but it
        // keeps the query. Here the path is "/api/users?x=1".
        assertEquals("IM key-id:" + sign("POST " + date + " /api/users?x=1 d41d8cd9", "secret"), token);
    }

    @Test
    public void pathWithoutApiIsSignedWhole() throws Exception {
        AuthStringEncoder encoder = new AuthStringEncoder("k");

        String token = encoder.getToken("GET", "/reports/7", "", "s");

        // An empty content hash still leaves a trailing space after the path in the signed string.
        assertEquals("IM k:" + sign("GET " + encoder.getIso8601Date() + " /reports/7 ", "s"), token);
    }
}

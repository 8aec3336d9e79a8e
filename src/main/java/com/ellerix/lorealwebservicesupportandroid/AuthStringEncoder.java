package com.ellerix.lorealwebservicesupportandroid;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that provides methods to properly encode IM authorization hashes
 */
public class AuthStringEncoder {
    private static final String TAG = "AuthStringEncoder";

    private final String accessKeyId;

    /**
     * Timestamp from the most recent getToken call, or null until getToken has run.
     */
    private String iso8601Date;

    /**
     * Simple constructor
     *
     * @param accessKeyId Access key id placed in the token
     */
    public AuthStringEncoder(String accessKeyId)
    {
        this.accessKeyId = accessKeyId;
    }

    public String getIso8601Date()
    {
        return iso8601Date;
    }

    /**
     * Provides a properly formatted IM authorization string
     *
     * @param verb HTTP verb, i.e. GET, PUT, POST, DELETE
     * @param contextPath URL or path of the request; only the part from "/api/" on is signed
     * @param contentMD5 Request content to sign
     * @param secretKey Key used for the HMAC signature
     *
     * @return Complete IM authorization string (otherwise known as an authorization header)
     */
    public String getToken(String verb, String contextPath, String contentMD5, String secretKey)
    {
        // Extract path from contextPath
        int pathIndex = contextPath.indexOf("/api/");
        // A path containing "/v2/api/users" signs only "/api/users". Without "/api/", the whole
        // string is signed.
        String path = pathIndex != -1 ? contextPath.substring(pathIndex) : contextPath;

        // Force Posix locale to obtain English strings
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US", "POSIX"));
        // The date is local time with its offset, not UTC.
        df.setTimeZone(TimeZone.getDefault());
        iso8601Date = df.format(new Date());
        // DateFormat doesn't add the colon in the time zone so we add it manually
        int len = iso8601Date.length();
        // Turns a zone suffix such as +0100 into +01:00. This assumes the formatted offset ends in
        // four digits.
        iso8601Date = iso8601Date.substring(0, len - 2) + ":" + iso8601Date.substring(len - 2);

        // Fields are joined by single spaces in this order: verb, date, path, content hash.
        String toEncrypt = verb + " " + iso8601Date + " " + path + " " + contentMD5;

        // If signing fails, the token is still returned, with an empty signature after the colon.
        String digest = "";
        try {
            digest = hmacSha256(toEncrypt, secretKey);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding exception: " + e.getMessage());
        }
        catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid Key exception: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm exception: " + e.getMessage());
        }

        String token = "IM " + accessKeyId + ":" + digest;
        return token;
    }

    /**
     * Static method that provides an HMAC signature for the given secret and value
     *
     * @param value The value to sign
     * @param secret The key used to sign the value
     * @return The Base64 encoded HMAC-SHA256 of the given value and secret
     */
    static public String hmacSha256(String value, String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
    {
        // getBytes uses the platform default charset for both key and value. NO_WRAP keeps the
        // Base64 output on one line.
        SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);
        byte[] digest = mac.doFinal(value.getBytes());
        String digestString = Base64.encodeToString(digest, Base64.NO_WRAP);
        return digestString;
    }
}

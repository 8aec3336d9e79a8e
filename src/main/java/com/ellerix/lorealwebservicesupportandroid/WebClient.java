/*
 * Sends authenticated HTTP requests carrying a JSON or multipart body and returns the response
 * text, retrying failed calls after a fixed pause. sendRequest builds the body text and signs the
 * verb, URL, body and package name into an auth token once. It then hands each attempt to sendGet,
 * sendString or sendMultipartPost; the last two share setupConnection and processResponse. The
 * outcome is left in shared fields (success, error, httpResponseCode) that each attempt
 * overwrites, so callers read them after the call returns. setupConnection reads theEncoder, so it
 * only works after sendRequest has created the encoder.
 */
package com.ellerix.lorealwebservicesupportandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

import org.apache.http.HttpEntity;

public class WebClient {
    private static final String TAG = "WebClient";

    /**
     * Milliseconds passed to Thread.sleep after each failed attempt, so three failed attempts add
     * 9000 ms of waiting.
     */
    private static final int RETRY_WAIT_INTERVAL = 3000;

    /**
     * Counts total attempts, not extra retries: the loop in sendRequest runs attempts 1 through 3,
     * or only 1 when retryOnFailure is false.
     */
    private static final int NUMBER_OF_RETRIES = 3;

    public enum HttpType {
        GET {

        },

        POST {

        },
        PUT {

        },
        DELETE {

        },
        /**
         * Goes out as POST on the wire and in the signed token, but sendRequest routes it to the
         * multipart writer rather than the JSON writer.
         */
        MULTIPARTPOST {
            @Override
            public String getVerb() {
                return "POST";
            }
        },
        PATCH {

        };

        /**
         * By default the verb is the constant's own name, so GET gives "GET".
         */
        public String getVerb() {
            return this.name();
        }
    };

    /**
     * Holds the latest failure text, taken from the server's filtered error body or from an
     * exception's toString; no code here resets it when a later attempt succeeds.
     */
    private String error;

    private String authToken;

    private boolean retryOnFailure = true;

    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout.
     */
    private int timeout = 60000;

    /**
     * Status of the latest response read; it keeps an earlier value if a new attempt fails before
     * any status arrives.
     */
    private int httpResponseCode;

    /** did the request succeed? */
    private boolean success = true;

    private final String accessKeyId;

    private String packageName;

    /**
     * Created anew by each sendRequest; setupConnection reads its date, so it must be set before
     * any send helper runs.
     */
    private AuthStringEncoder theEncoder;

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getError() {
        return error;
    }

    public WebClient(String packageName, String accessKeyId) {
        this.packageName = packageName;
        this.accessKeyId = accessKeyId;
    }

    /**
     * Runs the two-argument constructor, then replaces the 60000 ms default timeout.
     */
    public WebClient(String packageName, String accessKeyId, int timeout) {
        this(packageName, accessKeyId);
        this.timeout = timeout;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean getRetryOnFailure() {
        return retryOnFailure;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    /**
     * Discards the response text, so callers learn the outcome only through isSuccess, getError
     * and getHttpResponseCode.
     */
    public void sendRequest(URL url, HttpType httpType, String jsonTxt) throws Exception {
        sendRequest(url, httpType, jsonTxt, null, null);
    }

    public String sendRequest(URL url, HttpType httpType, HttpEntity multipartBody, String boundary) throws Exception {
        return sendRequest(url, httpType, null, multipartBody, boundary);
    }

    public String sendRequest(URL url, HttpType httpType, String jsonTxt, HttpEntity multipartBody, String boundary) throws Exception {

        Log.i(TAG, "Url: " + url.toString());

        int numberOfRetries = this.getRetryOnFailure() ? NUMBER_OF_RETRIES : 1;

        String verb = httpType.getVerb();
        String path = url.toString();

        // For multipart requests the entity is rendered as text so the signed body matches what is
        // sent; sendMultipartPost later writes the same entity a second time, to the connection.
        String body = multipartBody != null ? getBodyString(multipartBody) : jsonTxt;
        Log.v(TAG, "Body: " + body);

        // create the auth token
        theEncoder = new AuthStringEncoder(accessKeyId);
        // Signed once before the loop, so every retry reuses the same token.
        authToken = theEncoder.getToken(verb, path, body, packageName);
        String response = "";

        for(int attempt = 1; attempt <= numberOfRetries; attempt++) {
            Log.i(TAG, "attempt: " + attempt + " of " + numberOfRetries);
            try {
                // Any verb without a case here reaches default, which marks failure and then still
                // hits the return below, so it is not retried.
                switch(httpType) {
                    case POST:
                        response = sendString(url, "POST", body);
                        break;
                    case MULTIPARTPOST:
                        response = sendMultipartPost(url, multipartBody, boundary);
                        break;
                    case GET:
                        response = sendGet(url);
                        break;
                    case PUT:
                        response = sendString(url, "PUT", body);
                        break;

                    default:
                        Log.e(TAG, "Unsupported operation type specified");
                        success = false;
                        error = "Unsupported operation type specified";
                        break;
                }

                // The loop ends here whenever the switch completes without throwing. That includes
                // statuses 400, 404 and 500, which processResponse reports by returning "" with
                // success false rather than by throwing.
                return response;

            } catch(FileNotFoundException fnfe) {
                // A missing resource marks failure but leaves error unchanged, then falls through
                // to the pause and the next attempt.
                success = false;
                Log.e(TAG, String.format("WebClient::downloadData - File not found"));
            }
            catch(Exception e) {
                success = false;
                // Overwrites any server text that processResponse stored; for example, a 503
                // thrown there leaves error holding that IOException's "received error from
                // server: 503 (...)" text.
                error = e.toString();
                if(this.getRetryOnFailure()) {
                    Log.e(TAG, String.format("WebClient::downloadData - Service call failed - retry %d of %d.", attempt, numberOfRetries));
                } else {
                    Log.e(TAG, "WebClient::downloadData - Service call failed. Retrying set to off. Error details: ");
                }
            }

            Thread.sleep(RETRY_WAIT_INTERVAL);
        }

        // Reached only when every attempt threw, so response still holds its initial empty string.
        return response;
    }

    /**
     * Build a request to perform a HTTP GET operation on a service
     * @param url
     * @throws IOException        something went wrong talking to the server
     */
    private String sendGet(URL url) throws IOException {

        Log.i(TAG, "url: " + url);

        // Resets the shared flag so that it describes only this attempt.
        success = true;

        URLConnection uc = url.openConnection();
        if(uc == null) {
            Log.e(TAG, "Unable to Connect to Server");
            throw new IOException("Unable to Connect to Server");
        }
        // GET sends only the Authorization header; setupConnection adds the date header for the
        // other verbs.
        uc.setRequestProperty("Authorization", authToken);
        uc.setConnectTimeout(timeout);
        uc.setReadTimeout(timeout);

        InputStream inStream = null;
        try {
            if (uc instanceof HttpURLConnection) {
                // Reading the status first records the code even when getInputStream then throws
                // for an error status.
                httpResponseCode = ((HttpURLConnection) uc).getResponseCode();
            }
            inStream = uc.getInputStream();
        } catch (UnknownServiceException uex) {
            Log.e(TAG, uex.getMessage());
            success = false;
            if (uex != null && uex.getMessage() != null) {
                error = uex.getMessage();
            } else {
                error = "Unknown Service Exception";
            }

            Log.e(TAG, "UnknownServiceException in read stream: " + uex.getMessage());
            throw new IOException("UnknownServiceException in read stream");
        }
        catch (Exception e) {
            // Any other failure is rethrown as a plain IOException, so a 404's
            // FileNotFoundException from getInputStream reaches sendRequest as a general
            // exception.
            success = false;
            Log.e(TAG, "Other Exception: " + e.getMessage());
            throw new IOException("Other Exception");
        }

        if(inStream == null) {
            success = false;
            Log.e(TAG, "InStream NULL Exception");
            throw new IOException("InStream NULL Exception");
        }

        String outputStr = processResponse(inStream);
        Log.i(TAG, "JSON: " + outputStr);
        return outputStr;
    }

    /**
     * Build a request to perform a HTTP operation on a service
     * @param url
     * @param verb
     * @param body
     * @throws Exception 
     */
    private String sendString(URL url, String verb, String body) throws Exception {
        Log.i(TAG, "url: " + url);

        success = true;

        // The cast assumes an http or https URL; any other scheme throws ClassCastException, which
        // the retry loop catches.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setupConnection(verb, conn);
        conn.addRequestProperty("Content-Type", "application/json");
        // body must be non-null for POST and PUT. Opening the output stream connects, so every
        // request property has to be set before this line.
        conn.getOutputStream().write(body.getBytes("UTF-8"));

        return processResponse(conn);
    }

    private String sendMultipartPost(URL url, HttpEntity multipartBody, String boundary) throws Exception {
        Log.i(TAG, "url: " + url);

        success = true;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setupConnection("POST", conn);
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Both the header name and its value, boundary included, come from the entity's own
        // content type.
        conn.addRequestProperty(multipartBody.getContentType().getName(), multipartBody.getContentType().getValue());

        multipartBody.writeTo(conn.getOutputStream());

        return processResponse(conn);
    }

    private void setupConnection(String verb, HttpURLConnection conn) throws ProtocolException {
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.addRequestProperty("Authorization", authToken);
        conn.addRequestProperty("x-im-date", theEncoder.getIso8601Date());
        // Enables a request body, which getOutputStream requires for POST and PUT.
        conn.setDoOutput(true);
        conn.setRequestMethod(verb);
    }

    private String processResponse(HttpURLConnection conn) throws Exception {

        String outputStr = "";

        httpResponseCode = conn.getResponseCode();
        // Only 200 and 202 count as success with a body; every other status except 204 goes to the
        // error branch.
        if (httpResponseCode == 200 || httpResponseCode == 202) {

            InputStream inputStream = conn.getInputStream();

            outputStr = processResponse(inputStream);

            Log.i(TAG, "JSON: " + outputStr);
        }
        else if (httpResponseCode == 204) {

            Log.i(TAG, "statusCode == HttpStatus.SC_NO_CONTENT");
            // A 204 yields empty text while success stays true.
            return "";

        } else {
            InputStream inputStream = conn.getErrorStream();

            success = false;
            // The error text is the filtered body from processErrorResponse, or empty when the
            // server sent no error stream.
            error = inputStream != null ? processErrorResponse(inputStream) : "";

            if (inputStream != null) {
                inputStream.close();
            }

            int i = 0;
            // HttpURLConnection returns the status line at index 0 and null past the last header,
            // which ends the loop.
            String strHeader = conn.getHeaderField(i++);
            while(strHeader != null) {
                Log.v(TAG, "strHeader: " + strHeader);
                strHeader = conn.getHeaderField(i++);
            }

            // 400, 404 and 500 return "" with success false and no exception, so sendRequest
            // returns without retrying. Any other status throws and is retried; for example, 503
            // throws "received error from server: 503 (message)".
            switch(httpResponseCode) {
                case 400:// HttpStatus.SC_BAD_REQUEST
                case 404:// HttpStatus.SC_NOT_FOUND
                case 500: // HttpStatus.SC_INTERNAL_SERVER_ERROR
                    Log.e(TAG, "server could not understand request: " + error);
                    break;

                default:
                    Log.w(TAG, conn.getResponseMessage());
                    throw new IOException(String.format("received error from server: %d (%s)",
                            httpResponseCode, conn.getResponseMessage()) );
            }
        }

        conn.disconnect();

        return outputStr;
    }

    /**
     * Joins lines with no separator, so a body of "a\nb" comes back as "ab"; bytes are decoded
     * with the platform default charset.
     */
    private String processResponse(InputStream inStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

        StringBuilder output = new StringBuilder();

        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            output.append(inputLine);
        }

        in.close();
        inStream.close();

        String strOutput = output.toString();
        Log.v(TAG, "Response: " + strOutput);

        return strOutput;
    }

    /**
     * Keeps only lines containing "ERROR:" (from the marker onward) or "id=" (the whole line),
     * each preceded by a newline. For example, "x ERROR: bad" gives "\nERROR: bad", and a body
     * with neither marker gives "". The caller closes the stream.
     */
    private String processErrorResponse(InputStream inStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

        StringBuilder output = new StringBuilder();

        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            Log.v(TAG, "inputLine: " + inputLine);
            if(inputLine.contains("ERROR:")) {
                int idx = inputLine.indexOf("ERROR:");
                output.append("\n");
                output.append(inputLine.substring(idx));
            } else if(inputLine.contains("id=")) {
                output.append("\n");
                output.append(inputLine);
            }
        }

        in.close();

        return output.toString();
    }

    private String getBodyString(HttpEntity httpEntity) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        httpEntity.writeTo(baos);
        // Decoded as UTF-8; this text is what gets signed and logged.
        String body = baos.toString("UTF-8");

        Log.v(TAG, "getBodyString " + body);
        return body;
    }
}

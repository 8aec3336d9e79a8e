package com.ellerix.lorealwebservicesupportandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class CrashReportUploader implements ReportSender {

    // region Attributes

    private final Context context;
    private final String url;
    private final String accessKeyId;

    // endregion

    // region Statics

    static String UploadedCrashReportIdKey = "UploadedCrashReportId";

    /**
     * Creating the folder here gives createTempFile in send a directory to write into.
     */
    public CrashReportUploader(Context context, String url, String accessKeyId) {
        this.context = context;
        this.url = url;
        this.accessKeyId = accessKeyId;
        File crashReportFolder = getCrashReportFolder(context);
        if(!crashReportFolder.exists())
        {
            crashReportFolder.mkdirs();
        }
    }

    // endregion

    // region Methods

    /**
     * Get the uploaded crash report ids stored in the shared preferences.
     *
     * @param context Android context to read the shared preferences
     * @return All uploaded crash report ids
     */
    public static Set<String> getUploadedCrashReports(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UploadedCrashReportIdKey, Context.MODE_PRIVATE);
        // The set from getStringSet must not be modified in place, so a copy is returned. Callers
        // add to the copy and save it through putUploadedCrashReports. The preferences file and
        // the key share one name.
        return new HashSet<>(sp.getStringSet(UploadedCrashReportIdKey, new HashSet<String>()));
    }

    private void putUploadedCrashReports(Set<String> uploadedCrashReport) {
        SharedPreferences sp = context.getSharedPreferences(UploadedCrashReportIdKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(UploadedCrashReportIdKey, uploadedCrashReport);
        editor.commit();
    }

    /**
     * Get the application crash report folder
     *
     * @param context Android context to get application crash report folder
     * @return Application crash report folder
     */
    public static File getCrashReportFolder(Context context) {
        return new File(context.getFilesDir(), "CrashReport");
    }

    // endregion

    // region Overriding Implementation

    /**
     * Post CrashReportData to given url in multipart
     *
     * @param errorContent
     * @throws ReportSenderException
     */
    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {
        try {
            WebClient webClient = new WebClient(context.getPackageName(), accessKeyId);

            String errorAsString = errorContent.toJSON().toString();

            /**
             * Create temp file, where we need to write crash report data
             */
            File crashReporterFile = File.createTempFile("CrashReport", ".log", getCrashReportFolder(context));
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(crashReporterFile));
            try {
                bufferedWriter.write(errorAsString);
            } finally {
                // The writer is closed before the upload, so the full JSON is on disk when the file
                // body is read.
                bufferedWriter.close();
            }

            /**
             * Crash report data is written to temp file, now we need to generate boundary
             */
            String multipartBoundary = Integer.toString(Math.abs(new Random().nextInt()));
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setBoundary(multipartBoundary);
            // The server receives the part name "upload" and this fixed file name, not the temp
            // file's name.
            multipartEntityBuilder.addBinaryBody("upload", crashReporterFile, ContentType.TEXT_PLAIN, "somename.log");
            HttpEntity httpEntity = multipartEntityBuilder.build();

            String responseStr = webClient.sendRequest(new URL(url), WebClient.HttpType.MULTIPARTPOST, httpEntity, multipartBoundary);
            // Removes the temp file once the request has returned, whether or not it succeeded.
            crashReporterFile.delete();

            if(webClient.isSuccess())
            {
                // A successful response must be JSON with a reportId. Otherwise getString throws
                // and the send fails as "Unknown error".
                JSONObject jsonResponse = new JSONObject(responseStr);

                Set<String> uploadedCrashReports = getUploadedCrashReports(context);
                // Records the uploaded report id. A duplicate id leaves the set unchanged.
                uploadedCrashReports.add(jsonResponse.getString("reportId"));
                putUploadedCrashReports(uploadedCrashReports);
            }
            else
            {
                // This exception is caught by the general handler below and rethrown, wrapped, as
                // "Unknown error".
                throw new ReportSenderException(webClient.getError());
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ReportSenderException("Malformed crash report url", e);
        }
        catch (JSONReportBuilder.JSONReportException e) {
            e.printStackTrace();
            throw new ReportSenderException("JSONReportException", e);
        }
        catch (Exception e) {
            // Every other failure, including I/O and JSON errors, reaches ACRA as a
            // ReportSenderException.
            e.printStackTrace();
            throw new ReportSenderException("Unknown error", e);
        }
    }

    // endregion
}

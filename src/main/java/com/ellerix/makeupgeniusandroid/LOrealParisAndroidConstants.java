package com.ellerix.makeupgeniusandroid;

import com.ellerix.makeupgeniusandroid.build.MakeupGeniusAndroidVersion;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * App-wide constants. The service addresses and the flavour are settings read once, when the class
 * is first used, from Java system properties:
 * <ul>
 * <li>{@code webservice.url}: base of the catalogue web service (country list, monolithic catalogue,
 * startup app action, reachability probe), default {@code http://127.0.0.1:8088/}. The stand-in
 * {@code com.ellerix.stubservers.CatalogueServer} answers under it.</li>
 * <li>{@code countly.url}: Countly server, default {@code http://127.0.0.1:8089}.</li>
 * <li>{@code crashreport.url}: crash report upload base, default {@code http://127.0.0.1:8090/crashreports/}.</li>
 * <li>{@code hockeyapp.url}: HockeyApp's crash upload base, default {@code http://127.0.0.1:8090/hockeyapp/}.</li>
 * <li>{@code app.flavor}: {@code MakeupGenius} (default) or {@code MakeupGeniusForMessenger}.</li>
 * <li>{@code runtime.environment}: {@code Production} or {@code Development}; default
 * {@link MakeupGeniusAndroidVersion#RUNTIME_ENVIRONMENT}.</li>
 * </ul>
 * The ids of outside services (Facebook, Weibo, AppsFlyer, GCM, HockeyApp) are placeholders: no
 * real account or key is configured.
 */
public final class LOrealParisAndroidConstants
{
    public enum AppFlavor
    {
        MakeupGenius,
        MakeupGeniusForMessenger
    }

    public enum RuntimeEnvironment
    {
        Development,
        Production
    }

    public static final AppFlavor APP_FLAVOR = AppFlavor.valueOf(System.getProperty("app.flavor", AppFlavor.MakeupGenius.name()));

    public static final RuntimeEnvironment RUNTIME_ENVIRONMENT =
            RuntimeEnvironment.valueOf(System.getProperty("runtime.environment", MakeupGeniusAndroidVersion.RUNTIME_ENVIRONMENT));

    /** Base of the catalogue service on this machine; always ends with '/'. */
    private static final String SERVICE_BASE = withSlash(System.getProperty("webservice.url", "http://127.0.0.1:8088/"));

    public static final String BRAND_CODE = "MUG";

    /** The brand code is appended with no separator, so this ends with '/'. */
    public static final URL WEB_SERVICES_BASE_URL = url(SERVICE_BASE + "ws/");
    /** The lower-cased brand code is appended with no separator, so this ends with '/'. */
    public static final URL APP_ACTION_BASE_URL = url(SERVICE_BASE + "appactions/");
    public static final String REACHABILITY_URL = SERVICE_BASE + "ping";
    /** The link put into shares and Open Graph stories. */
    public static final String APP_URL = SERVICE_BASE + "app";

    /** Used by the older version's about banner: the monolithic service root. */
    public static final String MONOLITHIC_URL = WEB_SERVICES_BASE_URL.toString() + BRAND_CODE;
    public static final URL CRASH_REPORT_UPLOAD_BASE_URL = url(withSlash(System.getProperty("crashreport.url", "http://127.0.0.1:8090/crashreports/")));
    public static final String WEB_SERVICES_ACCESS_KEY_ID = "YOUR_WEB_SERVICES_ACCESS_KEY_ID";
    public static final String LOREAL_PARIS_LOGIN_URL = SERVICE_BASE + "login";

    public static final String COUNTLY_HOST = System.getProperty("countly.url", "http://127.0.0.1:8089");
    public static final String COUNTLY_APP_KEY = "YOUR_COUNTLY_APP_KEY";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_LOOK_OBJECT = "makeupapp:look";
    public static final String FACEBOOK_CREATE_ACTION = "makeupapp:create";

    public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
    public static final String WEIBO_REDIRECT_URL = SERVICE_BASE + "weibo/callback";
    public static final String WEIBO_SCOPE = "all";

    public static final String APPSFLYER_DEVKEY = "YOUR_APPSFLYER_DEVKEY";
    public static final String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /** HockeyApp wants 32 hex digits; all zeros is no app of anyone's. */
    public static final String HOCKEYAPP_APP_ID = "00000000000000000000000000000000";
    /** The SDK appends {@code api/2/apps/<app id>/crashes/}, so this ends with '/'. */
    public static final String HOCKEYAPP_URL = withSlash(System.getProperty("hockeyapp.url", "http://127.0.0.1:8090/hockeyapp/"));

    /** Items modified within this many seconds carry the NEW mark (30 days). */
    public static final long NEW_MAKEUP_PERIOD = 30L * 24 * 60 * 60;

    private LOrealParisAndroidConstants()
    {
    }

    private static String withSlash(String url)
    {
        return url.endsWith("/") ? url : url + "/";
    }

    private static URL url(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(url, e);
        }
    }
}

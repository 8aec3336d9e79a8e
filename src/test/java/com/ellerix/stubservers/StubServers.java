package com.ellerix.stubservers;

import java.net.InetAddress;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test support, a listener that Surefire starts before any test class: the catalogue, Countly, Primo and
 * HockeyApp stand-ins on free loopback ports, with the settings that point the app at them. The app reads those
 * settings once, so they are set before any test loads it.
 */
public class StubServers extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        CatalogueServer catalogue = new CatalogueServer(0, CatalogueServer.defaultDataDir());
        catalogue.start();
        System.setProperty("webservice.url", catalogue.getBaseUrl());
        System.setProperty("countly.url", new CountlyServer(0).getUrl());
        System.setProperty("primo.url", new PrimoServer(0).getUrl());
        CrashReportServer crashReports = new CrashReportServer("YOUR_WEB_SERVICES_ACCESS_KEY_ID", "com.ellerix.makeupgeniusandroid");
        crashReports.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("hockeyapp.url", crashReports.getHockeyAppUrl());
    }
}

/*
 * Checks the lessons grid and which video player a tapped lesson opens, per country.
 * tapFirstLesson builds LessonsActivity after the test has started the Application with a country,
 * copies every lesson name in adapter order into the caller's list, clicks cell 0 and returns the
 * intent the grid started. Each test then builds that player activity from the intent and checks
 * what it plays.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.R;
import com.google.android.youtube.player.LocalYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The lessons grid and the video player that each country's catalogue names. */
@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest {

    /** Opens the lessons grid and taps its first cell; returns the player screen it started. */
    private static Intent tapFirstLesson(List<String> names) {
        LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class).setup().get();
        GridView grid = (GridView) lessons.findViewById(R.id.lessonsGridView);
        // Names are read from the adapter's items, not from laid-out cells, so the list holds
        // every lesson even if not all of them fit on screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((LessonsAdapter) grid.getAdapter()).getItem(i).name);
        }
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity returns null when the click started nothing, and the callers
        // would then fail with a NullPointerException on getComponent.
        return shadowOf(lessons).getNextStartedActivity();
    }

    @Test
    public void usLessonsAreInOrderAndPlayInTheYouTubePlayer() throws Exception {
        DeepLinkingHandlerTest.startWithCountryUS();
        List<String> names = new ArrayList<String>();
        Intent play = tapFirstLesson(names);

        // The catalogue lists Contouring first, with order 4
        assertEquals(Arrays.asList("Bold lips", "Smoky eyes", "Everyday glow", "Contouring"), names);
        assertEquals(YouTubeVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        YouTubeVideoPlayerActivity player = Robolectric.buildActivity(YouTubeVideoPlayerActivity.class, play).setup().get();
        // Idling lets the player set itself up and start the video before its id and playing state
        // are read.
        ShadowLooper.idleMainLooper();
        LocalYouTubePlayer youTube = ((YouTubePlayerView) player.findViewById(R.id.youTubeVideoView)).getPlayer();
        assertEquals("yt000000001", youTube.getVideoId());
        assertTrue(youTube.isPlaying());
    }

    @Test
    public void cnLessonsPlayInTheYoukuWebPage() throws Exception {
        // Only the country differs from the US test, so the same first cell is expected to lead to
        // the Youku player instead.
        DeepLinkingHandlerTest.startWithCountry("CN");
        Intent play = tapFirstLesson(new ArrayList<String>());

        assertEquals(YouKuVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        YouKuVideoPlayerActivity player = Robolectric.buildActivity(YouKuVideoPlayerActivity.class, play).setup().get();
        WebView page = (WebView) player.findViewById(R.id.youkuPlayerWebView);
        // The whole last loaded URL is compared, so any change to the embed address, including its
        // trailing query, fails this check.
        assertEquals("http://player.youku.com/embed/XMTk00000001?=", shadowOf(page).getLastLoadedUrl());
    }
}

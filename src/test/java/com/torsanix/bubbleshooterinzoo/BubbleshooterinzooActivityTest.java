/*
 * Robolectric tests that start the app's launcher activity, call the methods the game's scripts
 * call, and check the exact order of IronSource calls through log lines tagged IronSource. Each
 * test begins in start(), which launches the activity, takes it from UnityPlayer.currentActivity,
 * and keeps the connectivity shadow and the original active network. offline() and online() remove
 * and restore that network. IronSource checks the network at each load, so toggling it decides
 * whether a load succeeds. Queued messages and load retries run on the main looper, so tests
 * advance it with idle to run posted and delayed work.
 */
package com.torsanix.bubbleshooterinzoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BubbleshooterinzooActivityTest {
    /**
     * Already set up by start(); tests use it only to drive the lifecycle further.
     */
    private ActivityController<? extends Activity> controller;
    private BubbleshooterinzooActivity activity;
    private ShadowConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void start() throws Exception {
        // Launches the activity the manifest names as launcher and runs it through setup(), which
        // covers create, start and resume.
        controller = UnityHostExample.startLauncherActivity();
        // UnityPlayerActivity.onCreate stored the new activity here; the cast throws
        // ClassCastException if the launcher is some other class.
        activity = (BubbleshooterinzooActivity) UnityPlayer.currentActivity;
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before any test goes offline, so online() can put back this same network.
        network = manager.getActiveNetworkInfo();
        connectivity = shadowOf(manager);
    }

    private void offline() {
        // With no active network, IronSource.loadError gives error 520 on the next load.
        connectivity.setActiveNetworkInfo(null);
    }

    private void online() {
        connectivity.setActiveNetworkInfo(network);
    }

    /**
     * Each constant is one exact IronSource log line; a user id that was never set would log
     * userId=null instead of ending INIT here.
     */
    private static final String INIT = "init: appKey=YOUR_IRONSOURCE_APP_KEY, userId=";
    private static final String READY = "loadInterstitial: ready";
    private static final String SHOWN = "showInterstitial: shown";
    private static final String AVAILABLE = "loadRewardedVideo: available";
    /**
     * Built by IronSourceError.toString from code 520 and its message.
     */
    private static final String OFFLINE = "loadRewardedVideo: errorCode:520, errorMessage:no internet connection";
    private static final String REWARDED = "showRewardedVideo: shown and rewarded at DefaultRewardedVideo";

    /** What the ironSource stand-in was asked to do, one line a call. */
    private static List<String> ironSource() {
        List<String> calls = new ArrayList<>();
        // Messages come back in logging order, so tests compare whole call sequences.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IronSource")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startMakesTheLauncherActivityUnitysCurrentActivity() {
        assertSame(controller.get(), activity);
        assertSame(activity, activity.getActivity());
        // Pausing and resuming must not throw.
        controller.pause().resume();
    }

    @Test
    public void gameSetsUpIronSourceAndLoadsBothAds() {
        assertEquals("True", activity.BubbleshooterinzooGame());
        // Game must call init once, then load one interstitial and one rewarded video, in that
        // order.
        assertEquals(Arrays.asList(INIT, READY, AVAILABLE), ironSource());
        assertTrue(IronSource.isInterstitialReady());
        assertTrue(IronSource.isRewardedVideoAvailable());
    }

    @Test
    public void pauseAndNextShowAReadyInterstitialElseOnlyLoad() {
        activity.BubbleshooterinzooGame();
        // Trace: Pause shows the ready ad (SHOWN); the first Next finds none and only loads
        // (READY); the second Next shows it.
        assertEquals("", BubbleshooterinzooActivity.BubbleshooterinzooPause());
        assertEquals("", BubbleshooterinzooActivity.BubbleshooterinzooNext());
        assertEquals("", BubbleshooterinzooActivity.BubbleshooterinzooNext());
        assertEquals(Arrays.asList(INIT, READY, AVAILABLE, SHOWN, READY, SHOWN), ironSource());
    }

    @Test
    public void loadOnlyLoadsAndTimeoutDoesNothing() {
        activity.BubbleshooterinzooGame();
        BubbleshooterinzooActivity.BubbleshooterinzooPause();
        // Pause used up the ad, so any readiness after this comes only from Load.
        assertFalse(IronSource.isInterstitialReady());
        assertEquals("", BubbleshooterinzooActivity.BubbleshooterinzooLoad());
        assertTrue(IronSource.isInterstitialReady());
        int calls = ironSource().size();
        // Timeout must make no IronSource call, so the log length stays the same.
        assertEquals("", BubbleshooterinzooActivity.BubbleshooterinzooTimeout());
        assertEquals(calls, ironSource().size());
    }

    @Test
    public void videoShowsAnAvailableVideoElseOnlyLoads() {
        activity.BubbleshooterinzooGame();
        // Trace: an ad is shown (REWARDED); then none is available, so it loads (AVAILABLE);
        // offline, the loaded video still shows; then the load fails (OFFLINE).
        BubbleshooterinzooActivity.BubbleshooterinzooVideo();
        BubbleshooterinzooActivity.BubbleshooterinzooVideo();
        offline();
        BubbleshooterinzooActivity.BubbleshooterinzooVideo();
        BubbleshooterinzooActivity.BubbleshooterinzooVideo();
        assertEquals(Arrays.asList(INIT, READY, AVAILABLE, REWARDED, AVAILABLE, REWARDED, OFFLINE),
                ironSource());
        assertFalse(IronSource.isRewardedVideoAvailable());
    }

    @Test
    public void messagesAreQueuedAndMappedToTheirMethods() {
        // Message 1 returns at once, and IronSource sees nothing until the main looper runs, so
        // its work is posted there rather than done inline.
        assertEquals("", activity.Bubbleshooterinzoo(1));
        assertTrue(ironSource().isEmpty());
        idle(0);
        // Running message 1 did what Game does: init and two loads.
        assertEquals(3, ironSource().size());
        List<String> expected = new ArrayList<>(ironSource());
        // Row i lists the lines code i must add: after 2 shows the ad, the first 4 only loads and
        // the second shows, as Next does; codes 3, 0 and 6 add nothing.
        String[][] calls = {{SHOWN}, {READY}, {SHOWN}, {REWARDED}, {}, {}, {}};
        int[] codes = {2, 4, 4, 5, 3, 0, 6};
        for (int i = 0; i < codes.length; i++) {
            activity.Bubbleshooterinzoo(codes[i]);
            idle(0);
            expected.addAll(Arrays.asList(calls[i]));
            // The code in the message names the step that failed.
            assertEquals("code " + codes[i], expected, ironSource());
        }
    }

    @Test
    public void pauseSwallowsExceptionsAndNextPassesThemOn() throws Exception {
        activity.BubbleshooterinzooGame();
        BubbleshooterinzooActivity.BubbleshooterinzooPause();
        offline();
        // Off the main thread a failed load can't post its retry: the listener throws.
        AtomicReference<String> game = new AtomicReference<>();
        // The references carry each result back from the script thread; join() makes those writes
        // visible here.
        AtomicReference<String> pause = new AtomicReference<>();
        AtomicReference<RuntimeException> next = new AtomicReference<>();
        Thread script = new Thread(() -> {
            game.set(activity.BubbleshooterinzooGame());
            pause.set(BubbleshooterinzooActivity.BubbleshooterinzooPause());
            try {
                BubbleshooterinzooActivity.BubbleshooterinzooNext();
            } catch (RuntimeException e) {
                next.set(e);
            }
        });
        script.start();
        script.join();
        assertEquals("True", game.get());
        assertEquals("", pause.get());
        // Game and Pause return normally despite the failure, while Next's exception reaches its
        // caller.
        assertNotNull("Next swallowed the exception", next.get());
    }

    @Test
    public void failedInterstitialLoadsRetryAfterTwoThenFourSeconds() {
        offline();
        activity.BubbleshooterinzooGame();
        // Offline, Game's own load fails once; the retries follow.
        assertEquals(1, loads());
        idle(1999);
        assertEquals(1, loads());
        // The first retry comes exactly 2000 ms after the failure.
        idle(1);
        assertEquals(2, loads());
        idle(3999);
        assertEquals(2, loads());
        // The second retry waits 4000 ms.
        idle(1);
        assertEquals(3, loads());
        online();
        // The third wait is at most 4 s, and now that the device is online, that load succeeds.
        idle(4000);
        assertEquals(4, loads());
        assertTrue(IronSource.isInterstitialReady());
        // The ready ad reset the count: the next failure waits 2 s again, and success stops it.
        offline();
        BubbleshooterinzooActivity.BubbleshooterinzooLoad();
        idle(1999);
        assertEquals(5, loads());
        online();
        // The 2 s retry succeeds, and with no further failure, nothing loads during the next
        // minute.
        idle(1);
        assertEquals(6, loads());
        idle(60000);
        assertEquals(6, loads());
    }

    private static int loads() {
        // Counts ready and failed loads alike, since both log lines start with loadInterstitial.
        return (int) ironSource().stream().filter(call -> call.startsWith("loadInterstitial")).count();
    }
}

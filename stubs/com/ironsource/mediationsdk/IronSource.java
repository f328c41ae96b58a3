// Stand-in for the ironSource mediation SDK, which no registry serves: an ad service is not
// rebuilt. Without a network it "loads" an ad whenever the device is online after init, and
// "shows" it by telling the listeners what a player would see, with one log line for each call.
// Callbacks run on the calling thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    private static final int ERROR_NO_CONNECTION = 520;
    private static final int ERROR_NOT_INITIALIZED = 508;
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static String userId;
    private static Activity activity;
    private static String appKey;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    /** What a device without Google Play services gives: no advertiser id. */
    public static String getAdvertiserId(Context context) {
        return "";
    }

    /** The stand-in asks for the network state at each load instead. */
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /** Starts a new session: no ad is loaded yet. */
    public static void init(Activity initActivity, String initAppKey) {
        activity = initActivity;
        appKey = initAppKey;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        Log.i(TAG, "init: appKey=" + appKey + ", userId=" + userId);
    }

    public static void loadInterstitial() {
        IronSourceError error = loadError();
        interstitialReady = error == null;
        Log.i(TAG, "loadInterstitial: " + (interstitialReady ? "ready" : error));
        if (interstitialListener == null) {
            return;
        }
        if (interstitialReady) {
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(error);
        }
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        if (!interstitialReady) {
            Log.i(TAG, "showInterstitial: no ad");
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdShowFailed(noAdsError());
            }
            return;
        }
        interstitialReady = false;
        Log.i(TAG, "showInterstitial: shown");
        if (interstitialListener != null) {
            // The listener gets opened, show succeeded and closed back to back with nothing on
            // screen; the real SDK displays a full-screen ad and reports closed only when the
            // player dismisses it.
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdShowSucceeded();
            interstitialListener.onInterstitialAdClosed();
        }
    }

    public static void loadRewardedVideo() {
        IronSourceError error = loadError();
        rewardedVideoAvailable = error == null;
        Log.i(TAG, "loadRewardedVideo: " + (rewardedVideoAvailable ? "available" : error));
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(rewardedVideoAvailable);
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        if (!rewardedVideoAvailable) {
            Log.i(TAG, "showRewardedVideo: no video");
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(noAdsError());
            }
            return;
        }
        rewardedVideoAvailable = false;
        Placement placement = new Placement("DefaultRewardedVideo");
        Log.i(TAG, "showRewardedVideo: shown and rewarded at " + placement);
        if (rewardedVideoListener != null) {
            // All six callbacks come at once and the reward is always given; in the real SDK they
            // follow the video's playback and the player's actions.
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            rewardedVideoListener.onRewardedVideoAdEnded();
            rewardedVideoListener.onRewardedVideoAdRewarded(placement);
            rewardedVideoListener.onRewardedVideoAdClosed();
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    /** Why a load fails now, or null when it succeeds. */
    private static IronSourceError loadError() {
        if (activity == null) {
            return new IronSourceError(ERROR_NOT_INITIALIZED, "init was not called");
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new IronSourceError(ERROR_NO_CONNECTION, "no internet connection");
        }
        return null;
    }

    private static IronSourceError noAdsError() {
        return new IronSourceError(ERROR_NO_ADS_TO_SHOW, "no ads to show");
    }
}

/*
 * Bridges a Unity game to IronSource ads on Android. The game calls Bubbleshooterinzoo with a
 * numeric code; the handler runs the matching static or instance method on its own thread. Code 1
 * registers the listeners, sets the user id, initializes the SDK and starts the first interstitial
 * and rewarded loads. The other codes show an ad if one is ready, or request a load otherwise. The
 * interstitial listener retries failed loads with a short delay, using retryAttempt and
 * adIsLoading as shared state.
 */
package com.torsanix.bubbleshooterinzoo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.info.Mediation;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class BubbleshooterinzooActivity extends UnityPlayerActivity {
	private static String TAG = "BubbleshooterinzooActivity";

	
	/**
	 * Counts interstitial load failures since the last ready, opened or closed event, and sets the
	 * retry delay.
	 */
	private int retryAttempt = 0;
	private int retryAttempt2 = 0;
	/**
	 * True while a delayed reload is waiting to run.
	 */
	private boolean adIsLoading = false;
	private final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void startIronSourceInitTask() {
		// The advertiser id found through the Unity activity becomes the IronSource user id in
		// initIronSource.
		initIronSource(APP_KEY, IronSource.getAdvertiserId(getActivity()));
		
		IronSource.getAdvertiserId(BubbleshooterinzooActivity.this);
	    IronSource.shouldTrackNetworkState(BubbleshooterinzooActivity.this, true);
	}

	private void initIronSource(String appKey, String advertisingId) {
		// Listeners are set before init and the first loads, so callbacks from those loads reach
		// them.
		IronSource.setRewardedVideoListener(new RewardedVideoListener() {
		    @Override
		    public void onRewardedVideoAdOpened() {
		    }

		    @Override
		    public void onRewardedVideoAdClosed() {

		    }

		    @Override
		    public void onRewardedVideoAvailabilityChanged(boolean available) {
		    }

		    @Override
		    public void onRewardedVideoAdStarted() {

		    }

		    @Override
		    public void onRewardedVideoAdEnded() {

		    }

		    @Override
		    public void onRewardedVideoAdRewarded(Placement placement) {
		    }

		    @Override
		    public void onRewardedVideoAdShowFailed(IronSourceError error) {
		    }

		    @Override
		    public void onRewardedVideoAdClicked(Placement placement) {

		    }
		});

		IronSource.setOfferwallListener(new OfferwallListener() {
		    @Override
		    public void onOfferwallAvailable(boolean isAvailable) {

		    }

		    @Override
		    public void onOfferwallOpened() {

		    }

		    @Override
		    public void onOfferwallShowFailed(IronSourceError ironSourceError) {

		    }

		    @Override
		    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
		        return false;
		    }

		    @Override
		    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {

		    }

		    @Override
		    public void onOfferwallClosed() {

		    }
		});

		SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
		IronSource.setInterstitialListener(new InterstitialListener() {
		    @Override
		    public void onInterstitialAdReady() {
	            adIsLoading = false;
	    		retryAttempt = 0;
		    }
			@Override
		    public void onInterstitialAdLoadFailed(IronSourceError error) {
				if (adIsLoading) {
					return;
				}
				retryAttempt++;
		        // The exponent is capped at 2: the first failure waits 2^1 = 2 s, and the second
		        // and later ones wait 2^2 = 4 s.
		        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(2, retryAttempt)));
		        // One reload is pending at a time; a failure while it waits schedules none, so a run
		        // of failures keeps retrying every 4 s until a load succeeds.
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	Log.e(TAG,"====onAdLoadFailed= postDelayed==interstitialAd.loadAd==");
		            	// Cleared before loading, so a failure of this load can schedule the next
		            	// retry.
		            	adIsLoading = false;
		            	IronSource.loadInterstitial();
		            }
		        }, delayMillis);
		        adIsLoading = true;
		    }
			@Override
		    public void onInterstitialAdOpened() {
				 retryAttempt = 0;
		    }

		    @Override
		    public void onInterstitialAdClosed() {
				 retryAttempt = 0;
		    }

		    @Override
		    public void onInterstitialAdShowSucceeded() {

		    }

		    @Override
		    public void onInterstitialAdShowFailed(IronSourceError error) {

		    }

		    @Override
		    public void onInterstitialAdClicked() {

		    }
		});
		
		IronSource.setUserId(advertisingId);
		IronSource.init(getActivity(), appKey);
		// The load results arrive in the listeners set above.
		IronSource.loadInterstitial();
		IronSource.loadRewardedVideo();
	}
	/**
	 * Swallows any exception from init and always returns "True", so the caller cannot tell
	 * whether setup worked.
	 */
	public String BubbleshooterinzooGame()
	{
		try {
			startIronSourceInitTask();
			Mediation.delayPrintInfo(getActivity());
		} catch (Exception e) {
		}

		return "True";
	}
	/**
	 * Reads UnityPlayer's static currentActivity by reflection and caches it. On any lookup error
	 * it returns null, and the lookup runs again on the next call.
	 */
	Activity getActivity(){
		if (_unityActivity == null) {
			try {
				Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
				Field activityField = cls.getDeclaredField("currentActivity");
				// For a static field the argument to get is ignored.
				_unityActivity = (Activity) activityField.get(cls);
			}
			catch (ClassNotFoundException e) {
			}
			catch (NoSuchFieldException e) {
			}
			catch (IllegalAccessException e) {
			}
		}
		return _unityActivity;
	}
	private Activity _unityActivity;

	/**
	 * Same as BubbleshooterinzooNext, except that exceptions from the SDK are swallowed here and
	 * not passed to the caller.
	 */
	public static String BubbleshooterinzooPause()
	{
		try {
			if (IronSource.isInterstitialReady()){
				IronSource.showInterstitial();
			}
			else{
				IronSource.loadInterstitial();
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	public static String BubbleshooterinzooNext()
	{
		if (IronSource.isInterstitialReady()){
			IronSource.showInterstitial();
		}
		else{
			IronSource.loadInterstitial();
		}
		return "";
	}
	

	public static String BubbleshooterinzooLoad()
	{
		IronSource.loadInterstitial();
		return "";
	}
	
	public static String BubbleshooterinzooTimeout(){
		return "";
	}
	
	
	
	/**
	 * Shows a rewarded video if one is available; otherwise it only requests a load, and the game
	 * must call again to show it.
	 */
	public static void BubbleshooterinzooVideo(){
		if (IronSource.isRewardedVideoAvailable()){
			IronSource.showRewardedVideo();
		}
		else{
			IronSource.loadRewardedVideo();
		}
	}
    /**
     * Created when the activity is constructed, so messages run on that thread's looper. Codes
     * other than 1 to 5 are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BubbleshooterinzooGame();
                    break;
                case 2:
                    BubbleshooterinzooPause();
                    break;
                case 3:
                    BubbleshooterinzooTimeout();
                    break;
                case 4:
                    BubbleshooterinzooNext();
                    break;
                case 5:
                    BubbleshooterinzooVideo();
                    break;
            }
        }
    };
	
	/**
	 * Queues the code on the handler and returns at once, so the chosen action runs later on the
	 * handler's thread, not on the caller's.
	 */
	public String Bubbleshooterinzoo(int code){
		handler.sendEmptyMessage(code);
		return "";
	}

}

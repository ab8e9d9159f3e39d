/*
 * Wraps a Google Mobile Ads interstitial bound to one Activity, taking its ad unit id from a
 * string resource. Callers construct it, call load, and later call show; show does nothing until
 * the ad has finished loading, and load requests nothing unless Interface.AdVisible allows ads for
 * this activity. An optional listener is attached during load or immediately through setListener.
 */
package in.jalrera.statussaver.Utilities;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.R;

public class InterstitialAdView {

    InterstitialAd interstitialAd;
    Activity activity;
    AdListener listener=null;

    public InterstitialAdView(Activity activity) {
        this.activity = activity;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.Interstitial));

    }

    public InterstitialAdView(Activity activity, AdListener listener) {
        this.activity = activity;
        this.listener=listener;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.Interstitial));
    }

    public void load(){
        if (Interface.AdVisible(activity)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            // The listener passed to the constructor is attached only here, so it never takes
            // effect when the AdVisible check fails.
            if (listener!=null){
                interstitialAd.setAdListener(listener);
            }
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
        interstitialAd.setAdListener(listener);
    }

    public void show(){
        if (interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }
}

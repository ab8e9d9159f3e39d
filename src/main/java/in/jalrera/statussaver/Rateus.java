/*
 * Decides on each launch whether to show an interstitial ad and a rate-the-app dialog, keeping its
 * counters in the default shared preferences. app_launched increments and saves the launch count,
 * loads an interstitial on even-numbered launches when Interface.AdVisible allows, and records the
 * first launch time. Once the count and the elapsed time both pass their minimums, it opens
 * showRateDialog. The dialog gets the same preferences editor, so its "don't show" button writes
 * the flag that makes later app_launched calls return before the prompt check.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Rateus {
    private static final int DAYS_UNTIL_PROMPT = 1;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 10;//Min number of launches
    private InterstitialAd mInterstitialAd;
    SharedPreferences pref;
    Context activity;

    public void app_launched(Activity act) {
        try {
            activity = act;
            pref = PreferenceManager.getDefaultSharedPreferences(act);

            SharedPreferences.Editor editor = pref.edit();

            // Increment launch counter
            long launch_count = pref.getLong("launch_count", 0) + 1;
            // Committed at once so the new count is stored even if a later step throws into the
            // catch below.
            editor.putLong("launch_count", launch_count).commit();

            mInterstitialAd = new InterstitialAd(act);
            mInterstitialAd.setAdUnitId(act.getString(R.string.Interstitial));
            // Even counts only, so launches 2, 4, 6 and so on request an ad, and the listener
            // shows it as soon as it has loaded.
            if (launch_count % 2 == 0) {
                if (Interface.AdVisible(act)) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                        }
                    });
                }
            }
            // Date firstLaunch
            Long date_firstLaunch = pref.getLong("date_firstlaunch", 0);
            // Zero means no time is stored yet, so this launch becomes the first launch; the value
            // is staged here and written by the commit at the end.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            if (pref.getBoolean("dontshowagain", false)) {
                return;
            }

            // Wait at least n days before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // The day offset is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int;
                // with a first launch at time T the dialog can appear from T + 86,400,000 on the
                // tenth or a later launch.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    showRateDialog(act, editor);
                }
            }

            editor.commit();
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Builds a title-less, full-width dialog from the rateit layout, and either button closes it.
     */
    public static void showRateDialog(final Context act, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rateit);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button rate = (Button) dialog.findViewById(R.id.rate_it_now);
        Button dnt_show = (Button) dialog.findViewById(R.id.dnt_show);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + act.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No app-store app takes the link, so the dialog only closes.
                    Logcat.Error(e);
                }
                dialog.dismiss();
            }
        });

        dnt_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null editor still lets the button close the dialog, but no flag is saved.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

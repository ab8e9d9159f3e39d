/*
 * Lets the user pick a range of a video in a VideoTrimmer, split that range into consecutive parts
 * of a chosen length, and then share all the parts. The source path comes from the intent data or
 * a Directory extra. The share button opens a dialog for the interval in minutes or seconds, which
 * starts a CutVideo task with the trimmer's start and end positions. CutVideo shows an ongoing
 * notification and an interstitial ad, writes the parts through TrimVideoUtils.startTrim into the
 * video folder in the background, and afterwards opens a multi-file send intent. The processing
 * flag, set during the cut, keeps the back button from leaving the screen.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Utilities.InterstitialAdView;
import in.jalrera.statussaver.Utilities.PathUtil;
import in.jalrera.statussaver.Utilities.TrimVideoUtils;
import in.jalrera.statussaver.Utilities.VideoTrimmer;
import in.jalrera.statussaver.View.VideoTrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TrimVideo extends AppCompatActivity implements OnTrimVideoListener, View.OnClickListener {
    private Activity activity;

    private FloatingActionButton share;
    VideoTrimmer videoTrimmer;
    private String src;
    private NotificationManager notificationManager;
    /**
     * Shared by notification, updateNotification and deleteNotification; it is null before the
     * first and after the last, which makes updates do nothing then.
     */
    private NotificationCompat.Builder builder;
    /**
     * True from the start of the background cut until the share step runs or the cut fails; read
     * by onBackPressed.
     */
    private boolean processing = false;
    InterstitialAdView interstitialAdView;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            activity = this;
            setContentView(R.layout.activity_trim_video);

            mAdView = (AdView) findViewById(R.id.adView);
            if (Interface.AdVisible(activity)) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }
            interstitialAdView = new InterstitialAdView(activity);

            share = (FloatingActionButton) findViewById(R.id.share);
            share.setOnClickListener(this);

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            videoTrimmer = (VideoTrimmer) findViewById(R.id.Trimmer);

            // A URI in the intent data is resolved to a path; otherwise the path is read from the
            // Directory extra.
            if (getIntent().getData() != null) {
                src = PathUtil.getPath(TrimVideo.this, getIntent().getData());
            } else {
                src = getIntent().getStringExtra(Interface.Directory);
            }

            getSupportActionBar().hide();

            // The listener and length limit are set only when a path was found; otherwise only a
            // toast is shown.
            if (src != null && !src.isEmpty()) {
                videoTrimmer.setVideoURI(Interface.getFileUri(activity, src));
                videoTrimmer.setMaxDuration(900);
                videoTrimmer.setOnTrimVideoListener(this);
            } else {
                Toast.makeText(activity, "File Name Empty", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * The trimmer callbacks are required by OnTrimVideoListener but do nothing here; cutting is
     * started from the share button instead.
     */
    @Override
    public void onTrimStarted() {
    }

    @Override
    public void getResult(Uri uri) {
    }

    @Override
    public void cancelAction() {
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.share) {
                // The dialog is rebuilt on every tap, so nothing typed earlier carries over.
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.video_cut_intervels);
                final Button split = (Button) dialog.findViewById(R.id.Split);
                final Button cancel = (Button) dialog.findViewById(R.id.Cancel);
                final RadioGroup Type = (RadioGroup) dialog.findViewById(R.id.Type);
                final RadioButton Minutes = (RadioButton) dialog.findViewById(R.id.Minutes);
                final RadioButton seconds = (RadioButton) dialog.findViewById(R.id.Seconds);
                final EditText SplitInterval = (EditText) dialog.findViewById(R.id.SplitInterval);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                split.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field sets an error on it and leaves the dialog open.
                        if (!TextUtils.isEmpty(SplitInterval.getText())) {
                            long interval;
                            // Any choice other than Minutes counts as seconds, including no
                            // choice; 2 minutes gives 120,000 ms and 45 seconds gives 45,000 ms.
                            if (Type.getCheckedRadioButtonId() == Minutes.getId()) {
                                interval = TimeUnit.MINUTES.toMillis(Long.parseLong(SplitInterval.getText().toString()));
                            } else {
                                interval = TimeUnit.SECONDS.toMillis(Long.parseLong(SplitInterval.getText().toString()));
                            }
                            dialog.dismiss();
                            // The trimmer's current start and end positions are read directly and
                            // passed as strings, since the task takes String parameters.
                            long start = videoTrimmer.mStartPosition;
                            long end = videoTrimmer.mEndPosition;
                            new CutVideo(interval).execute(src, String.valueOf(start), String.valueOf(end));
                        } else {
                            SplitInterval.setError("Enter Value");
                        }
                    }
                });
                dialog.show();
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Posts the ongoing, indeterminate processing notification; on Android 8.0 and later the
     * channel named by Interface.ChannelID is created first, since a notification posted to a
     * channel that doesn't exist is not shown.
     */
    public void notification(Context context) {
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(context, Interface.ChannelID);
            builder.setContentTitle("Processing Files")
                    .setContentText("Cutting Video Files")
                    .setSmallIcon(R.drawable.settings_animation)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(Interface.ChannelID, activity.getString(R.string.app_name), importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(Interface.ProcessingNotificationID, builder.build());
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }


    /**
     * Reposts under the same notification ID, so the existing entry is updated in place with the
     * percentage text.
     */
    public void updateNotification(int progress) {
        try {
            if (builder != null) {
                builder.setContentInfo(String.valueOf(progress) + " %")
                        .setProgress(0, progress, true);
                notificationManager.notify(Interface.ProcessingNotificationID, builder.build());
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Cancels the notification and clears both references, so a later updateNotification does
     * nothing and a second deleteNotification call skips the cancel.
     */
    public void deleteNotification() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(Interface.ProcessingNotificationID);
                notificationManager = null;
                builder = null;
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }


    @Override
    public void onBackPressed() {
        // While a cut is in progress the back press is swallowed.
        if (!processing) {
            super.onBackPressed();
        }
    }

    /**
     * Follows the AsyncTask model: onPreExecute and onPostExecute run on the main thread and
     * doInBackground on a worker. The parameters are the source path, then start and end in
     * milliseconds, and the result is the number of parts as a string.
     */
    public class CutVideo extends AsyncTask<String, Integer, String> {
        private int mPercent = 0;//percentage of video processed
        private long noFiles = 0;//number of files generated
        private long percentStep = 0;//percentage step per generated file
        long millis = 0;
        /**
         * Fixed when the task is created, so the background names and the URIs built afterwards
         * use the same pattern: part_ + timestamp + index + .mp4.
         */
        private String timeStamp = new SimpleDateFormat(Interface.TimeFormat, Locale.US).format(new Date());

        public CutVideo(long millis) {
            this.millis = millis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The ad is shown from the load callback, so it appears only once it is ready; the
            // notification is posted whether or not an ad loads.
            interstitialAdView.load();
            interstitialAdView.setListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialAdView.show();
                }
            });
            notification(activity);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                processing = true;
                String mFileName = strings[0];
                String outputDir = Interface.getVideoFolder();
                long start = Long.parseLong(strings[1]);
                long end = Long.parseLong(strings[2]);
                // Each part is 3 seconds shorter than the requested interval; for example, 20,000
                // ms gives steps of 17,000 ms. An interval of 3 seconds or less is the step itself.
                long step = millis > 3000 ? millis - 3000 : millis;
                // Example: start 0, end 60,000, steps of 17,000 give 60,000 / 17,000 + 1 = 4 and a
                // step of 25%. A zero interval throws here, and the catch leaves noFiles at 0.
                percentStep = 100 / ((end - start) / step + 1);
                long time = start;
                int i = 0;
                // Full steps are cut while one more fits before end, and the leftover goes to the
                // final part below. In the example the loop parts are 0–17,000, 17,000–34,000 and
                // 34,000–51,000, and the final part is 51,000–60,000.
                while (step + time < end) {
                    try {
                        TrimVideoUtils.startTrim(new File(mFileName), outputDir, time, step + time, TrimVideo.this, "part_" + timeStamp + i + ".mp4");
                        // Only a part that was written takes up a name, so the names sent have files.
                        i++;
                    } catch (Exception e) {
                        Logcat.Error(e);
                    }
                    // The notification shows the percentage before this part is added, so the
                    // example shows 0, 25 and 50 during the loop.
                    updateNotification(mPercent);
                    // percentStep is a long added to an int; compound assignment narrows the sum
                    // back to int.
                    mPercent += percentStep;
                    time += step;
                }

                try {
                    TrimVideoUtils.startTrim(new File(mFileName), outputDir, time, end, TrimVideo.this, "part_" + timeStamp + i + ".mp4");
                    i++;
                } catch (Exception e) {
                    Logcat.Error(e);
                }

                // Loop parts plus the final one, counting only those written; the example gives 4 files.
                noFiles = i;
            } catch (Exception e) {
                processing = false;
                Logcat.Error(e);
            }
            // Returned as a string to match the declared result type; onPostExecute uses the field
            // noFiles rather than this value.
            return "" + noFiles;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                super.onPostExecute(s);
                // The processing notification is removed before the delay, so it disappears while
                // the share step waits.
                deleteNotification();
                // The share step waits 2,000 ms when ads are on and runs at once otherwise;
                // processing stays true until then, so back stays blocked during the wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processing = false;
                        // Asks the media scanner to scan the video folder so other apps can find
                        // the new parts.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Interface.getVideoFolder())));
                        String mFilePath = Interface.getVideoFolder();
                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("video/mpeg");
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Indices 0 to noFiles − 1 rebuild the same names doInBackground used,
                        // with the shared timeStamp; in the example that is four URIs.
                        for (int i = 0; i < noFiles; i++) {
                            uris.add(Uri.parse("file://" + mFilePath + "part_" + timeStamp + i + ".mp4"));
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(intent);
                    }
                }, Interface.AdVisible(activity) ? 2000 : 0);
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }
    }

}

/*
 * Plays one video story and offers download, share and delete for it. onCreateView reads a
 * StoryDetails parcel from the arguments and starts playback in a VideoView. One onClick handles
 * the three buttons by view id. Download runs CopyFile in the background to copy the file into
 * Interface.getDataStorage and reports the outcome in a Snackbar. Delete asks for confirmation,
 * removes the file, then sets a StoryDeleted result carrying the Position argument and finishes
 * the activity.
 */
package in.jalrera.statussaver.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.Logcat;
import in.jalrera.statussaver.POJO.StoryDetails;
import in.jalrera.statussaver.R;
import in.jalrera.statussaver.Utilities.InterstitialAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class VideoStoryView extends Fragment implements View.OnClickListener {

    private Activity activity;
    private StoryDetails storyDetails;
    protected VideoView Video;
    protected ImageView Download;
    protected ImageView Share;
    protected ImageView Delete;
    protected View view;
    private MediaController mediaController;
    protected View rootView;
    protected CardView OptionsLayout;
    private InterstitialAdView interstitialAdView;
    protected CoordinatorLayout coordinator;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            activity = getActivity();
            // Keeps the screen on while the video plays.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The arguments must carry a StoryDetails parcel. Without one, the later getSrc call
            // throws, and the exception is logged instead of starting playback.
            storyDetails = getArguments().getParcelable(Interface.StoryDetails);
            interstitialAdView = new InterstitialAdView(activity);
            view = inflater.inflate(R.layout.fragment_video_story_view, container, false);
            if (!Interface.AdVisible(activity)) {
                AdView mAdView = view.findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
            }
            initView(view);
            Video.setVideoURI(Interface.getFileUri(activity, storyDetails.getSrc()));
            mediaController = new MediaController(activity);
            // Anchoring to the VideoView places the playback controls over the video.
            mediaController.setAnchorView(Video);
            Video.setMediaController(mediaController);
            Video.start();
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            Logcat.Error(e);

        }
        return view;
    }

    /**
     * Looks up the views and registers this fragment as the click listener for Download, Share and
     * Delete.
     */
    private void initView(View view) {
        try {
            Video = view.findViewById(R.id.Video);
            Download = view.findViewById(R.id.Download);
            Download.setOnClickListener(this);
            Share = view.findViewById(R.id.Share);
            Share.setOnClickListener(this);
            Delete = view.findViewById(R.id.Delete);
            Delete.setOnClickListener(this);
            OptionsLayout = view.findViewById(R.id.OptionsLayout);
            coordinator = view.findViewById(R.id.coordinator);
        } catch (Exception e) {
            Logcat.Error(e);

        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.Download) {
                // Copies on a background thread so a large video does not block the UI.
                new CopyFile(new File(storyDetails.getSrc())).execute();
            } else if (view.getId() == R.id.Share) {
                // Shows the interstitial as soon as it loads. This runs separately from the share
                // timer below.
                interstitialAdView.load();
                interstitialAdView.setListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitialAdView.show();
                    }
                });
                // The TimerTask serves only as a Runnable. Handler runs it on the main thread
                // after 2000 ms, and a story left by then opens no chooser.
                new Handler().postDelayed(new TimerTask() {
                    @Override
                    public void run() {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Interface.getFileUri(activity, storyDetails.getSrc()));
                        if (isAdded()) startActivity(Intent.createChooser(shareIntent, "Share Story"));
                    }
                }, 2000);

            } else if (view.getId() == R.id.Delete) {
                // The positive button is labelled "No" and only dismisses. The negative button,
                // labelled "Yes", deletes.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.douwantdelete))
                        .setCancelable(false)
                        .setPositiveButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                File file = new File(storyDetails.getSrc());
                                // delete() returns false when the file is not removed. In that
                                // case only an error Snackbar shows, and the activity stays open.
                                if (file.delete()) {
                                    Snackbar.make(coordinator, "File Deleted Successfully", Snackbar.LENGTH_LONG).show();
                                    // This finishes the activity. The StoryDeleted code tells the
                                    // list screen to drop the item at the passed position.
                                    sendResultToActivity(Interface.StoryDeleted);
                                } else {
                                    Snackbar.make(coordinator, "Error When try to Delete the File", Snackbar.LENGTH_LONG).show();

                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            Logcat.Error(e);

        }
    }

    /**
     * Returns the StoryDetails and the position passed in the arguments. The position defaults to
     * -1 when absent, which the list screen ignores.
     */
    private void sendResultToActivity(int ResultCode) {
        try {
            Intent intent = new Intent();
            intent.putExtra(Interface.StoryDetails, storyDetails);
            intent.putExtra(Interface.Position, getArguments().getInt(Interface.Position, -1));
            activity.setResult(ResultCode, intent);
            activity.finish();
        } catch (Exception e) {
            Logcat.Error(e);

        }
    }

    /**
     * Copies src into the data storage folder. doInBackground returns the caught exception, or
     * null on success, and onPostExecute reports it on the UI thread.
     */
    public class CopyFile extends AsyncTask<Void, Void, Exception> {

        File src;
        File dst;
        Exception exception = null;

        public CopyFile(File src) {
            this.src = src;
            // Keeps the source file name. FileOutputStream truncates any existing file of that
            // name, so a second download overwrites it.
            dst = new File(Interface.getDataStorage(), src.getName());
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                if (!src.exists()) {
                    throw new FileNotFoundException("File Not Found");
                }

                try (InputStream in = new FileInputStream(src)) {
                    if (!dst.exists())
                        dst.createNewFile();
                    try (OutputStream out = new FileOutputStream(dst)) {
                        // Copies in 1024-byte chunks until read reports no more bytes. For
                        // example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                }

            } catch (Exception e) {
                // Kept and returned rather than thrown, so onPostExecute can show its message.
                exception = e;
                Logcat.Error(e);
            }
            return exception;
        }

        /**
         * Returns the text after the last dot, so "clip.mp4" gives "mp4". A name without a dot
         * gives lastIndexOf -1, and substring(0) returns the whole name.
         */
        private String getFileExtension(File src) {
            String file = src.getName();
            String extension = "";
            try {
                extension = file.substring(file.lastIndexOf(".") + 1);
            } catch (Exception e) {
            }
            return extension;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (e == null) {
                Snackbar.make(VideoStoryView.this.coordinator, "File Saved in " + Interface.getDataStorage().getAbsolutePath(), Snackbar.LENGTH_LONG).show();
            } else {
                // Retry starts a fresh CopyFile from the same source, because an AsyncTask
                // instance can run only once.
                Snackbar.make(VideoStoryView.this.coordinator, "Error " + e.getMessage(), Snackbar.LENGTH_LONG).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new CopyFile(new File(storyDetails.getSrc())).execute();
                    }
                }).show();
            }
        }
    }
}

/*
 * Holds app-wide constants and static helpers for storage paths, file URIs, media type detection,
 * bitmap decoding, ad visibility and result routing. Stories are read from the WhatsApp statuses
 * folder. Saved files go to a folder named after the app in external storage, which is created on
 * demand. GetThumbnail builds each list entry: for an image it decodes a smaller bitmap through
 * resizeBitmap, getImageHalfSize and decodeSampledBitmapFromFile; for a video it takes a frame
 * plus the duration. It then adds the story to a shared list on the UI thread.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.jalrera.statussaver.POJO.StoryDetails;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Interface {

    public static String Appname = "Status Saver";
    /**
     * Used for saved file names, down to the millisecond, so each save gets a name of its own.
     */
    public static String TimeFormat = "EEE, MMM d yyyy hh:mm:ss.SSS aa";
    public static String ChannelID = "Status Saver";
    public static String StoryDetails = "StoryDetails";
    public static String VideoList = "VideoList";
    public static int GallerySelectRequestCode = 6;
    public static int StoryViewRequestCode = 2;
    public static int TrimVideoRequestCode = 4;
    public static int StoryDeleted = 3;
    public static String ShortURL = "https://link.app.example/share";
    public static String Directory = "Directory";
    public static int ProcessingNotificationID = 5;
    public static String Position = "Position";
    public static String PermissionGranted = "permissionGranted";
    public static int PermissionRequestCode = 1;
    /**
     * ID is both the remote config key that holds the ad-free list and the field read from each
     * entry in that list.
     */
    public static final String ID = "ID";

    /**
     * Only builds the path; unlike getDataStorage, it neither checks for nor creates the folder.
     */
    public static File getWhatsAppStoryDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");

    }

    /**
     * Creates the folder, with any missing parents, on first use, and returns the File either way.
     */
    public static File getDataStorage() {
        File file = new File(Environment.getExternalStorageDirectory(), Appname);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    /**
     * The trailing slash lets callers append a file name directly. This subfolder is not created
     * here.
     */
    public static String getVideoFolder() {
        return Interface.getDataStorage().getAbsolutePath() + "/Trimmed Videos/";
    }


    /**
     * Guesses the type from the file extension alone. An unknown extension gives null, and x.jpg
     * gives an entry marked as an image. A known type that is neither image nor video still gives
     * an entry, with whatever image flag its constructor sets.
     */
    public static StoryDetails itsImage(String path) {
        StoryDetails storyDetails = null;
        String mimeType = URLConnection.guessContentTypeFromName(path);
        if (mimeType != null) {
            storyDetails = new StoryDetails(path);
            if (mimeType.startsWith("image")) {
                storyDetails.setImage(true);
            } else if (mimeType.startsWith("video")) {
                storyDetails.setImage(false);

            }
        }
        return storyDetails;
    }


    public static Uri getFileUri(Activity activity, String path) {
        // getUriForFile resolves against the provider registered as the package name plus
        // .provider. It throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
    }

    public static Uri getFileUri(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    /**
     * Formats as mm:ss with minutes taken modulo 60, so hours drop out: 3725000 ms (1 h 2 min 5 s)
     * prints 02:05.
     */
    public static String StoryTimeFormat(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Halves each side above 239 pixels, sets sides from 151 to 239 to 120, and keeps sides of 150
     * or less. For example, 1080x200 gives 540x120 and 100x100 stays as it is. A null bitmap, such
     * as one from an undecodable file, gives null.
     */
    public static Size getImageHalfSize(Bitmap bitmap) {
        if (bitmap != null) {
            Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
            if (size != null) {
                if (size.getWidth() > 150) {
                    if (size.getWidth() <= 239) {
                        size.setWidth(120);
                    } else {
                        size.setWidth(size.getWidth() / 2);
                    }
                }
                if (size.getHeight() > 150) {
                    if (size.getHeight() <= 239) {
                        size.setHeight(120);
                    } else {
                        size.setHeight(size.getHeight() / 2);
                    }
                }
            }
            return size;
        } else {
            return null;
        }
    }

    public static Bitmap resizeBitmap(String path) {
        // The full image is decoded here only to measure it, then decoded again, sampled down, to
        // the size chosen.
        Size size = Interface.getImageHalfSize(BitmapFactory.decodeFile(path));
        if (size != null) {
            return decodeSampledBitmapFromFile(path, size.getWidth(), size.getHeight());
        }
        return null;
    }

    public static Bitmap getVideoThumbnail(Activity activity, String path) {
        // MINI_KIND asks for a small frame. ThumbnailUtils returns null when no frame can be
        // extracted.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }


    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight in options without allocating pixels.
        // The second decode uses the sample size chosen from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The decoder tries ALPHA_8 but may pick another config when that cannot be met.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inDither = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles inSampleSize while both halved sides, divided by it, stay above the request. For
     * 4000x3000 asked at 500x375, the halves are 2000x1500: sizes 1 and 2 pass, and at 4 the
     * height is 375, not above 375, so the result is 4, which decodes to 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    // Ads are hidden for devices whose Android ID is listed in the remote config
    public static boolean AdVisible(Activity activity) {
        try {
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The remote value is parsed as a JSON array of objects, each with an ID field. A
            // value that does not parse this way throws into the catch, and ads stay visible.
            JSONArray Users = new JSONArray(mFirebaseRemoteConfig.getString(ID));
            for (int i = 0; i < Users.length(); i++) {
                JSONObject jsonObject = Users.getJSONObject(i);
                if (jsonObject.getString(ID).equals(androidId)) {
                    return false;
                }
            }
        } catch (Exception E) {
            Logcat.Error(E);
        }
        return true;
    }


    /**
     * Hands an activity's result on to the page shown, for a grid that started StoryView through
     * the activity.
     */
    public static void passResultToShownPage(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        // Only fragments whose user-visible hint is set receive the result. If several have it
        // set, each gets the same result.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sorts in place, newest first, and leaves a null array alone.
     */
    public static void sortFilesByLastModified(File[] files) {
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Loads one story's thumbnail on a worker thread. On success, it appends the story to data and
     * refreshes the adapter on the UI thread. A story whose path is null or three characters or
     * fewer is never added, and neither is one whose decoding throws.
     */
    public static class GetThumbnail extends AsyncTask<Void, Void, Void> {
        Activity activity;
        ArrayList<StoryDetails> data;
        StoryDetails storyDetails;
        RecyclerView.Adapter adapter;

        public GetThumbnail(Activity activity, ArrayList<StoryDetails> data, StoryDetails storyDetails, RecyclerView.Adapter adapter) {
            this.data = data;
            this.storyDetails = storyDetails;
            this.adapter = adapter;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (storyDetails.getSrc() != null) {
                    if (storyDetails.getSrc().length() > 3) {
                        if (storyDetails.isImage()) {
                            Bitmap bitmap = resizeBitmap(storyDetails.getSrc());
                            storyDetails.setThumbNail(bitmap);
                        } else {
                            Bitmap bitmap = Interface.getVideoThumbnail(activity, storyDetails.getSrc());
                            storyDetails.setThumbNail(bitmap);
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            String time;
                            try {
                                retriever.setDataSource(storyDetails.getSrc());
                                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            } finally {
                                retriever.release();
                            }
                            // extractMetadata gives null when no duration is found, and parsing
                            // null throws, which skips adding the story below.
                            long timeInMilliseconds = Long.parseLong(time);
                            storyDetails.setDuration(StoryTimeFormat(timeInMilliseconds));
                        }
                        // This is called directly on the worker thread, not via publishProgress,
                        // hence the runOnUiThread below, which also adds the story to data.
                        onProgressUpdate();
                    }
                }
            } catch (Exception E) {
                Logcat.Error(E);
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            try {
                super.onProgressUpdate(values);
                // TimerTask serves only as a Runnable here; no timer schedules it.
                activity.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        data.add(storyDetails);
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception E) {
                Logcat.Error(E);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                super.onPostExecute(aVoid);
                // Refreshes once more when the task ends, even if nothing was added.
                adapter.notifyDataSetChanged();
            } catch (Exception E) {
                Logcat.Error(E);
            }

        }
    }

}

/*
 * Lets the user pick an image from the gallery and wraps it in an Image that can redraw it with a
 * frame. Each Frame tap moves to the next frame. The current bitmap can be saved or shared as a
 * JPEG in the app folder. onClick starts the picker, and onActivityResult fills the image field.
 * The Frame, Download and Share taps need that field set; until then they show a toast asking for
 * an image. Saving and sharing run as AsyncTasks that write on a worker thread and report back on
 * the UI thread. A successful save also loads an interstitial ad and shows it once it has loaded.
 * The banner ad is only requested when Interface.AdVisible allows it.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Utilities.ImageUtil.Image;
import in.jalrera.statussaver.Utilities.InterstitialAdView;
import in.jalrera.statussaver.Utilities.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageNoCrop extends AppCompatActivity implements View.OnClickListener {
    private AdView mAdView;
    private Activity activity;
    private InterstitialAdView interstitialAdView;
    private Bitmap bitmap;
    /**
     * lastRedraw and waitTime throttle redraw. Both start at zero, so the first call to redraw
     * always draws.
     */
    private long lastRedraw;
    private long waitTime;
    private String path;
    private Image image;
    protected ImageView Frame, Download, OpenFile, Share;
    private ImageView Image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            activity = this;
            setContentView(R.layout.activity_image_no_crop);
            mAdView = (AdView) findViewById(R.id.adView);
            interstitialAdView = new InterstitialAdView(activity);
            // The banner is removed from the layout with GONE when the device's Android ID is on
            // the remote ad-free list.
            if (Interface.AdVisible(activity)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }
            getSupportActionBar().hide();
            Image = (ImageView) findViewById(R.id.Image);
            OpenFile = (ImageView) findViewById(R.id.OpenFile);
            OpenFile.setOnClickListener(this);
            Download = (ImageView) findViewById(R.id.Download);
            Download.setOnClickListener(this);
            Share = (ImageView) findViewById(R.id.Share);
            Share.setOnClickListener(this);
            Frame = (ImageView) findViewById(R.id.Frame);
            Frame.setOnClickListener(this);
        } catch (Exception E) {
            Logcat.Error(E);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == Interface.GallerySelectRequestCode) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // When the result carries no URI, path keeps the value from the previous
                        // pick.
                        if (data.getData() != null) {
                            Uri selectedImageUri = data.getData();
                            path = PathUtil.getPath(activity, selectedImageUri);
                        }
                        bitmap = BitmapFactory.decodeFile(path);
                        // The longer side in pixels is handed to Image, for example 1920 for a
                        // 1080x1920 photo.
                        int pixels = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        image = new Image(path, Interface.getFileUri(activity, path), Long.MAX_VALUE, pixels, activity);
                        image.drawImage(activity);
                        // Right after a pick, the view shows the plain decoded bitmap. The bitmap
                        // from image.getImage() only reaches the view through a Frame tap.
                        Image.setImageBitmap(bitmap);
                    }
                }
            }
        } catch (Exception E) {
            Logcat.Error(E);
        }
    }

    /**
     * Draws unless the last draw started less than waitTime ms ago. It returns true only when a
     * draw ran and drawImage reported success. A draw slower than 15 ms sets waitTime to twice its
     * length, so a 40 ms draw makes calls within the next 80 ms skip. A draw of 15 ms or less
     * leaves waitTime unchanged. With forceRedraw, a call inside the window sleeps half of
     * waitTime (40 ms in that example) and then draws anyway.
     */
    private boolean redraw(boolean forceRedraw) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastRedraw) > waitTime) {
            lastRedraw = currentTime;
            if (image.drawImage(activity)) {
                long drawTime = (System.currentTimeMillis() - currentTime);
                // Throttle further redraws when drawing is slow
                if (drawTime > 15) {
                    waitTime = 2 * drawTime;
                }
                return true;
            }
        } else if (forceRedraw) {
            try {
                // An interrupt only cuts the sleep short; the draw still follows.
                Thread.sleep(waitTime / 2);
            } catch (InterruptedException e) {
            }
            lastRedraw = System.currentTimeMillis();
            return image.drawImage(activity);
        }
        return false;
    }

    /**
     * The memory class is given in megabytes, so a class of 256 becomes 268435456 bytes.
     */
    private long getAllocatedBytes() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        return memClass * 1024 * 1024;
    }

    @Override
    public void onClick(View view) {
        try {
            // Download and Share both write the bitmap from image.getImage(), which is also what a
            // Frame tap shows.
            if (view.getId() == R.id.Download) {
                if (image != null) {
                    new Download(image.getImage()).execute();
                } else {
                    Toast.makeText(activity, "First Select Valid Image", Toast.LENGTH_SHORT).show();
                }
            } else if (view.getId() == R.id.Share) {
                if (image != null) {
                    new Share(image.getImage()).execute();
                } else {
                    Toast.makeText(activity, "First Select Valid Image", Toast.LENGTH_SHORT).show();
                }
            } else if (view.getId() == R.id.Frame) {
                if (image != null) {
                    // The redraw is forced, so a tap inside the throttle window still shows its frame.
                    image.changeFrame();
                    // The toast and the view update happen only when redraw reports a successful
                    // draw.
                    if (redraw(true)) {
                        if (!image.hasFrame()) {
                            Toast.makeText(activity, "Without Frame", Toast.LENGTH_SHORT).show();
                        }
                        Image.setImageBitmap(image.getImage());
                    }
                } else {
                    Toast.makeText(activity, "First Select Valid Image", Toast.LENGTH_SHORT).show();
                }
            } else if (view.getId() == R.id.OpenFile) {
                // setType clears the URI given here, and setAction then turns the intent into a
                // GET_CONTENT request for any image type. The answer arrives in onActivityResult
                // under GallerySelectRequestCode.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Image File"), Interface.GallerySelectRequestCode);
            }
        } catch (Exception E) {
            Logcat.Error(E);
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app folder. The name is fixed at
     * construction from the time of the tap.
     */
    public class Download extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        File src;
        Exception error;

        public Download(Bitmap bitmap) {
            this.bitmap = bitmap;
            // getDataStorage creates the app folder if it is missing, so doInBackground can open
            // the file there.
            src = new File(Interface.getDataStorage(), new SimpleDateFormat(Interface.TimeFormat).format(new Date()) + ".jpg");
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream out = null;
            try {
                // A write error is kept for onPostExecute, and the stream is always closed in finally.
                out = new FileOutputStream(src);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                error = e;
                Logcat.Error(e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logcat.Error(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (error != null) {
                Toast.makeText(activity, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity, "File Saved In " + src.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            interstitialAdView.load();
            // The listener shows the interstitial as soon as it has loaded. This only happens
            // after a save without error.
            interstitialAdView.setListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialAdView.show();
                }
            });
        }
    }

    /**
     * Writes the bitmap the same way Download does, then offers the written file to other apps
     * through a chooser. The file stays in the app folder afterwards.
     */
    public class Share extends AsyncTask<Void, Void, Void> {
        File src;
        Bitmap bitmap;
        Exception error;

        public Share(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The name comes from the time of the tap, in the same format a download uses.
            src = new File(Interface.getDataStorage(), new SimpleDateFormat(Interface.TimeFormat).format(new Date()) + ".jpg");
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(src);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                error = e;
                Logcat.Error(e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logcat.Error(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                super.onPostExecute(aVoid);
                // A file that could not be written is not offered.
                if (error != null) {
                    Toast.makeText(activity, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType("image/*");
                // The file goes out as a FileProvider content URI, so receiving apps read it
                // through that URI and not a raw path.
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Interface.getFileUri(activity, src));
                startActivity(Intent.createChooser(intentShareFile, "Share Image"));
            } catch (Exception E) {
                Logcat.Error(E);
            }
        }
    }
}

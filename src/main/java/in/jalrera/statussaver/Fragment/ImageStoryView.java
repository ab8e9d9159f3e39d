/*
 * Shows one story image and lets the user download, share or delete it. onCreateView reads a
 * StoryDetails from the fragment arguments, binds the buttons through initView and loads the image
 * path with Glide. onClick then routes each button by its view id. Download runs CopyFile, which
 * copies the file into Interface.getDataStorage() off the main thread and reports the outcome in a
 * Snackbar on coordinator. A successful delete ends the host activity with a result carrying the
 * story and its list position.
 */
package in.jalrera.statussaver.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.Logcat;
import in.jalrera.statussaver.POJO.StoryDetails;
import in.jalrera.statussaver.R;
import in.jalrera.statussaver.Utilities.InterstitialAdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

public class ImageStoryView extends Fragment implements View.OnClickListener
{
    /**
     * Story being shown, read from the arguments under Interface.StoryDetails; its getSrc() path
     * drives loading, copying, sharing and deletion.
     */
    StoryDetails storyDetails;
    protected CardView OptionsLayout;
    protected ImageView Image, Download, Share, Delete;
    /**
     * Anchor view for every Snackbar this screen shows, including those posted from CopyFile and
     * the delete dialog.
     */
    protected CoordinatorLayout coordinator;
    protected View view;
    /**
     * Host activity, cached at view creation and then used for the ad wrapper, Glide, dialogs, the
     * share Uri and the returned result.
     */
    Activity activity;
    private InterstitialAdView interstitialAdView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Any failure here is only logged. The returned view is null if inflation itself threw, or
        // a partly bound layout if a later step threw.
        try
        {
            activity=getActivity();
            // activity must be assigned first, because the ad wrapper, the ad check and Glide
            // below all take it.
            interstitialAdView=new InterstitialAdView(activity);
            view=inflater.inflate(R.layout.fragment_image_story_view,container,false);
            if (!Interface.AdVisible(activity))
            {
                AdView mAdView=view.findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
            }
            storyDetails=getArguments().getParcelable(Interface.StoryDetails);
            // initView has to run before the Glide call, because it assigns the Image view that
            // Glide loads into.
            initView(view);
            Glide.with(activity).load(storyDetails.getSrc()).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(Image);
        }catch (Exception e){Logcat.Error(e);}
        return view;
    }


    @Override
    public void onClick(View view)
    {
        try
        {
            // The copy runs off the main thread, and its outcome is reported in
            // CopyFile.onPostExecute.
            if(view.getId()==R.id.Download){new CopyFile(new File(storyDetails.getSrc())).execute();}
            else if(view.getId()==R.id.Share)
            {
                // The interstitial is shown only once it finishes loading, but the chooser below
                // opens after 2000 ms whether or not an ad appeared.
                interstitialAdView.load();
                interstitialAdView.setListener(new AdListener(){
                    @Override
                    public void onAdLoaded(){
                        super.onAdLoaded();
                        interstitialAdView.show();
                    }
                });
                // TimerTask serves only as a Runnable here. The Handler is created during a click,
                // so it runs the task on the main thread; a story left by then opens no chooser.
                new Handler().postDelayed(new TimerTask() {
                  @Override
                  public void run(){
                      Intent share = new Intent(android.content.Intent.ACTION_SEND);
                      share.setType("image/*");
                      share.putExtra(Intent.EXTRA_STREAM, Interface.getFileUri(activity,storyDetails.getSrc()));
                      if (isAdded()) startActivity(Intent.createChooser(share, "Share Story"));
                                }
                     },2000);
            }
            else if (view.getId()==R.id.Delete)
            {
                // The dialog cannot be dismissed without a choice. The positive slot is labelled
                // No and only dismisses; the negative slot is labelled Yes and performs the
                // deletion.
                new AlertDialog.Builder(activity).setMessage(getString(R.string.douwantdelete)).setCancelable(false).setPositiveButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        File file=new File(storyDetails.getSrc());
                        // On success the activity finishes with StoryDeleted so the list can drop
                        // the entry. On failure the screen stays open.
                        if(file.delete())
                        {
                            Snackbar.make(coordinator,"File Deleted Successfully",Snackbar.LENGTH_SHORT).show();
                            sendResultToActivity(Interface.StoryDeleted);
                        }
                        else{Snackbar.make(coordinator,"Error When try to Delete the File",Snackbar.LENGTH_SHORT).show();}
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        }
        catch (Exception e){Logcat.Error(e);}
    }

    /**
     * Returns the story and its list position to whatever started the host activity for a result,
     * then closes that activity. The position falls back to -1 when the arguments lack one, and
     * SavedStories.onActivityResult ignores negative positions.
     */
    private void sendResultToActivity(int result)
    {
        try
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(Interface.StoryDetails,storyDetails);
            returnIntent.putExtra(Interface.Position,getArguments().getInt(Interface.Position,-1));
            activity.setResult(result,returnIntent);
            activity.finish();
        }
        catch (Exception e){Logcat.Error(e);}
    }


    private void initView(View view)
    {
        try
        {
            Image=view.findViewById(R.id.Image);
            (Download=view.findViewById(R.id.Download)).setOnClickListener(this);
            (Share=view.findViewById(R.id.Share)).setOnClickListener(this);
            (Delete=view.findViewById(R.id.Delete)).setOnClickListener(this);
            OptionsLayout=view.findViewById(R.id.OptionsLayout);
            coordinator=view.findViewById(R.id.coordinator);
        }
        catch (Exception e){Logcat.Error(e);}
    }

    /**
     * Saves a copy of the story in Interface.getDataStorage(). doInBackground returns the caught
     * exception, or null on success, and onPostExecute uses that value to choose which Snackbar to
     * show.
     */
    public class CopyFile extends AsyncTask<Void,Void,Exception>
    {
        File src,dst;
        Exception exception=null;

        public CopyFile(File src)
        {
            this.src=src;
            // The copy keeps the source file name, so a source named IMG_1.jpg becomes IMG_1.jpg
            // inside the storage folder.
            this.dst=new File(Interface.getDataStorage(),this.src.getName());
        }

        @Override
        protected Exception doInBackground(Void... voids)
        {
            try
            {
                // Source file is gone: save the image currently shown
                if(!src.exists())
                {
                    // With no source file left, the bytes come from the ImageView's drawing cache,
                    // re-encoded at quality 100.
                    Image.buildDrawingCache();
                    Bitmap bitmap = Image.getDrawingCache();
                    dst.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    String extension=getFileExtension(src);
                    // The output format follows the source extension: photo.JPG is written as JPEG
                    // and a.png as PNG.
                    if(extension!=null && extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);}
                    if(extension!=null && extension.equalsIgnoreCase("png")) {bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);}

                    byte[] bitmapdata = bos.toByteArray();

                    try (FileOutputStream fos = new FileOutputStream(dst)) {
                        fos.write(bitmapdata);
                        fos.flush();
                    }
                }
                else
                    {InputStream inputStream = new FileInputStream(src);
                        try
                        {
                        if (!dst.exists())
                        {
                            dst.createNewFile();
                        }
                            // FileOutputStream truncates an existing destination, so a repeated
                            // download replaces the earlier copy.
                            OutputStream outputStream = new FileOutputStream(dst);
                            try
                            {
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream. Each stream is closed in its own finally block, the
                                // output stream before the input stream.
                                byte buffer[] = new byte[1024];
                                int length;
                                while ((length = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, length);
                                }
                            } finally {
                                outputStream.close();
                            }
                        }
                        finally {inputStream.close();} }
            }
            catch (Exception e) {exception = e; Logcat.Error(e);}
            return exception;
        }

        /**
         * Returns the text after the last dot, so a.b.jpg gives jpg. A name with no dot gives the
         * whole name, because lastIndexOf returns -1 and the substring then starts at 0.
         */
        private String getFileExtension(File file)
        {
            String name = file.getName();
            try {return name.substring(name.lastIndexOf(".") + 1); }
            catch (Exception e) { return "";}
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            try
            {
                // A null result means the copy finished. Any exception offers a Retry that starts
                // a fresh CopyFile for the same path, since an AsyncTask instance can execute only
                // once.
                if (e==null)
                    Snackbar.make(coordinator,"File Saved in "+Interface.getDataStorage().getAbsolutePath(),Snackbar.LENGTH_SHORT).show();
                else
                    Snackbar.make(coordinator,"Error "+e.getMessage(),Snackbar.LENGTH_SHORT).setAction("Retry", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            new CopyFile(new File(storyDetails.getSrc())).execute();
                        }
                    }).show();
            }
            catch (Exception e1){Logcat.Error(e1);}
        }
    }

}

/*
 * Groups the device's videos shorter than 15 minutes by their parent folder name and shows the
 * folders in a two-column grid. Tapping a folder swaps the same RecyclerView over to that folder's
 * videos, and tapping a video opens TrimVideo on it. VideoPaths queries MediaStore in the
 * background, fills the static directories and filesNames lists, and then replaces the static
 * folderandFiles list that FolderAdapter shows. FileThumbNail works out a thumbnail and a duration
 * for each video of the chosen folder and adds them one at a time to a new VideoAdapter. A back
 * press relayed by Home puts FolderAdapter back, and a PermissionGranted broadcast reruns
 * VideoPaths.
 */
package in.jalrera.statussaver.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Home;
import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.Logcat;
import in.jalrera.statussaver.OnBackPressedListener;
import in.jalrera.statussaver.POJO.DirectoryFile;
import in.jalrera.statussaver.POJO.VideoDetails;
import in.jalrera.statussaver.R;
import in.jalrera.statussaver.TrimVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;

public class TrimStory extends Fragment implements OnBackPressedListener {
    protected View view;
    static Activity activity;
    /**
     * Parent folder names of the listed videos, each once, in the order they were first seen.
     */
    static ArrayList<String> directories = new ArrayList<>();
    /**
     * Full paths of every video row returned by the query, newest date taken first.
     */
    static ArrayList<String> filesNames = new ArrayList<>();
    /**
     * The folder entries that FolderAdapter shows; VideoPaths replaces its whole content after
     * each run.
     */
    static ArrayList<DirectoryFile> folderandFiles = new ArrayList<>();

    protected RecyclerView FolderList;
    protected TextView progressText;
    protected LinearLayout progress;

    IntentFilter filter;
    PermissionGranted permissionGrantedReceiver;

    /**
     * Static because the static VideoPaths task notifies it when its results are in place.
     */
    private static FolderAdapter folderAdapter;
    /**
     * Replaced by each FileThumbNail run with an adapter over that run's own list.
     */
    VideoAdapter videoAdapter;

    public TrimStory() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            activity = getActivity();
            view = inflater.inflate(R.layout.fragment_trim_story, container, false);

            if (!Interface.AdVisible(activity))
                ((AdView) view.findViewById(R.id.adView)).setVisibility(View.GONE);

            initView(view);

            ((Home) activity).setOnBackPressedListener(this);

            // The adapter wraps the static folder list, so results from VideoPaths appear after
            // notifyDataSetChanged without a new adapter.
            folderAdapter = new FolderAdapter(activity, folderandFiles);
            FolderList.setHasFixedSize(true);
            FolderList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            FolderList.setItemViewCacheSize(20);
            FolderList.setDrawingCacheEnabled(true);
            FolderList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            FolderList.setAdapter(folderAdapter);

            filter = new IntentFilter();
            filter.addAction(Interface.PermissionGranted);
            permissionGrantedReceiver = new PermissionGranted();
            // Registered here and unregistered in onDestroyView. Stories sends this broadcast after a
            // permission answer, and that starts VideoPaths.
            activity.registerReceiver(permissionGrantedReceiver, filter);

            // Without read access, the scan waits for the answer that Stories rebroadcasts; with
            // access, it starts at once.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Interface.PermissionRequestCode);
            else
                new VideoPaths().execute();
        } catch (Exception e) {
            Logcat.Error(e);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(permissionGrantedReceiver);
        super.onDestroyView();
    }

    private void initView(View view) {
        try {
            FolderList = (RecyclerView) view.findViewById(R.id.FolderList);
            progressText = (TextView) view.findViewById(R.id.progressText);
            progress = (LinearLayout) view.findViewById(R.id.progress);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * A static task, so it works only through the static activity, the static lists and
     * folderAdapter. Rows are collected and grouped in the background, and the grid list is
     * swapped in onPostExecute.
     */
    public static class VideoPaths extends AsyncTask<Void, String, Void> {
        /**
         * The folders found in the background. onPostExecute puts them in place of the shared list
         * on the UI thread that the folder grid reads it from.
         */
        ArrayList<DirectoryFile> found = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cleared first, as Stories does, so a rerun does not list each folder again.
                directories.clear();
                filesNames.clear();
                final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // 15 * 60 * 1000 = 900000 milliseconds, or 15 minutes. It is bound to the
                // "duration < ?" selection as text, so only shorter videos are returned.
                final String maxDuration = Integer.toString(15 * 60 * 1000);
                // Column 0 is the file path that the loop reads with getString(0).
                final String[] projection = new String[]{MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION};
                final String[] selectionArgs = {maxDuration};

                // Newest date taken first; the query can return null, and then no folders are
                // found.
                Cursor cursor = activity.getContentResolver().query(uri, projection, MediaStore.Video.VideoColumns.DURATION + " < ?", selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        filesNames.add(cursor.getString(0));

                        // The part before the file name is the folder name; for example,
                        // "/storage/emulated/0/Movies/clip.mp4" gives "Movies".
                        String[] splits = cursor.getString(0).split("/");

                        if (!directories.contains(splits[splits.length - 2])) {
                            directories.add(splits[splits.length - 2]);
                        }
                    }
                    cursor.close();
                }

                // One DirectoryFile is built per folder, holding that folder's videos in date
                // order.
                for (String folderName : directories) {
                    ArrayList<VideoDetails> folderFile = new ArrayList<>();
                    folderFile.addAll(subFilter(folderName));
                    found.add(new DirectoryFile(folderName, folderFile));
                    onProgressUpdate("");
                }

            } catch (Exception e) {
                Logcat.Error(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared and refilled on the UI thread, then a single refresh redraws the whole
            // folder grid.
            folderandFiles.clear();
            folderandFiles.addAll(found);
            folderAdapter.notifyDataSetChanged();
        }

        /**
         * Returns every collected path whose parent name equals folderName, keeping the
         * newest-first order. Each call scans all paths, so the total work grows as folders times
         * videos.
         */
        private Collection<VideoDetails> subFilter(String folderName) {
            ArrayList<VideoDetails> files = new ArrayList<>();

            for (String file : filesNames) {
                String[] splits = file.split("/");
                if (splits[splits.length - 2].equals(folderName)) {
                    files.add(new VideoDetails(file));
                }
            }

            return files;
        }
    }

    /**
     * Each broadcast received starts a fresh VideoPaths, which clears and rebuilds the folder
     * lists.
     */
    public static class PermissionGranted extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new VideoPaths().execute();
        }
    }

    /**
     * Acts only while the video list is showing. It restores the folder grid with a new layout
     * manager and the kept folderAdapter, so the folders need no new scan. With the folder grid
     * already showing, nothing happens here.
     */
    @Override
    public void onBackPressed() {
        try {
            if (FolderList.getAdapter() instanceof VideoAdapter) {
                FolderList.setHasFixedSize(true);
                FolderList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                FolderList.setItemViewCacheSize(20);
                FolderList.setDrawingCacheEnabled(true);
                FolderList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                FolderList.setAdapter(folderAdapter);
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Prepares a thumbnail and a duration for each video of one folder, and moves the grid to the
     * videos as soon as the first one is ready. data holds only the files that were processed, and
     * isSetted records whether the VideoAdapter has been installed.
     */
    private class FileThumbNail extends AsyncTask<Void, Integer, Void> {
        ArrayList<VideoDetails> data = new ArrayList<>();
        ArrayList<VideoDetails> files;
        boolean isSetted = false;

        /**
         * The progress panel is shown in the constructor, so the task must be created on the UI
         * thread, as the folder click does.
         */
        public FileThumbNail(ArrayList<VideoDetails> files) {
            progress.setVisibility(View.VISIBLE);
            this.files = files;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (int i = 0; i < files.size(); i++) {
                    VideoDetails file = files.get(i);
                    try {
                        // If the thumbnail or the duration fails for a file, the error is logged
                        // and that file is skipped. It never reaches data, so with five files and
                        // one failure the count ends at "4 / 5".
                        file.setVideoThumbNail(Interface.getVideoThumbnail(activity, file.getSrc()));

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        long timeInMillisec;
                        try {
                            retriever.setDataSource(file.getSrc());
                            timeInMillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally {
                            retriever.release();
                        }
                        file.setDuration(Interface.StoryTimeFormat(timeInMillisec));

                        // Called directly from the background thread, which is why
                        // onProgressUpdate posts its work to the UI thread.
                        onProgressUpdate(i);

                    } catch (Exception e) {
                        Logcat.Error(e);
                    }
                }
            } catch (Exception e) {
                Logcat.Error(e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                // The TimerTask is used only as a Runnable for runOnUiThread.
                activity.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        // The file is added here, on the UI thread that the video grid reads data
                        // from.
                        data.add(files.get(values[0]));
                        progressText.setText("Processing Video " + data.size() + " / " + files.size());
                        // The first processed file installs a VideoAdapter over data and replaces
                        // the folder grid; later files only refresh it.
                        if (!isSetted) {
                            videoAdapter = new VideoAdapter(activity, data);
                            FolderList.setHasFixedSize(true);
                            FolderList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                            FolderList.setItemViewCacheSize(20);
                            FolderList.setDrawingCacheEnabled(true);
                            FolderList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                            FolderList.setAdapter(videoAdapter);

                            isSetted = true;
                        } else {
                            videoAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress panel is hidden once every file has been tried, whether or not any
            // succeeded.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * An inner, non-static adapter, so a click can call this fragment's startActivityForResult.
     * Each cell shows the video image from Glide and the duration.
     */
    public class VideoAdapter extends RecyclerView.Adapter<TrimStory.VideoAdapter.ViewHolder> {
        Activity activity;
        ArrayList<VideoDetails> videoDetailsList = new ArrayList<>();

        public VideoAdapter(Activity activity, ArrayList<VideoDetails> videoDetailsList) {
            this.activity = activity;
            this.videoDetailsList = videoDetailsList;
        }

        @Override
        public TrimStory.VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrimStory.VideoAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrimStory.VideoAdapter.ViewHolder holder, int position) {
            try {
                final VideoDetails videoDetails = videoDetailsList.get(position);
                // Glide loads from a file Uri built on the video path, with the placeholder
                // showing until it is ready.
                Glide.with(activity).load(Uri.fromFile(new File(videoDetails.getSrc()))).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(holder.video);
                // FileThumbNail sets the duration before it adds an item, so the metadata read
                // below runs only when an item lacks one.
                if (videoDetails.getDuration() != null)
                    holder.Duration.setText(videoDetails.getDuration());
                else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    long timeInMillisec;
                    try {
                        retriever.setDataSource(videoDetails.getSrc());
                        timeInMillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } finally {
                        retriever.release();
                    }
                    videoDetails.setDuration(Interface.StoryTimeFormat(timeInMillisec));
                    holder.Duration.setText(videoDetails.getDuration());
                    videoDetailsList.set(position, videoDetails);
                }
                holder.video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A MINI_KIND thumbnail is built on each tap only to test that the
                        // platform can decode the video; a null result shows a toast instead of
                        // opening TrimVideo.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoDetails.getSrc(), MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bitmap != null) {
                            Intent intent = new Intent(activity, TrimVideo.class);
                            // TrimVideo receives the video's full path under Interface.Directory.
                            intent.putExtra(Interface.Directory, videoDetails.getSrc());
                            // The fragment's own startActivityForResult is used, so the
                            // TrimVideoRequestCode result is sent back to this fragment.
                            startActivityForResult(intent, Interface.TrimVideoRequestCode);
                        } else
                            Toast.makeText(activity, "Cannot open this Video", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }

        @Override
        public int getItemCount() {
            return videoDetailsList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView video;
            TextView Duration;

            public ViewHolder(View itemView) {
                super(itemView);
                video = (ImageView) itemView.findViewById(R.id.Image);
                Duration = (TextView) itemView.findViewById(R.id.Duration);
            }
        }
    }

    /**
     * Shows one card per folder with its name and a thumbnail. The thumbnail is taken from the
     * folder's videos once and then kept on the first video. A tap on a card starts FileThumbNail
     * for that folder.
     */
    public class FolderAdapter extends RecyclerView.Adapter<TrimStory.FolderAdapter.ViewHolder> {
        Activity activity;
        ArrayList<DirectoryFile> folders = new ArrayList<>();
        private Bitmap thumbNailBitmap;

        public FolderAdapter(Activity activity, ArrayList<DirectoryFile> folders) {
            this.activity = activity;
            this.folders = folders;
        }

        @Override
        public TrimStory.FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrimStory.FolderAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrimStory.FolderAdapter.ViewHolder holder, final int position) {
            try {
                final DirectoryFile file = folders.get(position);
                final ArrayList<VideoDetails> files = file.getFiles();
                // A folder without videos is left unbound, with no name, image or click handler.
                // VideoPaths only makes folders from returned rows, so each has at least one
                // video.
                if (files != null && files.size() > 0) {
                    VideoDetails videoDetails = files.get(0);
                    // The thumbnail is stored on the first video, so rebinding while scrolling
                    // reuses it instead of decoding again on the UI thread.
                    if (videoDetails.getVideoThumbNail() == null) {
                        // The result can be null when no video in the folder yields a thumbnail;
                        // null is stored, so the next bind tries again.
                        Bitmap thumbNail = getThumbNailFromList(files);
                        videoDetails.setVideoThumbNail(thumbNail);
                        files.set(0, videoDetails);
                        file.setFiles(files);
                        folders.set(position, file);
                        holder.imageView.setImageBitmap(thumbNail);
                    } else
                        holder.imageView.setImageBitmap(videoDetails.getVideoThumbNail());

                    holder.folderName.setText(file.getFolderName());

                    holder.Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap starts a new task over the folder's own list, which builds
                            // a new video list and adapter.
                            FileThumbNail fileThumbnail = new FileThumbNail(files);
                            fileThumbnail.execute();
                        }
                    });
                }
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }

        /**
         * Tries the videos in order and returns the first thumbnail that is not null. It returns
         * null when none works or when an exception stops the loop. The field is reset on each
         * call, so an earlier folder's image never leaks into this one.
         */
        private Bitmap getThumbNailFromList(ArrayList<VideoDetails> fileList) {
            thumbNailBitmap = null;
            try {
                for (VideoDetails videoDetails : fileList) {
                    thumbNailBitmap = Interface.getVideoThumbnail(activity, videoDetails.getSrc());
                    if (thumbNailBitmap != null)
                        break;
                }
            } catch (Exception e) {
                Logcat.Error(e);
            }

            return thumbNailBitmap;
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        /**
         * Layout is the card that takes the folder click, while imageView and folderName show its
         * thumbnail and name.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView folderName;
            CardView Layout;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.Image);
                folderName = (TextView) itemView.findViewById(R.id.FolderName);
                Layout = (CardView) itemView.findViewById(R.id.Layout);
            }
        }
    }
}

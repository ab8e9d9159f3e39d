/*
 * Lists the files of the story directory that Interface supplies in a two-column staggered grid
 * and opens a tapped file in StoryView. onCreateView asks for storage access when it is missing
 * and otherwise starts CollectStoryDetails. That task sorts the files by last modified time in the
 * background and hands each one, as a StoryDetails, to the UI thread, where it is appended to the
 * static data list that StoryAdapter shows. When the access request is answered,
 * onRequestPermissionsResult may start the scan again and broadcasts Interface.PermissionGranted
 * for TrimStory. A StoryDeleted result from StoryView removes the item at the position StoryView
 * returns.
 */
package in.jalrera.statussaver.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.Logcat;
import in.jalrera.statussaver.POJO.StoryDetails;
import in.jalrera.statussaver.R;
import in.jalrera.statussaver.StoryView;

import java.io.File;
import java.util.ArrayList;

public class Stories extends Fragment {
    protected View view;
    /**
     * Set in each onCreateView and read by the permission callbacks and the scan; being static, it
     * holds the activity of the most recently created view.
     */
    static Activity activity;
    /**
     * Static, so every instance of this fragment shares one list. The adapter keeps this same list
     * object, so additions by the scan and removals after a delete show in the grid once
     * notifyDataSetChanged is called.
     */
    private static ArrayList<StoryDetails> data = new ArrayList<>();

    protected RecyclerView storiesList;
    private StoryAdapter adapter;

    public Stories() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure during setup is logged, and the view built so far is returned; it is null if
        // inflation itself failed.
        try {
            view = inflater.inflate(R.layout.fragment_stories, container, false);
            activity = getActivity();

            // The ad banner is hidden outright when Interface.AdVisible says no ad should show for
            // this activity.
            if (!Interface.AdVisible(activity))
                ((AdView) view.findViewById(R.id.adView)).setVisibility(View.GONE);

            // The answer arrives in onRequestPermissionsResult with
            // Interface.PermissionRequestCode; the grid is still set up below so it exists when
            // that answer starts a scan.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Interface.PermissionRequestCode);
            }

            initView(view);

            // The adapter is given the static list itself, not a copy, so items that the scan adds
            // later need no new adapter.
            adapter = new StoryAdapter(activity, data);
            storiesList.setHasFixedSize(true);
            storiesList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            // Up to 20 off-screen item views are kept before any is recycled, so short scrolls do
            // not rebind items.
            storiesList.setItemViewCacheSize(20);
            storiesList.setDrawingCacheEnabled(true);
            storiesList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            storiesList.setAdapter(adapter);

            // Without access the answer starts the scan: a scan that asked again while this request
            // is pending would be answered at once, and that answer would start another scan.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                CollectStoryDetails collectStoryDetails = new CollectStoryDetails();
                collectStoryDetails.execute();
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }

        return view;
    }

    private void initView(View view) {
        storiesList = (RecyclerView) view.findViewById(R.id.storiesList);
    }

    /**
     * Binds each StoryDetails to an image_item cell. The thumbnail comes from Glide and, for a
     * video, a duration overlay is shown. A tap opens StoryView with a shared-element transition.
     */
    public static class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {
        Activity activity;
        ArrayList<StoryDetails> storyDetailsList = new ArrayList<>();

        public StoryAdapter(Activity activity, ArrayList<StoryDetails> storyDetailsList) {
            this.activity = activity;
            this.storyDetailsList = storyDetailsList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {
                final StoryDetails storyDetails = storyDetailsList.get(position);

                // The placeholder drawable shows until Glide has loaded the source path.
                Glide.with(activity).load(storyDetails.getSrc()).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(holder.imageView);

                if (storyDetails.isImage()) {
                    // INVISIBLE rather than GONE keeps the overlay's space in the layout while
                    // hiding it on image cells.
                    holder.videoLayout.setVisibility(View.INVISIBLE);
                } else {
                    holder.videoLayout.setVisibility(View.VISIBLE);
                    // The formatted duration is cached on the StoryDetails after the first bind,
                    // so later binds of the same item skip the metadata read.
                    if (storyDetails.getDuration() != null) {
                        holder.Duration.setText(storyDetails.getDuration());
                    } else {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        long timeInMillisec;
                        try {
                            retriever.setDataSource(storyDetails.getSrc());
                            // The duration metadata is milliseconds as text, for example "15000"
                            // becomes 15000 before formatting. A missing value throws here, and the
                            // outer catch ends this bind once the retriever is released.
                            timeInMillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally {
                            retriever.release();
                        }
                        // Interface.StoryTimeFormat turns the millisecond count into the text
                        // shown on the cell.
                        storyDetails.setDuration(Interface.StoryTimeFormat(timeInMillisec));
                        holder.Duration.setText(storyDetails.getDuration());
                        // The same object, already changed by setDuration, is put back at its
                        // index, so the list holds the cached duration.
                        storyDetailsList.set(position, storyDetails);
                    }
                }

                // A new listener is set on each bind, replacing the one left by an earlier item on
                // a recycled holder.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, StoryView.class);
                            // Logged at error level under the tag "Data", using the item's
                            // toString.
                            Log.e("Data", storyDetails.toString());
                            // The position is sent so StoryView can hand it back with
                            // StoryDeleted, and onActivityResult removes that same index.
                            intent.putExtra(Interface.Position, position);
                            // A fresh StoryDetails built only from the source path and the image
                            // flag is sent, so the cached duration does not travel with it.
                            intent.putExtra(Interface.StoryDetails, new StoryDetails(storyDetails.getSrc(), storyDetails.isImage()));
                            // The thumbnail is paired with the StoryTransitionName string, so the
                            // shared-element animation can start from this cell.
                            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.<View, String>create(holder.imageView, activity.getString(R.string.StoryTransitionName)));
                            // Started from the activity with StoryViewRequestCode, passing the
                            // transition options as its bundle.
                            activity.startActivityForResult(intent, Interface.StoryViewRequestCode, optionsCompat.toBundle());
                        } catch (Exception e) {
                            Logcat.Error(e);
                        }
                    }
                });
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }

        @Override
        public int getItemCount() {
            return storyDetailsList.size();
        }

        /**
         * Looks up the three views of an image_item cell once, when the holder is created, so
         * binds do not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            LinearLayout videoLayout;
            TextView Duration;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.Image);
                videoLayout = (LinearLayout) itemView.findViewById(R.id.Video);
                Duration = (TextView) itemView.findViewById(R.id.Duration);
            }
        }
    }

    /**
     * Only a StoryDeleted result for StoryViewRequestCode that carries a Position extra changes
     * anything. The default of -1 marks a missing extra and is ignored. For example, an extra of 3
     * removes item 3, and every later item moves up one index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == Interface.StoryViewRequestCode) {
                if (resultCode == Interface.StoryDeleted) {
                    if (data != null) {
                        int index = data.getIntExtra(Interface.Position, -1);
                        if (index > -1) {
                            // this.data is the static story list, not the Intent parameter of the
                            // same name.
                            this.data.remove(index);
                            // A full refresh is used because every item after the removed index
                            // has shifted.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Runs after any permission answer. Only a grant starts the scan, since a scan without
            // access would ask again; the broadcast lets TrimStory start its own scan.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                CollectStoryDetails collectStoryDetails = new CollectStoryDetails();
                collectStoryDetails.execute();
            }
            // The broadcast carries only its action, with no extras, and is sent whether or not
            // access was granted.
            Intent intent = new Intent();
            intent.setAction(Interface.PermissionGranted);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * An inner, non-static task, so it can use this fragment's adapter and requestPermissions. The
     * list is cleared first, then files are published one by one from the background, and each one
     * is added on the UI thread.
     */
    public class CollectStoryDetails extends AsyncTask<Void, StoryDetails, Void> {
        @Override
        protected void onPreExecute() {
            // Clears the shared list first, on the UI thread that the grid reads it from, so a
            // rerun such as the one after a permission answer does not add the same files twice.
            data.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Access is checked again when the background work starts; without it nothing is
                // listed and access is requested once more.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Interface.PermissionRequestCode);
                } else {
                    File directory = Interface.getWhatsAppStoryDirectory();
                    // When the directory is missing or cannot be read, listFiles returns null, and
                    // the scan ends in the catch below with nothing published.
                    File[] dirFiles = directory.listFiles();
                    // The sort order comes from Interface.sortFilesByLastModified, and the grid
                    // shows items in that order.
                    Interface.sortFilesByLastModified(dirFiles);
                    for (File imageFile : dirFiles) {
                        // Interface.itsImage builds the StoryDetails for one path; publishProgress
                        // hands it to onProgressUpdate on the UI thread.
                        publishProgress(Interface.itsImage(imageFile.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                Logcat.Error(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(StoryDetails... values) {
            super.onProgressUpdate(values);
            // Null results and items without a source path are dropped.
            if (values[0] != null && values[0].getSrc() != null) {
                data.add(values[0]);
                // The grid is refreshed once for each file added, so items appear while the scan
                // runs.
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Shows the saved video folder as a two-column grid of thumbnails. A CollectStoryDetails task
 * lists the folder off the UI thread and publishes one StoryDetails per file. On the UI thread it
 * appends each item to the static data list, which SavedStoryAdapter reads. A tap opens StoryView
 * for a result, and a StoryDeleted result removes the item at the returned position. onCreateView
 * must create the adapter before starting the task, because the task's onPreExecute notifies it.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class TrimmedVideos extends Fragment {

    private Activity activity;
    /**
     * Static, so every instance of this fragment shares one list, and it outlives the view. The
     * adapter is given this same list object, so changes made through TrimmedVideos.data show in
     * the grid after notifyDataSetChanged.
     */
    private static ArrayList<StoryDetails> data = new ArrayList<>();
    private CollectStoryDetails collectStoryDetails;
    protected RecyclerView SavedStoriesList;
    private SavedStoryAdapter adapter;
    protected View view;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure during setup is only logged. The method then returns whatever view holds,
        // which is null if inflation itself threw on a first call.
        try {
            activity = getActivity();
            view = inflater.inflate(R.layout.fragment_trimmed_videos, container, false);
            // Hides the banner when Interface.AdVisible says ads are off for this activity.
            if (!Interface.AdVisible(activity)) {
                AdView mAdView = view.findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
            }
            // Must run before the layout manager and adapter are set, since it assigns
            // SavedStoriesList.
            initView(view);
            // Built before the task starts, because executeOnExecutor calls onPreExecute at once
            // on this thread, and that method calls adapter.notifyDataSetChanged.
            adapter = new SavedStoryAdapter(
                    activity,
                    data
            );
            collectStoryDetails = new CollectStoryDetails();
            // Runs on the thread pool instead of the serial executor, so it does not wait behind
            // other AsyncTasks. It is kept in collectStoryDetails so onStop can cancel it.
            collectStoryDetails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Two vertical columns, where items of different heights pack into a staggered grid.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            SavedStoriesList.setLayoutManager(staggeredGridLayoutManager);
            SavedStoriesList.setAdapter(adapter);
        } catch (Exception e) {
            Logcat.Error(e);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Tests the current permission state rather than grantResults, so the rescan runs
            // after any permission result while read access is held.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // This task is not stored in collectStoryDetails, so onStop does not cancel it.
                new CollectStoryDetails().execute();
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    private void initView(View view) {
        try {
            SavedStoriesList = view.findViewById(R.id.SavedStoriesList);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public void onStop() {
        try {
            // cancel(true) also interrupts the background scan. After cancellation, further
            // publishProgress calls deliver no updates, so no more items are added.
            if (collectStoryDetails.getStatus() == AsyncTask.Status.PENDING
                    || collectStoryDetails.getStatus() == AsyncTask.Status.RUNNING) {
                collectStoryDetails.cancel(true);
            }
            super.onStop();
        } catch (Exception e) {
            Logcat.Error(e);
            // The catch repeats super.onStop so the lifecycle call still happens if the status
            // check throws. That happens when collectStoryDetails is null because onCreateView failed
            // before creating it.
            super.onStop();
        }
    }

    /**
     * Rebuilds the shared list. onPreExecute clears it, doInBackground reads the folder, and
     * onProgressUpdate adds items one at a time on the UI thread, so the grid fills while the scan
     * is still running.
     */
    public class CollectStoryDetails extends AsyncTask<Void, StoryDetails, Void> {

        @Override
        protected void onPreExecute() {
            // Clearing first stops a second run from appending duplicates to entries already
            // in the list. It runs on the UI thread that the grid reads the list from.
            data.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An empty folder skips the loop. Any exception stops the scan and is logged, and
                // items already published stay in the list.
                File folder = new File(Interface.getVideoFolder());
                File[] listOfFiles = folder.listFiles();
                Interface.sortFilesByLastModified(listOfFiles);
                if (folder.exists() && listOfFiles.length > 0) {
                    for (File file : listOfFiles) {
                        // Interface.itsImage turns each path into a StoryDetails. A null result,
                        // or one without a source, is dropped in onProgressUpdate.
                        StoryDetails storyDetails = Interface.itsImage(file.getAbsolutePath());
                        publishProgress(storyDetails);
                    }
                }

            } catch (Exception e) {
                Logcat.Error(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(StoryDetails... values) {
            try {
                super.onProgressUpdate(values);

                // Only non-null items that have a source path reach the list the adapter indexes.
                if (values[0] != null && values[0].getSrc() != null) {
                    data.add(values[0]);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logcat.Error(e);
            }
        }
    }

    /**
     * The parameter data hides the static field, so the list is reached as TrimmedVideos.data. For
     * example, a result with Position 3 removes index 3, and the later items shift down by one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == Interface.StoryViewRequestCode) {
                if (resultCode == Interface.StoryDeleted) {
                    if (data != null) {
                        int Position = data.getIntExtra(Interface.Position, -1);
                        // -1 is the getIntExtra default, so a result without a position removes
                        // nothing.
                        if (Position > -1) {
                            TrimmedVideos.data.remove(Position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * Binds StoryDetails to grid cells. It loads a thumbnail, shows a duration overlay for videos,
     * and opens StoryView on tap.
     */
    public class SavedStoryAdapter extends RecyclerView.Adapter<SavedStoryAdapter.ViewHolder> {
        Activity activity;
        /**
         * The constructor replaces this initial list with the caller's list, so the adapter and
         * the fragment share one object.
         */
        ArrayList<StoryDetails> storyDetailsList = new ArrayList<>();

        public SavedStoryAdapter(Activity activity, ArrayList<StoryDetails> storyDetailsList) {
            this.activity = activity;
            this.storyDetailsList = storyDetailsList;
        }

        @Override
        public SavedStoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            return new SavedStoryAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final SavedStoryAdapter.ViewHolder viewHolder, final int position) {
            try {
                final StoryDetails storyDetails = storyDetailsList.get(position);
                // Glide loads the thumbnail from the source path and shows the placeholder
                // drawable until it is ready.
                Glide.with(activity)
                        .load(storyDetails.getSrc())
                        .apply(
                                new RequestOptions()
                                        .placeholder(R.drawable.placeholder)
                        )
                        .into(viewHolder.imageView);
                // INVISIBLE keeps the overlay's space in the layout but hides it for images.
                if (storyDetails.isImage()) {
                    viewHolder.videoLayout.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.videoLayout.setVisibility(View.VISIBLE);
                    // The duration is cached on the StoryDetails object, so only the first bind of
                    // a video reads the file.
                    if (storyDetails.getDuration() != null) {
                        viewHolder.Duration.setText(storyDetails.getDuration());
                    } else {
                        // The metadata read runs on the UI thread during binding.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        String time;
                        try {
                            retriever.setDataSource(storyDetails.getSrc());
                            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } finally {
                            // Released even when setDataSource throws. The exception then goes to
                            // the outer catch, which logs it and skips the rest of this bind,
                            // including the click listener.
                            retriever.release();
                        }
                        // METADATA_KEY_DURATION is milliseconds as text. For example, "15000"
                        // parses to 15000L before StoryTimeFormat formats it. A null value makes
                        // parseLong throw, which the outer catch handles.
                        long timeInMillisec = Long.parseLong(time);
                        storyDetails.setDuration(Interface.StoryTimeFormat(timeInMillisec));
                        viewHolder.Duration.setText(storyDetails.getDuration());
                        storyDetailsList.set(position, storyDetails);
                    }
                }
                // position is captured at bind time and sent to StoryView, which returns it on
                // delete so onActivityResult can remove that index.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, StoryView.class);
                        intent.putExtra(Interface.Position, position);
                        intent.putExtra(Interface.StoryDetails, storyDetails);
                        // Shared-element transition, which pairs this thumbnail with the view in
                        // StoryView that uses the StoryTransitionName string.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                Pair.create((View) viewHolder.imageView, activity.getString(R.string.StoryTransitionName))
                        );
                        activity.startActivityForResult(intent, Interface.StoryViewRequestCode, options.toBundle());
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
         * Caches the thumbnail, the video overlay and the duration text of one image_item cell.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            LinearLayout videoLayout;
            TextView Duration;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.Image);
                videoLayout = itemView.findViewById(R.id.Video);
                Duration = itemView.findViewById(R.id.Duration);
            }
        }
    }
}

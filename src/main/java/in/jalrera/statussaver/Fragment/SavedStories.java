/*
 * Lists the files in Interface.getDataStorage() as a two-column grid of thumbnails and opens
 * StoryView when one is tapped. CollectStoryDetails scans the folder in the background and
 * publishes one StoryDetails per regular file. Each is added on the UI thread to the static data
 * list, which SavedStoryAdapter reads directly. The adapter fills in video durations on first
 * bind. onActivityResult removes an entry when a StoryDeleted result arrives, and onStop cancels a
 * scan that is still pending or running.
 */
package in.jalrera.statussaver.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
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

public class SavedStories extends Fragment
{
    /**
     * Static, so the list outlives this fragment instance and is shared by every instance. The
     * adapter holds this same list object, so additions and removals show after
     * notifyDataSetChanged.
     */
    private static ArrayList<StoryDetails>data=new ArrayList<>();
    private Activity activity;
    private CollectStoryDetails collectStoryDetails;
    protected RecyclerView SavedStoriesList;
    protected View view;
    private SavedStoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        try
        {
            activity=getActivity();
            // The adapter must exist before the task starts, because executeOnExecutor runs
            // onPreExecute at once on this thread and that calls the adapter. THREAD_POOL_EXECUTOR
            // lets the scan run alongside other AsyncTasks instead of waiting on the default
            // serial executor.
            adapter=new SavedStoryAdapter(activity,data);
            (collectStoryDetails=new CollectStoryDetails()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            view=inflater.inflate(R.layout.fragment_saved_stories,container,false);
            if (!Interface.AdVisible(activity))
            {
                AdView mAdView=view.findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
            }
            initView(view);
            SavedStoriesList.setHasFixedSize(true);
            // Two vertical columns; the staggered layout lets thumbnails of different heights pack
            // without gaps between rows.
            SavedStoriesList.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
            SavedStoriesList.setAdapter(adapter);
        }catch (Exception e){Logcat.Error(e);}
        return view;
    }

    private void initView(View view)
    {
        try
        {
            SavedStoriesList=view.findViewById(R.id.SavedStoriesList);
        }
        catch (Exception e){Logcat.Error(e);}
    }

    public class CollectStoryDetails extends AsyncTask<Void,StoryDetails,Void>
    {
        @Override
        protected void onPreExecute()
        {
            // The list is rebuilt on every view creation, so entries from an earlier scan do
            // not repeat. It is cleared on the UI thread that the grid reads it from.
            data.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // Subfolders are skipped. Each published item is handed to onProgressUpdate on the
                // UI thread, so data is never changed from this background thread.
                File[] files = Interface.getDataStorage().listFiles();
                Interface.sortFilesByLastModified(files);
                for (File file : files)
                {
                    if(file.isFile())
                        publishProgress(Interface.itsImage(file.getAbsolutePath()));
                }
            }
            catch (Exception e){Logcat.Error(e);}
            return null;
        }

        @Override
        protected void onProgressUpdate(StoryDetails... storyDetails)
        {
            super.onProgressUpdate(storyDetails);
            try
            {
                // Items from Interface.itsImage that are null, or that have no source path, are
                // dropped.
                if(storyDetails[0]!=null && storyDetails[0].getSrc()!=null)
                {
                    data.add(storyDetails[0]);
                    adapter.notifyDataSetChanged();
                }
            }catch (Exception e){Logcat.Error(e);}
        }
    }

    /**
     * Binds StoryDetails entries to grid items. It reads and updates the list passed in, which is
     * the fragment's static data.
     */
    public class SavedStoryAdapter extends RecyclerView.Adapter<SavedStoryAdapter.ViewHolder>
    {
        Activity activity;
        ArrayList<StoryDetails> storyDetailsList = new ArrayList<>();

        public SavedStoryAdapter(Activity activity, ArrayList<StoryDetails> storyDetailsList)
        {
            this.activity = activity;
            this.storyDetailsList = storyDetailsList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            try
            {
                final StoryDetails storyDetails = storyDetailsList.get(position);
                Glide.with(activity).load(storyDetails.getSrc()).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(holder.imageView);
                // Images hide the video overlay with INVISIBLE, which keeps its space in the item
                // layout.
                if(storyDetails.isImage())
                    holder.videoLayout.setVisibility(View.INVISIBLE);
                else
                {
                    holder.videoLayout.setVisibility(View.VISIBLE);
                    // The duration is read only once per story. The formatted text is cached on
                    // the StoryDetails and written back to the list, so later binds of the same
                    // item skip MediaMetadataRetriever.
                    if(storyDetails.getDuration()!=null)
                        holder.Duration.setText(storyDetails.getDuration());
                    else
                    {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        String videoDuration;
                        try
                        {
                            mediaMetadataRetriever.setDataSource(storyDetails.getSrc());
                            // The duration comes back as milliseconds in text form. release runs
                            // in finally, so the retriever is freed even when setDataSource
                            // throws.
                            videoDuration= mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        }
                        finally {mediaMetadataRetriever.release();}
                        long duration=Long.parseLong(videoDuration);
                        storyDetails.setDuration(Interface.StoryTimeFormat(duration));
                        holder.Duration.setText(storyDetails.getDuration());
                        storyDetailsList.set(position,storyDetails);
                    }
                }

                // The click captures the position and story from bind time. StoryView receives
                // both, and the thumbnail is the shared transition element named by
                // StoryTransitionName, started with StoryViewRequestCode.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(SavedStoryAdapter.this.activity, StoryView.class);
                        intent.putExtra(Interface.Position, position);
                        intent.putExtra(Interface.StoryDetails, storyDetails);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SavedStoryAdapter.this.activity, Pair.create((View) holder.imageView, SavedStoryAdapter.this.activity.getString(R.string.StoryTransitionName)));
                        SavedStoryAdapter.this.activity.startActivityForResult(intent, Interface.StoryViewRequestCode, options.toBundle());
                    }
                });
            }
            catch (Exception e){Logcat.Error(e);}
        }


        @Override
        public int getItemCount() {
            return storyDetailsList.size();
        }

        /**
         * Holds the thumbnail, the video overlay and the duration label of one grid item.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            LinearLayout videoLayout;
            TextView Duration;

            public ViewHolder(View itemView) {
                super(itemView);
                this.imageView = (ImageView) itemView.findViewById(R.id.Image);
                this.videoLayout = (LinearLayout) itemView.findViewById(R.id.Video);
                this.Duration = (TextView) itemView.findViewById(R.id.Duration);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a StoryDeleted result from StoryView carrying a non-negative position removes
            // an entry.
            if(requestCode==Interface.StoryViewRequestCode&&resultCode==Interface.StoryDeleted && data!=null)
            {

                int position=data.getIntExtra(Interface.Position,-1);
                if(position>-1)
                {
                    // Removing by index shifts each later entry down by one.
                    SavedStories.data.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        }catch (Exception e){Logcat.Error(e);}
    }

    @Override
    public void onStop()
    {
        try
        {
            // cancel(true) also interrupts the scanning thread; once the task is cancelled, no
            // further progress updates reach the list.
            if(collectStoryDetails.getStatus()== AsyncTask.Status.PENDING || collectStoryDetails.getStatus()== AsyncTask.Status.RUNNING)
                collectStoryDetails.cancel(true);
            super.onStop();
        }catch (Exception e){Logcat.Error(e);}
    }
}

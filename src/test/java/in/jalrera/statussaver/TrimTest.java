/*
 * Drives the video-trimming side of the app: Home's video folders page, the TrimVideo screen and
 * its trimmer, splitting a range into parts, and the TrimVideoUtils and PathUtil helpers. Videos
 * are written under external storage and registered in the MediaStore with a duration, then found
 * through the folders list or opened by intent. Lengths of the written parts are read back with
 * mp4parser, so the checks run on real output files.
 */
package in.jalrera.statussaver;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import in.jalrera.statussaver.Fragment.TrimStory;
import in.jalrera.statussaver.Utilities.PathUtil;
import in.jalrera.statussaver.Utilities.TrimVideoUtils;
import in.jalrera.statussaver.Utilities.VideoTrimmer;
import in.jalrera.statussaver.View.VideoTrimmer.interfaces.OnTrimVideoListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimTest extends Device {
    /**
     * Root under which the tests write videos; the folders page names each group after a video's
     * parent folder.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /**
     * Home on its video folders page once the folders are listed.
     */
    private RecyclerView folders(Home home, int count) throws Exception {
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(1);
        RecyclerView list = home.findViewById(R.id.FolderList);
        // The wait covers both the item count and the last row being laid out, so every row can be
        // read afterwards.
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    private static void tap(RecyclerView list, int position, int view) throws Exception {
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    private static long millis(File part) throws Exception {
        Track track = MovieCreator.build(part.getPath()).getTracks().get(0);
        // Duration is in timescale units; multiplying by 1000 before dividing keeps whole
        // milliseconds, e.g. 90000 units at a timescale of 30000 gives 3000 ms.
        return track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void videoFoldersGroupShortVideosAndBackReturnsToTheFolders() throws Exception {
        grantStorage();
        addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(storage, "Movies/a.mp4")), 10000);
        // Of the two videos in Movies only the 10 s one is listed later, so the 20-minute one is
        // left out.
        addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(storage, "Movies/long.mp4")), 20 * 60000);
        addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(storage, "DCIM/Camera/b.mp4")), 10000);
        Home home = HomeTest.launch();
        RecyclerView list = folders(home, 2);
        // Camera comes first, then Movies, both named after the videos' parent folders.
        assertEquals("Camera", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.FolderName)).getText());
        assertEquals("Movies", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.FolderName)).getText());

        tap(list, 1, R.id.Layout);
        // Tapping a folder swaps the same list's adapter from folders to that folder's videos.
        waitUntil(() -> list.getAdapter() instanceof TrimStory.VideoAdapter && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("00:10", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Duration)).getText());

        // Back with a folder open returns the list to the folders instead of leaving Home.
        home.onBackPressed();
        assertTrue(list.getAdapter() instanceof TrimStory.FolderAdapter);
        assertEquals(2, list.getAdapter().getItemCount());
        // The pager detaches a page that it no longer keeps, and attaches it again.
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment page = fragments.getFragments().get(1);
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        // After the detach and attach exactly one PermissionGranted receiver is registered, so
        // attaching again adds no second one.
        assertEquals(1, shadowOf(app()).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof TrimStory.PermissionGranted).count());
        home.onBackPressed();
        assertTrue("back with the folders shown leaves", home.isFinishing());
        // A new launch lists the folders again.
        folders(HomeTest.launch(), 2);
    }

    @Test
    public void cuttingAVideoWritesItsPartsAndSendsThemToAnotherApp() throws Exception {
        grantStorage();
        addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(storage, "Movies/a.mp4")), 10000);
        Home home = HomeTest.launch();
        RecyclerView list = folders(home, 1);
        tap(list, 0, R.id.Layout);
        waitUntil(() -> list.getAdapter() instanceof TrimStory.VideoAdapter);
        // Tapping the video's picture starts TrimVideo for a result, and the test builds it from
        // that intent.
        tap(list, 0, R.id.Image);
        Intent started = startedForResult(home).intent;
        TrimVideo trimVideo = Robolectric.buildActivity(TrimVideo.class, started).setup().get();
        VideoTrimmer trimmer = trimVideo.findViewById(R.id.Trimmer);
        assertEquals(0, trimmer.mStartPosition);
        // The range starts over the whole 10 s clip. From 0 to 10000, an interval of 7 gives 4 s
        // parts at 0–4 and 4–8 plus a last 2 s part; 8 gives 5 s parts at 0–5 and 5–10; 2 gives
        // five 2 s parts.
        assertEquals(10000, trimmer.mEndPosition);

        // Each part is 3 s shorter than the interval; the rest of the range is the last part.
        assertEquals(List.of(4000L, 4000L, 2000L), split(trimVideo, "7"));
        // Parts that end exactly at the range's end leave no last part.
        assertEquals(List.of(5000L, 5000L), split(trimVideo, "8"));
        // An interval of 3 s or less is the length of each part.
        assertEquals(List.of(2000L, 2000L, 2000L, 2000L, 2000L), split(trimVideo, "2"));
    }

    /**
     * Splits the trimmer's range in parts of the given seconds and reads back the lengths of the
     * parts that are sent.
     */
    private static List<Long> split(TrimVideo trimVideo, String seconds) throws Exception {
        // The share button opens the split dialog; the interval typed there is in seconds.
        trimVideo.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.SplitInterval)).setText(seconds);
        dialog.findViewById(R.id.Split).performClick();
        NotificationManager notifications = (NotificationManager) trimVideo.getSystemService(Context.NOTIFICATION_SERVICE);
        // A processing notification is up while the parts are being written.
        assertNotNull(shadowOf(notifications).getNotification(Interface.ProcessingNotificationID));

        waitUntil(() -> shadowOf(trimVideo).peekNextStartedActivity() != null);
        // It is cancelled before the parts are sent.
        assertNull(shadowOf(notifications).getNotification(Interface.ProcessingNotificationID));
        Intent send = shadowOf(trimVideo).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Parcel parcel = Parcel.obtain();
        // Passing the intent through a Parcel reads its extras as a receiving app would, as a list
        // of uris.
        send.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ArrayList<Uri> parts = Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<Long> lengths = new ArrayList<>();
        for (Uri part : parts) {
            // Every part is written into the app's video folder.
            assertTrue(part.getPath().startsWith(Interface.getVideoFolder()));
            lengths.add(millis(new File(part.getPath())));
        }
        return lengths;
    }

    @Test
    public void splitWithoutAnIntervalAsksForOne() {
        grantStorage();
        // The file is missing, yet the dialog still opens and checks its field.
        Intent intent = new Intent(app(), TrimVideo.class).putExtra(Interface.Directory, "/missing.mp4");
        TrimVideo trimVideo = Robolectric.buildActivity(TrimVideo.class, intent).setup().get();
        trimVideo.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.Split).performClick();
        // Split with an empty field sets this error and leaves the dialog open.
        assertEquals("Enter Value", ((EditText) dialog.findViewById(R.id.SplitInterval)).getError().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aVideoFromAnotherAppOpensInTheTrimmer() throws Exception {
        grantStorage();
        Uri row = addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video(new File(storage, "Download/shared.mp4")), 10000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, "video/mp4");
        // The manifest routes a video/mp4 view intent to TrimVideo.
        assertEquals(TrimVideo.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        TrimVideo trimVideo = Robolectric.buildActivity(TrimVideo.class, view).setup().get();
        // Opened from a MediaStore uri rather than a path, the trimmer still ends at the clip's
        // 10000 ms.
        assertEquals(10000, ((VideoTrimmer) trimVideo.findViewById(R.id.Trimmer)).mEndPosition);
    }

    @Test
    public void theRangeIsCappedAtFifteenMinutesAndItsEndsStayInOrder() throws Exception {
        grantStorage();
        File file = video(new File(storage, "Movies/long.mp4"));
        // The 20-minute duration is registered for the uri that shared gives for the file, so the
        // retriever reports it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), shared(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1200000");
        Intent intent = new Intent(app(), TrimVideo.class).putExtra(Interface.Directory, file.getPath());
        VideoTrimmer trimmer = Robolectric.buildActivity(TrimVideo.class, intent).setup().get().findViewById(R.id.Trimmer);
        assertEquals(0, trimmer.mStartPosition);
        // The range opens at 15 minutes, 900000 ms, rather than the full 20.
        assertEquals(900000, trimmer.mEndPosition);
        SeekBar start = trimmer.findViewById(R.id.Start);
        SeekBar end = trimmer.findViewById(R.id.End);
        end.setProgress(1200000);
        // Moving the end to 1200000 drags the start to 300000, keeping the span at the 900000 cap.
        assertEquals("start follows the end", 300000, trimmer.mStartPosition);
        start.setProgress(1100000);
        assertEquals(1100000, trimmer.mStartPosition);
        // A start of 1100000 leaves a 100000 ms span, within the cap, so the end does not move.
        assertEquals(1200000, trimmer.mEndPosition);
        end.setProgress(1000000);
        // The end cannot go below the start and stops at 1100000.
        assertEquals("the end stops at the start", 1100000, trimmer.mEndPosition);
    }

    @Test
    public void aCutStartsOnTheKeyFrameBeforeAndAMissingVideoThrows() throws Exception {
        File clip = video(new File(storage, "clip.mp4"));
        List<Uri> results = new ArrayList<>();
        // TrimVideo is created directly only to serve as the listener that collects each result
        // uri.
        OnTrimVideoListener listener = new TrimVideo() {
            @Override
            public void getResult(Uri uri) {
                results.add(uri);
            }
        };
        TrimVideoUtils.startTrim(clip, Interface.getVideoFolder(), 1500, 4000, listener, "cut.mp4");
        assertEquals(List.of(Uri.fromFile(new File(Interface.getVideoFolder(), "cut.mp4"))), results);
        // The cut asked for 2500 ms but lasts 3000 ms, the extra coming from starting on the key
        // frame before 1500.
        assertEquals(3000, millis(new File(results.get(0).getPath())));
        // A cut of one second keeps its ten frames.
        TrimVideoUtils.startTrim(clip, Interface.getVideoFolder(), 9000, 10000, listener, "short.mp4");
        assertEquals(10, MovieCreator.build(results.get(1).getPath()).getTracks().get(0).getSamples().size());
        assertThrows(IOException.class, () -> TrimVideoUtils.startTrim(new File(storage, "gone.mp4"), Interface.getVideoFolder(), 0, 1000, listener, "gone.mp4"));
    }

    @Test
    public void pathsComeFromFileAndMediaStoreUris() throws Exception {
        File file = new File(storage, "Movies/a.mp4");
        // A file uri gives its own path, and a MediaStore row gives the path stored for it.
        assertEquals(file.getPath(), PathUtil.getPath(app(), Uri.fromFile(file)));
        assertEquals(file.getPath(), PathUtil.getPath(app(), addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, 10000)));
        // A row id with no entry, and the uri that shared returns, both give null.
        assertNull(PathUtil.getPath(app(), Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "99")));
        assertNull(PathUtil.getPath(app(), shared(file)));
    }
}

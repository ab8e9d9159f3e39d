/*
 * Drives the statuses grid on Home and the StoryView screen it opens: asking for storage access,
 * listing files newest first, viewing, saving, sharing and deleting a status. Most tests seed one
 * image and one newer video in the statuses folder, wait for Home's grid to show both, tap an
 * entry and build StoryView from the intent Home started for a result. Results that StoryView sets
 * are passed back to Home by hand, and the static helpers open, delete and snackbar are reused by
 * SavedTest.
 */
package in.jalrera.statussaver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import in.jalrera.statussaver.Fragment.ImageStoryView;
import in.jalrera.statussaver.Fragment.VideoStoryView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest extends Device {
    /**
     * The folder the app reads statuses from; files written here are what Home's grid lists.
     */
    private final File statuses = Interface.getWhatsAppStoryDirectory();

    /**
     * Home with an image and, newer, a video in the statuses folder, once the grid shows both.
     */
    private Home homeWithStatuses() throws Exception {
        grantStorage();
        // The image gets the older time, so the video sits at position 0 and the image at 1.
        image(new File(statuses, "photo.jpg"), 40, 30).setLastModified(1_000_000);
        video(new File(statuses, "clip.mp4")).setLastModified(2_000_000);
        Home home = HomeTest.launch();
        RecyclerView list = home.findViewById(R.id.storiesList);
        // The grid fills asynchronously, so this polls until both entries are in.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        return home;
    }

    /**
     * Taps grid item position and starts the StoryView that the tap asks for.
     */
    static StoryView open(Activity host, RecyclerView grid, int position) throws Exception {
        // A view holder exists only after its item is laid out, so the tap waits for it.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.Image).performClick();
        // The tap only records a start for a result; the helper checks its request code and builds
        // StoryView from that intent itself.
        ShadowActivity.IntentForResult started = startedForResult(host);
        assertEquals(Interface.StoryViewRequestCode, started.requestCode);
        StoryView storyView = Robolectric.buildActivity(StoryView.class, started.intent).setup().get();
        // Idling runs the work StoryView posted while starting, so callers get it ready to use.
        shadowOf(Looper.getMainLooper()).idle();
        return storyView;
    }

    /**
     * Taps Delete in the story view, then the dialog's button.
     */
    static void delete(StoryView storyView, int button) {
        storyView.findViewById(R.id.Delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(Activity activity) throws Exception {
        // The snackbar's text view exists only once the snackbar is shown, so this waits for it.
        waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static void answer(Home home, ShadowActivity.IntentForResult request, int result) {
        // Builds the reply to a permission request: every permission that was asked for gets the
        // same result, sent back with RESULT_OK against the request intent.
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void statusesListAsksForAccessThenShowsTheFilesNewestFirst() throws Exception {
        // Storage is not granted first, so launching Home has to ask for it.
        image(new File(statuses, "photo.jpg"), 40, 30).setLastModified(1_000_000);
        video(new File(statuses, "clip.mp4")).setLastModified(2_000_000);
        Home home = HomeTest.launch();
        ShadowActivity.IntentForResult request = startedForResult(home);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        Thread.sleep(200);
        // After 200 ms the app has sent no broadcast, so no scan starts before an answer arrives.
        assertTrue("no scan before the answer", shadowOf(app()).getBroadcastIntents().isEmpty());

        answer(home, request, PackageManager.PERMISSION_DENIED);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a denial is not asked again at once", shadowOf(home).getNextStartedActivityForResult());

        // A fresh launch asks again; the grant is set before the answer so the permission really
        // holds when Home reacts to it.
        home = HomeTest.launch();
        request = startedForResult(home);
        grantStorage();
        answer(home, request, PackageManager.PERMISSION_GRANTED);
        RecyclerView list = home.findViewById(R.id.storiesList);
        // Waiting for the holder at 1 as well makes sure both rows are laid out before their views
        // are read.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);

        View video = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, video.findViewById(R.id.Video).getVisibility());
        // The newer entry is the video, marked by its visible icon and a 00:10 duration; the
        // image's icon stays invisible.
        assertEquals("00:10", ((TextView) video.findViewById(R.id.Duration)).getText().toString());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.Video).getVisibility());
    }

    @Test
    public void tappingAStatusShowsItAsImageOrVideo() throws Exception {
        Home home = homeWithStatuses();
        StoryView video = open(home, home.findViewById(R.id.storiesList), 0);
        // Position 0 is the video and shows VideoStoryView; position 1 is the image and shows
        // ImageStoryView.
        assertTrue(video.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof VideoStoryView);
        StoryView image = open(home, home.findViewById(R.id.storiesList), 1);
        assertTrue(image.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ImageStoryView);
        assertNotNull(image.findViewById(R.id.Image));
    }

    @Test
    public void downloadCopiesTheStatusIntoTheSavedFolder() throws Exception {
        Home home = homeWithStatuses();
        StoryView storyView = open(home, home.findViewById(R.id.storiesList), 1);
        storyView.findViewById(R.id.Download).performClick();
        assertEquals("File Saved in " + Interface.getDataStorage().getAbsolutePath(), snackbar(storyView));
        // The saved copy must match the status byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(statuses, "photo.jpg").toPath()),
                Files.readAllBytes(new File(Interface.getDataStorage(), "photo.jpg").toPath()));
    }

    @Test
    public void savingAGoneVideoOffersRetryAndAGonePictureSavesThePictureShown() throws Exception {
        Home home = homeWithStatuses();
        StoryView storyView = open(home, home.findViewById(R.id.storiesList), 0);
        // The video is removed after it opened, so saving finds no file and offers Retry instead
        // of writing a copy.
        new File(statuses, "clip.mp4").delete();
        storyView.findViewById(R.id.Download).performClick();
        assertEquals("Error File Not Found", snackbar(storyView));
        assertEquals("Retry", ((TextView) storyView.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
        assertFalse(new File(Interface.getDataStorage(), "clip.mp4").exists());

        StoryView picture = open(home, home.findViewById(R.id.storiesList), 1);
        // The picture is removed too, yet saving still succeeds, since it writes the picture
        // already on screen.
        new File(statuses, "photo.jpg").delete();
        picture.findViewById(R.id.Download).performClick();
        assertEquals("File Saved in " + Interface.getDataStorage().getAbsolutePath(), snackbar(picture));
        assertTrue("the picture shown is saved", new File(Interface.getDataStorage(), "photo.jpg").length() > 0);
        assertFalse("the statuses folder stays as it was", new File(statuses, "photo.jpg").exists());
    }

    @Test
    public void shareOffersTheFileThroughTheProviderAfterTwoSecondsUnlessTheStoryIsLeft() throws Exception {
        Home home = homeWithStatuses();
        StoryView storyView = open(home, home.findViewById(R.id.storiesList), 1);
        storyView.findViewById(R.id.Share).performClick();
        // At 1900 ms nothing has started; the chooser comes only once the full 2000 ms delay has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(storyView).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent chooser = shadowOf(storyView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file travels as EXTRA_STREAM of the intent wrapped in the chooser, as a content uri
        // of the app's provider.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.jalrera.statussaver.provider", uri.getAuthority());
        try (InputStream in = storyView.getContentResolver().openInputStream(uri)) {
            // Reading through the provider gives back the status's own bytes.
            assertArrayEquals(Files.readAllBytes(new File(statuses, "photo.jpg").toPath()), in.readAllBytes());
        }

        for (int position : new int[]{0, 1}) {
            StoryView left = open(home, home.findViewById(R.id.storiesList), position);
            left.findViewById(R.id.Share).performClick();
            FragmentManager fragments = left.getSupportFragmentManager();
            // Removing the story fragment before the 2 s are up, for both the video and the image,
            // must cancel the pending share.
            fragments.beginTransaction().remove(fragments.findFragmentById(R.id.fragment)).commitNow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertNull(shadowOf(left).getNextStartedActivity());
        }
    }

    @Test
    public void deleteAfterYesRemovesTheFileAndItsEntry() throws Exception {
        Home home = homeWithStatuses();
        StoryView storyView = open(home, home.findViewById(R.id.storiesList), 0);
        // The negative button confirms here, so the video file is deleted and StoryView finishes
        // with StoryDeleted.
        delete(storyView, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(statuses, "clip.mp4").exists());
        assertTrue(storyView.isFinishing());
        assertEquals(Interface.StoryDeleted, shadowOf(storyView).getResultCode());

        // Forwarding that result to Home leaves the grid with only the image.
        shadowOf(home).receiveResult(storyView.getIntent(), shadowOf(storyView).getResultCode(), shadowOf(storyView).getResultIntent());
        RecyclerView list = home.findViewById(R.id.storiesList);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void deleteAfterNoKeepsTheFile() throws Exception {
        Home home = homeWithStatuses();
        StoryView storyView = open(home, home.findViewById(R.id.storiesList), 1);
        // The positive button declines: the dialog closes, the image stays and StoryView keeps
        // running.
        delete(storyView, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(new File(statuses, "photo.jpg").exists());
        assertFalse(storyView.isFinishing());
    }
}

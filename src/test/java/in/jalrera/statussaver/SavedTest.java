/*
 * Checks the Saved screen end to end: a file in the saved-stories folder and one in the
 * trimmed-video folder each appear on their own tab, and deleting the saved story through
 * StoryView removes only that entry. Storage access, file creation and polling come from the
 * inherited Device helpers, and each activity is built from the intent the one before it started.
 */
package in.jalrera.statussaver;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import in.jalrera.statussaver.Fragment.SavedStories;
import in.jalrera.statussaver.Fragment.TrimmedVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedTest extends Device {

    @Test
    public void savedScreenListsBothFoldersAndADeleteDropsOnlyItsEntry() throws Exception {
        grantStorage();
        image(new File(Interface.getDataStorage(), "saved.jpg"), 40, 30);
        video(new File(Interface.getVideoFolder(), "part.mp4"));
        Home home = HomeTest.launch();
        shadowOf(home).clickMenuItem(R.id.action_saved);
        // Saved is built from the intent that the menu click started, since the shadow only
        // records the start.
        Saved saved = Robolectric.buildActivity(Saved.class, shadowOf(home).getNextStartedActivity()).setup().get();

        TabLayout tabs = saved.findViewById(R.id.tabs);
        assertEquals("saved stories", tabs.getTabAt(0).getText().toString());
        assertEquals("trimmed videos", tabs.getTabAt(1).getText().toString());
        List<Fragment> pages = saved.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof SavedStories);
        assertTrue(pages.get(1) instanceof TrimmedVideos);
        RecyclerView savedGrid = pages.get(0).getView().findViewById(R.id.SavedStoriesList);
        // Both pages use the same list id inside their own views, so each list is looked up from
        // its own fragment.
        RecyclerView trimmedGrid = pages.get(1).getView().findViewById(R.id.SavedStoriesList);
        // The lists fill asynchronously, so the test polls until each shows its one file.
        waitUntil(() -> savedGrid.getAdapter().getItemCount() == 1 && trimmedGrid.getAdapter().getItemCount() == 1);

        StoryView storyView = StoriesTest.open(saved, savedGrid, 0);
        // The negative button is the one that confirms the delete.
        StoriesTest.delete(storyView, DialogInterface.BUTTON_NEGATIVE);
        // The result StoryView set is handed to Saved by hand, and that result is what makes Saved
        // drop the entry.
        shadowOf(saved).receiveResult(storyView.getIntent(), shadowOf(storyView).getResultCode(), shadowOf(storyView).getResultIntent());
        assertEquals(0, savedGrid.getAdapter().getItemCount());
        assertEquals(1, trimmedGrid.getAdapter().getItemCount());
    }
}

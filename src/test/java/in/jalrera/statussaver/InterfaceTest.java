/*
 * Checks the static helpers of Interface and the parceling of StoryDetails under Robolectric, so
 * Bitmap, BitmapFactory.Options and Parcel behave as on a device. Each test calls a helper
 * directly with fixed inputs, including null and odd names, and checks the exact result; no state
 * is shared between tests.
 */
package in.jalrera.statussaver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import in.jalrera.statussaver.POJO.StoryDetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InterfaceTest {

    @Test
    public void storyTimeIsMinutesAndSecondsWithoutHours() {
        // 3725000 ms is 62 min 5 s; the hour is dropped and the minutes wrap to 2, giving 02:05.
        assertEquals("02:05", Interface.StoryTimeFormat(3725000));
        // 59999 ms is 59.999 s, and the fraction is cut off rather than rounded up to the next
        // minute.
        assertEquals("00:59", Interface.StoryTimeFormat(59999));
        assertEquals("10:00", Interface.StoryTimeFormat(600000));
    }

    @Test
    public void thumbnailSidesOver150Shrink() {
        // Sides over 150 shrink: 1000 becomes 500 and 200 becomes 120, while the next case keeps a
        // side of exactly 150 and halves 240 to 120.
        Size size = Interface.getImageHalfSize(Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888));
        assertEquals(120, size.getWidth());
        assertEquals(500, size.getHeight());
        size = Interface.getImageHalfSize(Bitmap.createBitmap(150, 240, Bitmap.Config.ARGB_8888));
        assertEquals(150, size.getWidth());
        assertEquals(120, size.getHeight());
        // A null bitmap gives a null size rather than an exception.
        assertNull(Interface.getImageHalfSize(null));
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A factor of 4 decodes 4000×3000 to 1000×750, still above 500×375 on both sides; asking
        // for the full size gives 1.
        assertEquals(4, Interface.calculateInSampleSize(options, 500, 375));
        assertEquals(1, Interface.calculateInSampleSize(options, 4000, 3000));
        assertEquals(1, Interface.calculateInSampleSize(options, 2000, 100));
    }

    @Test
    public void fileKindComesFromItsName() {
        assertTrue(Interface.itsImage("/s/a.jpg").isImage());
        assertFalse(Interface.itsImage("/s/b.mp4").isImage());
        assertEquals("/s/b.mp4", Interface.itsImage("/s/b.mp4").getSrc());
        // A file such as .nomedia that is neither kind yields null.
        assertNull(Interface.itsImage("/s/.nomedia"));
    }

    @Test
    public void filesSortNewestFirst() throws Exception {
        File dir = Files.createTempDirectory("sort").toFile();
        File[] files = {new File(dir, "a"), new File(dir, "b"), new File(dir, "c")};
        // Times are in milliseconds, so b is newest and c oldest, and the expected order is b, a,
        // c.
        long[] times = {2000_000, 3000_000, 1000_000};
        for (int i = 0; i < 3; i++) {
            files[i].createNewFile();
            files[i].setLastModified(times[i]);
        }
        Interface.sortFilesByLastModified(files);
        assertArrayEquals(new String[]{"b", "a", "c"}, new String[]{files[0].getName(), files[1].getName(), files[2].getName()});
        // A null array must pass without throwing.
        Interface.sortFilesByLastModified(null);
    }

    @Test
    public void storyDetailsComeBackFromAParcel() {
        StoryDetails story = new StoryDetails("/s/b.mp4", false);
        story.setDuration("00:10");
        Parcel parcel = Parcel.obtain();
        story.writeToParcel(parcel, 0);
        // The read position is rewound so createFromParcel starts at the first written field.
        parcel.setDataPosition(0);
        StoryDetails back = StoryDetails.CREATOR.createFromParcel(parcel);
        assertEquals("00:10", back.getDuration());
        assertEquals("/s/b.mp4", back.getSrc());
        assertFalse(back.isImage());
        assertNull(back.getThumbNail());
    }
}

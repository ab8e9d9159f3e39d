package in.jalrera.statussaver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import in.jalrera.statussaver.Utilities.ImageUtil.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageNoCropTest extends Device {
    private final File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");

    private static Bitmap shown(ImageNoCrop screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.Image)).getDrawable()).getBitmap();
    }

    /**
     * Taps as a user does, after the time in which the screen skips a redraw.
     */
    private static void tap(ImageNoCrop screen, int id) throws Exception {
        Field waitTime = ImageNoCrop.class.getDeclaredField("waitTime");
        waitTime.setAccessible(true);
        Thread.sleep((long) waitTime.get(screen) + 1);
        screen.findViewById(id).performClick();
    }

    @Test
    public void aPickedPictureIsFramedSavedAndShared() throws Exception {
        grantStorage();
        Home home = HomeTest.launch();
        shadowOf(home).clickMenuItem(R.id.action_no_crop);
        ImageNoCrop screen = Robolectric.buildActivity(ImageNoCrop.class, shadowOf(home).getNextStartedActivity()).setup().get();
        int toasts = 0;
        for (int id : new int[]{R.id.Download, R.id.Share, R.id.Frame}) {
            tap(screen, id);
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals("First Select Valid Image", ShadowToast.getTextOfLatestToast());
        }

        tap(screen, R.id.OpenFile);
        ShadowActivity.IntentForResult pick = startedForResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri row = addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image(picture, 300, 200), 0);
        // Robolectric's MediaStore.Images.Media.getBitmap reads no file: it is told the size.
        ShadowBitmapFactory.provideWidthAndHeightHints(shared(picture), 300, 200);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals(300, shown(screen).getWidth());

        tap(screen, R.id.Download);
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("File Saved In "));
        Bitmap saved = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast().substring("File Saved In ".length()));
        assertEquals("framed square", 300, saved.getHeight());
        assertEquals(300, saved.getWidth());
        tap(screen, R.id.Download);
        waitUntil(() -> Interface.getDataStorage().list().length == 2);

        tap(screen, R.id.Frame);
        assertEquals(300, shown(screen).getHeight());
        tap(screen, R.id.Frame);
        assertEquals("Without Frame", ShadowToast.getTextOfLatestToast());
        assertEquals(200, shown(screen).getHeight());

        tap(screen, R.id.Share);
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.jalrera.statussaver.provider", uri.getAuthority());
        assertEquals(200, BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(uri)).getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesCycleAndThePictureSitsInTheMiddleOfTheSquare() throws Exception {
        Image image = new Image(image(picture, 60, 80).getPath(), null, Long.MAX_VALUE, 80, app());
        boolean[] framed = {true, false, true, true};
        for (int i = 1; i <= 4; i++) {
            image.changeFrame();
            assertEquals(i % 4, image.getFrameTypeIndex());
            assertEquals("frame " + i % 4, framed[i - 1], image.hasFrame());
            if (i == 2) {
                // A label shows on the unframed picture too.
                image.changeText("A", 200, Paint.Align.CENTER, Color.BLUE, 0);
                assertTrue(image.drawImage(app()));
                Bitmap labelled = image.getImage();
                int blue = 0;
                for (int x = 0; x < labelled.getWidth(); x++) {
                    for (int y = 0; y < labelled.getHeight(); y++) {
                        blue += Color.blue(labelled.getPixel(x, y)) > 200 ? 1 : 0;
                    }
                }
                assertTrue(blue > 0);
                image.changeText("", 0, Paint.Align.CENTER, 0, 0);
            }
            if (i == 3) {
                // The colour frame fills the square's margin with the background colour.
                assertTrue(image.drawImage(app()));
                int corner = image.getImage().getPixel(2, 2);
                int[] background = Image.BG_COLORS[image.getBackgroundColorIndex()];
                assertEquals(background[1], Color.red(corner), 8);
                assertEquals(background[2], Color.green(corner), 8);
                assertEquals(background[3], Color.blue(corner), 8);
            }
        }
        assertTrue(image.drawImage(app()));
        Bitmap square = image.getImage();
        assertEquals(80, square.getWidth());
        assertEquals(80, square.getHeight());
        assertTrue(Color.red(square.getPixel(40, 40)) > 200 && Color.green(square.getPixel(40, 40)) < 50);
        assertNotEquals(square.getPixel(40, 40), square.getPixel(5, 40));
    }

    @Test
    public void contrastStepsNarrowBelowOneAndWidenAboveTwoAndAHalf() throws Exception {
        Image image = new Image(image(picture, 60, 80).getPath(), null, Long.MAX_VALUE, 80, app());
        float[] up = {1.25f, 1.5f, 1.75f, 2f, 2.25f, 2.5f, 3f, 3.5f};
        for (float expected : up) {
            image.setContrast(true);
            assertEquals(expected, image.getContrast(), 0.001);
        }
        image.recolor(new int[]{50, 50, 50, 3, 1, -1});
        assertEquals(1.25f, image.getContrast(), 0.001);
        assertEquals(-15f, image.getBrightness(), 0.001);
        image.recolor(new int[]{50, 50, 50, 50, -2, 0});
        assertEquals(0.75f, image.getContrast(), 0.001);
        for (int i = 0; i < 10; i++) {
            image.setContrast(false);
        }
        assertEquals("floor", 0.25f, image.getContrast(), 0.001);
        assertFalse(image.imageCouldNotBeProcessed());
    }
}

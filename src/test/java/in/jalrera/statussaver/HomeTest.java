package in.jalrera.statussaver;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import in.jalrera.statussaver.Fragment.Stories;
import in.jalrera.statussaver.Fragment.TrimStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Device {

    static Home launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Home.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Home.class, launcher).setup().get();
    }

    @After
    public void clearConfig() {
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>emptyMap());
    }

    @Test
    public void launchShowsBothTabsAndTheMenuOpensEachScreen() {
        Home home = launch();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.container)).getAdapter().getCount());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            pages.add(fragment.getClass());
        }
        assertEquals(List.of(Stories.class, TrimStory.class), pages);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getLong("launch_count", 0));

        shadowOf(home).clickMenuItem(R.id.action_saved);
        assertEquals(Saved.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_no_crop);
        assertEquals(ImageNoCrop.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_rate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // With no app-store app on the device, the tap only closes the dialog.
        shadowOf(app()).checkActivities(true);
        rate.findViewById(R.id.rate_it_now).performClick();
        assertFalse(rate.isShowing());
    }

    @Test
    public void tenthLaunchADayOnAsksForARatingUntilDontShow() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
        pref.edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
        launch();
        assertNull("ninth launch", ShadowDialog.getLatestDialog());

        Home home = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_it_now).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=in.jalrera.statussaver"), market.getData());
        assertFalse(dialog.isShowing());

        ShadowDialog.reset();
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dnt_show).performClick();
        assertTrue(pref.getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        launch();
        assertNull("after don't show", ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratingWaitsADayFromTheFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("launch_count", 20).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsHideForADeviceListedInTheRemoteConfig() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap(Interface.ID, "[{\"ID\":\"other\"},{\"ID\":\"device-1\"}]"));
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap(Interface.ID, "[{\"ID\":\"other\"}]"));
        assertEquals(View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap(Interface.ID, "device-1"));
        assertEquals("unparsable config", View.VISIBLE, launch().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void longPressOnTheNameInAboutCopiesTheAndroidId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Home home = launch();
        shadowOf(home).clickMenuItem(R.id.action_about);
        About about = Robolectric.buildActivity(About.class, shadowOf(home).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.Name).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

/*
 * Shows the about screen with an up arrow and a titled action bar, and from Lollipop on it adds
 * window enter and return transitions. A long press on the name view puts the device's Android ID
 * on the clipboard. Any exception thrown while the screen is built is caught and logged, so the
 * activity keeps running.
 */
package in.jalrera.statussaver;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.transition.ChangeTransform;
import android.transition.Slide;
import android.transition.Transition;
import android.view.MenuItem;
import android.view.View;

import java.io.File;

public class About extends AppCompatActivity {
    File folder;
    int BUFFER = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            // Window transitions need API 21, so setupWindowAnimations, marked with
            // @TargetApi(21), is only called behind this check and before the layout is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setupWindowAnimations();
            }
            setContentView(R.layout.activity_about);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("About Developer");
            this.getApplicationContext().getSharedPreferences("nearby", 0);
            // Long press on the name copies the device's Android ID to the clipboard
            findViewById(R.id.Name).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Below Honeycomb only the older text clipboard exists, and it takes plain
                    // text. From Honeycomb on, the ID goes in as a ClipData labelled ID.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) About.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(androidId);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) About.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ID", androidId);
                        clipboard.setPrimaryClip(clip);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        } catch (Exception E) {
            Logcat.Error("", "", E);
        }
    }

    @TargetApi(21)
    private void setupWindowAnimations() {
        // Opening animates view transforms over 1000 ms, while going back slides the window out
        // over 800 ms.
        Transition changeTransform = new ChangeTransform();
        Transition slideTransform = new Slide();
        changeTransform.setDuration(1000);
        slideTransform.setDuration(800);
        getWindow().setEnterTransition(changeTransform);
        getWindow().setReturnTransition(slideTransform);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate acts like the back button. Other items go to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

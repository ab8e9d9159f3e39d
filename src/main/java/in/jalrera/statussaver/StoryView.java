/*
 * Shows one saved story full-screen from a StoryDetails parcel and a position read from the
 * launching intent. It places an ImageStoryView or VideoStoryView fragment, chosen by
 * StoryDetails.isImage, into the fragment container with the same two values as arguments. Without
 * a StoryDetails extra the activity finishes at once. A banner ad loads when Interface.AdVisible
 * allows and is removed otherwise, and the toolbar is set up but hidden.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Fragment.ImageStoryView;
import in.jalrera.statussaver.Fragment.VideoStoryView;
import in.jalrera.statussaver.POJO.StoryDetails;

public class StoryView extends AppCompatActivity {

    private Activity activity;

    FragmentTransaction fragmentTransaction;
    StoryDetails storyDetails = null;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_story_view);
            activity = this;

            mAdView = (AdView) findViewById(R.id.adView);
            if (Interface.AdVisible(activity)) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().hide();
            // May be null when the intent carries no such extra, which the branch below handles by
            // finishing.
            storyDetails = getIntent().getParcelableExtra(Interface.StoryDetails);
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (storyDetails != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Interface.StoryDetails, storyDetails);
                // A missing position arrives in the fragment as -1.
                bundle.putInt(Interface.Position, getIntent().getIntExtra(Interface.Position, -1));
                if (storyDetails.isImage()) {
                    ImageStoryView imageStoryView = new ImageStoryView();
                    imageStoryView.setArguments(bundle);
                    // replace rather than add, so the container holds just the one story fragment.
                    fragmentTransaction.replace(R.id.fragment, imageStoryView).commit();
                } else {
                    VideoStoryView videoStoryView = new VideoStoryView();
                    videoStoryView.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, videoStoryView).commit();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }
}

package in.jalrera.statussaver.Utilities;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import in.jalrera.statussaver.Interface;
import in.jalrera.statussaver.Logcat;
import in.jalrera.statussaver.R;
import in.jalrera.statussaver.View.VideoTrimmer.interfaces.OnTrimVideoListener;

/**
 * Plays a video and lets the user choose the range to cut with two seek bars, its start and its
 * end, in milliseconds.
 */
public class VideoTrimmer extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public long mStartPosition = 0;
    public long mEndPosition = 0;
    private long mMaxDuration = Integer.MAX_VALUE;
    private VideoView video;
    private SeekBar start, end;
    private TextView range;
    private OnTrimVideoListener onTrimVideoListener;

    public VideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.video_trimmer, this, true);
        video = (VideoView) findViewById(R.id.Video);
        start = (SeekBar) findViewById(R.id.Start);
        end = (SeekBar) findViewById(R.id.End);
        range = (TextView) findViewById(R.id.Range);
        start.setOnSeekBarChangeListener(this);
        end.setOnSeekBarChangeListener(this);
    }

    /**
     * Loads the video; once its duration is known the range is the whole video, capped at the
     * maximum length.
     */
    public void setVideoURI(Uri uri) {
        video.setVideoURI(uri);
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (onTrimVideoListener != null) {
                    onTrimVideoListener.onError("Cannot play this video");
                }
                return true;
            }
        });
        video.start();
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), uri);
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            start.setMax(duration);
            end.setMax(duration);
            end.setProgress(duration);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    /**
     * The longest range, in seconds.
     */
    public void setMaxDuration(int seconds) {
        mMaxDuration = seconds * 1000L;
        onProgressChanged(start, start.getProgress(), false);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    /**
     * Keeps the start before the end and the range within the maximum: the bar not moved follows
     * the one that was.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == start) {
            mStartPosition = Math.min(progress, end.getProgress());
            mEndPosition = Math.min(end.getProgress(), mStartPosition + mMaxDuration);
            video.seekTo((int) mStartPosition);
        } else {
            mEndPosition = Math.max(progress, start.getProgress());
            mStartPosition = Math.max(start.getProgress(), mEndPosition - mMaxDuration);
        }
        start.setProgress((int) mStartPosition);
        end.setProgress((int) mEndPosition);
        range.setText(Interface.StoryTimeFormat(mStartPosition) + " - " + Interface.StoryTimeFormat(mEndPosition));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

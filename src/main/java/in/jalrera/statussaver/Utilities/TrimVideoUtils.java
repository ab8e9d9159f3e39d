package in.jalrera.statussaver.Utilities;

import android.net.Uri;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import in.jalrera.statussaver.View.VideoTrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a stretch of an mp4 into a file of its own, without re-encoding.
 */
public class TrimVideoUtils {

    /**
     * Writes dstDir/fileName holding startMs to endMs of src and hands its Uri to the listener.
     * A video can only be cut at a key frame, so the start moves back to the key frame at or
     * before startMs. Throws when src can't be read or cut.
     */
    public static void startTrim(File src, String dstDir, long startMs, long endMs, OnTrimVideoListener listener, String fileName) throws IOException {
        File dir = new File(dstDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dst = new File(dir, fileName);
        FileDataSourceImpl dataSource = new FileDataSourceImpl(src);
        try {
            Movie movie = MovieCreator.build(dataSource);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new ArrayList<Track>());
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    startMs = keyFrameBefore(track, startMs);
                }
            }
            for (Track track : tracks) {
                movie.addTrack(new CroppedTrack(track, sampleAt(track, startMs), sampleAt(track, endMs)));
            }
            // The builder's default fragmenter gives a track of about a second or less no chunk.
            DefaultMp4Builder builder = new DefaultMp4Builder();
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(movie);
            FileOutputStream out = new FileOutputStream(dst);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            dataSource.close();
        }
        listener.getResult(Uri.fromFile(dst));
    }

    /**
     * Index of the first sample that starts at or after ms; the sample count when none does.
     */
    private static int sampleAt(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time * 1000 >= ms * track.getTrackMetaData().getTimescale()) {
                return i;
            }
            time += durations[i];
        }
        return durations.length;
    }

    /**
     * Start in ms of the last key frame at or before ms. Sync sample numbers count from 1.
     */
    private static long keyFrameBefore(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long keyFrame = 0;
        long time = 0;
        int sample = 0;
        for (long sync : track.getSyncSamples()) {
            for (; sample < sync - 1; sample++) {
                time += durations[sample];
            }
            if (time * 1000 > ms * timescale) {
                break;
            }
            keyFrame = time * 1000 / timescale;
        }
        return keyFrame;
    }
}

/*
 * Parcelable record for one video, holding its source path, duration text and a thumbnail Bitmap;
 * DirectoryFile carries lists of these and rebuilds them through CREATOR. The Parcel constructor
 * reads duration, src and the thumbnail in the same order writeToParcel writes them, and changing
 * one side alone shifts every later field.
 */
package in.jalrera.statussaver.POJO;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoDetails implements Parcelable {
    /**
     * Duration defaults to an empty string, whereas src has no default and is null after the
     * no-argument constructor.
     */
    String duration="";
    String src;
    Bitmap videoThumbNail=null;

    public VideoDetails() {
    }

    public VideoDetails(String src) {
        this.src = src;
    }

    protected VideoDetails(Parcel in) {
        duration = in.readString();
        src = in.readString();
        // Bitmap is itself Parcelable, so the thumbnail pixels travel inside the parcel; a null
        // thumbnail written by writeParcelable reads back as null.
        videoThumbNail = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public Bitmap getVideoThumbNail() {
        return videoThumbNail;
    }

    public void setVideoThumbNail(Bitmap videoThumbNail) {
        this.videoThumbNail = videoThumbNail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(duration);
        dest.writeString(src);
        dest.writeParcelable(videoThumbNail, flags);
    }

    public static final Creator<VideoDetails> CREATOR = new Creator<VideoDetails>() {
        @Override
        public VideoDetails createFromParcel(Parcel in) {
            return new VideoDetails(in);
        }

        @Override
        public VideoDetails[] newArray(int size) {
            return new VideoDetails[size];
        }
    };
}

/*
 * Describes one status item, either an image or not, with its source path, optional duration text
 * and optional thumbnail, and can be sent through a Parcel. writeToParcel and the Parcel
 * constructor must stay in step: duration, src, the image flag as one byte, then the thumbnail.
 * Fields default to null or false, so a story built from a path alone parcels a null duration and
 * a null bitmap.
 */
package in.jalrera.statussaver.POJO;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class StoryDetails implements Parcelable {
    String duration=null;
    String src=null;
    boolean image=false;
    Bitmap thumbNail=null;

    public StoryDetails() {
    }

    protected StoryDetails(Parcel in) {
        duration = in.readString();
        src = in.readString();
        // The flag is stored as a byte, 1 for true and 0 for false, so any nonzero value read back
        // counts as an image.
        image = in.readByte() != 0;
        thumbNail = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public StoryDetails(String src) {
        this.src = src;
    }

    public StoryDetails( String src, boolean image) {
        this.src = src;
        this.image = image;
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

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public Bitmap getThumbNail() {
        return thumbNail;
    }

    public void setThumbNail(Bitmap thumbNail) {
        this.thumbNail = thumbNail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(duration);
        dest.writeString(src);
        // Must stay between src and the thumbnail to match the read order in the Parcel
        // constructor.
        dest.writeByte((byte) (image ? 1 : 0));
        dest.writeParcelable(thumbNail, flags);
    }

    public static final Creator<StoryDetails> CREATOR = new Creator<StoryDetails>() {
        @Override
        public StoryDetails createFromParcel(Parcel in) {
            return new StoryDetails(in);
        }

        @Override
        public StoryDetails[] newArray(int size) {
            return new StoryDetails[size];
        }
    };

    @Override
    public String toString() {
        return "StoryDetails{" +
                "duration='" + duration + '\'' +
                ", src='" + src + '\'' +
                ", image=" + image +
                ", thumbNail=" + thumbNail +
                '}';
    }
}

/*
 * Plain holder for an image's source path, which defaults to an empty string, and an optional
 * thumbnail Bitmap that stays null until supplied; unlike the other detail classes it is not
 * Parcelable.
 */
package in.jalrera.statussaver.POJO;

import android.graphics.Bitmap;

public class ImageDetails {
    String src="";
    Bitmap thumbNail=null;

    public ImageDetails() {
    }

    public ImageDetails(String src) {
        this.src = src;
    }

    public ImageDetails(String src, Bitmap thumbNail) {
        this.src = src;
        this.thumbNail = thumbNail;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public Bitmap getThumbNail() {
        return thumbNail;
    }

    public void setThumbNail(Bitmap thumbNail) {
        this.thumbNail = thumbNail;
    }
}

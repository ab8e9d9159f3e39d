/*
 * Parcelable holder that pairs a folder name with a list of VideoDetails so the group can be
 * passed between Android components in a Bundle or Intent. The Parcel constructor, used by
 * CREATOR, must read fields in the same order writeToParcel writes them: the name first, then the
 * typed list, whose elements are rebuilt through VideoDetails.CREATOR.
 */
package in.jalrera.statussaver.POJO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DirectoryFile implements Parcelable {

    String folderName;
    /**
     * Starts as an empty list so a no-argument instance has somewhere to add videos; the
     * two-argument constructor, setFiles and the Parcel constructor replace it with the list they
     * are given.
     */
    ArrayList<VideoDetails> files =new ArrayList<>();

    public DirectoryFile() {

    }

    protected DirectoryFile(Parcel in) {
        folderName = in.readString();
        files = in.createTypedArrayList(VideoDetails.CREATOR);
    }

    public DirectoryFile(String folderName, ArrayList<VideoDetails> files) {
        this.folderName = folderName;
        this.files = files;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public ArrayList<VideoDetails> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<VideoDetails> files) {
        this.files = files;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeTypedList(files);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DirectoryFile> CREATOR = new Creator<DirectoryFile>() {
        @Override
        public DirectoryFile createFromParcel(Parcel in) {
            return new DirectoryFile(in);
        }

        @Override
        public DirectoryFile[] newArray(int size) {
            return new DirectoryFile[size];
        }
    };
}

package in.jalrera.statussaver.View.VideoTrimmer.interfaces;

import android.net.Uri;

/**
 * Callbacks of a video cut: TrimVideoUtils hands each written part to getResult.
 */
public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(final Uri uri);

    void cancelAction();

    void onError(final String message);
}

/*
 * Declares a single no-argument back-press callback for implementers.
 */
package in.jalrera.statussaver;

public interface OnBackPressedListener {
    public void onBackPressed();
}

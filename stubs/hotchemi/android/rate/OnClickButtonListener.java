// Stand-in for the android-rate library's OnClickButtonListener (its missing part of the vendored
// package).
package hotchemi.android.rate;

public interface OnClickButtonListener {

    /**
     * which is the DialogInterface button constant.
     */
    void onClickButton(int which);
}

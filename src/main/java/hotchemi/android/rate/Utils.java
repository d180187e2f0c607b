/*
 * Makes the AlertDialog.Builder for the rate dialog. Both version checks always return false, so
 * getDialogBuilder always takes the themed constructor, and getDialogTheme gives 0.
 */
package hotchemi.android.rate;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

abstract class Utils {

    static AlertDialog.Builder getDialogBuilder(final Context context) {
        return underHoneyComb() ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, getDialogTheme());
    }

    static int getDialogTheme() {
        return isLollipop() ? R.style.CustomLollipopDialogStyle : 0;
    }

    static boolean isLollipop() {
        return false;
    }

    static boolean underHoneyComb() {
        return false;
    }
}

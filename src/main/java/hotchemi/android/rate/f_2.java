package hotchemi.android.rate;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

abstract class f_2 {

    /**
     * Both flags are constant false, so the themed constructor always runs with theme 0, meaning
     * the default alert theme.
     */
    static AlertDialog.Builder a(final Context context) {
        return d() ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, b());
    }

    static int b() {
        return c() ? R.style.CustomLollipopDialogStyle : 0;
    }

    static boolean c() {
        return false;
    }

    static boolean d() {
        return false;
    }
}

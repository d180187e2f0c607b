// Stand-in for the android-rate library's preference store (its missing part of the vendored
// package): the install date, launch count, remind date and whether the dialog may still show.
package hotchemi.android.rate;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceHelper {

    private static final String PREF_FILE = "rate_dialog";
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_count";
    private static final String REMIND_DATE = "remind_date";
    private static final String AGREE_SHOW_DIALOG = "may_show_dialog";

    private PreferenceHelper() {
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * True until a dialog button ends the asking.
     */
    static boolean getIsAgreeShowDialog(final Context context) {
        return getPreferences(context).getBoolean(AGREE_SHOW_DIALOG, true);
    }

    /**
     * Install date in epoch ms; 0 before the first monitored launch.
     */
    static long getInstallDate(final Context context) {
        return getPreferences(context).getLong(INSTALL_DATE, 0);
    }

    static int getLaunchTimes(final Context context) {
        return getPreferences(context).getInt(LAUNCH_TIMES, 0);
    }

    /**
     * When "later" was last chosen, in epoch ms; 0 if never.
     */
    static long getRemindDate(final Context context) {
        return getPreferences(context).getLong(REMIND_DATE, 0);
    }

    /**
     * Counts one launch; the first one also records the install date.
     */
    static void countLaunch(final Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (getInstallDate(context) == 0) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, getLaunchTimes(context) + 1);
        editor.apply();
    }

    static void setAgreeShowDialog(final Context context, final boolean isAgree) {
        getPreferences(context).edit().putBoolean(AGREE_SHOW_DIALOG, isAgree).apply();
    }

    static void setRemindDate(final Context context) {
        getPreferences(context).edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply();
    }
}

// Stand-in for the android-rate library's AppRate (its missing part of the vendored package): counts
// launches and shows the rating dialog of DialogManager once the install days, launch times and
// remind interval have passed, until a button of the dialog ends it.
package hotchemi.android.rate;

import android.app.Activity;
import android.content.Context;

public final class AppRate {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate singleton;

    private final DialogOptions options = new DialogOptions();
    private Context context;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean debug;

    private AppRate() {
    }

    /**
     * One instance keeps the settings; each call takes the given context for monitor.
     */
    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate();
        }
        singleton.context = context.getApplicationContext();
        return singleton;
    }

    /**
     * Shows the dialog when the conditions are met, or always in debug mode; true if shown.
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        boolean show = singleton.debug || singleton.shouldShowRateDialog(activity);
        if (show && !activity.isFinishing()) {
            DialogManager.create(activity, singleton.options).show();
        }
        return show;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public AppRate setShowLaterButton(boolean isShowNeutralButton) {
        options.setShowNeutralButton(isShowNeutralButton);
        return this;
    }

    public AppRate setStoreType(StoreType storeType) {
        options.setStoreType(storeType);
        return this;
    }

    public AppRate setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        options.setListener(listener);
        return this;
    }

    /**
     * Called once per launch.
     */
    public void monitor() {
        PreferenceHelper.countLaunch(context);
    }

    private boolean shouldShowRateDialog(Context context) {
        long now = System.currentTimeMillis();
        return PreferenceHelper.getIsAgreeShowDialog(context)
                && PreferenceHelper.getLaunchTimes(context) >= launchTimes
                && now - PreferenceHelper.getInstallDate(context) >= installDays * DAY_MILLIS
                && now - PreferenceHelper.getRemindDate(context) >= remindInterval * DAY_MILLIS;
    }
}

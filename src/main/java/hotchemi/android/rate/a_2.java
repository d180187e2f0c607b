package hotchemi.android.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

abstract class a_2 {

    /**
     * Builds the rating dialog from the config; the positive button is always added, while the
     * neutral and negative buttons depend on their flags.
     */
    static Dialog a(final Activity activity, final b config) {
        final AlertDialog.Builder builder = Utils.getDialogBuilder(activity);
        // Read once; this is null when no listener was set or the weakly held one was collected,
        // so every handler checks it.
        final OnClickButtonListener clickListener = config.b();

        builder.setMessage(config.c(activity));
        if (config.C()) {
            builder.setTitle(config.h(activity));
        }
        // The config default is false, so the dialog is not cancelable unless changed.
        builder.setCancelable(config.a());

        View customView = config.i();
        if (customView != null) {
            builder.setView(customView);
        }

        builder.setPositiveButton(config.f(activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Google Play uses the in-app review, other stores get their store page opened
                if (config.g() == StoreType.GOOGLEPLAY) {
                    InAppReviewHelper.startInAppReviewFlow(activity);
                } else {
                    // With no installed app for the store URI nothing opens, and the choice is
                    // still saved below.
                    Intent storeIntent = IntentHelper.createIntentForAmazonAppstore(activity);
                    try {
                        activity.startActivity(storeIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                PreferenceHelper.setAgreeShowDialog(activity, false);
                if (clickListener != null) {
                    clickListener.onClickButton(which);
                }
            }
        });

        if (config.B()) {
            builder.setNeutralButton(config.e(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    PreferenceHelper.setRemindDate(activity);
                    if (clickListener != null) {
                        clickListener.onClickButton(which);
                    }
                }
            });
        }

        if (config.A()) {
            builder.setNegativeButton(config.d(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    PreferenceHelper.setAgreeShowDialog(activity, false);
                    if (clickListener != null) {
                        clickListener.onClickButton(which);
                    }
                }
            });
        }

        return builder.create();
    }
}

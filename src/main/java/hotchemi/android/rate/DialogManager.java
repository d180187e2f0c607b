/*
 * Builds the rating dialog from DialogOptions: the message, an optional title, the cancelable flag
 * and an optional custom view, then up to three buttons. The positive button starts a review and,
 * like the negative button, saves that the dialog should not be shown again. The neutral button
 * instead saves a remind date. Each button then passes its which value to the optional listener.
 * The caller shows the returned Dialog.
 */
package hotchemi.android.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

abstract class DialogManager {

    static Dialog create(final Activity activity, final DialogOptions config) {
        final AlertDialog.Builder builder = Utils.getDialogBuilder(activity);
        // Read once, when the dialog is built, and captured by every click handler, so each
        // handler checks it for null at click time.
        final OnClickButtonListener clickListener = config.getListener();

        builder.setMessage(config.getMessageText(activity));
        if (config.shouldShowTitle()) {
            builder.setTitle(config.getTitleText(activity));
        }
        builder.setCancelable(config.getCancelable());

        View customView = config.getView();
        if (customView != null) {
            builder.setView(customView);
        }

        builder.setPositiveButton(config.getPositiveText(activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Google Play uses the in-app review, other stores get their store page opened
                if (config.getStoreType() == StoreType.GOOGLEPLAY) {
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
                // Runs after either review path, so the dialog is turned off even when the review
                // flow fails or no activity handles the intent.
                PreferenceHelper.setAgreeShowDialog(activity, false);
                if (clickListener != null) {
                    clickListener.onClickButton(which);
                }
            }
        });

        if (config.shouldShowNeutralButton()) {
            builder.setNeutralButton(config.getNeutralText(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Saves a remind date instead of turning the dialog off, so the dialog is not
                    // disabled.
                    PreferenceHelper.setRemindDate(activity);
                    if (clickListener != null) {
                        clickListener.onClickButton(which);
                    }
                }
            });
        }

        if (config.shouldShowNegativeButton()) {
            builder.setNegativeButton(config.getNegativeText(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    PreferenceHelper.setAgreeShowDialog(activity, false);
                    if (clickListener != null) {
                        clickListener.onClickButton(which);
                    }
                }
            });
        }

        // create() only builds the dialog; nothing here calls show().
        return builder.create();
    }
}

/*
 * Holds the settings of the rate dialog: whether the title, neutral and negative buttons show,
 * whether it can be cancelled, the store type, an optional custom view, a click listener and five
 * texts. Each text is kept twice, as a resource id and as an optional string. Its getter returns
 * the string when one is set, and otherwise looks the id up through the Context passed in, so the
 * string wins whichever setter ran last. Setters store their values unchecked.
 */
package hotchemi.android.rate;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class DialogOptions {
    // custom view of the dialog
    private View view;
    // weakly held click listener
    private Reference<OnClickButtonListener> listener;
    // neutral button, negative button and title shown; dialog cancelable
    private boolean showNeutralButton = true;
    private boolean showNegativeButton = true;
    private boolean showTitle = true;
    private boolean cancelable = false;
    /**
     * Defaults to GOOGLEPLAY; getStoreType returns whatever setStoreType last stored.
     */
    private StoreType storeType = StoreType.GOOGLEPLAY;
    // resource ids of title, message, positive, neutral and negative button texts
    private int titleResId = R.string.rate_dialog_title;
    private int messageResId = R.string.rate_dialog_message;
    private int textPositiveResId = R.string.rate_dialog_ok;
    private int textNeutralResId = R.string.rate_dialog_cancel;
    private int textNegativeResId = R.string.rate_dialog_no;
    // texts that take the place of the resources above when set
    private String titleText = null;
    private String messageText = null;
    private String positiveText = null;
    private String neutralText = null;
    private String negativeText = null;

    public boolean shouldShowNegativeButton() {
        return showNegativeButton;
    }

    public boolean shouldShowNeutralButton() {
        return showNeutralButton;
    }

    public boolean shouldShowTitle() {
        return showTitle;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public OnClickButtonListener getListener() {
        // The listener is held only through a WeakReference, so this gives null both before
        // setListener is called and after the listener object is collected; a caller must keep its
        // own strong reference for clicks to arrive, and must handle null here.
        return listener != null ? listener.get() : null;
    }

    public String getMessageText(final Context context) {
        // For example, after setMessageResId(id) and setMessageText("Rate us") this returns "Rate
        // us", and after a later setMessageText(null) it returns context.getString(id); the
        // Context is only read when no string is set.
        return messageText == null ? context.getString(messageResId) : messageText;
    }

    public String getNegativeText(final Context context) {
        return negativeText == null ? context.getString(textNegativeResId) : negativeText;
    }

    public String getNeutralText(final Context context) {
        return neutralText == null ? context.getString(textNeutralResId) : neutralText;
    }

    public String getPositiveText(final Context context) {
        return positiveText == null ? context.getString(textPositiveResId) : positiveText;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public String getTitleText(final Context context) {
        return titleText == null ? context.getString(titleResId) : titleText;
    }

    public void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
    }

    public View getView() {
        return view;
    }

    public void setListener(final OnClickButtonListener listener) {
        // A null listener is wrapped too, leaving the field non-null, and getListener then returns
        // null, so passing null drops the listener.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * The id is only used while messageText is null; the other resource id setters below follow
     * the same rule for their own texts.
     */
    public void setMessageResId(final int messageResId) {
        this.messageResId = messageResId;
    }

    /**
     * Passing null restores the text from resource messageResId; the same holds for the other text
     * setters.
     */
    public void setMessageText(final String messageText) {
        this.messageText = messageText;
    }

    public void setNegativeText(final String negativeMessageText) {
        this.negativeText = negativeMessageText;
    }

    public void setNeutralText(final String neutralMessageText) {
        this.neutralText = neutralMessageText;
    }

    public void setPositiveText(final String positiveMessageText) {
        this.positiveText = positiveMessageText;
    }

    public void setShowNegativeButton(final boolean negativeShown) {
        this.showNegativeButton = negativeShown;
    }

    public void setShowNeutralButton(final boolean neutralShown) {
        this.showNeutralButton = neutralShown;
    }

    public void setShowTitle(final boolean titleShown) {
        this.showTitle = titleShown;
    }

    public void setStoreType(final StoreType storeType) {
        this.storeType = storeType;
    }

    public void setTextNegativeResId(final int negativeResId) {
        this.textNegativeResId = negativeResId;
    }

    public void setTextNeutralResId(final int neutralResId) {
        this.textNeutralResId = neutralResId;
    }

    public void setTextPositiveResId(final int positiveResId) {
        this.textPositiveResId = positiveResId;
    }

    public void setTitleResId(final int titleResId) {
        this.titleResId = titleResId;
    }

    public void setTitleText(final String titleText) {
        this.titleText = titleText;
    }

    /**
     * Stored as given, null included; getView returns null until this is called.
     */
    public void setView(View customView) {
        this.view = customView;
    }
}

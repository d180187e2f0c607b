package hotchemi.android.rate;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Dialog settings with defaults: title, neutral and negative buttons shown, not cancelable, Google
 * Play store. A text getter returns its set string when non-null, else the string resource.
 */
final class b {
    // custom view of the dialog
    private View p;
    // weakly held click listener
    private Reference<OnClickButtonListener> q;
    // neutral button, negative button and title shown; dialog cancelable
    private boolean a = true;
    private boolean b = true;
    private boolean c = true;
    private boolean d = false;
    private StoreType e = StoreType.GOOGLEPLAY;
    // resource ids of title, message, positive, neutral and negative button texts
    private int f = R.string.rate_dialog_title;
    private int g = R.string.rate_dialog_message;
    private int h = R.string.rate_dialog_ok;
    private int i = R.string.rate_dialog_cancel;
    private int j = R.string.rate_dialog_no;
    // texts that take the place of the resources above when set
    private String k = null;
    private String l = null;
    private String m = null;
    private String n = null;
    private String o = null;

    /**
     * The negative flag lives in field b, while B reads field a; the letters cross.
     */
    public boolean A() {
        return b;
    }

    public boolean B() {
        return a;
    }

    public boolean C() {
        return c;
    }

    public boolean a() {
        return d;
    }

    /**
     * Null when no listener was set or it was garbage collected.
     */
    public OnClickButtonListener b() {
        return q != null ? q.get() : null;
    }

    public String c(final Context context) {
        return l == null ? context.getString(g) : l;
    }

    public String d(final Context context) {
        return o == null ? context.getString(j) : o;
    }

    public String e(final Context context) {
        return n == null ? context.getString(i) : n;
    }

    public String f(final Context context) {
        return m == null ? context.getString(h) : m;
    }

    public StoreType g() {
        return e;
    }

    public String h(final Context context) {
        return k == null ? context.getString(f) : k;
    }

    public void j(final boolean cancelable) {
        this.d = cancelable;
    }

    public View i() {
        return p;
    }

    public void k(final OnClickButtonListener listener) {
        // Held weakly, so an anonymous listener with no other strong reference can vanish before a
        // click.
        this.q = new WeakReference<>(listener);
    }

    public void l(final int messageResId) {
        this.g = messageResId;
    }

    /**
     * Passing null restores the text from resource g; the same holds for the other text setters.
     */
    public void m(final String messageText) {
        this.l = messageText;
    }

    public void n(final String negativeMessageText) {
        this.o = negativeMessageText;
    }

    public void o(final String neutralMessageText) {
        this.n = neutralMessageText;
    }

    public void p(final String positiveMessageText) {
        this.m = positiveMessageText;
    }

    public void q(final boolean negativeShown) {
        this.b = negativeShown;
    }

    public void r(final boolean neutralShown) {
        this.a = neutralShown;
    }

    public void s(final boolean titleShown) {
        this.c = titleShown;
    }

    public void t(final StoreType storeType) {
        this.e = storeType;
    }

    public void u(final int negativeResId) {
        this.j = negativeResId;
    }

    public void v(final int neutralResId) {
        this.i = neutralResId;
    }

    public void w(final int positiveResId) {
        this.h = positiveResId;
    }

    public void x(final int titleResId) {
        this.f = titleResId;
    }

    public void y(final String titleText) {
        this.k = titleText;
    }

    public void z(View customView) {
        this.p = customView;
    }
}

package hotchemi.android.rate;

import android.net.Uri;

abstract class e_2 {

    /**
     * A null name yields a null URI; otherwise the name is appended to the query unescaped.
     */
    static Uri a(String packageName){
        return packageName == null ? null : Uri.parse("amzn://apps/android?p=" + packageName);
    }
}

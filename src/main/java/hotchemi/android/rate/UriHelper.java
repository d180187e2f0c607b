package hotchemi.android.rate;

import android.net.Uri;

abstract class UriHelper {

    /**
     * A null name yields a null URI; otherwise the name is appended to the query unescaped.
     */
    static Uri getAmazonAppstore(String packageName){
        return packageName == null ? null : Uri.parse("amzn://apps/android?p=" + packageName);
    }
}

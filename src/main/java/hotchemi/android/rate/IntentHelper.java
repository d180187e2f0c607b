package hotchemi.android.rate;

import android.content.Context;
import android.content.Intent;

abstract class IntentHelper {

    /**
     * Builds a view intent for this app's own package page.
     */
    static Intent createIntentForAmazonAppstore(Context context){
        final String packageName = context.getPackageName();
        return new Intent(Intent.ACTION_VIEW, UriHelper.getAmazonAppstore(packageName));
    }
}

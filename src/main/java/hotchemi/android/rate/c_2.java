package hotchemi.android.rate;

import android.content.Context;
import android.content.Intent;

abstract class c_2 {

    /**
     * Builds a view intent for this app's own package page.
     */
    static Intent a(Context context){
        final String packageName = context.getPackageName();
        return new Intent(Intent.ACTION_VIEW, e_2.a(packageName));
    }
}

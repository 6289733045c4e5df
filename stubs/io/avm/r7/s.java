/* Stand-in for the update-check SDK's entry io.avm.r7.s: no update service is reachable here. */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "no update service reachable here; " + activity.getClass().getName() + " not checked");
    }
}

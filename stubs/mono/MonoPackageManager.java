/*
 * Stand-in for the Mono runtime's mono.MonoPackageManager. It keeps the application context and
 * loads the runtime library, here libmonodroid built from stubs/native/monodroid.c, which binds
 * SpexApplication's natives.
 */
package mono;

import android.content.Context;
import android.util.Log;

public final class MonoPackageManager {
    static Context context;

    private MonoPackageManager() {}

    public static synchronized void setContext(Context c) {
        context = c;
        System.loadLibrary("monodroid");
        Log.i("monodroid", "runtime loaded for " + c.getClass().getName());
    }
}

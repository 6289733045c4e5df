/* Stand-in for FMOD's Java entry org.fmod.FMOD: init keeps the context and logs. */
package org.fmod;

import android.content.Context;
import android.util.Log;

public final class FMOD {
    static Context context;

    private FMOD() {}

    public static void init(Context c) {
        context = c;
        Log.i("FMOD", "init with " + c.getClass().getName());
    }
}

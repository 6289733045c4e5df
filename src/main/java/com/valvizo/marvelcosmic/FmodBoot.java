package com.valvizo.marvelcosmic;

import android.content.Context;
import android.util.Log;

/**
 * Loads the FMOD native libraries and runs org.fmod.FMOD.init(Context).
 * Failures are only logged so the app is never blocked.
 */
public final class FmodBoot {
    private FmodBoot() {}

    public static void prepare(Context context) {
        try {
            // Throwable is caught so an UnsatisfiedLinkError from a missing or broken library is
            // only logged; the init step below still runs.
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
            Log.i("FmodBoot", "System.loadLibrary(fmod, fmodstudio) ok");
        } catch (Throwable t) {
            // Not fatal: log and carry on.
            Log.e("FmodBoot", "System.loadLibrary failed: " + t);
        }
        try {
            // Reflection avoids a compile-time dependency on org.fmod; a missing class or method
            // ends up in the catch below.
            Class<?> fmod = Class.forName("org.fmod.FMOD");
            fmod.getMethod("init", Context.class).invoke(null, context);
            Log.i("FmodBoot", "org.fmod.FMOD.init(context) ok");
        } catch (Throwable t) {
            Log.e("FmodBoot", "FMOD.init failed: " + t);
        }
    }
}

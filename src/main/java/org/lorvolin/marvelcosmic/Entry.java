/*
 * Runs two one-time actions for the first activity passed in: a long toast and the call to s.g.
 * Each has its own static flag, set before the attempt, so a failure is logged once and never
 * retried in the process.
 */
package org.lorvolin.marvelcosmic;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean bannerStarted;
    private static boolean toastShown;

    public static void onCreated(final Activity activity) {
        if (!toastShown) {
            toastShown = true;
            try {
                Toast.makeText(activity, "SAMPLESITE.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-MARVEL", "Toast unavailable", t);
            }
        }
        if (!bannerStarted) {
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-MARVEL", "Update check unavailable", t);
            }
        }
    }

}

/*
 * Stand-in for SDL3's Java activity (org.libsdl.app.SDLActivity), which is not in this repository.
 * It loads the libraries that getLibraries() names (logging those this host lacks), runs main() on
 * a daemon thread named SDLThread, and logs the keys and touches that reach SDL.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private Thread sdlThread;

    protected String[] getLibraries() {
        return new String[]{"SDL3"};
    }

    protected void main() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
                Log.i(TAG, "loaded lib" + library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "lib" + library + " not on this host");
            }
        }
        sdlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                main();
            }
        }, "SDLThread");
        sdlThread.setDaemon(true);
        sdlThread.start();
    }

    @Override
    protected void onDestroy() {
        if (sdlThread != null) sdlThread.interrupt();
        super.onDestroy();
    }

    public static boolean handleKeyEvent(View v, int keyCode, KeyEvent event, InputConnection ic) {
        Log.i(TAG, "key " + keyCode + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
        return true;
    }

    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
        Log.i(TAG, "touch device=" + touchDevId + " finger=" + pointerFingerId + " action=" + action
                + " x=" + x + " y=" + y + " p=" + p);
    }
}

/*
 * Hosts an SDL-based activity whose SDL main thread only sleeps, while the game itself is started
 * by reflection on the application object from the UI thread. onCreate locks landscape, keeps the
 * screen on, adds the touch overlay and then the splash over the SDL surface, and passes the
 * activity to Entry. A static flag guards the game start, which window focus or the delayed posts
 * queued in onResume trigger, whichever comes first. The dispatch overrides tell the overlay about
 * screen touches and physical gamepad activity, then always pass the events on to SDL.
 */
package com.valvizo.marvelcosmic;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.lorvolin.marvelcosmic.Entry;
import org.libsdl.app.SDLActivity;

/*
Android activity shell for the SPEX engine. Loads the native libraries,
hosts the virtual touch pad and its layout editor (TouchOverlay), installs
the splash view and starts the game once.
*/
public class MainActivity extends SDLActivity implements TouchOverlay.Callback {
    private static final String LOGTAG = "SPEX";
    /**
     * Axes checked by isPhysicalGamepadMotion; any one of them beyond 0.6 in magnitude counts as
     * deliberate controller use.
     */
    private static final int[] GAMEPAD_AXES = {
            MotionEvent.AXIS_X,
            MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RX,
            MotionEvent.AXIS_RY,
            MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_THROTTLE,
            MotionEvent.AXIS_BRAKE,
            MotionEvent.AXIS_GAS,
            MotionEvent.AXIS_RUDDER
    };
    /**
     * Static, so it outlives activity recreation: once set, a recreated MainActivity in the same
     * process never invokes startGame again.
     */
    private static boolean sGameStarted;
    /**
     * The same startGameRunnable instance is always posted here, which lets removeCallbacks in
     * onResume find and drop pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TouchOverlay overlay;
    private SplashView splash;
    /**
     * Assigned in onCreate and never cleared here, so it keeps referring to the most recently
     * created instance.
     */
    public static MainActivity Current;

    @Override
    protected String[] getLibraries() {
        return new String[]{
                "SDL3",
                "FNA3D",
                "FAudio",
                "spexinput"
        };
    }

    private final Runnable startGameRunnable = new Runnable() {
        @Override
        public void run() {
            startGameOnce();
        }
    };

    /* Idempotent engine kick. We only call the engine once. */
    private void startGameOnce() {
        if (sGameStarted) return;
        // The flag is set before the hints and the reflective call, so a startGame that throws is
        // not retried by later focus changes or delayed posts.
        sGameStarted = true;
        TouchOverlay.applyPlatformHints();
        TouchOverlay.attachVirtualPad();
        try {
            // Any missing class or method, or an exception thrown inside startGame, is caught
            // below and only logged; the application object is the receiver and this activity the
            // argument.
            Class<?> application = Class.forName("com.valvizo.marvelcosmic.SpexApplication");
            application.getMethod("startGame", Activity.class).invoke(getApplication(), this);
            Log.i(LOGTAG, "startGame invoked");
        } catch (Throwable t) {
            Log.e(LOGTAG, "startGame failed", t);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Also requested again in onResume, so the orientation is reasserted each time the
        // activity comes back.
        forceLandscape();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable t) {
            Log.w(LOGTAG, "keep screen on failed: " + t);
        }
        FmodBoot.prepare(this);
        // The overlay is added before the splash, so the splash, added later to the same content
        // root, sits above it in drawing order.
        installOverlay();
        Current = this;
        installSplash();
        Entry.onCreated(this);
    }

    private void forceLandscape() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Throwable t) {
            Log.w(LOGTAG, "force landscape failed: " + t);
        }
    }

    /* Splash layer over the SDL surface; hidden once the splash reports
       that it has finished. */
    private void installSplash() {
        try {
            ViewGroup root = findViewById(android.R.id.content);
            // Without a content root the splash is skipped and the start callback is never
            // registered.
            if (root == null) return;
            splash = new SplashView(this);
            root.addView(splash, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            splash.start(new Runnable() {
                @Override
                public void run() {
                    // Hiding is wrapped in runOnUiThread, so it works whichever thread the splash
                    // calls back on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (splash != null) splash.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            Log.e(LOGTAG, "splash install failed", t);
        }
    }

    private void installOverlay() {
        try {
            ViewGroup root = findViewById(android.R.id.content);
            if (root == null) {
                Log.w(LOGTAG, "no content view; touch pad unavailable");
                return;
            }
            overlay = new TouchOverlay(this);
            overlay.setCallback(this);
            overlay.startControllerWatch();
            root.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            /* Show the controls on the next main-loop pass. */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (overlay != null) overlay.setVisibleControls(true);
                }
            });
        } catch (Throwable t) {
            Log.e(LOGTAG, "overlay install failed", t);
        }
    }

    /* Public hooks for the touch pad; each one runs on the UI thread. */
    public void openTouchLayoutEditor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If installOverlay failed, overlay stays null and these hooks do nothing.
                if (overlay != null) overlay.openEditor();
            }
        });
    }

    public void closeTouchLayoutEditor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) overlay.closeEditor();
            }
        });
    }

    public void resetTouchLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) overlay.resetLayout();
            }
        });
    }

    public void setTouchControlsVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) overlay.setVisibleControls(visible);
            }
        });
    }

    @Override
    public void onLayoutEditingChanged(boolean editing) {
        Log.i(LOGTAG, "touch layout editor " + (editing ? "open" : "closed"));
    }

    @Override
    protected void onPause() {
        // The overlay's releaseAll runs before SDL's own pause handling in super.onPause.
        if (overlay != null) overlay.releaseAll();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        /* Back is intentionally ignored. */
    }

    /* SDL main() runs on its own thread and just idles until interrupted;
       the game itself is started from startGameOnce(). */
    @Override
    protected void main() {
        Thread.currentThread().setName("SDLThread");
        Log.i(LOGTAG, "SDL thread up, waiting for the game to be started");

        try {
            while (true) {
                // Sleeps an hour at a time with no exit condition; only an interrupt ends the loop
                // and lets main() return.
                Thread.sleep(3_600_000);
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        forceLandscape();
        /* Drop any pending kick from the previous resume cycle and queue
           two delayed fallbacks; the guard inside startGameOnce ignores
           every call after the first. */
        handler.removeCallbacks(startGameRunnable);
        // Example: focus arrives at 300 ms and starts the game; the posts at 2000 and 5000 ms then
        // return at once. If focus never arrives, the 2000 ms post starts it.
        handler.postDelayed(startGameRunnable, 2000);
        handler.postDelayed(startGameRunnable, 5000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            /* Start the game as soon as the window has focus. */
            startGameOnce();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is reported, so the overlay hears once per gesture start rather than on
        // every move.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && overlay != null) {
            overlay.onScreenTouch();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events from a physical gamepad count; every key event still reaches super
        // regardless.
        if (event.getAction() == KeyEvent.ACTION_DOWN && overlay != null && isPhysicalGamepad(event)) {
            overlay.onPhysicalControllerInput();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (overlay != null && isPhysicalGamepadMotion(event)) {
            overlay.onPhysicalControllerInput();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private static boolean isPhysicalGamepad(KeyEvent event) {
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        // Virtual devices and unknown device ids are rejected, so only real hardware counts as a
        // controller.
        if (device == null || device.isVirtual()) return false;
        return hasGamepadSource(event.getSource()) || hasGamepadSource(device.getSources());
    }

    private static boolean isPhysicalGamepadMotion(MotionEvent event) {
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        if (device == null || device.isVirtual()) return false;
        if (!hasGamepadSource(event.getSource()) && !hasGamepadSource(device.getSources())) return false;
        // Any pressed button counts at once; otherwise an axis must exceed 0.6. Example: a stick
        // resting at 0.3 is ignored, a trigger at 0.8 counts.
        if (event.getButtonState() != 0) return true;
        for (int axis : GAMEPAD_AXES) {
            if (Math.abs(event.getAxisValue(axis)) > 0.6f) return true;
        }
        return false;
    }

    private static boolean hasGamepadSource(int sources) {
        // Each mask must match the whole constant, because these source constants combine a class
        // bit with a device bit; sharing only the class bit is not enough.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}

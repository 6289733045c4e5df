/*
 * Draws an on-screen gamepad as a full-screen Android View and turns touches into key events for
 * SDLActivity and into button, axis and hat calls on a native virtual pad. In play, onTouchEvent
 * hit-tests each new pointer against the bitmap controls (in reverse art order) and then the stick
 * disc. A hit is recorded per pointer id and pressed through keysFor plus the native codes; a miss
 * is forwarded to SDL3ViewBridge. The START control switches to editor mode, where touches move,
 * pinch-resize and fade TouchLayout items, using toolbar rects laid out during drawing. Visibility
 * combines the caller's wish, InputManager controller detection and editor mode, and hiding
 * releases every held control.
 */
package com.valvizo.marvelcosmic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

/**
 * On-screen controller: drawn PS-style buttons plus an analog stick (or d-pad),
 * with a layout editor (TouchLayout) that repositions and resizes every element
 * and persists it. Presses are sent both as key events through
 * SDLActivity.handleKeyEvent and to the native virtual pad.
 */
final class TouchOverlay extends View {

    private static final String TAG = "SpexTouch";

    // ------------------------------------------------------------------
    // Native bridge (libspexinput.so)
    // ------------------------------------------------------------------
    private static boolean sNativeOk;

    /**
     * The static initializer further down loads the library and sets sNativeOk; each call to these
     * natives in this class is made only after sNativeOk has been checked.
     */
    private static native boolean nativeAttach();

    private static native boolean nativeIsAttached();

    private static native void nativeButton(int button, boolean pressed);

    private static native void nativeAxis(int axis, int value);

    private static native void nativeHat(int bits);

    private static native void nativeSetHints();

    // ------------------------------------------------------------------
    // Control ids
    // ------------------------------------------------------------------
    static final String CTRL_CROSS = "cross", CTRL_CIRCLE = "circle", CTRL_SQUARE = "square",
        CTRL_TRIANGLE = "triangle", CTRL_L1 = "l1", CTRL_R1 = "r1", CTRL_L2 = "l2", CTRL_R2 = "r2",
        CTRL_DPAD_UP = "dpad_up", CTRL_DPAD_DOWN = "dpad_down", CTRL_DPAD_LEFT = "dpad_left",
        CTRL_DPAD_RIGHT = "dpad_right", CTRL_STICK = "stick", CTRL_START = "start", CTRL_OPTIONS = "options",
        CTRL_BACK = "back";

    /**
     * Invoked by openEditor with true and by closeEditor with false, and only when a callback has
     * been set through setCallback.
     */
    interface Callback {
        /** Fired when the layout editor opens or closes. */
        void onLayoutEditingChanged(boolean editing);
    }

    // Button, axis and hat codes passed to the native pad
    private static final int BTN_SOUTH = 0, BTN_EAST = 1, BTN_WEST = 2, BTN_NORTH = 3, BTN_BACK = 4;
    private static final int BTN_START = 6, BTN_LEFT_SHOULDER = 9, BTN_RIGHT_SHOULDER = 10;
    private static final int BTN_DPAD_UP = 11, BTN_DPAD_DOWN = 12, BTN_DPAD_LEFT = 13, BTN_DPAD_RIGHT = 14;
    private static final int AXIS_LEFTX = 0, AXIS_LEFTY = 1, AXIS_LEFT_TRIGGER = 4, AXIS_RIGHT_TRIGGER = 5;
    /**
     * Hat directions are single bits: press sends one bit on its own, and release sends 0, which
     * clears every direction at once.
     */
    private static final int HAT_UP = 1, HAT_RIGHT = 2, HAT_DOWN = 4, HAT_LEFT = 8;

    // Android keycodes for the in-game key injection path.
    private static final int KEY_CTRL = KeyEvent.KEYCODE_CTRL_LEFT, KEY_SHIFT = KeyEvent.KEYCODE_SHIFT_LEFT,
        KEY_ALT = KeyEvent.KEYCODE_ALT_LEFT, KEY_ENTER = KeyEvent.KEYCODE_ENTER,
        KEY_ESCAPE = KeyEvent.KEYCODE_ESCAPE, KEY_BACKSPACE = KeyEvent.KEYCODE_DEL, KEY_SPACE = KeyEvent.KEYCODE_SPACE,
        KEY_X = KeyEvent.KEYCODE_X, KEY_Q = KeyEvent.KEYCODE_Q, KEY_E = KeyEvent.KEYCODE_E,
        KEY_F1 = KeyEvent.KEYCODE_F1, KEY_V = KeyEvent.KEYCODE_V,
        KEY_UP = KeyEvent.KEYCODE_DPAD_UP, KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
        KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT, KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
        KEY_S = KeyEvent.KEYCODE_S, KEY_W = KeyEvent.KEYCODE_W, KEY_D = KeyEvent.KEYCODE_D, KEY_C = KeyEvent.KEYCODE_C,
        KEY_A = KeyEvent.KEYCODE_A, KEY_R = KeyEvent.KEYCODE_R, KEY_Z = KeyEvent.KEYCODE_Z;

    /**
     * Base button edge as a fraction of view height, multiplied by the item's scale. Example: a
     * 1080 px tall view gives 124.2 px at scale 1.
     */
    private static final float BUTTON_SIZE_FRACTION = 0.115f;
    /**
     * Stick diameter as a fraction of view height; stickRadius halves it after applying the item
     * scale, so height 1080 and scale 1 give a 108 px radius.
     */
    private static final float STICK_SIZE_FRACTION = 0.200f;
    private int blockSize = 4; // pixel-art block size, recomputed in onSizeChanged
    /**
     * Fraction by which a pressed button shrinks; boundsOf also shifts its centre by 35% of this
     * shrink so the glyph looks pushed in.
     */
    private static final float PRESS_DEPTH = 0.22f;
    /**
     * Length of the press-in ramp; onDraw keeps requesting frames only while a press is younger
     * than this.
     */
    private static final long PRESS_ANIM_MS = 70;

    /**
     * Full deflection value for native axes; a pressed L2 or R2 sends it as the trigger value, and
     * updateStickAxes scales the stick's -1..1 values by it.
     */
    private static final int AXIS_MAX = 32767;

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------
    private Callback callback;

    private final Paint glyphPaint = new Paint();
    private final Paint pressedPaint = new Paint();
    private final Paint editorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint editorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by both pixel-art helpers, which set its colour before drawing each shape, so no
     * colour carries over between calls.
     */
    private final Paint stickPaint = new Paint();

    /**
     * Insertion order follows loadArt and sets both draw order (first drawn is lowest) and
     * hit-test order (checked last to first). Only controls whose bitmap decoded get an entry, and
     * the stick never has one; it is drawn and hit-tested separately.
     */
    private final Map<String, Bitmap> art = new LinkedHashMap<>();
    /**
     * Holds each control's position, scale, opacity and press state, keyed by control id; the
     * drawing, hit-test and editor code all read and write these items directly.
     */
    private final TouchLayout layout;

    // Active touches: pointerId -> control id currently held.
    private final Map<Integer, String> activePointers = new LinkedHashMap<>();
    // pointerId -> {x,y} at DOWN.
    private final Map<Integer, float[]> downAt = new LinkedHashMap<>();
    // pointerId -> control currently held.
    private final Map<Integer, String> pressedControls = new LinkedHashMap<>();
    // Stick tracking: the pointer driving the stick, plus its neutral origin.
    private int stickPointer = -1;
    /**
     * Captured from the stick centre at the moment the stick is touched, so updateStickAxes
     * measures tilt from there even if the layout changes while the pointer is down.
     */
    private float stickOriginX, stickOriginY;
    // Last touch position of the stick pointer.
    private float knobX, knobY;
    // Keys the stick emits (so we can lift them all on release).
    private final Map<Integer, Boolean> stickKeys = new HashMap<>();

    /**
     * Value of the editor's opacity slider, between 0.05 and 1; it is copied into items by
     * applyOpacityToSelection and reset to 1 whenever the editor opens.
     */
    private float opacity = 1.0f;
    /**
     * wantVisible, controllerConnected and editorMode are combined by applyVisibility, which is
     * the only place visibility is changed.
     */
    private boolean wantVisible = true;
    private boolean controllerConnected = false;
    private boolean editorMode = false;
    /**
     * Null means nothing is selected, in which case a slider change applies to every item.
     */
    private String selectedId = null;

    // Editor drag/resize state
    private String dragId = null;
    /**
     * Pointer position from the previous editor event, so each MOVE adds only the distance moved
     * since then.
     */
    private float dragLastX, dragLastY;
    /**
     * Finger spacing captured when a second finger lands on a selected control; pinch scale is
     * computed relative to this value and to pinchStartScale.
     */
    private float pinchStartDistance;
    private float pinchStartScale;
    private float opacityStart;

    // Toolbar hit rects
    private final RectF resetRect = new RectF();
    /**
     * These toolbar rects are filled in by drawEditorChrome, so handleEditorTouch tests against
     * the geometry of the last drawn frame; until the first editor frame they are empty and
     * contain no point.
     */
    private final RectF doneRect = new RectF();
    private final RectF moveRect = new RectF();

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------
    TouchOverlay(Context ctx) {
        super(ctx);
        // Without this, View would skip onDraw for a view that has no background.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);

        float density = getResources().getDisplayMetrics().density;

        pressedPaint.setAlpha(90);

        editorPaint.setStyle(Paint.Style.STROKE);
        editorPaint.setStrokeWidth(2f * density);
        editorPaint.setColor(Color.parseColor("#00E5FF"));

        editorTextPaint.setColor(Color.WHITE);
        editorTextPaint.setTextSize(15f * density);
        glyphPaint.setFilterBitmap(true);

        // Loaded before the layout is built, because art decides which controls are drawn and
        // hit-tested.
        loadArt();

        layout = new TouchLayout(ctx, defaultLayout());
        // Logs every item's position and scale once at construction, as a diagnostic.
        for (TouchLayout.Item it : layout.items.values()) {
            Log.i(TAG, "layout " + it.id + " -> (" + it.x + "," + it.y + ") scale=" + it.scale);
        }
        Log.i(TAG, "movement=" + (layout.isDpadMovement() ? "dpad" : "stick"));
    }

    /**
     * Both arrays are read by the same index, so they must stay the same length and in matching
     * order. START is drawn with the "editbutton" art. A control whose drawable is missing, or
     * fails to decode, gets no art entry and so can neither be seen nor touched.
     */
    private void loadArt() {
        String[] drawable = {
            "ps_cross", "ps_circle", "ps_square", "ps_triangle",
            "ps_l1", "ps_r1", "ps_l2", "ps_r2",
            "editbutton", "ps_options", "btn_buttonback",
            "ps_up", "ps_down", "ps_left", "ps_right",
        };
        String[] ids = {
            CTRL_CROSS, CTRL_CIRCLE, CTRL_SQUARE, CTRL_TRIANGLE,
            CTRL_L1, CTRL_R1, CTRL_L2, CTRL_R2,
            CTRL_START, CTRL_OPTIONS, CTRL_BACK,
            CTRL_DPAD_UP, CTRL_DPAD_DOWN, CTRL_DPAD_LEFT, CTRL_DPAD_RIGHT,
        };
        for (int i = 0; i < drawable.length; i++) {
            // getIdentifier looks the resource up by name at runtime and returns 0 when no
            // drawable has that name.
            int resId = getResources().getIdentifier(drawable[i], "drawable", getContext().getPackageName());
            if (resId == 0) {
                Log.w(TAG, "missing drawable " + drawable[i]);
                continue;
            }
            Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
            // decodeResource can return null when decoding fails, so the control is skipped rather
            // than stored with a null bitmap.
            if (b != null) art.put(ids[i], b);
        }
    }

    /**
     * Builds new Item objects on every call, so resetToDefaults gets instances that are not shared
     * with any earlier layout. Each entry gives the id, its centre x and y as fractions of the
     * view's width and height, two further factors, and an art name.
     */
    private static Map<String, TouchLayout.Item> defaultLayout() {
        // Default positions (fractional coordinates) and per-control scale.
        Map<String, TouchLayout.Item> d = new LinkedHashMap<>();
        d.put(CTRL_OPTIONS,   new TouchLayout.Item(CTRL_OPTIONS, 0.500f, 0.070f, 0.55f, 0.85f, "ps_options"));
        d.put(CTRL_L1,        new TouchLayout.Item(CTRL_L1, 0.055f, 0.115f, 0.60f, 0.70f, "ps_l1"));
        d.put(CTRL_L2,        new TouchLayout.Item(CTRL_L2, 0.055f, 0.245f, 0.60f, 0.70f, "ps_l2"));
        // Analog stick, bottom left.
        d.put(CTRL_STICK,     new TouchLayout.Item(CTRL_STICK, 0.150f, 0.700f, 0.95f, 0.45f, "stick"));
        // D-pad around the stick position; only shown when movement=dpad.
        d.put(CTRL_DPAD_UP,    new TouchLayout.Item(CTRL_DPAD_UP,    0.150f, 0.635f, 0.58f, 0.65f, "ps_up"));
        d.put(CTRL_DPAD_DOWN,  new TouchLayout.Item(CTRL_DPAD_DOWN,  0.150f, 0.765f, 0.58f, 0.65f, "ps_down"));
        d.put(CTRL_DPAD_LEFT,  new TouchLayout.Item(CTRL_DPAD_LEFT,  0.075f, 0.700f, 0.58f, 0.65f, "ps_left"));
        d.put(CTRL_DPAD_RIGHT, new TouchLayout.Item(CTRL_DPAD_RIGHT, 0.225f, 0.700f, 0.58f, 0.65f, "ps_right"));
        d.put(CTRL_R1,        new TouchLayout.Item(CTRL_R1, 0.945f, 0.115f, 0.60f, 0.70f, "ps_r1"));
        d.put(CTRL_R2,        new TouchLayout.Item(CTRL_R2, 0.945f, 0.245f, 0.60f, 0.70f, "ps_r2"));
        // Bottom-right four-button cluster.
        d.put(CTRL_TRIANGLE,  new TouchLayout.Item(CTRL_TRIANGLE, 0.885f, 0.600f, 0.72f, 0.85f, "ps_triangle"));
        d.put(CTRL_CIRCLE,    new TouchLayout.Item(CTRL_CIRCLE,   0.960f, 0.685f, 0.72f, 0.85f, "ps_circle"));
        d.put(CTRL_SQUARE,    new TouchLayout.Item(CTRL_SQUARE,   0.810f, 0.685f, 0.72f, 0.85f, "ps_square"));
        d.put(CTRL_CROSS,     new TouchLayout.Item(CTRL_CROSS,    0.885f, 0.770f, 0.72f, 0.85f, "ps_cross"));
        // START opens the layout editor.
        d.put(CTRL_START,     new TouchLayout.Item(CTRL_START, 0.500f, 0.960f, 0.55f, 0.85f, "editbutton"));
        d.put(CTRL_BACK,      new TouchLayout.Item(CTRL_BACK, 0.855f, 0.075f, 0.85f, 1.00f, "btn_buttonback"));
        return d;
    }

    /**
     * The callback is optional; editor transitions check it for null.
     */
    void setCallback(Callback cb) { this.callback = cb; }

    // ------------------------------------------------------------------
    // Platform / input init (BEFORE SDL_Init)
    // ------------------------------------------------------------------
    private static boolean sAttachRequested = false;

    /**
     * Only the first call reaches nativeAttach and returns its result; every later call returns
     * true without attaching again.
     */
    static boolean attachVirtualPad() {
        if (!sNativeOk) { Log.w(TAG, "attachVirtualPad: native lib not loaded"); return false; }
        if (sAttachRequested) return true;
        sAttachRequested = true;
        boolean ok = nativeAttach();
        Log.i(TAG, "attachVirtualPad (pre-SDL-init) = " + ok);
        return ok;
    }

    static void applyPlatformHints() {
        if (!sNativeOk) return;
        // Failures from the native side, including link errors, are logged instead of propagating
        // to the caller.
        try {
            nativeSetHints();
            Log.i(TAG, "platform hints applied (GLES renderer, android/dummy audio)");
        } catch (Throwable t) {
            Log.w(TAG, "nativeSetHints failed: " + t);
        }
    }

    // ------------------------------------------------------------------
    // In-game key injection
    // ------------------------------------------------------------------
    private static void sendKey(int keycode, boolean down) {
        // A keycode of 0 means no key and sends nothing.
        if (keycode == 0) return;
        try {
            // The event carries only an action and a keycode, and it goes straight to
            // SDLActivity.handleKeyEvent with null view and null input arguments. A failure is
            // logged, so one bad key does not stop the keys after it.
            KeyEvent ev = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keycode);
            SDLActivity.handleKeyEvent(null, keycode, ev, null);
        } catch (Throwable t) {
            Log.w(TAG, "sendKey(" + keycode + ") failed: " + t);
        }
    }

    /** Keycode(s) a control presses, for the in-game key path. */
    private int[] keysFor(String id) {
        // Some controls press two keys, which press and release send together. Arrow keys are
        // returned for the d-pad controls only in d-pad mode, so in stick mode those ids, the
        // stick, and any unknown id all return null.
        if (CTRL_CROSS.equals(id))     return new int[]{KEY_ENTER, KEY_Z};
        if (CTRL_CIRCLE.equals(id))    return new int[]{KEY_CTRL};
        if (CTRL_BACK.equals(id))      return new int[]{KEY_BACKSPACE};
        if (CTRL_SQUARE.equals(id))    return new int[]{KEY_X};
        if (CTRL_TRIANGLE.equals(id))  return new int[]{KEY_A};
        if (CTRL_L1.equals(id))        return new int[]{KEY_Q};
        if (CTRL_R1.equals(id))        return new int[]{KEY_E, KEY_S};
        if (CTRL_L2.equals(id))        return new int[]{KEY_C};
        if (CTRL_R2.equals(id))        return new int[]{KEY_SHIFT};
        if (CTRL_START.equals(id))     return new int[]{KEY_F1};
        if (CTRL_OPTIONS.equals(id))   return new int[]{KEY_ESCAPE, KEY_ENTER};
        if (layout.isDpadMovement()) {
            if (CTRL_DPAD_UP.equals(id))     return new int[]{KEY_UP};
            if (CTRL_DPAD_DOWN.equals(id))   return new int[]{KEY_DOWN};
            if (CTRL_DPAD_LEFT.equals(id))   return new int[]{KEY_LEFT};
            if (CTRL_DPAD_RIGHT.equals(id))  return new int[]{KEY_RIGHT};
        }
        return null;
    }

    /**
     * The key path runs before the sNativeOk check, so keys are still sent when the native library
     * failed to load. START and OPTIONS both map to the native START button, and L2 and R2 drive
     * full trigger axes instead of buttons.
     */
    private void press(String id) {
        int[] keys = keysFor(id);
        if (keys != null) for (int k : keys) sendKey(k, true);
        if (!sNativeOk) return;
        // Stick axes come from updateStickAxes while the pointer moves, not from a one-off press.
        if (CTRL_STICK.equals(id)) return;
        if (CTRL_CROSS.equals(id)) nativeButton(BTN_SOUTH, true);
        else if (CTRL_CIRCLE.equals(id)) nativeButton(BTN_EAST, true);
        else if (CTRL_BACK.equals(id)) nativeButton(BTN_BACK, true);
        else if (CTRL_SQUARE.equals(id)) nativeButton(BTN_WEST, true);
        else if (CTRL_TRIANGLE.equals(id)) nativeButton(BTN_NORTH, true);
        else if (CTRL_L1.equals(id)) return; // L1 has no native pad button
        else if (CTRL_R1.equals(id)) nativeButton(BTN_RIGHT_SHOULDER, true);
        else if (CTRL_START.equals(id)) nativeButton(BTN_START, true);
        else if (CTRL_OPTIONS.equals(id)) nativeButton(BTN_START, true);
        else if (CTRL_L2.equals(id)) nativeAxis(AXIS_LEFT_TRIGGER, AXIS_MAX);
        else if (CTRL_R2.equals(id)) nativeAxis(AXIS_RIGHT_TRIGGER, AXIS_MAX);
        else if (layout.isDpadMovement() && CTRL_DPAD_UP.equals(id)) nativeHat(HAT_UP);
        else if (layout.isDpadMovement() && CTRL_DPAD_DOWN.equals(id)) nativeHat(HAT_DOWN);
        else if (layout.isDpadMovement() && CTRL_DPAD_LEFT.equals(id)) nativeHat(HAT_LEFT);
        else if (layout.isDpadMovement() && CTRL_DPAD_RIGHT.equals(id)) nativeHat(HAT_RIGHT);
    }

    /**
     * Mirrors press: the same keys go up, buttons are released, and triggers return to 0.
     * Releasing the stick lifts every direction key and centres both axes; in d-pad mode any other
     * id clears the hat.
     */
    private void release(String id) {
        int[] keys = keysFor(id);
        if (keys != null) for (int k : keys) sendKey(k, false);
        if (!sNativeOk) return;
        if (CTRL_STICK.equals(id)) {
            releaseStickKeys();
            nativeAxis(AXIS_LEFTX, 0);
            nativeAxis(AXIS_LEFTY, 0);
            return;
        }
        if (CTRL_CROSS.equals(id)) nativeButton(BTN_SOUTH, false);
        else if (CTRL_CIRCLE.equals(id)) nativeButton(BTN_EAST, false);
        else if (CTRL_BACK.equals(id)) nativeButton(BTN_BACK, false);
        else if (CTRL_SQUARE.equals(id)) nativeButton(BTN_WEST, false);
        else if (CTRL_TRIANGLE.equals(id)) nativeButton(BTN_NORTH, false);
        else if (CTRL_L1.equals(id)) return; // L1 has no native pad button
        else if (CTRL_R1.equals(id)) nativeButton(BTN_RIGHT_SHOULDER, false);
        else if (CTRL_START.equals(id)) nativeButton(BTN_START, false);
        else if (CTRL_OPTIONS.equals(id)) nativeButton(BTN_START, false);
        else if (CTRL_L2.equals(id)) nativeAxis(AXIS_LEFT_TRIGGER, 0);
        else if (CTRL_R2.equals(id)) nativeAxis(AXIS_RIGHT_TRIGGER, 0);
        else if (layout.isDpadMovement()) nativeHat(0);
    }

    void releaseAll() {
        // Stick keys first (it tracks independently of the control map).
        releaseStickKeys();
        // A copy is iterated, and the maps are cleared only after the loop. activePointers holds
        // the same pointers as pressedControls, so each control is released once.
        // endPress needs a layout item for every tracked id; hitTest only returns ids that have one.
        for (String id : new ArrayList<>(pressedControls.values())) {
            layout.get(id).endPress();
            release(id);
        }
        pressedControls.clear();
        activePointers.clear();
        // Resetting stickPointer stops later MOVE events of the same pointer from driving the
        // stick axes again.
        stickPointer = -1;
        invalidate();
    }

    // ------------------------------------------------------------------
    // Visibility / controller watch
    // ------------------------------------------------------------------
    void setVisibleControls(boolean v) {
        // Records what the caller wants; the final answer also depends on controller state and
        // editor mode.
        wantVisible = v;
        applyVisibility();
    }

    private void applyVisibility() {
        // Example: with a controller connected the pad is shown only while the editor is open;
        // with none it follows wantVisible.
        boolean shouldShow = wantVisible && (!controllerConnected || editorMode);
        if (shouldShow) {
            if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
        } else {
            // Hiding releases every held control, so no key or axis stays active while the pad is
            // gone.
            setVisibility(View.GONE);
            releaseAll();
        }
    }

    /** Deliberate use of a physical controller hides the pad, as a connected one does. */
    void onPhysicalControllerInput() {
        // Returns early when the flag is already set, so repeated controller input does not re-run
        // applyVisibility.
        if (controllerConnected) return;
        controllerConnected = true;
        applyVisibility();
    }

    /** A touch on the screen brings the pad back. */
    void onScreenTouch() {
        // Returns early when no controller is flagged, so ordinary touches do nothing here.
        if (!controllerConnected) return;
        controllerConnected = false;
        applyVisibility();
    }

    /**
     * Set by startControllerWatch; scanRealController reports no controller while it is null.
     */
    private InputManager inputManager;
    private boolean watchStarted = false;
    /**
     * Every add, remove or change event only schedules a rescan, so a burst of device events leads
     * to a single scan.
     */
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) { scheduleControllerRescan(); }
        @Override public void onInputDeviceRemoved(int deviceId) { scheduleControllerRescan(); }
        @Override public void onInputDeviceChanged(int deviceId) { scheduleControllerRescan(); }
    };
    private final Runnable rescanRunnable = new Runnable() {
        @Override public void run() { rescanControllers(); }
    };
    /**
     * Bound to the main looper, so delayed rescans run on the UI thread, where applyVisibility may
     * change the view.
     */
    private final Handler watchHandler = new Handler(Looper.getMainLooper());

    void startControllerWatch() {
        // Guards against registering the same listener twice.
        if (watchStarted) return;
        try {
            inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            // The listener's callbacks are delivered on the main thread.
            inputManager.registerInputDeviceListener(deviceListener, new Handler(Looper.getMainLooper()));
            watchStarted = true;
            // Initial scan, because the listener only reports changes made after it was
            // registered.
            rescanControllers();
            Log.i(TAG, "controller watch started");
        } catch (Throwable t) {
            Log.w(TAG, "controller watch failed: " + t);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The device watch ends with the view, so it keeps no destroyed activity alive.
        if (watchStarted) inputManager.unregisterInputDeviceListener(deviceListener);
        // Cleared so a later startControllerWatch registers the listener again.
        watchStarted = false;
        // Drops any pending rescan so it cannot run after the view has been detached.
        watchHandler.removeCallbacks(rescanRunnable);
        super.onDetachedFromWindow();
    }

    private void scheduleControllerRescan() {
        // Debounce: each new event cancels the pending scan, so the scan runs 400 ms after the
        // last event of a burst.
        watchHandler.removeCallbacks(rescanRunnable);
        watchHandler.postDelayed(rescanRunnable, 400);
    }

    /**
     * Visibility is re-applied only when the scan result differs, so a rescan also overrides any
     * state set by onPhysicalControllerInput or onScreenTouch.
     */
    private void rescanControllers() {
        boolean was = controllerConnected;
        controllerConnected = scanRealController();
        if (controllerConnected != was) {
            Log.i(TAG, controllerConnected ? "real controller connected; touch pad hidden" : "no controller; touch pad shown");
            applyVisibility();
        }
    }

    /**
     * The first non-virtual device whose source bits contain both the full gamepad and the full
     * joystick source values counts as a controller. Devices with only one of the two, such as a
     * keyboard, are skipped.
     */
    private boolean scanRealController() {
        if (inputManager == null) return false;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            if (d.isVirtual()) continue;
            int s = d.getSources();
            // Comparing the masked value with the whole constant requires all of its bits,
            // including the input-class bits, not just any overlap.
            boolean hasGamepad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            boolean hasJoystick = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            if (hasGamepad && hasJoystick) {
                Log.i(TAG, "controller candidate id=" + id + " name=" + d.getName());
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Editor
    // ------------------------------------------------------------------
    boolean isEditorMode() { return editorMode; }

    /**
     * Opening the editor releases every held control, so nothing stays pressed while editing, and
     * it resets the slider to 100%. applyVisibility then shows the pad even if a controller is
     * connected.
     */
    void openEditor() {
        editorMode = true;
        selectedId = null;
        opacity = 1.0f;
        releaseAll();
        applyVisibility();
        if (callback != null) callback.onLayoutEditingChanged(true);
        invalidate();
    }

    /**
     * The layout is saved before the callback fires. applyVisibility runs last, so the pad hides
     * again at once if a controller is connected.
     */
    void closeEditor() {
        editorMode = false;
        selectedId = null;
        layout.save();
        layout.setEditorSeen(true);
        if (callback != null) callback.onLayoutEditingChanged(false);
        applyVisibility();
        invalidate();
    }

    /**
     * Replaces items with fresh defaults without saving; the editor saves on the UP event that
     * follows the tap on Reset.
     */
    void resetLayout() {
        layout.resetToDefaults(defaultLayout());
        invalidate();
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------
    private float baseSize() { return getHeight() * BUTTON_SIZE_FRACTION; }
    /**
     * Stick counterpart of baseSize; both read the current height, so they return 0 before the
     * first layout.
     */
    private float baseStickSize() { return getHeight() * STICK_SIZE_FRACTION; }

    /** Render bounds of a button (center + visual press), used for hit + draw. */
    private RectF boundsOf(String id) {
        // Expects a layout item for the id; hitTest passes only ids from art, whose items come
        // from the layout.
        TouchLayout.Item it = layout.get(id);
        return boundsOf(it, it.scale);
    }

    /**
     * Example: in a 1920x1080 view, an item at (0.885, 0.770) with scale 1 has size 124.2. At rest
     * the centre snaps to (1699, 832) with half 62, giving 1637..1761 by 770..894. Fully pressed,
     * with depth 0.22, visual is 96.9 and the centre moves 9.6 px to (1709, 841) with half 48.
     */
    private RectF boundsOf(TouchLayout.Item it, float scale) {
        float size = baseSize() * scale;
        float cx = it.x * getWidth();
        float cy = it.y * getHeight();
        float depth = pressDepth(it);
        float visual = size * (1f - depth);
        // The centre moves toward the bottom right by 35% of the shrink, so the glyph appears
        // pushed in rather than only smaller.
        cx += size * depth * 0.35f;
        cy += size * depth * 0.35f;
        cx = snap(cx);
        cy = snap(cy);
        float half = snap(visual * 0.5f);
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    /**
     * Rounds to whole pixels so edges land on pixel boundaries and the pixel art stays crisp.
     */
    private static float snap(float value) {
        return Math.round(value);
    }

    /**
     * Returns the largest rect with the bitmap's aspect ratio that fits inside bounds, centred in
     * it. Example: 100x100 bounds and a 200x100 bitmap give 100x50 placed 25 px from the top.
     */
    private static RectF fitAspect(RectF bounds, Bitmap bitmap) {
        float aspect = bitmap.getWidth() / (float) bitmap.getHeight();
        float width = bounds.width();
        float height = width / aspect;
        if (height > bounds.height()) {
            height = bounds.height();
            width = height * aspect;
        }
        float left = bounds.left + (bounds.width() - width) * 0.5f;
        float top = bounds.top + (bounds.height() - height) * 0.5f;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Unlike boundsOf, the stick centre gets no press shift.
     */
    private float[] stickCenter() {
        TouchLayout.Item s = layout.get(CTRL_STICK);
        return new float[]{snap(s.x * getWidth()), snap(s.y * getHeight())};
    }

    private float stickRadius() {
        return baseStickSize() * layout.get(CTRL_STICK).scale * 0.5f;
    }

    /** The stick is hidden in d-pad mode, the d-pad buttons otherwise. */
    private boolean isHidden(String id) {
        // Exactly one of the stick and the four d-pad controls is visible at a time, chosen by the
        // layout's movement mode.
        if (CTRL_STICK.equals(id)) return layout.isDpadMovement();
        if (CTRL_DPAD_UP.equals(id) || CTRL_DPAD_DOWN.equals(id)
            || CTRL_DPAD_LEFT.equals(id) || CTRL_DPAD_RIGHT.equals(id)) return !layout.isDpadMovement();
        return false;
    }

    /**
     * Default slop for play; the editor retries with 0.75 when this misses.
     */
    private String hitTest(float x, float y) {
        return hitTest(x, y, 0.35f);
    }

    /**
     * Button hit test. {@code slop} fattens the touch box by a fraction of each
     * button's width so near-miss taps still land. Buttons are tested
     * last-drawn first, then the stick.
     */
    private String hitTest(float x, float y, float slop) {
        // Copies the keys so the list can be walked backwards, which makes the top-drawn button
        // win where buttons overlap.
        List<String> keys = new ArrayList<>(art.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) {
            String id = keys.get(i);
            if (isHidden(id)) continue;
            RectF b = boundsOf(id);
            // Example: a 124 px wide button with slop 0.35 gets 43.4 px of padding on every side,
            // about a 211 px touch box. boundsOf includes press shrink, so a held button's box is
            // smaller.
            float pad = b.width() * slop;
            if (x >= b.left - pad && x <= b.right + pad && y >= b.top - pad && y <= b.bottom + pad) {
                return id;
            }
        }
        if (!isHidden(CTRL_STICK)) {
            float[] c = stickCenter();
            float r = stickRadius();
            // Fatten the stick so a touch near the ring still hits it.
            float zone = r * 1.6f;
            // Compares squared distances, so no square root is needed.
            if (((x - c[0]) * (x - c[0])) + ((y - c[1]) * (y - c[1])) <= zone * zone) {
                return CTRL_STICK;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One pixel-art block is ~0.55% of the view height, at least 3px.
        // Example: height 1080 gives round(5.94) = 6 px blocks. Height 400 gives round(2.2) = 2,
        // raised to the minimum of 3.
        blockSize = Math.max(3, Math.round(h * 0.0055f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before the first layout, when boundsOf would work from zero sizes.
        if (getWidth() == 0 || getHeight() == 0) return;
        boolean anyAnimating = false;

        // Button glyphs
        for (Map.Entry<String, Bitmap> e : art.entrySet()) {
            String id = e.getKey();
            TouchLayout.Item it = layout.get(id);
            // Art without a layout item is skipped here, but hitTest and boundsOf(id) still call
            // layout.get for every art key.
            if (it == null || isHidden(id)) continue;
            Bitmap bmp = e.getValue();
            RectF b = boundsOf(it, it.scale);
            float alpha = clamp(it.opacity, 0.05f, 1.0f);
            // Opacity is clamped to at least 5% and scaled to 0..255. Example: 0.5 gives alpha
            // 127.
            int a = (int) (255 * alpha);
            glyphPaint.setAlpha(a);
            // A null source rect draws the whole bitmap into the aspect-fitted destination.
            canvas.drawBitmap(bmp, null, fitAspect(b, bmp), glyphPaint);

            // A press younger than PRESS_ANIM_MS is still animating, so another frame is requested
            // below.
            if (it.pressStart > 0 && (System.currentTimeMillis() - it.pressStart) < PRESS_ANIM_MS) {
                anyAnimating = true;
            }

            // In the editor every control gets an outline, bright for the selected one and faint
            // for the rest.
            if (editorMode) {
                editorPaint.setStyle(Paint.Style.STROKE);
                editorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
                editorPaint.setColor(id.equals(selectedId) ? Color.parseColor("#00E5FF") : Color.argb(110, 0, 229, 255));
                canvas.drawRoundRect(b, 4f, 4f, editorPaint);
            }
        }

        // Stick
        drawStick(canvas);

        if (editorMode) drawEditorChrome(canvas);
        // Asks for the next frame only while some press is animating, so an idle pad is not
        // redrawn continuously.
        if (anyAnimating) postInvalidateOnAnimation();
    }

    /** Outward-expanded rect. */
    private static RectF outset(RectF r, float by) {
        return new RectF(r.left - by, r.top - by, r.right + by, r.bottom + by);
    }

    /**
     * Draws the base disc and ring, then the knob and its notch, all from square blocks.
     */
    private void drawStick(Canvas canvas) {
        if (isHidden(CTRL_STICK)) return;
        TouchLayout.Item st = layout.get(CTRL_STICK);
        float[] c = stickCenter();
        float r = stickRadius();
        float alpha = clamp(st.opacity, 0.05f, 1.0f);
        // The stick tops out at alpha 215 rather than 255, so even at full opacity it stays
        // slightly translucent.
        int a = (int) (alpha * 215f);

        // Pixel-art joystick: chunky blocks snapped to blockSize. The knob follows
        // the touch, clamped to the stick radius.
        float knobDrawX = c[0], knobDrawY = c[1];
        // The knob leaves the centre only while a pointer holds the stick.
        if (stickPointer >= 0) {
            float dx = knobX - c[0];
            float dy = knobY - c[1];
            float dist = (float) Math.sqrt((dx * dx) + (dy * dy));
            // Touches beyond the radius are projected onto the rim along the same direction.
            // Example: r = 100 and a touch 200 px to the right draws the knob 100 px right.
            if (dist > r) {
                knobDrawX = c[0] + dx * r / dist;
                knobDrawY = c[1] + dy * r / dist;
            } else {
                knobDrawX = knobX;
                knobDrawY = knobY;
            }
        }
        // The knob radius is 42% of the base radius.
        float kr = r * 0.42f;

        // Faint filled disc + outer ring = the joystick base.
        drawPixelDisc(canvas, c[0], c[1], r, Color.argb((int) (0.30f * a), 0xFB, 0x21, 0x32));
        // The base ring uses the full alpha, while the filled disc under it uses 30% of it.
        drawPixelRing(canvas, c[0], c[1], r, Color.argb(a, 0xFB, 0x21, 0x32));

        // Pixel knob (filled block) + dark center notch.
        drawPixelDisc(canvas, knobDrawX, knobDrawY, kr, Color.argb(a, 0xFB, 0x21, 0x32));
        // The notch ring is about half the knob radius and uses 75% of its alpha in a dark colour.
        drawPixelRing(canvas, knobDrawX, knobDrawY, kr * 0.52f, Color.argb((int) (a * 0.75f), 30, 0, 4));

        if (editorMode) {
            editorPaint.setStyle(Paint.Style.STROKE);
            editorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            editorPaint.setColor(CTRL_STICK.equals(selectedId) ? Color.parseColor("#00E5FF") : Color.argb(110, 0, 229, 255));
            // In the editor the stick is outlined by its square bounding box rather than the round
            // rect used for buttons.
            canvas.drawRect(snap(c[0] - r), snap(c[1] - r), snap(c[0] + r), snap(c[1] + r), editorPaint);
        }
    }

    /** Filled pixel-art disc: snap-to-grid chunky blocks clipped to a circle. */
    private void drawPixelDisc(Canvas canvas, float cx, float cy, float r, int color) {
        // The radius in whole blocks, truncated. Example: r = 102.6 with 6 px blocks gives 17, so
        // the disc spans 35 blocks across.
        int cols = (int) (r / blockSize);
        int rows = (int) (r / blockSize);
        // The centre block index is rounded, so the disc moves in whole-block steps as the knob
        // moves.
        int cxb = Math.round(cx / blockSize), cyb = Math.round(cy / blockSize);
        stickPaint.setColor(color);
        for (int j = -rows; j <= rows; j++) {
            for (int i = -cols; i <= cols; i++) {
                if ((i * i) + (j * j) <= rows * cols) {
                    // Blocks sit on a grid of multiples of blockSize, counted from the block nearest
                    // the centre, so the disc steps in whole blocks as the knob moves. cols always
                    // equals rows, so the test is a circle of `rows` blocks. When r < blockSize, one
                    // block is drawn.
                    int px = (cxb + i) * blockSize;
                    int py = (cyb + j) * blockSize;
                    canvas.drawRect(px, py, px + blockSize, py + blockSize, stickPaint);
                }
            }
        }
    }

    /** Pixel-art ring (outline only) for the stick base + center notch. */
    private void drawPixelRing(Canvas canvas, float cx, float cy, float r, int color) {
        // Example: r = 43 with 6 px blocks gives rows 7 and inner 6, so blocks are kept when i² +
        // j² lies between 37 and 49.
        int cols = (int) (r / blockSize);
        int rows = (int) (r / blockSize);
        // The ring is one block thick: it keeps blocks with squared distance in (inner², rows²].
        // When r < blockSize, rows is 0, no block passes, and nothing is drawn.
        int inner = Math.max(0, rows - 1);
        int cxb = Math.round(cx / blockSize), cyb = Math.round(cy / blockSize);
        stickPaint.setColor(color);
        for (int j = -rows; j <= rows; j++) {
            for (int i = -cols; i <= cols; i++) {
                int d = (i * i) + (j * j);
                if (d <= rows * cols && d > inner * inner) {
                    int px = (cxb + i) * blockSize;
                    int py = (cyb + j) * blockSize;
                    canvas.drawRect(px, py, px + blockSize, py + blockSize, stickPaint);
                }
            }
        }
    }

    /**
     * Chrome is laid out again on every editor frame, and the toolbar rect fields are updated here
     * for handleEditorTouch.
     */
    private void drawEditorChrome(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();

        editorPaint.setStyle(Paint.Style.FILL);
        editorPaint.setColor(Color.argb(170, 0, 0, 0));
        // Dark bars 46 dp tall across the top and bottom hold the title, slider and buttons.
        canvas.drawRect(0, 0, w, 46 * density, editorPaint);
        canvas.drawRect(0, h - 46 * density, w, h, editorPaint);
        editorPaint.setStyle(Paint.Style.STROKE);

        editorTextPaint.setTextSize(15f * density);
        editorTextPaint.setColor(Color.WHITE);
        canvas.drawText("EDIT TOUCHSCREEN  -  drag to move, pinch to resize", 14f * density, 30f * density, editorTextPaint);

        // Opacity slider (short; half the screen wide at most).
        canvas.drawText("Opacity", 14f * density, h - 18f * density, editorTextPaint);
        float sx = 90f * density;
        float sw = Math.min(420f * density, w * 0.5f);
        // handleEditorTouch recomputes the same sx, sw and sy for its slider test, so any change
        // here must be made there too.
        float sy = h - 23f * density;
        editorPaint.setColor(Color.WHITE);
        editorPaint.setStrokeWidth(4f * density);
        canvas.drawLine(sx, sy, sx + sw, sy, editorPaint);
        editorPaint.setColor(Color.parseColor("#00E5FF"));
        // The cyan part covers the fraction of the track equal to opacity. Example: 0.5 fills half
        // of it.
        canvas.drawLine(sx, sy, sx + sw * opacity, sy, editorPaint);
        editorTextPaint.setColor(Color.WHITE);
        canvas.drawText(String.format("%d%%", Math.round(opacity * 100)), sx + sw + 12f * density, sy + 5f * density, editorTextPaint);

        // Buttons
        resetRect.set(w - 230 * density, h - 42 * density, w - 116 * density, h - 6 * density);
        // Both buttons are placed from the right edge: Done is 94 dp wide and Reset 114 dp, with
        // 12 dp between them.
        doneRect.set(w - 104 * density, h - 42 * density, w - 10 * density, h - 6 * density);

        editorPaint.setColor(Color.parseColor("#553333"));
        canvas.drawRoundRect(resetRect, 8f * density, 8f * density, editorPaint);
        editorPaint.setColor(Color.parseColor("#225533"));
        canvas.drawRoundRect(doneRect, 8f * density, 8f * density, editorPaint);
        editorTextPaint.setColor(Color.WHITE);
        canvas.drawText("Reset", resetRect.left + 12f * density, resetRect.centerY() + 5f * density, editorTextPaint);
        canvas.drawText("Done", doneRect.left + 16f * density, doneRect.centerY() + 5f * density, editorTextPaint);

        // Movement toggle between d-pad and analog stick.
        moveRect.set(w - 462 * density, h - 42 * density, w - 240 * density, h - 6 * density);
        // The movement toggle is 222 dp wide, left of Reset with a 10 dp gap; its label shows the
        // current mode.
        editorPaint.setColor(Color.parseColor("#334455"));
        canvas.drawRoundRect(moveRect, 8f * density, 8f * density, editorPaint);
        editorTextPaint.setColor(Color.WHITE);
        String moveLabel = layout.isDpadMovement() ? "Move: D-pad" : "Move: Stick";
        canvas.drawText(moveLabel, moveRect.left + 12f * density, moveRect.centerY() + 5f * density, editorTextPaint);
    }

    // ------------------------------------------------------------------
    // Touch dispatch
    // ------------------------------------------------------------------
    private static final AtomicInteger sDownCount = new AtomicInteger();
    /**
     * Counters only throttle diagnostic logging, and they are static, so they count across every
     * instance in the process.
     */
    private static final AtomicInteger sUpCount = new AtomicInteger();
    static {
        // Runs once when the class loads; on failure sNativeOk stays false, while the key
        // injection path keeps working.
        try {
            System.loadLibrary("spexinput");
            sNativeOk = true;
            Log.i(TAG, "libspexinput loaded");
        } catch (UnsatisfiedLinkError e) {
            sNativeOk = false;
            Log.e(TAG, "libspexinput.so missing; touch pad disabled", e);
        }
    }
    /**
     * Set by the first probe log, so the DOWN probe is written at most once per process.
     */
    private static boolean sLoggedProbe = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines every event, so it receives no pass-through either.
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        // In the editor every touch is consumed, and nothing reaches the game.
        if (editorMode) return handleEditorTouch(event, action);
        // Anything the pad does not claim, including moves of pointers not on the stick, goes to
        // the game and returns false.
        boolean handled = handleGameTouch(event, action);
        if (!handled) {
            // Touches that hit no control are forwarded to the game.
            dispatchToGame(event);
        }
        return handled;
    }

    /** Forwards a touch that hit no control to the game (see {@link SDL3ViewBridge}). */
    private void dispatchToGame(MotionEvent event) {
        // Errors from the bridge are logged and do not propagate out of onTouchEvent.
        try {
            SDL3ViewBridge.synthesizeTap(getContext(), event);
        } catch (Throwable t) {
            Log.w(TAG, "pass-through dispatch failed: " + t);
        }
    }

    private boolean handleGameTouch(MotionEvent event, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The action index picks the pointer that went down; its pointer id stays stable
                // for the rest of the gesture and keys all the per-pointer maps.
                int idx = event.getActionIndex();
                int pid = event.getPointerId(idx);
                float x = event.getX(idx);
                float y = event.getY(idx);
                String id = hitTest(x, y);
                // Stored even for misses, and removed again on that pointer's UP.
                downAt.put(pid, new float[]{x, y});
                int dn = sDownCount.incrementAndGet();
                if (!sLoggedProbe && (dn == 1 || dn % 25 == 0)) {
                    sLoggedProbe = true;
                    Log.i(TAG, "DOWN #" + dn + " at (" + Math.round(x) + "," + Math.round(y)
                        + ") view=" + getWidth() + "x" + getHeight() + " hit=" + id);
                }
                if (id == null) {
                    // Missed taps pass through to the game.
                    Log.i(TAG, "DOWN #" + dn + " missed all controls, passing through to game");
                    // When this is the first pointer, returning false on ACTION_DOWN also means
                    // Android sends no more events of that gesture to this view.
                    return false;
                }
                // Both maps get the same entry; releaseAll depends on this to release each control
                // once.
                activePointers.put(pid, id);
                pressedControls.put(pid, id);
                if (CTRL_STICK.equals(id)) {
                    // The stick gets no beginPress; its look comes from the knob position instead
                    // of a press depth.
                    stickPointer = pid;
                    float[] c = stickCenter();
                    stickOriginX = c[0];
                    stickOriginY = c[1];
                    knobX = x;
                    knobY = y;
                    // Axes are updated immediately, so touching off-centre tilts the stick from
                    // the first event.
                    updateStickAxes(x, y);
                } else if (CTRL_START.equals(id)) {
                    // Start opens the layout editor, whose releaseAll also ends this press.
                    layout.get(id).beginPress();
                    openEditor();
                } else {
                    // beginPress comes first so the press animation starts in the same frame as
                    // the key event.
                    layout.get(id).beginPress();
                    press(id);
                }
                invalidate();
                return true;
            }
            // Only the stick pointer reacts to movement; a finger that slides off a button keeps
            // that button held until it lifts.
            case MotionEvent.ACTION_MOVE: {
                boolean moved = false;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    if (pid != stickPointer) continue;
                    float x = event.getX(i);
                    float y = event.getY(i);
                    // updateStickAxes reads its arguments rather than knobX and knobY, so their
                    // order here does not matter.
                    updateStickAxes(x, y);
                    knobX = x;
                    knobY = y;
                    moved = true;
                }
                if (moved) invalidate();
                return moved;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                int uIdx = event.getActionIndex();
                int pid = event.getPointerId(uIdx);
                // remove returns null for a pointer that missed every control, so its lift changes
                // nothing.
                String releasedId = pressedControls.remove(pid);
                activePointers.remove(pid);
                downAt.remove(pid);
                int up = sUpCount.incrementAndGet();
                // Only the first three lifts in the process are logged.
                if (up <= 3) {
                    Log.i(TAG, "UP #" + up + " released=" + releasedId);
                }
                if (releasedId != null) {
                    // Same effect as release(CTRL_STICK): the stick has no keys from keysFor, so
                    // lifting direction keys and centring axes is all that is needed.
                    if (pid == stickPointer) {
                        stickPointer = -1;
                        releaseStickKeys();
                        if (sNativeOk) {
                            nativeAxis(AXIS_LEFTX, 0);
                            nativeAxis(AXIS_LEFTY, 0);
                        }
                    } else {
                        // endPress comes before release, as in releaseAll.
                        layout.get(releasedId).endPress();
                        release(releasedId);
                    }
                    invalidate();
                }
                // CANCEL ends the whole gesture, but only one pointer index comes with it, so
                // every other held control is released as well.
                if (action == MotionEvent.ACTION_CANCEL) releaseAll();
                return releasedId != null;
            }
            default:
                return false;
        }
    }

    /**
     * Turn the stick's tilt direction into arrow-key presses (and native axes).
     * Diagonals press both keys. A deadzone keeps centered drift from emitting
     * anything.
     */
    private void updateStickAxes(float touchX, float touchY) {
        // In d-pad mode the stick is hidden and sends neither keys nor axes.
        if (layout.isDpadMovement()) return;

        float r = stickRadius();

        float dx = touchX - stickOriginX;
        float dy = touchY - stickOriginY;
        float dist = (float) Math.sqrt((dx * dx) + (dy * dy));
        // Clamping keeps the tilt at most one radius. dist keeps the unclamped length, but mag is
        // capped at 1, so that has no effect.
        if (dist > r) {
            dx = dx * r / dist;
            dy = dy * r / dist;
        }

        float nx = 0f;
        float ny = 0f;
        // Example with r = 100: the deadzone is 18. A touch 60 px right gives mag 42/82, about
        // 0.51, and nx about 0.31, which is below the key threshold, with an X axis near 10070. A
        // touch 150 px right gives nx 1, presses RIGHT and sends 32767. A full 45° tilt gives
        // about 0.71 on both axes, so two keys are pressed.
        float dead = r * 0.18f;
        if (dist >= dead) {
            float mag = Math.min(1f, (dist - dead) / (r - dead));
            nx = (dx / r) * mag;
            ny = (dy / r) * mag;
        }

        // A key is only pressed past half deflection.
        final float half = 0.45f;
        // Each pair is mutually exclusive: nx cannot be both above 0.45 and below -0.45.
        stickKey(KEY_RIGHT, nx > half);
        stickKey(KEY_LEFT,  nx < -half);
        stickKey(KEY_DOWN,  ny > half);
        stickKey(KEY_UP,    ny < -half);

        if (!sNativeOk) return;
        nativeAxis(AXIS_LEFTX, (int) (nx * AXIS_MAX));
        // Y grows downward as on screen, so pushing up gives a negative value.
        nativeAxis(AXIS_LEFTY, (int) (ny * AXIS_MAX));
    }

    /**
     * Sends only state changes. A key with no entry yet sends its first state even when false, so
     * the first update also sends UP events for untouched directions.
     */
    private void stickKey(int keycode, boolean down) {
        Boolean prev = stickKeys.get(keycode);
        if (prev != null && prev == down) return;
        stickKeys.put(keycode, down);
        sendKey(keycode, down);
    }

    /**
     * Only keys recorded as down get an UP event. The map is then cleared, so the next stickKey
     * call sends its state again.
     */
    private void releaseStickKeys() {
        for (Map.Entry<Integer, Boolean> e : stickKeys.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) sendKey(e.getKey(), false);
        }
        stickKeys.clear();
    }

    // ------------------------------------------------------------------
    // Editor touch
    // ------------------------------------------------------------------
    private boolean handleEditorTouch(MotionEvent event, int action) {
        // Each tap on DOWN is tested in order: toolbar buttons, then controls, then the opacity
        // slider, and otherwise the selection is cleared.
        float density = getResources().getDisplayMetrics().density;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // The toolbar is checked first, so a control lying under a toolbar button cannot
                // be picked there.
                if (resetRect.contains(x, y)) {
                    resetLayout();
                    return true;
                }
                if (doneRect.contains(x, y)) {
                    closeEditor();
                    return true;
                }
                if (moveRect.contains(x, y)) {
                    boolean next = !layout.isDpadMovement();
                    layout.setDpadMovement(next);
                    // Switching mode releases everything, so no direction pressed in the old mode
                    // stays down.
                    releaseAll();
                    Log.i(TAG, "movement=" + (next ? "dpad" : "stick"));
                    invalidate();
                    return true;
                }
                String hit = hitTest(x, y);
                // Falls back to a wider slop of 0.75 so small controls are easier to grab in the
                // editor.
                if (hit == null) hit = hitTest(x, y, 0.75f);
                if (hit != null) {
                    selectedId = hit;
                    dragId = hit;
                    dragLastX = x;
                    dragLastY = y;
                    // Kept as the base for a pinch that starts without a POINTER_DOWN on the
                    // current selection.
                    pinchStartScale = layout.get(hit).scale;
                    invalidate();
                    return true;
                }
                float sy = getHeight() - 23 * density;
                float sx = 90 * density;
                float sw = Math.min(420 * density, getWidth() * 0.5f);
                // Slider hit area: from 24 dp above the track downward, and 20 dp beyond each end.
                // Example: density 2 with a wide screen gives sx 180 and sw 840, so a tap at x =
                // 600 sets 0.5.
                if (y > sy - 24 * density && x >= sx - 20 * density && x <= sx + sw + 20 * density) {
                    opacity = clamp((x - sx) / sw, 0.05f, 1.0f);
                    applyOpacityToSelection();
                    invalidate();
                    return true;
                }
                // A tap on empty space deselects, so the next slider change applies to every item.
                selectedId = null;
                dragId = null;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Two fingers with a selection resize instead of dragging. Example: a start
                // spacing of 200, scale 1 and a current spacing of 300 give 1.5, clamped to
                // 0.4..3.5.
                if (event.getPointerCount() >= 2 && selectedId != null) {
                    float dist = spacing(event);
                    // A start spacing of 1 px or less is ignored, which avoids dividing by zero or
                    // near zero.
                    if (pinchStartDistance > 1f) {
                        TouchLayout.Item it = layout.get(selectedId);
                        it.scale = clamp(pinchStartScale * dist / pinchStartDistance, 0.4f, 3.5f);
                        invalidate();
                    }
                    return true;
                }
                if (dragId != null) {
                    float x = event.getX();
                    float y = event.getY();
                    TouchLayout.Item it = layout.get(dragId);
                    // Pixel deltas of the first pointer are turned into fractions of the view
                    // size, and the centre is clamped to the view so a control cannot be dragged
                    // off screen.
                    it.x = clamp(it.x + (x - dragLastX) / getWidth(), 0f, 1f);
                    it.y = clamp(it.y + (y - dragLastY) / getHeight(), 0f, 1f);
                    dragLastX = x;
                    dragLastY = y;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers keeps the drag alive; only the last UP ends it. The
                // layout is saved after each of these events.
                if (action != MotionEvent.ACTION_POINTER_UP) dragId = null;
                layout.save();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also ends the drag and saves what was reached so far.
                dragId = null;
                layout.save();
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selectedId != null) {
                    // Captures the pinch baseline when the second finger lands, but only if a
                    // control is selected.
                    pinchStartDistance = spacing(event);
                    pinchStartScale = layout.get(selectedId).scale;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The slider sets the opacity of the selected item only, or of every item when nothing is
     * selected.
     */
    private void applyOpacityToSelection() {
        if (selectedId != null) {
            layout.get(selectedId).opacity = opacity;
            return;
        }
        for (TouchLayout.Item it : layout.items.values()) it.opacity = opacity;
    }

    /**
     * Measures only the first two pointers; with fewer than two it returns 0, which the pinch code
     * ignores.
     */
    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Current press depth of a button: animates in over PRESS_ANIM_MS, full while held. */
    private static float pressDepth(TouchLayout.Item it) {
        float depth = 0f;
        if (it.pressStart > 0) {
            float p = (System.currentTimeMillis() - it.pressStart) / (float) PRESS_ANIM_MS;
            if (p < 1f) depth = p * PRESS_DEPTH;
        }
        if (it.held) {
            depth = Math.max(depth, PRESS_DEPTH);
        }
        return depth;
    }
}

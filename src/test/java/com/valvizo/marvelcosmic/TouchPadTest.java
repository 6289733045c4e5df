/*
 * Plays the pad with synthetic fingers and reads the key, axis, button and hat lines that reach
 * the log. It checks how stick tilt maps to axis values and arrow keys, and that each finger is
 * tracked apart. Input from a registered gamepad hides the pad and releases held controls, and
 * device notices do the same after a delay. Lifecycle cases cover pause, landscape on resume, and
 * the back key. tilt() converts a fraction of the stick radius into the overlay-width fraction
 * that touch() expects.
 */
package com.valvizo.marvelcosmic;

import static com.valvizo.marvelcosmic.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 4, 7 and 8: touch pad play, controller awareness and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {
    /**
     * Control centres as fractions of the overlay; DPAD_UP lies just above STICK, on the area the
     * stick uses.
     */
    private static final float[] CROSS = {0.885f, 0.77f}, L2 = {0.055f, 0.245f}, STICK = {0.15f, 0.7f},
            DPAD_UP = {0.15f, 0.635f};
    /**
     * Puts pointer index 1 into the action bits, so ACTION_POINTER_DOWN | POINTER_1 means the
     * second finger goes down.
     */
    private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    @Test
    public void buttonsAndTriggersSendTheirKeysAndPadInputUntilReleased() {
        MainActivity activity = launched().get();
        // Every down line comes before any up line, so the release happens only on lift.
        tap(activity, CROSS[0], CROSS[1]);
        assertEquals(Arrays.asList("key 66 down", "key 54 down", "button 0 down",
                "key 66 up", "key 54 up", "button 0 up"), input());
        tap(activity, L2[0], L2[1]);
        // The trigger pairs its key with axis 4: full 32767 while held, back to 0 when released.
        assertEquals(Arrays.asList("key 31 down", "axis 4 32767", "key 31 up", "axis 4 0"), input());
    }

    @Test
    public void stickSendsAxesAndPastHalfTiltTheArrowKey() {
        MainActivity activity = launched().get();
        touch(activity, MotionEvent.ACTION_DOWN, STICK[0], STICK[1]);
        input();
        // One full radius to the right gives x 32767 and y 0, plus an arrow key because the tilt
        // is past half.
        touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + tilt(activity, 1f), STICK[1]);
        assertEquals(Arrays.asList("key 22 down", "axis 0 32767", "axis 1 0"), input());
        touch(activity, MotionEvent.ACTION_UP, STICK[0] + tilt(activity, 1f), STICK[1]);
        assertEquals(Arrays.asList("key 22 up", "axis 0 0", "axis 1 0"), input());
    }

    @Test
    public void withoutTheNativeLibraryTheStickSendsOnlyItsArrowKeys() {
        MainActivity activity = launched().get();
        // With the flag off, the stick sends its keys only. The finally block restores the static
        // so later tests in the process get axes again.
        ReflectionHelpers.setStaticField(TouchOverlay.class, "sNativeOk", false);
        try {
            touch(activity, MotionEvent.ACTION_DOWN, STICK[0], STICK[1]);
            input();
            touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + tilt(activity, 1f), STICK[1]);
            touch(activity, MotionEvent.ACTION_UP, STICK[0] + tilt(activity, 1f), STICK[1]);
            assertEquals(Arrays.asList("key 22 down", "key 22 up"), input());
        } finally {
            ReflectionHelpers.setStaticField(TouchOverlay.class, "sNativeOk", true);
        }
    }

    @Test
    public void smallTiltsGiveAnAxisWithoutKeyAndTheDeadzoneNothing() {
        MainActivity activity = launched().get();
        touch(activity, MotionEvent.ACTION_DOWN, STICK[0], STICK[1]);
        input();
        // 0.4 of the radius is below half tilt: no key line appears, so index 0 is the x axis,
        // positive but under the half range of 16383.
        touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + tilt(activity, 0.4f), STICK[1]);
        List<String> small = input();
        assertEquals("axis 1 0", small.get(1));
        int x = Integer.parseInt(small.get(0).substring("axis 0 ".length()));
        assertTrue(x > 1000 && x < 32767 / 2);
        // 0.1 of the radius falls inside the deadzone, so both axes return to 0 and no key is
        // sent.
        touch(activity, MotionEvent.ACTION_MOVE, STICK[0] + tilt(activity, 0.1f), STICK[1]);
        assertEquals(Arrays.asList("axis 0 0", "axis 1 0"), input());
    }

    @Test
    public void dpadModeHidesTheStickAndSendsArrowAndHat() {
        // Set before launch, so the overlay starts in dpad mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("spex_touch_layout", Context.MODE_PRIVATE)
                .edit().putBoolean("movement", true).commit();
        MainActivity activity = launched().get();
        tap(activity, DPAD_UP[0], DPAD_UP[1]);
        assertEquals(Arrays.asList("key 19 down", "hat 1", "key 19 up", "hat 0"), input());
        // The stick is hidden in this mode, so a tap at its place sends nothing.
        tap(activity, STICK[0], STICK[1]);
        assertEquals(Arrays.asList(), input());
    }

    @Test
    public void aTouchThatMissesEveryControlIsHandedToTheGameAsATap() {
        MainActivity activity = launched().get();
        tap(activity, 0.5f, 0.5f);
        // The overlay covers the whole screen here, so 0.5 of its size is also 0.5 of the display
        // metrics that SDL3ViewBridge divides by. Actions 0 and 1 are ACTION_DOWN and ACTION_UP,
        // and 1.0 is the pressure that touch() sets.
        assertEquals(Arrays.asList("touch device=0 finger=0 action=0 x=0.5 y=0.5 p=1.0",
                "touch device=0 finger=0 action=1 x=0.5 y=0.5 p=1.0"), logs("SDL"));
        assertEquals(Arrays.asList(), input());
    }

    @Test
    public void fingersAreTrackedApart() {
        MainActivity activity = launched().get();
        touch(activity, MotionEvent.ACTION_DOWN, CROSS[0], CROSS[1]);
        float[][] both = {CROSS, STICK};
        // The second finger lands on the stick while the first still holds the cross; the drain
        // below drops the stick's initial lines.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | POINTER_1, both);
        input();
        both[1] = new float[]{STICK[0] + tilt(activity, 1f), STICK[1]};
        touch(activity, MotionEvent.ACTION_MOVE, both);
        assertEquals(Arrays.asList("key 22 down", "axis 0 32767", "axis 1 0"), input());
        // Lifting pointer 1 releases only the stick; the cross stays down until the final
        // ACTION_UP.
        touch(activity, MotionEvent.ACTION_POINTER_UP | POINTER_1, both);
        assertEquals(Arrays.asList("key 22 up", "axis 0 0", "axis 1 0"), input());
        touch(activity, MotionEvent.ACTION_UP, CROSS[0], CROSS[1]);
        assertEquals(Arrays.asList("key 66 up", "key 54 up", "button 0 up"), input());
    }

    @Test
    public void gamepadInputHidesThePadAndReleasesItATouchBringsItBack() {
        MainActivity activity = launched().get();
        View overlay = overlay(activity);
        // Registered so the activity can look up device 7 and see gamepad sources.
        addDevice(7, GAMEPAD);
        touch(activity, MotionEvent.ACTION_DOWN, CROSS[0], CROSS[1]);
        input();
        // One button press from the gamepad hides the overlay and releases the cross the finger
        // still holds.
        activity.dispatchKeyEvent(gamepadKey(7));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(input().containsAll(Arrays.asList("key 66 up", "key 54 up", "button 0 up")));
        // Any touch brings the pad back, even one that hits no control.
        tap(activity, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void virtualDevicesAndRestingSticksDoNotCount() {
        MainActivity activity = launched().get();
        View overlay = overlay(activity);
        addDevice(7, GAMEPAD);
        addDevice(-7, GAMEPAD);
        // A key from the device with the negative id does not hide the pad.
        activity.dispatchKeyEvent(gamepadKey(-7));
        // An X value of 0.3 counts as a resting stick; 0.8 below counts as use and hides the pad.
        activity.dispatchGenericMotionEvent(stick(7, 0.3f));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.dispatchGenericMotionEvent(stick(7, 0.8f));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aConnectedControllerHidesThePadAndItsRemovalShowsIt() {
        MainActivity activity = launched().get();
        View overlay = overlay(activity);
        addDevice(8, GAMEPAD);
        // Device 8 is announced with message 1. The pad hides exactly 400 ms later: still visible
        // at 399 ms, gone at 400 ms.
        notifyDevice(1, 8);
        idle(399);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(1);
        assertEquals(View.GONE, overlay.getVisibility());
        // Removed from the manager before the notice, so the lookup finds it gone and the pad
        // returns 400 ms later.
        shadowOf(inputManager()).removeInputDevice(8);
        notifyDevice(2, 8);
        idle(400);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void pauseLiftsEverythingHeldBackIsIgnoredAndResumeAsksForLandscape() {
        ActivityController<MainActivity> controller = launched();
        MainActivity activity = controller.get();
        touch(activity, MotionEvent.ACTION_DOWN, CROSS[0], CROSS[1]);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | POINTER_1, new float[][]{CROSS, STICK});
        touch(activity, MotionEvent.ACTION_MOVE, new float[][]{CROSS, {STICK[0] + tilt(activity, 1f), STICK[1]}});
        input();
        // Pausing releases every held control of both fingers, the stick's arrow key as well as
        // the cross.
        controller.pause();
        assertTrue(input().containsAll(Arrays.asList("key 22 up", "key 66 up", "key 54 up", "button 0 up")));

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Resume asks for landscape again, overriding the portrait request made just before.
        controller.resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Neither the back key pair nor onBackPressed may finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /** A stick tilt, as a fraction of the stick's radius, in fractions of the overlay's width. */
    private static float tilt(MainActivity activity, float fraction) {
        View overlay = overlay(activity);
        // The radius is modelled as 0.2 × 0.95 × 0.5 of the overlay height, then divided by the
        // width. For an overlay 1000 by 500 px, tilt(1f) = 0.095 × 500 / 1000 = 0.0475.
        return fraction * 0.2f * 0.95f * 0.5f * overlay.getHeight() / overlay.getWidth();
    }

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    private static void addDevice(int id, int sources) {
        // A device with the given id and sources, so lookups by event device id resolve to it.
        shadowOf(inputManager()).addInputDevice(
                new InputDevice.Builder().setId(id).setName("pad " + id).setSources(sources).build());
    }

    /** What the system does when a device comes or goes: tells every registered device listener. */
    private static void notifyDevice(int message, int id) {
        // Calls InputManagerGlobal's private broadcast by reflection with a message code and
        // device id; these tests use 1 on arrival and 2 on removal.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, id));
    }

    private static KeyEvent gamepadKey(int deviceId) {
        // A BUTTON_A press carrying the given device id and SOURCE_GAMEPAD, so the activity can
        // check the device it came from.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, deviceId, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
    }

    private static MotionEvent stick(int deviceId, float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // Unknown tool type, joystick source and only AXIS_X set, so the activity sees a
        // controller stick move at the given X, not a finger.
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}

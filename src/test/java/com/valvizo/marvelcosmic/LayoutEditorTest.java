/*
 * Drives the touch layout editor with real finger gestures and checks the saved result. A second
 * launch re-reads those values from the "spex_touch_layout" preferences. Stored layouts are also
 * written straight into those preferences to see what TouchLayout accepts. Hooks called from
 * another thread are checked to take effect only once the main looper runs.
 */
package com.valvizo.marvelcosmic;

import static com.valvizo.marvelcosmic.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 6: the layout editor, its saved layout, and the game-facing hooks. */
@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
    /**
     * Positions as fractions of the overlay. CROSS equals the cross default in defaults(), and the
     * editor bar's RESET, DONE and MOVE share the height BAR.
     */
    private static final float[] CROSS = {0.885f, 0.77f}, EDIT = {0.5f, 0.96f}, RESET = {0.784f, 0.94f},
            DONE = {0.929f, 0.94f}, MOVE = {0.561f, 0.94f};
    /**
     * The opacity slider spans 90 to 490 of an 800-wide reference. A tap a quarter along it lands
     * at 0.1125 + 0.125 = 0.2375, giving opacity 0.25.
     */
    private static final float BAR = 0.94f, SLIDER_START = 90f / 800, SLIDER_WIDTH = 400f / 800;

    @Test
    public void theEditorMovesResizesFadesAndSavesTheLayoutForTheNextLaunch() {
        MainActivity activity = launched().get();
        TouchOverlay overlay = overlay(activity);
        touch(activity, MotionEvent.ACTION_DOWN, CROSS[0], CROSS[1]);
        // A second finger, pointer index 1, lands on EDIT while the first still holds CROSS.
        // Opening the editor lets go of the held cross, which is why its up lines appear.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new float[][]{CROSS, EDIT});
        assertTrue(overlay.isEditorMode());
        assertEquals(Arrays.asList("touch layout editor open"), logs("SPEX"));
        assertTrue(input().containsAll(Arrays.asList("key 66 up", "key 54 up", "button 0 up")));
        // Drawing lays out the editor's hit areas before any gesture uses them.
        draw(overlay);

        // The cross moves by (-0.1, +0.1), from (0.885, 0.77) to (0.785, 0.87), which is where the
        // pinch below is aimed.
        drag(activity, CROSS, -0.1f, 0.1f);
        // The second finger goes from 0.05 to 0.1 to the right of the first, doubling the span.
        // The expected 1.44 is twice the 0.72 that defaults() gives the cross.
        pinch(activity, new float[]{0.785f, 0.87f}, 0.05f, 0.1f);
        // With the cross last touched, the quarter-way tap sets only its opacity, to 0.25.
        tap(activity, SLIDER_START + SLIDER_WIDTH / 4, BAR);
        tap(activity, MOVE[0], MOVE[1]);
        tap(activity, DONE[0], DONE[1]);
        assertFalse(overlay.isEditorMode());
        // Closing with DONE records that the editor has been seen.
        assertTrue(prefs().getBoolean("editor_seen", false));

        // A new launch in the same process builds a new overlay that reads the layout back from
        // the preferences, so these values prove the save.
        TouchLayout.Item cross = item(overlay(start().get()), "cross");
        assertEquals(0.785f, cross.x, 0.001f);
        assertEquals(0.87f, cross.y, 0.001f);
        assertEquals(1.44f, cross.scale, 0.01f);
        assertEquals(0.25f, cross.opacity, 0.01f);
        assertTrue(prefs().getBoolean("movement", false));
    }

    @Test
    public void dragPinchAndSliderStayWithinTheirBounds() {
        MainActivity activity = launched().get();
        TouchOverlay overlay = overlay(activity);
        overlay.openEditor();
        draw(overlay);

        // A +0.5 move would put the cross at (1.385, 1.27); both coordinates are clamped to 1.
        drag(activity, CROSS, 0.5f, 0.5f);
        TouchLayout.Item cross = item(overlay, "cross");
        assertEquals(1f, cross.x, 0f);
        assertEquals(1f, cross.y, 0f);
        // 0.01 to 0.5 is a 50-fold spread, capped at scale 3.5; the reverse pinch below is capped
        // at 0.4.
        pinch(activity, new float[]{0.15f, 0.7f}, 0.01f, 0.5f);
        assertEquals(3.5f, item(overlay, "stick").scale, 0f);
        pinch(activity, new float[]{0.15f, 0.7f}, 0.5f, 0.01f);
        assertEquals(0.4f, item(overlay, "stick").scale, 0f);

        tap(activity, 0.5f, 0.4f); // empty space: nothing selected, the slider sets every control
        // A tap left of the slider clamps to the lowest opacity, 0.05. With nothing selected,
        // every item gets it.
        tap(activity, SLIDER_START - 0.02f, BAR);
        for (TouchLayout.Item it : layout(overlay).items.values()) assertEquals(0.05f, it.opacity, 0f);
    }

    @Test
    public void moveTogglesMovementAndResetRestoresTheDefaults() {
        MainActivity activity = launched().get();
        TouchOverlay overlay = overlay(activity);
        overlay.openEditor();
        draw(overlay);
        // The cross is moved away first, so RESET has something to restore.
        drag(activity, CROSS, -0.2f, -0.2f);
        tap(activity, MOVE[0], MOVE[1]);
        assertTrue(layout(overlay).isDpadMovement());
        // MOVE toggles: a second tap turns dpad movement off again.
        tap(activity, MOVE[0], MOVE[1]);
        assertFalse(layout(overlay).isDpadMovement());
        tap(activity, RESET[0], RESET[1]);
        assertEquals(CROSS[0], item(overlay, "cross").x, 0f);
        assertEquals(CROSS[1], item(overlay, "cross").y, 0f);
    }

    @Test
    public void theHooksTakeEffectOnTheUiThread() throws InterruptedException {
        MainActivity activity = launched().get();
        TouchOverlay overlay = overlay(activity);
        // The hook returns after join, yet the editor is still closed. The work is posted to the
        // main looper, and only idle(0) runs it.
        fromGameThread(activity::openTouchLayoutEditor);
        assertFalse(overlay.isEditorMode());
        idle(0);
        assertTrue(overlay.isEditorMode());

        // Changed directly, so the reset below must bring it back to 0.885.
        item(overlay, "cross").x = 0.3f;
        fromGameThread(activity::resetTouchLayout);
        fromGameThread(activity::closeTouchLayoutEditor);
        fromGameThread(() -> activity.setTouchControlsVisible(false));
        idle(0);
        assertEquals(CROSS[0], item(overlay, "cross").x, 0f);
        assertFalse(overlay.isEditorMode());
        assertEquals(View.GONE, overlay.getVisibility());
        fromGameThread(() -> activity.setTouchControlsVisible(true));
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Built but never created, so it has no overlay. The hooks must return without throwing,
        // including when their posts run at idle(0).
        MainActivity withoutOverlay = Robolectric.buildActivity(MainActivity.class).get();
        fromGameThread(withoutOverlay::openTouchLayoutEditor);
        fromGameThread(withoutOverlay::resetTouchLayout);
        fromGameThread(() -> withoutOverlay.setTouchControlsVisible(false));
        idle(0);
    }

    @Test
    public void aLayoutOfAnotherVersionGivesTheDefaultsAndUnknownIdsAreSkipped() {
        String stored = "[{\"id\":\"cross\",\"x\":0.1,\"y\":0.2,\"scale\":2,\"opacity\":0.5},"
                + "{\"id\":\"ghost\",\"x\":0.3,\"y\":0.4,\"scale\":1,\"opacity\":1}]";
        // Version 4 differs from the 5 used below, so the stored items are ignored and the cross
        // keeps its default 0.885.
        prefs().edit().putInt("version", 4).putString("items", stored).commit();
        TouchLayout layout = new TouchLayout(RuntimeEnvironment.getApplication(), defaults());
        assertEquals(0.885f, layout.get("cross").x, 0f);

        // Only the items are written here, not the version, yet they are expected to load. This
        // relies on the first load having replaced the stored version.
        prefs().edit().putString("items", stored).commit();
        layout = new TouchLayout(RuntimeEnvironment.getApplication(), defaults());
        assertEquals(0.1f, layout.get("cross").x, 0f);
        assertEquals(2f, layout.get("cross").scale, 0f);
        // "ghost" is not a default id, so it is dropped and only cross remains.
        assertEquals(Arrays.asList("cross"), Arrays.asList(layout.items.keySet().toArray()));
    }

    @Test
    public void aStoredEntryMissingAFieldLeavesEveryControlInPlace() {
        // The entry has an id but no x, y, scale or opacity. The tap still yields the cross's full
        // sequence, so the control stays at its default.
        prefs().edit().putInt("version", 5).putString("items", "[{\"id\":\"cross\"}]").commit();
        MainActivity activity = launched().get();
        tap(activity, CROSS[0], CROSS[1]);
        assertEquals(Arrays.asList("key 66 down", "key 54 down", "button 0 down",
                "key 66 up", "key 54 up", "button 0 up"), input());
    }

    private static Map<String, TouchLayout.Item> defaults() {
        Map<String, TouchLayout.Item> items = new LinkedHashMap<>();
        items.put("cross", new TouchLayout.Item("cross", 0.885f, 0.77f, 0.72f, 0.85f, "ps_cross"));
        return items;
    }

    private static void drag(MainActivity activity, float[] from, float dx, float dy) {
        // One finger down on the control, moved by (dx, dy) in overlay fractions, then lifted
        // there.
        touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(activity, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
        touch(activity, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
    }

    /** Two fingers on a control, the second {@code from} then {@code to} to its right. */
    private static void pinch(MainActivity activity, float[] at, float from, float to) {
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Only the second finger's distance changes between from and to. The ratio to/from is
        // therefore the pinch factor. It lifts before the first finger.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new float[][]{at, {at[0] + from, at[1]}});
        touch(activity, MotionEvent.ACTION_MOVE, new float[][]{at, {at[0] + to, at[1]}});
        touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new float[][]{at, {at[0] + to, at[1]}});
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private static void fromGameThread(Runnable hook) throws InterruptedException {
        // Runs the hook off the main thread and waits for it to end, so anything it posts is
        // queued but not yet run.
        Thread game = new Thread(hook, "game");
        game.start();
        game.join();
    }

    private static TouchLayout layout(TouchOverlay overlay) {
        // Reads the overlay's private "layout" field, so assertions see the live object that the
        // edits change.
        return ReflectionHelpers.getField(overlay, "layout");
    }

    private static TouchLayout.Item item(TouchOverlay overlay, String id) {
        return layout(overlay).get(id);
    }

    private static SharedPreferences prefs() {
        // The file that TouchLayout loads and saves; writing to it before a launch sets the stored
        // layout.
        return RuntimeEnvironment.getApplication().getSharedPreferences("spex_touch_layout", Context.MODE_PRIVATE);
    }
}

/*
 * Launches the app as a user would and checks what it did by reading log tags, the toast record,
 * window flags and the content view's children. Every test begins from cleared once-per-process
 * flags. Splash and game-start deadlines are checked by advancing the main looper's clock in steps
 * just short of each deadline and then just past it.
 */
package com.valvizo.marvelcosmic;

import static com.valvizo.marvelcosmic.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3: launch, splash and game start. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * Runs before every test, so the toast, the update check and the game start each count as a
     * first occurrence, whatever an earlier test in the process set.
     */
    @Before
    public void freshProcess() {
        newProcess();
    }

    @Test
    public void launchSetsUpTheScreenAndRunsTheOneTimeActionsOnce() {
        MainActivity activity = start().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SpexApplication);
        assertTrue(logs("monodroid").contains("application created"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Child 0 is the overlay and child 1 the splash; as the later child, the splash is drawn
        // above the pad.
        assertEquals(2, content(activity).getChildCount());
        assertTrue(overlay(activity) instanceof TouchOverlay);
        assertTrue(splash(activity) instanceof SplashView);
        assertEquals("SAMPLESITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("init with " + MainActivity.class.getName()), logs("FMOD"));
        assertEquals(1, logs("UpdateCheck").size());

        // A second launch in the same process, with the flags left set. The counts staying at 1
        // show that the toast and the update check happen once per process, not once per activity.
        start();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, logs("UpdateCheck").size());
    }

    @Test
    public void splashShowsForSevenSecondsAndSwallowsTouches() {
        MainActivity activity = start().get();
        // start() idled 0 ms, so the clock is now at 6.9 s, still inside the splash; the idle(200)
        // below takes it to 7.1 s, past the seven-second mark.
        idle(6900);
        assertEquals(View.VISIBLE, splash(activity).getVisibility());
        tap(activity, 0.885f, 0.77f); // where CROSS lies under the splash
        // The splash consumes the tap, so no key or pad line reaches the log.
        assertEquals(Arrays.asList(), input());
        idle(200);
        assertEquals(View.GONE, splash(activity).getVisibility());
    }

    @Test
    public void telegramOpensOnlyForAPressThatStartsAndEndsOnIt() {
        MainActivity activity = start().get();
        SplashView splash = splash(activity);
        // Drawing computes telegramRect, so it has to happen before the field is read.
        draw(splash);
        RectF button = ReflectionHelpers.getField(splash, "telegramRect");
        float x = button.centerX() / splash.getWidth();
        float y = button.centerY() / splash.getHeight();

        // The press starts at (0.1, 0.1), away from the button, and only lifts on it, so nothing
        // may open.
        touch(activity, MotionEvent.ACTION_DOWN, 0.1f, 0.1f);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(activity, x, y);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://t.me/example_channel", intent.getDataString());
    }

    @Test
    public void windowFocusStartsTheGameOnceAfterTheHintsAndThePad() {
        ActivityController<MainActivity> controller = start();
        assertEquals(Arrays.asList(), gameStartLog());
        controller.windowFocusChanged(true);
        List<String> started = gameStartLog();
        // gameStartLog puts all spexinput lines before the monodroid ones. This order therefore
        // checks hints before attach, but not their timing against the game-start line.
        assertEquals(Arrays.asList("hints set", "attach", "game started for " + MainActivity.class.getName()), started);

        // Losing and regaining focus, then 6 s more, must leave the log unchanged: the game starts
        // only once.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        idle(6000);
        assertEquals(started, gameStartLog());
    }

    @Test
    public void theTwoSecondPostStartsTheGameWithoutFocus() {
        // Built without setup(), so the window never gets focus and only the delayed post can
        // start the game.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // At 1.9 s nothing has started; at 2.1 s all three lines are there.
        idle(1900);
        assertEquals(Arrays.asList(), gameStartLog());
        idle(200);
        assertEquals(3, gameStartLog().size());
        controller.pause().resume();
        idle(6000);
        assertEquals(3, gameStartLog().size());
    }

    private static List<String> gameStartLog() {
        List<String> lines = logs("spexinput");
        // Keeps only the two marker lines from spexinput and drops the rest of that tag's output.
        lines.removeIf(line -> !line.equals("hints set") && !line.equals("attach"));
        for (String line : logs("monodroid")) if (line.startsWith("game started")) lines.add(line);
        return lines;
    }
}

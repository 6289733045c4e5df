package com.valvizo.marvelcosmic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.lorvolin.marvelcosmic.Entry;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Launches the app as its users do and touches it as a finger would; reads what reached the stand-ins. */
final class AppDriver {
    private AppDriver() {}

    /** Clears the once-per-process flags, as in a fresh process. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(MainActivity.class, "sGameStarted", false);
        ReflectionHelpers.setStaticField(TouchOverlay.class, "sAttachRequested", false);
        ReflectionHelpers.setStaticField(Entry.class, "toastShown", false);
        ReflectionHelpers.setStaticField(Entry.class, "bannerStarted", false);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /** Launched, with the splash gone and the pad showing. */
    static ActivityController<MainActivity> launched() {
        ActivityController<MainActivity> controller = start();
        idle(7500);
        ShadowLog.clear();
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static TouchOverlay overlay(MainActivity activity) {
        return (TouchOverlay) content(activity).getChildAt(0);
    }

    static SplashView splash(MainActivity activity) {
        return (SplashView) content(activity).getChildAt(1);
    }

    static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Draws a view as the screen would, which also lays out the hit areas it computes while drawing. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A one-finger event at a fraction of the overlay's size. */
    static void touch(MainActivity activity, int action, float fx, float fy) {
        touch(activity, action, new float[][]{{fx, fy}});
    }

    /** An event with one pointer per row {fx, fy}; pointer ids are the row numbers. */
    static void touch(MainActivity activity, int action, float[][] fingers) {
        View overlay = overlay(activity);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0] * overlay.getWidth();
            coords[i].y = fingers[i][1] * overlay.getHeight();
            coords[i].pressure = 1f;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(MainActivity activity, float fx, float fy) {
        touch(activity, MotionEvent.ACTION_DOWN, fx, fy);
        touch(activity, MotionEvent.ACTION_UP, fx, fy);
    }

    /** The messages logged under a tag since the last clear. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** What reached SDL's key entry and the native pad, then forgets it. */
    static List<String> input() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.matches("(key|button|axis|hat) .*")) {
                messages.add(item.msg);
            }
        }
        ShadowLog.clear();
        return messages;
    }
}

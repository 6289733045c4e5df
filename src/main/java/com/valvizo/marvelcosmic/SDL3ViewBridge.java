package com.valvizo.marvelcosmic;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.libsdl.app.SDLActivity;

/**
 * Hands a touch that hit no control to the game as a tap through SDL's touch entry: finger down,
 * then finger up, at the action pointer, as a fraction of the screen size.
 */
final class SDL3ViewBridge {
    private SDL3ViewBridge() {}

    static void synthesizeTap(Context context, MotionEvent event) {
        int index = event.getActionIndex();
        int finger = event.getPointerId(index);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float x = event.getX(index) / metrics.widthPixels;
        float y = event.getY(index) / metrics.heightPixels;
        float pressure = event.getPressure(index);
        SDLActivity.onNativeTouch(event.getDeviceId(), finger, MotionEvent.ACTION_DOWN, x, y, pressure);
        SDLActivity.onNativeTouch(event.getDeviceId(), finger, MotionEvent.ACTION_UP, x, y, pressure);
    }
}

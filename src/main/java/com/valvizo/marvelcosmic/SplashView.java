/*
 * Draws a timed full-screen boot cover. start decodes the artwork by resource name, stamps the
 * start time and schedules dismiss after LIFE_MS. Each onDraw derives fade factors from the
 * elapsed time and requests another frame until dismissed. The cover is scaled to fill the view
 * and slowly zooms out, and a vertical scrim darkens it. drawColumn then stacks the title, a
 * credit line and a Telegram button, each fading in on its own delay. Text is rendered small into
 * a cached white bitmap, stretched by PIXEL_SCALE for a blocky look and tinted, and a completed
 * tap on the button's rectangle opens a link.
 */
package com.valvizo.marvelcosmic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Boot cover: cover art fullscreen, pixel-text title, auto-fades after a few sec.
 */
final class SplashView extends View {

    private static final String TAG = "SpexSplash";
    private static final String TELEGRAM_URL = "https://t.me/example_channel";

    /**
     * The fade-out ends exactly at LIFE_MS, so it runs from 6200 ms to 7000 ms.
     */
    private static final long IN_MS = 700;
    private static final long LIFE_MS = 7000;
    private static final long OUT_MS = 800;
    // 1=smooth native text, 2=retro pixel read, 3=chunkier pixels.
    private static final int PIXEL_SCALE = 2;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrimPaint = new Paint();
    /**
     * Rebuilt on every frame by drawTelegram and read by onTouchEvent, so hit testing matches the
     * last drawn position; it stays empty until the first draw.
     */
    private final RectF telegramRect = new RectF();
    /**
     * Bound to the main looper, so dismiss and onFinished run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint tintPaint = new Paint();

    /**
     * Any of these may be null when a drawable is missing or fails to decode, and every draw path
     * checks before use.
     */
    private Bitmap cover, teleBtn, teleBtnPressed, pixelCache;
    private Runnable onFinished;
    /**
     * Key of the cached text bitmap: the text, downscaled font size and shadow alpha it was built
     * for.
     */
    private String pixelCacheText;
    private float pixelCacheSize;
    private int pixelCacheShadow;

    private long startedAt;
    /**
     * Set once by dismiss; it stops the redraw loop in onDraw.
     */
    private boolean dismissed;
    private boolean telegramPressed;

    /**
     * Limits the missing-art warning to one log line instead of one per frame.
     */
    private boolean reportedMissingArt;

    public SplashView(Context context) { this(context, null); }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filtering/dither make scaled bitmaps cleaner.
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        textPaint.setAntiAlias(true);
        shadowPaint.setAntiAlias(true);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Must run before drawing for the timing to work: until then startedAt is zero, so elapsed is
     * huge, outT is 0 and the content draws fully transparent.
     */
    void start(Runnable onFinished) {
        this.onFinished = onFinished;
        cover = decode("splash_cover");
        teleBtn = decode("tele");
        teleBtnPressed = decode("telepressed");
        startedAt = System.currentTimeMillis();
        postInvalidateOnAnimation();
        handler.postDelayed(new Runnable() {
            public void run() { dismiss(); }
        }, LIFE_MS);
    }

    /**
     * Looks the drawable up by name at run time; getIdentifier returns 0 when no such resource
     * exists, and any failure yields null instead of an exception.
     */
    private Bitmap decode(String name) {
        try {
            int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            if (id == 0) {
                Log.w(TAG, "missing drawable " + name);
                return null;
            }
            Bitmap b = BitmapFactory.decodeResource(getResources(), id);
            if (b == null) Log.w(TAG, "decodeResource returned null for " + name);
            return b;
        } catch (Throwable t) {
            Log.w(TAG, "decode " + name + " failed: " + t);
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // At 350 ms inT = smooth(0.5) = 0.5; at 6600 ms outT = smooth(0.5) = 0.5; between 700 and
        // 6200 ms both are 1, so alpha is 1.
        float elapsed = System.currentTimeMillis() - startedAt;
        float inT = smooth(elapsed / IN_MS);
        float outT = smooth((LIFE_MS - elapsed) / OUT_MS);
        float alpha = Math.min(inT, outT);
        // Runs from 0 to 1 over the whole life, shrinking the zoom from 1.06 to 1.0.
        float intro = smooth(elapsed / LIFE_MS);

        if (cover != null) {
            drawCover(canvas, w, h, 1.06f - 0.06f * intro, alpha);
        } else {
            if (!reportedMissingArt) {
                reportedMissingArt = true;
                Log.w(TAG, "no cover art, drawing flat background");
            }
            canvas.drawColor(Color.rgb(12, 9, 26));
        }

        // A new gradient is needed each frame because its stop colours carry the current alpha; it
        // is darker at top and bottom than in the middle.
        scrimPaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] {
                        Color.argb((int) (alpha * 215), 6, 4, 16),
                        Color.argb((int) (alpha * 90), 6, 4, 16),
                        Color.argb((int) (alpha * 110), 6, 4, 16),
                        Color.argb((int) (alpha * 225), 6, 4, 16)
                },
                new float[] { 0f, 0.30f, 0.70f, 1f },
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, scrimPaint);

        drawColumn(canvas, w, h, elapsed, alpha);

        // After dismissal no further frames are requested, so the last frame stays on screen.
        if (!dismissed) postInvalidateOnAnimation();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private void drawCover(Canvas canvas, int w, int h, float zoom, float alpha) {
        // The larger ratio makes the image cover both axes, and dx, dy centre the overflow.
        // Example: 1000x500 art in a 1080x1920 view gives base 3.84, so at zoom 1.0 dx = (1080 -
        // 3840) / 2 = -1380.
        float base = Math.max(w / (float) cover.getWidth(), h / (float) cover.getHeight());
        float scale = base * zoom;
        float dx = (w - cover.getWidth() * scale) * 0.5f;
        float dy = (h - cover.getHeight() * scale) * 0.5f;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        bitmapPaint.setAlpha((int) (alpha * 255));
        canvas.drawBitmap(cover, m, bitmapPaint);
        // Restored because bitmapPaint is shared with drawTelegram.
        bitmapPaint.setAlpha(255);
    }

    private void drawColumn(Canvas canvas, int w, int h, float elapsed, float alpha) {
        // Sizes are fractions of the view height, and each element is placed below the y of the
        // one before it.
        float titleSize = h * 0.085f;
        // The title fades in from 120 to 640 ms while its slide shrinks from 5% of the height to
        // zero, moving it up into place.
        float in1 = smooth((elapsed - 120f) / 520f);
        float titleY = h * 0.30f;
        drawText(canvas, "MARVEL COSMIC INVASION", w * 0.5f, titleY + titleSize * 1.0f, titleSize,
                Color.argb((int) (alpha * 255 * in1), 255, 236, 96), (int) (alpha * 255 * in1),
                (1f - in1) * h * 0.05f, true, true);

        float creditY = titleY + titleSize * 1.25f + h * 0.03f;
        drawCredit(canvas, w, h, elapsed, alpha, creditY);

        // The button is a square of 18% of the shorter side, centred horizontally.
        float teleSize = Math.min(w, h) * 0.18f;
        float teleY = creditY + h * 0.045f + h * 0.07f + teleSize * 0.5f;
        drawTelegram(canvas, w, teleSize, teleY, elapsed, alpha);
    }

    private void drawCredit(Canvas canvas, float w, float h, float elapsed, float alpha, float y) {
        float size = h * 0.045f;
        // The credit starts fading in at 350 ms and takes 500 ms.
        float in = smooth((elapsed - 350f) / 500f);
        drawText(canvas, "port made by sample-porter", w * 0.5f, y + size * 0.7f, size,
                Color.argb((int) (alpha * 235 * in), 255, 255, 255),
                (int) (alpha * 210 * in), 0, true, true);
    }

    private void drawTelegram(Canvas canvas, float w, float size, float y, float elapsed, float alpha) {
        float left = (w - size) * 0.5f;
        float top = y - size * 0.5f;
        telegramRect.set(left, top, left + size, top + size);

        // The button starts at 550 ms, after the title and credit.
        float in = smooth((elapsed - 550f) / 500f);
        // Falls back to the normal image when the pressed one is missing; if both are missing
        // nothing is drawn, but telegramRect still accepts taps.
        Bitmap bmp = (telegramPressed && teleBtnPressed != null) ? teleBtnPressed : teleBtn;
        if (bmp != null) {
            bitmapPaint.setAlpha((int) (alpha * 255 * in));
            canvas.drawBitmap(bmp, null, new RectF(left, top, left + size, top + size), bitmapPaint);
            bitmapPaint.setAlpha(255);
        }
    }

    private void drawText(Canvas canvas, String text, float cx, float baseline, float size,
                          int color, int shadowA, float slide, boolean bold, boolean center) {
        drawPixelText(canvas, text, cx, baseline + slide, size, color, shadowA, bold, center);
    }

    private void drawPixelText(Canvas canvas, String text, float cx, float baseline, float size,
                               int color, int shadowA, boolean bold, boolean center) {
        // Text is rasterised at 1/PIXEL_SCALE size and drawn PIXEL_SCALE times larger, so each
        // source pixel becomes a 2x2 block at the default scale.
        float fontSize = size / PIXEL_SCALE;
        // One cache slot serves every string drawn; a change of text, size or shadow alpha, or any
        // bold request, rebuilds it.
        if (pixelCache == null || !text.equals(pixelCacheText) || pixelCacheSize != fontSize
                || pixelCacheShadow != shadowA || bold) {
            buildPixelCache(text, fontSize, shadowA, bold);
        }
        // The build failed, so this text is skipped for the frame.
        if (pixelCache == null) return;

        float w = pixelCache.getWidth() * PIXEL_SCALE;
        float h = pixelCache.getHeight() * PIXEL_SCALE;
        float left = cx;
        if (center) {
            left = cx - w * 0.5f;
        }

        // The baseline argument acts as the vertical centre of the scaled bitmap, not as a font
        // baseline.
        float top = baseline - h * 0.5f;

        // The shadow is the same bitmap tinted black and offset down-right by 5% of the size, but
        // at least one pixel.
        if (shadowA > 0) {
            tintPaint.setAlpha(shadowA);
            tintPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            float s = Math.max(1f, size * 0.05f);
            canvas.drawBitmap(pixelCache, null, new RectF(left + s, top + s, left + w + s, top + h + s), tintPaint);
        }

        // SRC_IN keeps the white mask's coverage and replaces its colour, and the paint alpha
        // carries the colour's alpha byte for the fade.
        tintPaint.setAlpha((color >>> 24) & 0xff);
        tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(pixelCache, null, new RectF(left, top, left + w, top + h), tintPaint);
    }

    private void buildPixelCache(String text, float fontSize, int shadowA, boolean bold) {
        try {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                    bold ? Typeface.BOLD : Typeface.NORMAL));
            textPaint.setTextSize(fontSize);

            // Antialiasing off so the text scales up as hard pixels.
            textPaint.setAntiAlias(false);
            textPaint.setSubpixelText(false);
            // Two pixels of padding on each side, matching the 2f drawing offset, so glyph edges
            // are not clipped.
            float width = textPaint.measureText(text) + 4f;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The Math.max below keeps createBitmap from getting a zero height, which it rejects.
            int height = (int) Math.ceil(fm.descent - fm.ascent) + 4;

            Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(width), Math.max(1, height),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint tmp = new Paint();
            tmp.setAntiAlias(false);
            tmp.setSubpixelText(false);
            tmp.setColor(Color.WHITE);
            tmp.setTextSize(fontSize);
            tmp.setTypeface(textPaint.getTypeface());
            // Using -fm.ascent puts the top of the tallest glyph at y = 2.
            c.drawText(text, 2f, -fm.ascent + 2f, tmp);

            pixelCache = bmp;
            pixelCacheText = text;
            pixelCacheSize = fontSize;
            pixelCacheShadow = shadowA;
        } catch (Throwable t) {
            // Cleared so drawPixelText skips drawing instead of showing stale text.
            pixelCache = null;
            Log.w(TAG, "pixel text failed: " + t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only the Telegram button reacts; all touches are consumed.
        boolean onTele = telegramRect.contains(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                telegramPressed = onTele;
                if (onTele) invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts only when it both began and ended on the button; releasing
                // elsewhere cancels it.
                if (telegramPressed && onTele) openTelegram();
                telegramPressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                telegramPressed = false;
                invalidate();
                break;
        }
        // Returning true consumes every gesture, so touches never reach views beneath the splash.
        return true;
    }

    /**
     * Failures, such as no app that can handle the link, are only logged.
     */
    private void openTelegram() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL));
            getContext().startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "open telegram failed: " + t);
        }
    }

    /**
     * Runs from the LIFE_MS timer; the guard makes onFinished fire at most once.
     */
    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        if (onFinished != null) onFinished.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending dismiss timer, so a view detached early never calls onFinished.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Smoothstep clamps t to the range 0 to 1 and eases both ends; smooth(0.25) = 0.0625 * 2.5 =
     * 0.15625.
     */
    private static float smooth(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return t * t * (3f - 2f * t);
    }
}

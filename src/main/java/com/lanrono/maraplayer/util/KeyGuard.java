/*
 * Filters duplicate key-down events for D-pad, OK and Back: a second press of the same key within
 * 120 ms of the previous press is reported as one to swallow. State lives in two static fields
 * shared by all callers and is updated only on guarded presses.
 */
package com.lanrono.maraplayer.util;

import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Aynı D-pad/OK/Geri tuşunun çok kısa aralıkla gelen ikinci basışını yutar
 * (tek dokunuşta çift KEY_DOWN gönderen kumandalara karşı).
 */
public final class KeyGuard {

    /** Aynı tuşun iki basışı arasında kabul edilen en kısa aralık. */
    private static final long MIN_GAP_MS = 120;

    private static int lastCode = -1;
    private static long lastAt;

    private KeyGuard() {}

    public static void reset() {
        lastAt = 0;
        lastCode = -1;
    }

    /**
     * Geçerli basış yutulmalı mı? Yalnızca ACTION_DOWN olayları incelenir; tekrar
     * (repeatCount > 0) basışları hiç yutulmaz ve kaydı sıfırlar.
     */
    public static boolean swallow(KeyEvent e) {
        if (e == null || e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int code = e.getKeyCode();
        if (!guarded(code)) return false;
        if (e.getRepeatCount() > 0) {
            lastAt = 0;
            lastCode = -1;
            return false;
        }

        long now = SystemClock.uptimeMillis();
        // Each press restamps the time, so presses of one key at 1000, 1080 and 1190 ms are each
        // compared with the one just before, and both the second and the third press are
        // swallowed. The lastAt check means the first press after reset is never swallowed.
        boolean elide = code == lastCode && lastAt > 0 && now - lastAt < MIN_GAP_MS;
        lastCode = code;
        lastAt = now;
        return elide;
    }

    /** Korunan tuşlar: D-pad yönleri, OK/Enter ve Geri. */
    private static boolean guarded(int c) {
        return c == KeyEvent.KEYCODE_DPAD_CENTER
                || c == KeyEvent.KEYCODE_ENTER
                || c == KeyEvent.KEYCODE_DPAD_UP
                || c == KeyEvent.KEYCODE_DPAD_DOWN
                || c == KeyEvent.KEYCODE_DPAD_LEFT
                || c == KeyEvent.KEYCODE_DPAD_RIGHT
                || c == KeyEvent.KEYCODE_BACK;
    }
}

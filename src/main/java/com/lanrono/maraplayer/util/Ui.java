/*
 * Shared helpers for dialogs, toasts, date and duration text, search normalization and error
 * messages. Every dialog built through dialog or progress is recorded in a shared list, which
 * dismiss and dismissAllDialogs prune, so a screen can drop the dialogs that closed screens left
 * behind. Toasts are posted to the main thread with the application context, so they can be
 * requested from any thread.
 */
package com.lanrono.maraplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.net.Http;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Diyaloglar, kısa mesajlar ve biçimlendirme yardımcıları. Zamanlar epoch saniyesi,
 * süreler milisaniyedir; biçimler cihazın saat dilimini kullanır.
 */
public final class Ui {
    private Ui() {}

    public static final Locale TR = new Locale("tr", "TR");

    public interface Choice { void on(int which); }

    /** Açık diyaloglar ve sahipleri; BaseActivity.onDestroy kapananları temizler. */
    private static final List<Dialog> open = new ArrayList<>();

    private static void track(Dialog d) {
        synchronized (open) { open.add(d); }
    }

    public static AlertDialog.Builder dialog(Activity a) {
        // The builder subclass records each dialog in create, which show also goes through, so
        // every dialog built this way is tracked.
        return new AlertDialog.Builder(a) {
            @Override public AlertDialog create() {
                AlertDialog d = super.create();
                track(d);
                return d;
            }
        };
    }

    public static void choose(Activity a, String title, String[] items, int checked, final Choice c) {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                // The dialog is closed before the callback runs, so the callback can open another
                // dialog.
                d.dismiss();
                c.on(which);
            }
        };
        AlertDialog.Builder b = dialog(a).setTitle(title);
        // A negative checked index shows a plain list; an index of 0 or more shows radio items
        // with that row selected.
        if (checked < 0) b.setItems(items, l);
        else b.setSingleChoiceItems(items, checked, l);
        b.show();
    }

    public static void confirm(Activity a, String title, String message, final Runnable onYes) {
        dialog(a).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { onYes.run(); }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public static void askPin(final Activity a, String title, final Runnable onOk) {
        final EditText pin = new EditText(a);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(R.string.enter_pin);
        dialog(a).setTitle(title).setView(pin)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The entry is trimmed before the check. A wrong PIN only shows a toast,
                        // and onOk never runs.
                        if (Prefs.checkPin(pin.getText().toString().trim())) onOk.run();
                        else toast(a, a.getString(R.string.wrong_pin));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static ProgressDialog progress(Activity a, String message) {
        ProgressDialog d = new ProgressDialog(a);
        d.setIndeterminate(true);
        // A non-cancelable dialog has to be closed in code through dismiss.
        d.setCancelable(false);
        d.setMessage(message);
        track(d);
        d.show();
        return d;
    }

    public static void dismiss(Dialog d) {
        if (d == null) return;
        // The dialog leaves the list before it is closed. An exception from dismiss, for example
        // when its window is already gone, is swallowed.
        synchronized (open) { open.remove(d); }
        try { d.dismiss(); } catch (Exception ignored) {}
    }

    /** Sahibi kapanmakta olan (ya da zaten kapanmış) diyalogları bırakır; yeni ekranınkiler açık kalır. */
    public static void dismissAllDialogs() {
        // Candidates are collected under the lock and dismissed afterwards, because dismiss
        // removes entries from the list, which would break the iteration.
        List<Dialog> gone = new ArrayList<>();
        synchronized (open) {
            for (Dialog d : open) {
                Activity owner = d.getOwnerActivity();
                if (owner == null && d.getContext() instanceof Activity) owner = (Activity) d.getContext();
                // A dialog is dropped when no owning screen is found, when it is no longer
                // showing, or when its screen is finishing or destroyed. A showing dialog of a
                // live screen stays.
                if (owner == null || !d.isShowing() || owner.isFinishing() || owner.isDestroyed()) gone.add(d);
            }
        }
        for (Dialog d : gone) dismiss(d);
    }

    public static void toast(Context c, final String text) {
        final Context app = c.getApplicationContext();
        Async.MAIN.post(new Runnable() {
            @Override public void run() {
                // Texts longer than 60 characters get the long display time.
                Toast.makeText(app, text, text.length() > 60 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- biçimlendirme ----

    private static String fmt(String pattern, long epochSec) {
        // A new formatter is made on each call, using the app locale and the device time zone.
        // Epoch seconds are multiplied by 1000 to build the Date.
        return new SimpleDateFormat(pattern, L.locale()).format(new Date(epochSec * 1000L));
    }

    public static String time(long epochSec) { return fmt("HH:mm", epochSec); }

    public static String date(long epochSec) { return fmt("dd.MM.yyyy", epochSec); }

    public static String day(long epochSec) { return fmt("EEEE d MMMM", epochSec); }

    public static String dayTime(long epochSec) { return fmt("EEE d MMM HH:mm", epochSec); }

    public static String duration(long ms) {
        // Negative durations clamp to 0. For example, 59000 ms gives 0:59 and 3725000 ms gives
        // 1:02:05; below one hour there is no hour field.
        long s = Math.max(0, ms / 1000);
        if (s < 3600) return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Arama ve eşleştirme anahtarı: küçük harf, Türkçe harfler ve aksanlar sadeleşmiş. */
    public static String norm(String s) {
        // Null becomes an empty string. Lowercasing uses Locale.US, so the result does not depend
        // on the device language, before deburr runs.
        return s == null ? "" : BroadcastApi.deburr(s.toLowerCase(Locale.US));
    }

    public static boolean empty(String s) {
        // Whitespace-only text also counts as empty.
        return s == null || s.trim().isEmpty();
    }

    /** Bir hatanın kısa, okunur açıklaması. */
    public static String err(Throwable e) {
        // The first pass walks the cause chain and maps the first known network, TLS or HTTP
        // failure to a message. For example, an exception whose cause is a 403 response gives the
        // denied text with 403.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) return L.t(R.string.err_unknown_host);
            if (t instanceof SocketTimeoutException) return L.t(R.string.err_timeout);
            if (t instanceof ConnectException || t instanceof NoRouteToHostException) return L.t(R.string.err_connect);
            if (t instanceof SSLException || t instanceof CertificateException) return L.t(R.string.err_ssl);
            if (t instanceof Http.HttpException) {
                int code = ((Http.HttpException) t).code;
                if (code == 404) return L.t(R.string.err_404);
                if (code == 401 || code == 403) return L.t(R.string.err_denied_x, code);
                return L.t(R.string.err_http_x, code);
            }
        }
        // Null input gives an empty string. Otherwise the first non-blank message in the chain is
        // used, and the exception's simple class name is the last resort.
        if (e == null) return "";
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!empty(t.getMessage())) return t.getMessage();
        }
        return e.getClass().getSimpleName();
    }
}

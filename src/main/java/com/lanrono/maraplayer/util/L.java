/*
 * Applies the language chosen in preferences to contexts and keeps an application context in that
 * language for string lookups. wrap() resolves the preferred locale and records it for isTurkish()
 * and locale(). init() must run before t() or arr(), which read through the stored context.
 */
package com.lanrono.maraplayer.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lanrono.maraplayer.data.Prefs;

import java.util.Locale;

/**
 * Uygulama içi dil seçimini uygular.
 *
 * Tercih "system" ise cihaz dili kullanılır ve bağlam olduğu gibi döner; başka bir kod
 * seçilmişse o dil varsayılan yapılır ve dil ayarlı bir bağlam döndürülür.
 */
public final class L {
    private L() {}

    /**
     * The first entry is the sentinel for following the device language, not a language code.
     */
    public static final String[] CODES = {"system", "tr", "en", "de", "ru", "es", "it"};

    private static Context appContext;
    private static Locale activeLoc = Locale.getDefault();

    /** Uygulama başlangıcında bir kez çağır. */
    public static void init(Context appCtx) {
        appContext = wrap(appCtx.getApplicationContext());
    }

    public static boolean isTurkish() { return "tr".equals(activeLoc.getLanguage()); }
    public static Locale locale() { return activeLoc; }

    /** Seçili dildeki metni döndürür. */
    public static String t(int resId) { return appContext.getString(resId); }
    public static String t(int resId, Object... args) { return appContext.getString(resId, args); }
    public static String[] arr(int resId) { return appContext.getResources().getStringArray(resId); }

    /** Verilen bağlamın dil ayarlı halini döndürür. */
    public static Context wrap(Context base) {
        // If preferences are not yet available, the device language is used.
        String t = Prefs.sp() != null ? Prefs.language() : "system";
        Locale loc = "system".equals(t) ? Locale.getDefault() : new Locale(t);
        Locale sys = base.getResources().getConfiguration().locale;
        // For system, the base context's configured locale takes precedence over the JVM default.
        if ("system".equals(t) && sys != null) loc = sys;
        activeLoc = loc;
        if ("system".equals(t)) return base;
        // A chosen language also becomes the JVM default locale, so Locale.getDefault() callers
        // elsewhere in the process see it.
        Locale.setDefault(loc);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(loc);
        return base.createConfigurationContext(cfg);
    }
}

/*
 * Delivers profile-change events to every registered listener on the main thread, and keeps the id
 * of the most recently added profile until one reader claims it. Listeners sit in a copy-on-write
 * list, so delivery walks a snapshot and a listener may register or unregister while events are
 * being delivered. The pending id is guarded by the class lock.
 */
package com.lanrono.maraplayer.data;

import com.lanrono.maraplayer.util.Async;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Profil değişikliklerini (web paneli) açık ekranlara iletir. Dinleyiciler ana kanalda
 * çağrılır; eklenen bir profil, ekran o sırada kapalıysa takePending ile alınır.
 */
public final class AppEvents {
    private AppEvents() {}

    public interface Listener { void onProfilesChanged(long profileId, boolean added); }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static long pending;

    public static void register(Listener l) { listeners.addIfAbsent(l); }

    public static void unregister(Listener l) { listeners.remove(l); }

    public static void profilesChanged(final long profileId, final boolean added) {
        // The pending id is stored before the post, so a screen that opens before or after
        // delivery can still collect it through takePending.
        if (added) synchronized (AppEvents.class) { pending = profileId; }
        Async.MAIN.post(new Runnable() {
            @Override public void run() {
                for (Listener l : listeners) l.onProfilesChanged(profileId, added);
            }
        });
    }

    /**
     * Returns the last added id only once and resets it to 0, so a second call gets 0 until
     * another profile is added.
     */
    public static synchronized long takePending() {
        long p = pending;
        pending = 0;
        return p;
    }
}

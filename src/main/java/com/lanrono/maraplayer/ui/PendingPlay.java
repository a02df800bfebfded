package com.lanrono.maraplayer.ui;

/** Holds a channel waiting to be played for a given profile. */
public final class PendingPlay {

    /**
     * -1 marks no profile; only one channel is held at a time, and set overwrites it.
     */
    private static long profileId = -1;
    private static String channelId;
    private static String channelName;
    private static String title;

    private PendingPlay() {}

    public static void clear() {
        profileId = -1; channelId = null; channelName = null; title = null;
    }

    /** The profile the pending channel is held for; -1 when none. */
    public static long profile() { return profileId; }

    public static void set(long profile, String id, String name, String showTitle) {
        profileId = profile;
        channelId = id;
        channelName = name;
        title = showTitle;
    }

    /**
     * Returns and clears the pending channel (id, name, title) when {@code profile} is the profile
     * it was set for; otherwise clears it and returns null. Returns null when nothing is pending.
     */
    public static String[] take(long profile) {
        // Nothing is pending when the id is null or empty; the state is left as is.
        if (channelId == null || channelId.isEmpty()) return null;
        // A pending channel set for another profile is discarded, never handed to this one.
        if (profile != profileId) {
            clear();
            return null;
        }
        String[] out = new String[] { channelId,
                channelName == null ? "" : channelName,
                title == null ? "" : title };
        clear();
        return out;
    }
}

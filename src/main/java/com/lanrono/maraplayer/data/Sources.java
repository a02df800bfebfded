package com.lanrono.maraplayer.data;

/**
 * Chooses M3uSource when the profile is M3U, otherwise XtreamApi.
 */
public final class Sources {
    private Sources() {}

    public static Source create(Models.Profile p) {
        return p.isM3u() ? new M3uSource(p) : new XtreamApi(p);
    }
}

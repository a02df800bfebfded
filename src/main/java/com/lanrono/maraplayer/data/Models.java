/*
 * Plain mutable data holders for the player: provider profiles, categories, catalogue items,
 * playable items, movie and series details with nested seasons and episodes, programme guide
 * entries and account status. All fields are public, and most strings default to empty, so a
 * freshly built object needs no null checks on them. Integer type codes are shared across the
 * holders, and typeKey turns a code into the text prefix that Item.key uses. Series details own
 * their seasons, and each season owns its episodes, through final lists that are filled in place.
 */
package com.lanrono.maraplayer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Core data models.
 */
public final class Models {
    private Models() {}

    /** item type */
    public static final int LIVE = 0;
    public static final int MOVIE = 1;
    public static final int SERIES = 2;
    public static final int EPISODE = 3;
    /**
     * CATCHUP is the only negative code; typeKey has no case for it or for RECORDING.
     */
    public static final int CATCHUP = -1;
    public static final int RECORDING = 4;

    /**
     * Only LIVE, MOVIE and SERIES get their own prefix; every other code, including EPISODE,
     * CATCHUP and RECORDING (4), falls to the default and yields "episode".
     */
    public static String typeKey(int t) {
        switch (t) {
            case LIVE: return "live";
            case MOVIE: return "movie";
            case SERIES: return "series";
            default: return "episode";
        }
    }

    public static class Profile {
        public static final String TYPE_XTREAM = "xtream";
        public static final String TYPE_M3U = "m3u";
        public long id;
        public String name = "";
        public String url = "";
        public String user = "";
        public String pass = "";
        public String type = TYPE_XTREAM;
        public String epgUrl = "";
        public long lastUsed;

        /**
         * This is a case-sensitive exact match, so a type of "M3U" or any other value, including
         * the default, returns false.
         */
        public boolean isM3u() { return TYPE_M3U.equals(type); }
    }

    public static class Category {
        public static final String ALL = "*";
        public static final String FAV = "#fav";
        public static final String RECENT = "#recent";
        public static final String SEARCH = "#search";
        public String id, name;
        public int type;
        /**
         * A category is virtual when its id is exactly ALL or starts with '#', which covers FAV,
         * RECENT and SEARCH; a null id is never virtual.
         */
        public boolean isVirtual() { return id != null && (id.equals(ALL) || id.startsWith("#")); }
        public Category() {}
        public Category(String id, String name, int type) { this.id = id; this.name = name; this.type = type; }
    }

    public static class Item {
        public String id = "";
        public String name = "";
        public String icon = "";
        public String categoryId = "";
        public int type = LIVE;
        public String ext = "";
        public String epgId = "";
        public boolean archive;
        public int archiveDays;
        public long added;
        public String rating = "";
        public String plot = "";
        public String year = "";
        public String genre = "";
        public int num;

        /**
         * Builds a type-qualified key: type MOVIE with id "42" gives "movie:42". EPISODE, CATCHUP
         * and RECORDING items all share the "episode" prefix.
         */
        public String key() { return typeKey(type) + ":" + id; }
    }

    public static class PlayItem {
        public String id = "";
        public String title = "";
        public String subtitle = "";
        public String url = "";
        public int type = LIVE;
        public String icon = "";
        public String ext = "";
        public String categoryId = "";
        public String epgId = "";
        public boolean archive;
        public int archiveDays;
        public int num;
        public String seriesId = "";
        public String seriesName = "";

        /** Resume anahtarı: yalnız film ve bölüm için; diğer türlerde null. */
        public String resumeKey() {
            // These are the same prefixes that Item.key produces for MOVIE and EPISODE, so both
            // holders yield equal keys for the same movie or episode id.
            if (type == MOVIE) return "movie:" + id;
            if (type == EPISODE) return "episode:" + id;
            return null;
        }
    }

    public static class VodInfo {
        public String name = "";
        public String image = "";
        public String backdrop = "";
        public String plot = "";
        public String cast = "";
        public String director = "";
        public String genre = "";
        public String releaseDate = "";
        public String duration = "";
        public String rating = "";
        public String trailer = "";
        public String ext = "";
        public String country = "";
    }

    public static class SeriesInfo {
        public String name = "";
        public String cover = "";
        public String backdrop = "";
        public String plot = "";
        public String cast = "";
        public String director = "";
        public String genre = "";
        public String releaseDate = "";
        public String rating = "";
        public String trailer = "";
        /**
         * The list is final, so callers add seasons to it instead of replacing it; the same holds
         * for Season.episodes.
         */
        public final List<Season> seasons = new ArrayList<>();
    }

    public static class Season {
        public int number;
        public String name = "";
        public String cover = "";
        public final List<Episode> episodes = new ArrayList<>();
    }

    public static class Episode {
        public String id = "";
        public int season, number;
        public String title = "";
        /**
         * Unlike the other string fields, this one defaults to "mp4" rather than to an empty
         * string.
         */
        public String ext = "mp4";
        public String image = "";
        public String plot = "";
        public String duration = "";
        public int durationSecs;
        public String rating = "";
    }

    public static class Epg {
        public String title = "";
        public String description = "";
        public long start, stop;
        public String startRaw = "";
        public boolean hasArchive;
        /**
         * The interval is half-open. With start 100 and stop 200, now = 200 returns false, so of
         * two back-to-back entries only one counts as current.
         */
        public boolean isNow(long now) { return start <= now && stop > now; }
    }

    public static class Account {
        public String user = "", status = "", message = "", timezone = "";
        public boolean trial;
        public long expDate;
        public int activeConnections, maxConnections;
        public long serverTimeNow;
    }
}

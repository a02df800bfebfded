/*
 * Holds the active profile, account and content Source as process-wide static state, and caches
 * what that Source returns: category lists with id-to-name maps per content type, and item lists
 * keyed by type and category. setSession must run first. It swaps all three values, empties every
 * cache and starts a background XMLTV refresh. Each read checks the cache under the class lock,
 * fetches outside it, and stores the result only if the Source is still the current one, so a
 * profile switch during a fetch cannot fill the new session's cache. Kids mode and hidden or
 * locked categories from Prefs filter the lists, and sorted orders them.
 */
package com.lanrono.maraplayer.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Source üzerinde kategori/sıralama; profil değişince Source yenilenir. */
public final class Repo {
    private Repo() {}

    private static Models.Profile profile;
    private static Models.Account account;
    private static Source api;

    /**
     * Keyed by content type; a list is stored only after a successful fetch from the current
     * Source.
     */
    private static final Map<Integer, List<Models.Category>> categories = new HashMap<>();
    /**
     * One map holds two key forms: "type|category" for raw lists and "kids|type|category" for
     * kids-filtered lists, so one clearCache empties both.
     */
    private static final Map<String, List<Models.Item>> items = new HashMap<>();
    /**
     * Per type, category id to name; filled together with categories, so categoryName returns null
     * for a type until categories(type) has run.
     */
    private static final Map<Integer, Map<String, String>> categoryNames = new HashMap<>();

    /**
     * Shared list with no locking of its own; neither setSession nor clearCache resets it.
     */
    public static List<Models.PlayItem> playQueue = new ArrayList<>();

    /**
     * Account is not checked, so a session can exist with a null account.
     */
    public static boolean hasSession() { return profile != null && api != null; }
    public static Models.Profile profile() { return profile; }
    public static Models.Account account() { return account; }
    public static Source api() { return api; }

    /**
     * -1 stands for "no profile" in the profile id passed to Prefs.
     */
    public static long pid() { return profile == null ? -1L : profile.id; }

    /**
     * With a null src a Source is built from the profile, which then must not be null. The three
     * fields and the cache change under one lock, so a reader never sees the new Source with the
     * old cache.
     */
    public static void setSession(final Models.Profile p, Models.Account account, final Source src) {
        synchronized (Repo.class) {
            Repo.profile = p;
            Repo.account = account;
            Repo.api = (src != null) ? src : Sources.create(p);
            clearCache();
        }
        Prefs.clearSessionUnlocks();
        // XMLTV güncellemesi arka planda yapılır.
        final Source current = Repo.api;
        // A new thread per call; setSession returns without waiting for the refresh.
        new Thread(new Runnable() {
            @Override public void run() {
                XmlTv.updateIfStale(p, current);
            }
        }, "xmltv").start();
    }

    public static void setSession(Models.Profile p, Models.Account account) {
        setSession(p, account, null);
    }

    /**
     * Synchronizing a static method uses the same Repo.class lock as the blocks elsewhere in this
     * class.
     */
    public static synchronized void clearCache() {
        categories.clear();
        items.clear();
        categoryNames.clear();
    }

    public static synchronized String categoryName(int type, String categoryId) {
        Map<String, String> names = categoryNames.get(type);
        if (names == null) return null;
        return names.get(categoryId);
    }

    /** Çocuk modunda yalnızca çocuk kategorilerindeki içerik. */
    public static boolean isKidsAllowed(int type, String categoryId) {
        // Outside kids mode everything passes. In kids mode a null id, or a category whose name is
        // not loaded yet, is refused, because categoryName then returns null.
        if (!Prefs.kidsMode()) return true;
        if (categoryId == null) return false;
        String cn = categoryName(type, categoryId);
        return cn != null && Prefs.looksKids(cn);
    }

    /** Gizli kategoriler ve çocuk modunda çocuklara uygun olmayanlar hariç. */
    public static List<Models.Category> visibleCategories(int type) throws IOException {
        long p = pid();
        boolean kids = Prefs.kidsMode();
        // May fetch from the Source; an IOException propagates to the caller.
        List<Models.Category> all = categories(type);
        List<Models.Category> out = new ArrayList<>(all.size());
        for (Models.Category c : all) {
            if (Prefs.isHidden(p, type, c.id)) continue;
            if (kids && !Prefs.looksKids(c.name)) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * The fetch runs outside the lock so a slow request does not block other readers. Two threads
     * that miss at the same time may both fetch, and the later store wins.
     */
    public static List<Models.Category> categories(int type) throws IOException {
        List<Models.Category> cached;
        synchronized (Repo.class) {
            cached = categories.get(type);
        }
        if (cached != null) return cached;
        // Read once so the fetch and the staleness check below use the same Source.
        Source src = api;
        List<Models.Category> loaded = src.categories(type);
        // Built before the lock so the list and its names are stored together.
        HashMap<String, String> names = new HashMap<>();
        for (Models.Category c : loaded) {
            names.put(c.id, c.name);
        }
        synchronized (Repo.class) {
            // A list fetched from a source that a profile change has replaced is not stored.
            if (src != api) return loaded;
            categories.put(type, loaded);
            categoryNames.put(type, names);
        }
        return loaded;
    }

    public static List<Models.Item> items(int type, String categoryId) throws IOException {
        if (!Prefs.kidsMode()) {
            return rawItems(type, categoryId);
        }
        // The "kids|" prefix keeps filtered lists apart from raw lists in the same map, so turning
        // kids mode off never returns a filtered list.
        String key = "kids|" + type + "|" + categoryId;
        // Captured before any fetch; the store at the end compares against it.
        Source src = api;
        synchronized (Repo.class) {
            List<Models.Item> cached = items.get(key);
            if (cached != null) return cached;
        }
        // Loads categories for this type if needed, which can fetch.
        Set<String> kidsCats = kidsCategoryIds(type);
        List<Models.Item> out = new ArrayList<>();
        // For ALL, each item is kept by its own category; for one category the whole list or
        // nothing is kept. Example: kids ids {"5"} and items in "5" and "9" keep only the "5"
        // items.
        if (Models.Category.ALL.equals(categoryId)) {
            for (Models.Item it : rawItems(type, Models.Category.ALL)) {
                if (kidsCats.contains(it.categoryId)) out.add(it);
            }
        } else if (kidsCats.contains(categoryId)) {
            out.addAll(rawItems(type, categoryId));
        }
        synchronized (Repo.class) {
            if (src == api) items.put(key, out);
        }
        return out;
    }

    private static Set<String> kidsCategoryIds(int type) throws IOException {
        HashSet<String> ids = new HashSet<>();
        for (Models.Category c : categories(type)) {
            if (Prefs.looksKids(c.name)) ids.add(c.id);
        }
        return ids;
    }

    /**
     * Returns the given list itself when kids mode is off, otherwise a new list. It relies on
     * categoryName, so before categories(type) has loaded, every item is dropped.
     */
    public static List<Models.Item> filterKids(int type, List<Models.Item> items) {
        if (!Prefs.kidsMode()) return items;
        List<Models.Item> out = new ArrayList<>(items.size());
        for (Models.Item it : items) {
            if (isKidsAllowed(type, it.categoryId)) out.add(it);
        }
        return out;
    }

    public static List<Models.Item> allUnlocked(int type) throws IOException {
        long p = pid();
        // Called for its side effect: it fills categoryNames, which categoryName below reads.
        categories(type);
        // In kids mode this list is already filtered to kids categories.
        List<Models.Item> all = items(type, Models.Category.ALL);
        List<Models.Item> out = new ArrayList<>(all.size());
        for (Models.Item it : all) {
            if (Prefs.isHidden(p, type, it.categoryId)) continue;
            String cn = categoryName(type, it.categoryId);
            if (Prefs.isLocked(p, type, it.categoryId, cn)) continue;
            out.add(it);
        }
        return out;
    }

    private static List<Models.Item> rawItems(int type, String categoryId) throws IOException {
        String k = type + "|" + categoryId;
        List<Models.Item> cached;
        synchronized (Repo.class) {
            cached = items.get(k);
            // A single category not in the cache is cut from the cached whole-type list under the
            // key type + "|*", if present, and stored, which saves a request.
            if (cached == null && !Models.Category.ALL.equals(categoryId)) {
                List<Models.Item> all = items.get(type + "|*");
                if (all != null) {
                    cached = new ArrayList<>();
                    for (Models.Item it : all) {
                        if (categoryId.equals(it.categoryId)) cached.add(it);
                    }
                    items.put(k, cached);
                }
            }
        }
        if (cached != null) return cached;
        // ALL is sent to the Source as a null category, meaning every category.
        String catForFetch = Models.Category.ALL.equals(categoryId) ? null : categoryId;
        Source src = api;
        List<Models.Item> loaded = src.items(type, catForFetch);
        synchronized (Repo.class) {
            // Not stored if a profile change replaced the Source during the fetch.
            if (src == api) items.put(k, loaded);
        }
        return loaded;
    }

    // --- Sıralama ---------------------------------------------------------------
    private static int compareNameIgnoreCase(Models.Item a, Models.Item b) {
        return a.name.compareToIgnoreCase(b.name);
    }

    /**
     * Larger added sorts first. Example: a.added 100 and b.added 200 gives 1, so b comes before a.
     */
    private static int compareAddedDesc(Models.Item a, Models.Item b) {
        if (a.added < b.added) return 1;
        if (a.added > b.added) return -1;
        return 0;
    }

    private static int compareRatingDesc(Models.Item a, Models.Item b) {
        double ra = rating(a), rb = rating(b);
        return Double.compare(rb, ra);
    }

    /**
     * A null or unparseable rating counts as 0.0, so in rating order such items sink below any
     * positive rating. Example: "7.5" sorts before "abc".
     */
    private static double rating(Models.Item it) {
        try { return Double.parseDouble(it.rating); }
        catch (Exception e) { return 0.0; }
    }

    public static int compareName(Models.Item a, Models.Item b) { return compareNameIgnoreCase(a, b); }

    public static int compareAdded(Models.Item a, Models.Item b) { return compareAddedDesc(a, b); }

    public static int compareRating(Models.Item a, Models.Item b) { return compareRatingDesc(a, b); }

    /**
     * Sorts a copy, so the caller's list keeps its order. Mode 1 sorts by name, 2 by newest added,
     * 3 by highest rating, and any other mode returns the copy unsorted. Collections.sort is
     * stable, so equal items keep their input order.
     */
    public static List<Models.Item> sorted(List<Models.Item> items, int mode) {
        List<Models.Item> list = new ArrayList<>(items);
        switch (mode) {
            case 1: Collections.sort(list, new ComparatorSwitch(0)); break;
            case 2: Collections.sort(list, new ComparatorSwitch(1)); break;
            case 3: Collections.sort(list, new ComparatorSwitch(2)); break;
            default: break;
        }
        return list;
    }

    private static class ComparatorSwitch implements Comparator<Models.Item> {
        private final int mode; // 0=name asc, 1=added desc, 2=rating desc
        ComparatorSwitch(int mode) { this.mode = mode; }
        @Override public int compare(Models.Item a, Models.Item b) {
            switch (mode) {
                case 0: return compareName(a, b);
                case 1: return compareAdded(a, b);
                case 2: return compareRating(a, b);
                default: return 0;
            }
        }
    }
}

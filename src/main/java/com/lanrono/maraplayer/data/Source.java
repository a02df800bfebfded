/*
 * Defines what Repo needs from a content provider: login, categories and items per type, stream
 * URL builders, programme guide data and VOD or series details. Repo passes a null category to
 * items to mean every category.
 */
package com.lanrono.maraplayer.data;

import java.io.IOException;
import java.util.List;

/** İçerik kaynağı: Xtream veya M3U. */
public interface Source {
    Models.Account loginFast() throws IOException;
    Models.Account login() throws IOException;

    List<Models.Category> categories(int type) throws IOException;
    List<Models.Item> items(int type, String category) throws IOException;

    String liveUrl(String id, String ext);
    String movieUrl(String id, String ext);
    String episodeUrl(String id, String ext);

    List<Models.Epg> shortEpg(String streamId, String name, int limit);

    /** Kanalın tam program listesi. */
    List<Models.Epg> fullEpg(String streamId, String name);

    /** TV arşivi geri sarma URL'si. */
    String catchupUrl(String streamId, String startLocal, int durationMinutes, String ext);

    /** Sağlayıcı tanımlı XMLTV adresi. */
    String defaultXmltvUrl();

    Models.VodInfo vodInfo(String id) throws IOException;

    Models.SeriesInfo seriesInfo(String seriesId) throws IOException;
}

/*
 * Shows one movie's details. onCreate fills the title, poster and rating from the Item passed in
 * the intent, wires the four buttons and calls loadInfo, which fetches the provider details in the
 * background and hands them to show() to fill the metadata, plot, people, images and trailer
 * button. onResume reads the saved playback position each time the page comes to the front, so
 * Play resumes from it and Restart appears only when that position is usable. The item, info and
 * resume fields are shared between these callbacks, and info stays null until the fetch succeeds.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;

/** Details page for a movie: poster, metadata and Play. */
public class MovieDetailActivity extends BaseActivity {

    /**
     * Read from the intent with its type forced to MOVIE; show() may replace its ext with the
     * provider's value.
     */
    private Models.Item item;
    /**
     * Null until loadInfo succeeds, and stays null if the fetch fails.
     */
    private Models.VodInfo info;
    /**
     * Null when there is no saved position, or when onResume judged it too short or finished.
     */
    private Db.Resume resume;
    private Button btnPlay, btnRestart, btnFav, btnTrailer;

    // ─── Loading ──────────────────────────────────────────────────────
    private void loadInfo() {
        // The spinner stays up until one of the two callbacks hides it.
        v(R.id.loading).setVisibility(View.VISIBLE);
        Async.run(this, new Async.Task<Models.VodInfo>() {
            // Runs off the main thread through Async and uses the id of the item from the intent.
            @Override public Models.VodInfo run() throws IOException { return Repo.api().vodInfo(item.id); }
        }, new Async.Callback<Models.VodInfo>() {
            @Override public void on(Models.VodInfo r) {
                v(R.id.loading).setVisibility(View.GONE);
                // info must be set before show(), which reads it throughout.
                info = r;
                show();
            }
        }, new Async.Callback<Exception>() {
            @Override public void on(Exception e) {
                // On failure only the plot text changes, so the header filled in onCreate stays on
                // screen.
                v(R.id.loading).setVisibility(View.GONE);
                ((TextView) v(R.id.plot)).setText(R.string.details_failed);
            }
        });
    }

    public static void open(Activity from, Models.Item it) {
        from.startActivity(BaseActivity.putItem(new Intent(from, MovieDetailActivity.class), it));
    }

    /** Opens the trailer; a value that is not a URL is taken as a YouTube video id. */
    public static void openTrailer(Activity from, String trailer) {
        if (Ui.empty(trailer)) return;
        // A value such as "abc123 " becomes the watch URL with the id trimmed; any value starting
        // with "http", including "https", is used unchanged.
        String url = trailer.startsWith("http") ? trailer
                : "https://www.youtube.com/watch?v=" + trailer.trim();
        try {
            // Starting the view intent throws when no installed app can handle the URL, which the
            // catch turns into a toast.
            from.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(from, from.getString(R.string.no_trailer_app));
        }
    }

    // ─── Actions ──────────────────────────────────────────────────────
    private void play(long startMs) {
        Play.playMovie(this, item, startMs);
    }

    // ─── Rendering ────────────────────────────────────────────────────
    private void show() {
        // Only a non-empty provider ext overwrites the item's, so later play calls pass the newer
        // value on item.
        if (!Ui.empty(info.ext)) item.ext = info.ext;

        // Each present field is followed by three spaces, and the trailing spaces are trimmed
        // before display.
        StringBuilder meta = new StringBuilder();
        // Falls back to the list item's rating when the provider gives none; a null from
        // cleanRating leaves out the star entry.
        String rating = Adapters.cleanRating(Ui.empty(info.rating) ? item.rating : info.rating);
        if (rating != null) meta.append("★ ").append(rating).append("   ");
        // Takes the first four characters as the year, e.g. "2019-05-01" gives "2019"; releaseDate
        // must be non-null here.
        if (info.releaseDate.length() >= 4) meta.append(info.releaseDate.substring(0, 4)).append("   ");
        if (!Ui.empty(info.duration)) meta.append(info.duration).append("   ");
        if (!Ui.empty(info.genre)) meta.append(info.genre).append("   ");
        if (!Ui.empty(info.country)) meta.append(info.country);
        ((TextView) v(R.id.meta)).setText(meta.toString().trim());

        ((TextView) v(R.id.plot)).setText(info.plot);

        // Director comes first on its own line; the trim drops the trailing newline when there is
        // no cast.
        StringBuilder people = new StringBuilder();
        if (!Ui.empty(info.director)) people.append(getString(R.string.director)).append(": ")
                .append(info.director).append('\n');
        if (!Ui.empty(info.cast)) people.append(getString(R.string.cast)).append(": ").append(info.cast);
        ((TextView) v(R.id.people)).setText(people.toString().trim());

        // Provider poster only when the item had no icon; backdrop whenever available
        if (!Ui.empty(info.image) && Ui.empty(item.icon)) {
            ImageLoader.get().load((ImageView) v(R.id.poster), info.image, R.drawable.ph_poster, dp(200), dp(300));
        }
        if (!Ui.empty(info.backdrop)) {
            ImageLoader.get().load((ImageView) v(R.id.backdrop), info.backdrop,
                    android.R.color.transparent, dp(640), dp(360));
        }

        // The trailer button is shown only when the provider supplies a trailer value.
        btnTrailer.setVisibility(Ui.empty(info.trailer) ? View.GONE : View.VISIBLE);
    }

    private void updateFav() {
        // Looks up the favorite under the current profile with the MOVIE type, matching the type
        // forced in onCreate.
        boolean fav = Db.get().isFavorite(Repo.pid(), Models.MOVIE, item.id);
        btnFav.setText(fav ? R.string.fav_remove : R.string.fav_add);
    }

    // ─── Lifecycle ────────────────────────────────────────────────────
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is set up, so item stays null and onResume skips its work.
        if (sessionLost) return;
        setContentView(R.layout.activity_detail);
        item = getItem(getIntent());
        // Forces the movie type whatever the intent carried; the favorite lookup also passes
        // MOVIE.
        item.type = Models.MOVIE;

        btnPlay = v(R.id.btnPlay);
        btnRestart = v(R.id.btnRestart);
        btnFav = v(R.id.btnFav);
        btnTrailer = v(R.id.btnTrailer);

        // Header immediately from Item; provider details then enrich
        ((TextView) v(R.id.name)).setText(item.name);
        ImageLoader.get().load((ImageView) v(R.id.poster), item.icon, R.drawable.ph_poster, dp(200), dp(300));
        String r = Adapters.cleanRating(item.rating);
        ((TextView) v(R.id.meta)).setText(r != null ? "★ " + r : "");

        btnPlay.setOnClickListener(new View.OnClickListener() {
            // Resumes from the saved position when onResume kept one, otherwise starts at 0.
            @Override public void onClick(View v) { play(resume != null ? resume.position : 0); }
        });
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { play(0); }
        });
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles first, then re-reads the stored state so the label matches it.
                Db.get().toggleFavorite(Repo.pid(), item);
                updateFav();
            }
        });
        btnTrailer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTrailer(MovieDetailActivity.this, info.trailer); }
        });

        btnPlay.requestFocus();
        updateFav();
        // Called last, after every button field is assigned, because show() uses btnTrailer.
        loadInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (item == null) return;
        // Resume entries are keyed by "movie:" plus the item id under the current profile.
        resume = Db.get().resume(Repo.pid(), "movie:" + item.id);
        // A position under 30,000 ms or a finished entry counts as none; e.g. 12,000 ms shows
        // plain Play and hides Restart.
        if (resume != null && (resume.position < 30_000 || resume.finished())) resume = null;
        if (resume != null) {
            btnPlay.setText(getString(R.string.resume_x, Ui.duration(resume.position)));
            btnRestart.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setText(R.string.play);
            btnRestart.setVisibility(View.GONE);
        }
    }
}

/*
 * Reacts to DownloadManager completion broadcasts and opens the package installer only for the
 * download whose id UpdateChecker stored as pending, ignoring every other download.
 */
package com.lanrono.maraplayer.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** DownloadManager tamamlandığında APK kurulumunu otomatik açar. */
public class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long pending = UpdateChecker.pendingDownloadId();
        // A missing pending id, or a different id, means the finished download belongs to
        // something else.
        if (pending < 0 || id != pending) return;
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        // A null Uri is treated as a failed download, and the pending id is dropped.
        Uri apk = dm.getUriForDownloadedFile(id);
        if (apk == null) {
            Toast.makeText(ctx, "Güncelleme indirilemedi", Toast.LENGTH_LONG).show();
            UpdateChecker.clearPending();
            return;
        }
        // Read permission is granted on the content Uri so the installer can open the file.
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apk, UpdateChecker.APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(install);
            // The pending id is cleared only after the installer starts; if starting fails, it is
            // kept.
            UpdateChecker.clearPending();
        } catch (Exception e) {
            Toast.makeText(ctx, "Kurulum açılamadı: bilinmeyen kaynak iznini verin", Toast.LENGTH_LONG).show();
        }
    }
}

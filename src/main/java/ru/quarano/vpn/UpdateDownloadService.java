/*
 * Downloads an update APK in a foreground service and keeps it only after it passes every check.
 * onStartCommand takes the signed release text from the "release" extra and verifies it through
 * UpdateMetadata and UpdateManager. It then streams the APK into a partial file on UpdateManager's
 * single IO thread and checks it with verifyApk. Only then does it rename the file and store the
 * release text beside it. Progress and status go into UpdateManager's shared static fields, and
 * notice builds the matching notification from them.
 */
package ru.quarano.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateDownloadService extends Service {
    static final int NOTIFICATION = 21;
    static final String CHANNEL = "link_updates";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Обновления Link", NotificationManager.IMPORTANCE_LOW));
        // A second start while a download is running returns here and leaves the running job
        // untouched.
        if (UpdateManager.downloading) return START_NOT_STICKY;
        UpdateManager.downloading = true;
        UpdateManager.progress = 0;
        UpdateManager.status = "Скачивание обновления…";
        startForeground(NOTIFICATION, notice(UpdateManager.status, 0));
        // A null intent or a missing extra leaves body null, which the worker turns into an
        // IOException and the failure status.
        String body = intent == null ? null : intent.getStringExtra("release");
        UpdateManager.IO.execute(() -> {
            File temp = new File(UpdateManager.directory(this), "download.part");
            // Only a completed download leaves a final notification behind
            boolean downloaded = false;
            try {
                if (body == null) throw new IOException();
                UpdateMetadata metadata = UpdateMetadata.verify(body);
                UpdateManager.accept(this, metadata, false);
                // The build must be newer than this app's, and the cache directory must exist or
                // be creatable, before any network request is made.
                if (!metadata.newerThan(BuildConfig.VERSION_CODE) || (!UpdateManager.directory(this).isDirectory() && !UpdateManager.directory(this).mkdirs())) throw new IOException();
                HttpsURLConnection connection = UpdateManager.open(metadata.url);
                try {
                    long declared = connection.getContentLengthLong();
                    // A non-positive length means the server declared none, so only the counted
                    // bytes below are compared with the expected size.
                    if (declared > 0 && declared != metadata.size) throw new IOException();
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[65536]; long total = 0, notifiedAt = 0; int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // The check runs before writing, so an oversized body stops early and
                            // total never exceeds size; the division below therefore never divides
                            // by zero.
                            if (total > metadata.size) throw new IOException();
                            output.write(buffer, 0, read);
                            // For example, 500,000 of 2,000,000 bytes gives 25.
                            UpdateManager.progress = (int) ((total * 100L) / metadata.size);
                            // notifiedAt starts at 0, so the first chunk updates the notification
                            // at once, and later updates come at most every 1.5 seconds.
                            if (System.currentTimeMillis() - notifiedAt > 1_500) { manager.notify(NOTIFICATION, notice(UpdateManager.status, UpdateManager.progress)); notifiedAt = System.currentTimeMillis(); }
                        }
                        if (total != metadata.size) throw new IOException();
                    }
                } finally { connection.disconnect(); }
                UpdateManager.verifyApk(this, temp, metadata);
                // The APK gets its final name only after verification, and release.json is written
                // after it, so ready() finds both files only after a finished download.
                if (!temp.renameTo(UpdateManager.apk(this))) throw new IOException();
                try (FileOutputStream output = new FileOutputStream(UpdateManager.metadata(this))) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
                UpdateManager.status = "Скачано — установить обновление";
                downloaded = true;
            } catch (Exception error) {
                UpdateManager.status = "Не удалось скачать или проверить обновление. Попробуйте ещё раз.";
            } finally {
                // After a successful rename, the delete finds no partial file; after a failure, it
                // removes the partial data. Clearing downloading first means the final notice is
                // built with no progress bar and no ongoing flag.
                temp.delete(); UpdateManager.downloading = false; stopForeground(STOP_FOREGROUND_REMOVE);
                if (downloaded) manager.notify(NOTIFICATION, notice(UpdateManager.status, -1));
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    Notification notice(String text, int percent) {
        Intent intent = new Intent(this, MainActivity.class).putExtra("show_updates", true);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_tile).setContentTitle("Обновление Link").setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(UpdateManager.downloading)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // A negative percent shows an indeterminate bar; outside a download no bar is added.
        if (UpdateManager.downloading) builder.setProgress(100, Math.max(0, percent), percent < 0);
        return builder.build();
    }
}

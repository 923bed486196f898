/*
 * Holds the app's update state and the checks behind it. check fetches the signed feed at most
 * every six hours unless the check is manual, verifies it, and records it and the highest build
 * seen in the "updates" preferences. restore rebuilds available from that stored feed. accept is
 * the shared gate that refuses builds older than the highest recorded one. open, readBounded,
 * hash, verifyApk and certificates supply the network, size, digest and signer checks that the
 * download service and ready() rely on. All background work runs on one single-thread executor, so
 * checks and downloads never run at the same time.
 */
package ru.quarano.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class UpdateManager {
    /**
     * Called on the IO thread; when both arguments are null, the check succeeded but found no
     * newer build.
     */
    interface Result { void finish(UpdateMetadata metadata, String error); }
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * These are volatile because the IO thread writes them while other threads read them.
     */
    static volatile boolean checking, downloading;
    static volatile int progress;
    static volatile String status = "";
    static volatile UpdateMetadata available;

    /**
     * The stored highest build is floored at this app's build, and older metadata is rejected.
     * Only save=true records the new build, and only after requireNotOlderThan has passed.
     */
    static synchronized void accept(Context context, UpdateMetadata metadata, boolean save) throws Exception {
        SharedPreferences state = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // For example, a stored 5 and an app build of 7 give 7, so the accepted floor never drops
        // below the running app.
        int previous = Math.max(BuildConfig.VERSION_CODE, state.getInt("highest_build", BuildConfig.VERSION_CODE));
        metadata.requireNotOlderThan(previous);
        // If requireNotOlderThan throws, this save is never reached.
        if (save) state.edit().putInt("highest_build", metadata.build).apply();
    }

    static void restore(Context context) {
        // Returns early once a check or an earlier restore has set available; any failure leaves
        // it unchanged.
        if (available != null) return;
        try {
            String stored = context.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("last_valid_feed", "");
            if (stored.isEmpty()) return;
            UpdateMetadata metadata = UpdateMetadata.verify(stored);
            accept(context, metadata, true);
            if (metadata.newerThan(BuildConfig.VERSION_CODE)) available = metadata;
        } catch (Exception ignored) {}
    }

    static synchronized void check(Context context, boolean manual, Result result) {
        if (checking) return;
        SharedPreferences preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        long last = preferences.getLong("last_check", 0);
        long now = System.currentTimeMillis();
        // Six hours is 21,600,000 ms. If the clock now reads earlier than last, the throttle is
        // skipped, so a clock set back cannot block checks.
        if (!manual && now >= last && now - last < 6 * 60 * 60 * 1000L) return;
        checking = true;
        // The time is stored before the request, so a failed automatic check also waits the full
        // six hours.
        preferences.edit().putLong("last_check", now).apply();
        IO.execute(() -> {
            UpdateMetadata found = null; String error = null;
            try {
                HttpsURLConnection connection = open(UpdateMetadata.FEED_URL);
                String body;
                try (InputStream input = connection.getInputStream()) {
                    body = new String(readBounded(input, UpdateMetadata.MAX_FEED_BYTES), StandardCharsets.UTF_8);
                } finally { connection.disconnect(); }
                UpdateMetadata metadata = UpdateMetadata.verify(body);
                accept(context, metadata, true);
                if (metadata.newerThan(BuildConfig.VERSION_CODE)) found = metadata;
                // The feed is stored only after it has been verified and has passed accept, even
                // when it is not newer, so restore can reuse it.
                context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("last_valid_feed", body).apply();
                available = found;
            } catch (Exception failure) { error = "Не удалось проверить обновления. Попробуйте позже."; }
            finally { checking = false; }
            result.finish(found, error);
        });
    }

    static HttpsURLConnection open(String url) throws Exception {
        // Only the fixed feed address or an address that urlAllowed accepts can be opened.
        if (!url.equals(UpdateMetadata.FEED_URL) && !UpdateMetadata.urlAllowed(url)) throw new IOException("Неверный адрес обновления.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx reply fails the 200 test below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "Link/" + BuildConfig.VERSION_NAME + " (Android)");
        // getResponseCode sends the request, so the returned connection already holds a 200
        // response.
        if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Не удалось загрузить обновление."); }
        return connection;
    }

    static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        // The check runs before each write, so a body of exactly limit bytes passes and one more
        // byte fails.
        while ((read = input.read(buffer)) != -1) { if (output.size() + read > limit) throw new IOException("Ответ слишком большой."); output.write(buffer, 0, read); }
        return output.toByteArray();
    }

    static File directory(Context context) { return new File(context.getCacheDir(), "updates"); }
    static File apk(Context context) { return new File(directory(context), "Link-update.apk"); }
    static File metadata(Context context) { return new File(directory(context), "release.json"); }

    static UpdateMetadata ready(Context context) throws Exception {
        // Returns null while a download is running or when either file is missing; the stored
        // release text is verified again on each call.
        if (downloading || !apk(context).isFile() || !metadata(context).isFile()) return null;
        String body; try (InputStream input = new FileInputStream(metadata(context))) { body = new String(readBounded(input, UpdateMetadata.MAX_FEED_BYTES), StandardCharsets.UTF_8); }
        UpdateMetadata metadata = UpdateMetadata.verify(body);
        accept(context, metadata, false);
        return metadata.newerThan(BuildConfig.VERSION_CODE) ? metadata : null;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns a negative byte such as -1 into 255, printed as "ff", which gives
        // 64 lowercase hex characters in all.
        for (byte item : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    static void verifyApk(Context context, File file, UpdateMetadata metadata) throws Exception {
        accept(context, metadata, false);
        // Size, SHA-256 and a newer build are checked before the APK is parsed.
        if (!metadata.newerThan(BuildConfig.VERSION_CODE) || file.length() != metadata.size || !hash(file).equals(metadata.sha256)) throw new IOException("Проверка файла обновления не пройдена.");
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // The archive must carry this app's package name and the release's version name and build,
        // and have the same signer set as the installed app; set equality ignores signer order.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) || !metadata.version.equals(candidate.versionName) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode) != metadata.build || !certificates(candidate).equals(certificates(installed))) throw new IOException("Подпись или версия APK не соответствует приложению.");
    }

    static Set<String> certificates(PackageInfo info) throws Exception {
        // From Android P on, the signers of the APK contents are used; earlier versions use the
        // legacy signatures list.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("Подпись отсутствует.");
        // Each signer becomes the Base64 of its bytes, so sets from two packages compare by
        // content.
        Set<String> values = new HashSet<>(); for (Signature signature : signatures) values.add(Base64.getEncoder().encodeToString(signature.toByteArray())); return values;
    }
}

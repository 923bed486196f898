package ru.quarano.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;

/**
 * Keeps the saved profile groups as a JSON array in the app's private files. backup_rules keeps
 * the file, with its server keys, out of backups.
 */
final class Vault {
    static File file(Context context) { return new File(context.getFilesDir(), "vault.json"); }

    static String load(Context context) throws IOException {
        File file = file(context);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
    }

    /** Writes a temporary file first and renames it, so a failed write leaves the old groups. */
    static void save(Context context, JSONArray groups) throws IOException {
        File temp = new File(context.getFilesDir(), "vault.json.part");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(groups.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file(context))) throw new IOException("Не удалось сохранить профили.");
    }
}

package ru.quarano.vpn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Peer;
import org.json.JSONArray;
import org.json.JSONObject;

final class AmneziaProfile {
    /**
     * Checked exception whose message is meant for the user; parser and decoder exceptions are
     * caught and rethrown as this type with a fixed message.
     */
    static final class ImportError extends Exception {
        ImportError(String message) { super(message); }
    }

    /**
     * One cap of 4 MiB (4194304), applied to config text in UTF-8 bytes, to the base64 text
     * length, to the declared inflated size and to JSON input.
     */
    static final int MAXIMUM_BYTES = 4 * 1024 * 1024;
    /**
     * Lower-case key names whose presence marks a config as AmneziaWG; isAwg compares keys against
     * this set case-insensitively.
     */
    static final Set<String> AWG_KEYS = Set.of(
        "jc", "jmin", "jmax",
        "s1", "s2", "s3", "s4",
        "h1", "h2", "h3", "h4",
        "i1", "i2", "i3", "i4", "i5",
        "headerprotectionkey", "contentpaddingaddition",
        "rekeyaftertime", "rekeytimeout", "rejectaftertime",
        "keepalivetimeout", "maxhandshakeattempts",
        "randomtrailers", "disablecookies",
        "j1", "j2", "j3", "itime"
    );

    /**
     * Removes byte-order marks, zero-width spaces and word joiners anywhere in the text, not only
     * at the ends, then strips surrounding whitespace.
     */
    static String clean(String value) {
        return value.replace("\uFEFF", "").replace("\u200B", "").replace("\u2060", "").strip();
    }

    static boolean isConf(String value) {
        // Multiline and case-insensitive: true when some line is only an [Interface] header plus
        // an optional # comment, so "[interface] # main" matches but "x [Interface]" does not.
        return Pattern.compile("(?im)^\\s*\\[Interface]\\s*(?:#.*)?$").matcher(value).find();
    }

    static boolean isAwg(String config) {
        // Text after # is dropped before splitting on the first =, so "Jc = 4" counts while "# Jc
        // = 4" does not; lines without = are skipped.
        for (String raw : config.split("\\R")) {
            String line = raw.split("#", 2)[0];
            String[] pair = line.split("=", 2);
            if (pair.length != 2) continue;
            if (AWG_KEYS.contains(pair[0].trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Reads content.amneziaWG.config; a missing object or a non-string value raises ImportError
     * rather than a JSON exception.
     */
    static Config config(JSONObject content) throws Exception {
        JSONObject awg = content.optJSONObject("amneziaWG");
        Object text = awg != null ? awg.opt("config") : null;
        if (!(text instanceof String)) {
            throw new ImportError("AmneziaWG: нужен клиентский файл .conf.");
        }
        return parseConfig((String) text);
    }

    static Config parseConfig(String value) throws Exception {
        // Size is measured in UTF-8 bytes, so multibyte text reaches the limit with fewer
        // characters.
        if (value.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_BYTES) {
            throw new ImportError("Конфигурация больше 4 МБ.");
        }
        // Any control character other than tab, CR and LF, such as NUL or DEL, is rejected before
        // parsing.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n') {
                throw new ImportError("AmneziaWG: конфигурация содержит недопустимые управляющие символы.");
            }
        }
        // Holds the keys already seen in the current section and is cleared at every line starting
        // with [, so a key may appear once in Interface and once in each Peer.
        Set<String> singular = new HashSet<>();
        Set<String> multiple = Set.of("address", "dns", "allowedips");
        for (String raw : value.split("\\R")) {
            String line = raw.split("#", 2)[0].trim();
            if (line.startsWith("[")) {
                singular.clear();
                continue;
            }
            String[] pair = line.split("=", 2);
            if (pair.length != 2) continue;
            String key = pair[0].trim().toLowerCase(Locale.ROOT);
            // A repeated key fails unless it is Address, DNS or AllowedIPs, which may be spread
            // over several lines.
            if (!singular.add(key) && !multiple.contains(key)) {
                throw new ImportError("AmneziaWG: параметр указан несколько раз.");
            }
            if (key.equals("address") || key.equals("allowedips")) {
                for (String cidr : pair[1].split(",")) {
                    String[] part = cidr.trim().split("/", -1);
                    if (part.length > 2 || part.length == 2 && !part[1].matches("\\d{1,3}")) {
                        throw new ImportError("AmneziaWG: неверная маска IP-адреса.");
                    }
                }
            }
        }
        Config config;
        try {
            // The cleaned text is what gets parsed; any parser exception is replaced by one
            // generic message.
            config = Config.parse(new BufferedReader(new StringReader(clean(value))));
        } catch (Exception ex) {
            throw new ImportError("AmneziaWG: проверьте ключи, адреса и параметры .conf. Неизвестные параметры и команды не выполняются.");
        }
        if (config.getInterface().getAddresses().isEmpty() || config.getPeers().isEmpty()) {
            throw new ImportError("AmneziaWG: нужны Address и хотя бы один Peer.");
        }
        // Per-app filtering inside the .conf is refused; the message tells the user to choose apps
        // in the settings instead.
        if (!config.getInterface().getIncludedApplications().isEmpty()
            || !config.getInterface().getExcludedApplications().isEmpty()) {
            throw new ImportError("Удалите IncludedApplications/ExcludedApplications из .conf и выберите приложения в настройках Link.");
        }
        // A config without MTU is checked as 1280, which lies inside the 576 to 9000 range.
        int mtu = config.getInterface().getMtu().orElse(1280);
        if (mtu < 576 || mtu > 9000) {
            throw new ImportError("AmneziaWG: MTU должен быть от 576 до 9000.");
        }
        for (Peer peer : config.getPeers()) {
            // Every peer needs an endpoint whose port is at least 1 and at least one AllowedIPs
            // entry.
            if (peer.getEndpoint().isEmpty() || peer.getEndpoint().get().getPort() < 1 || peer.getAllowedIps().isEmpty()) {
                throw new ImportError("AmneziaWG: каждому Peer нужны Endpoint и AllowedIPs.");
            }
        }
        return config;
    }

    static JSONObject profile(String config, String name) throws Exception {
        Config parsed = parseConfig(config);
        // A null or blank name becomes "AmneziaWG"; otherwise the stripped name is cut to its
        // first 100 characters.
        String remarks = name == null || name.isBlank() ? "AmneziaWG" : name.strip().substring(0, Math.min(name.strip().length(), 100));
        // The stored config is regenerated from the parsed Config, not copied from the input text.
        return Profiles.obj("remarks", remarks, "amneziaWG", Profiles.obj("config", parsed.toAwgQuickString()));
    }

    static JSONArray importVpn(String value) throws Exception {
        value = clean(value);
        if (!value.regionMatches(true, 0, "vpn://", 0, 6)) {
            throw new ImportError("Нужна ссылка Amnezia vpn://.");
        }
        String encoded = value.substring(6);
        // Only the standard and URL-safe base64 alphabets with up to two = are allowed; - and _
        // are then mapped to + and / for the standard decoder.
        if (encoded.length() > MAXIMUM_BYTES || !encoded.matches("[A-Za-z0-9_+/-]+={0,2}")) {
            throw new ImportError("Ссылка Amnezia повреждена или слишком велика.");
        }
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(encoded.replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException ex) {
            throw new ImportError("Ссылка Amnezia содержит некорректный Base64.");
        }
        // Plain JSON is used as is; otherwise a 4-byte big-endian length and zlib data follow.
        if (decoded.length == 0 || decoded[0] != '{' && decoded[0] != ' ' && decoded[0] != '\n'
            && decoded[0] != '\r' && decoded[0] != '\t') {
            // Four length bytes plus at least two bytes of zlib data are needed.
            if (decoded.length < 6) throw new ImportError("Ссылка Amnezia неполная.");
            // Read as unsigned big-endian, so bytes 00 00 01 00 declare 256; values below 2 or
            // above the cap are rejected before any allocation.
            long declared = Integer.toUnsignedLong(ByteBuffer.wrap(decoded, 0, 4).getInt());
            if (declared < 2 || declared > MAXIMUM_BYTES) {
                throw new ImportError("Распакованная конфигурация должна быть не больше 4 МБ.");
            }
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(decoded, 4, decoded.length - 4);
                // The declared length is already bounded by the cap, so it can presize the buffer.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) declared);
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    // A zero return before finished means the input ran out or a dictionary is
                    // needed, and either case ends the import.
                    int count = inflater.inflate(buffer);
                    if (count == 0) throw new ImportError("Ссылка Amnezia повреждена: сжатые данные неполны.");
                    // Stops as soon as the output would pass the declared length, which keeps
                    // memory bounded by the header.
                    if (output.size() + (long) count > declared) {
                        throw new ImportError("Ссылка Amnezia содержит неверную длину данных.");
                    }
                    output.write(buffer, 0, count);
                }
                // The inflated size must equal the declared size exactly, and no bytes may follow
                // the zlib stream.
                if (output.size() != declared || inflater.getRemaining() != 0) {
                    throw new ImportError("Ссылка Amnezia содержит неверную длину данных.");
                }
                decoded = output.toByteArray();
            } catch (DataFormatException ex) {
                throw new ImportError("Не удалось распаковать ссылку Amnezia.");
            } finally {
                // Releases the inflater's native resources on success and on every error path.
                inflater.end();
            }
        }
        JSONObject root;
        try {
            // Strict UTF-8 decoding reports malformed bytes, and the catch turns that into
            // ImportError.
            root = safeJson(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decoded)).toString());
        } catch (Exception ex) {
            throw new ImportError("Ссылка Amnezia не содержит корректную конфигурацию JSON.");
        }
        JSONArray containers = root.optJSONArray("containers");
        // Accepts 1 to 256 containers.
        if (containers == null || containers.length() == 0 || containers.length() > 256) {
            throw new ImportError("Нужен экспорт клиентского подключения Amnezia с готовой конфигурацией. Административные и API-ключи не поддерживаются.");
        }
        JSONArray profiles = new JSONArray();
        for (int i = 0; i < containers.length(); i++) {
            JSONObject container = containers.getJSONObject(i);
            String name = container.optString("container");
            // DNS containers are skipped; any name other than amnezia-awg or amnezia-wireguard
            // aborts the whole import.
            if (name.equals("amnezia-dns")) continue;
            String protocol = name.equals("amnezia-awg") ? "awg" : name.equals("amnezia-wireguard") ? "wireguard" : "";
            if (protocol.isEmpty()) {
                throw new ImportError("В этой ссылке Amnezia есть неподдерживаемый протокол. Экспортируйте отдельно AmneziaWG или WireGuard.");
            }
            JSONObject protocolObject = container.optJSONObject(protocol);
            // last_config may be a JSON object, raw .conf text, or a JSON string parsed through
            // safeJson; in every case its config field must then hold text with an [Interface]
            // header.
            Object embedded = protocolObject == null ? null : protocolObject.opt("last_config");
            JSONObject generated = null;
            if (embedded instanceof JSONObject) {
                generated = (JSONObject) embedded;
            } else if (embedded instanceof String && !((String) embedded).isBlank()) {
                generated = isConf((String) embedded)
                    ? Profiles.obj("config", (String) embedded)
                    : safeJson((String) embedded);
            }
            Object generatedConfig = generated == null ? null : generated.opt("config");
            if (!(generatedConfig instanceof String) || !isConf((String) generatedConfig)) {
                throw new ImportError("Экспорт не содержит готового клиентского .conf. В Amnezia выберите «Поделиться подключением» и клиентский доступ.");
            }
            // The root description, defaulting to the protocol label, is shared by all containers,
            // so with several containers the label is appended to tell the profiles apart.
            String description = root.optString("description", protocol.equals("awg") ? "AmneziaWG" : "WireGuard");
            if (containers.length() > 1) {
                description += " · " + (protocol.equals("awg") ? "AmneziaWG" : "WireGuard");
            }
            profiles.put(profile((String) generatedConfig, description));
        }
        // Reached when every container was amnezia-dns.
        if (profiles.length() == 0) throw new ImportError("В ссылке нет клиентского профиля AmneziaWG или WireGuard.");
        return profiles;
    }

    /**
     * The scan tracks quoted strings and backslash escapes, so brackets and apostrophes inside
     * strings are ignored: {"a":"it's"} passes while {'a':1} fails. Depth counts open braces and
     * brackets, and a 49th nested level is rejected before JSONObject parses the text.
     */
    static JSONObject safeJson(String value) throws Exception {
        if (value.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_BYTES) throw new ImportError("Конфигурация больше 4 МБ.");
        // Reject single quotes and deep nesting outside of strings before parsing.
        boolean string = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '\'') throw new ImportError("JSON Amnezia должен использовать двойные кавычки.");
            else if (c == '{' || c == '[') {
                depth++;
                if (depth > 48) throw new ImportError("Слишком сложная конфигурация Amnezia.");
            } else if (c == '}' || c == ']') depth--;
        }
        try {
            // Parse failures, including a top level that is not an object, are rethrown as
            // ImportError.
            return new JSONObject(value);
        } catch (Exception ex) {
            throw new ImportError("Ссылка Amnezia не содержит корректную конфигурацию JSON.");
        }
    }
}

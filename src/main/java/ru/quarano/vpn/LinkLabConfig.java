package ru.quarano.vpn;

import java.net.URI;

import org.json.JSONObject;

/**
 * The "linkLab" part of a profile: a wss:// server and the network version, 1 for the test
 * network 172.28.99.0/24 or 2 for the cascade that takes all traffic.
 */
final class LinkLabConfig {
    final int version;
    final String url;
    private final Object remarks;

    LinkLabConfig(JSONObject profile) throws Exception {
        JSONObject lab = profile.optJSONObject("linkLab");
        if (lab == null) throw Profiles.bad("Link Lab: нет настроек linkLab.");
        remarks = profile.opt("remarks");
        url = lab.optString("url");
        URI uri;
        try { uri = new URI(url); } catch (Exception e) { throw Profiles.bad("Link Lab: неверный адрес сервера."); }
        if (!"wss".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
            throw Profiles.bad("Link Lab: нужен адрес wss:// с именем сервера.");
        // Without a port, 443 is used, as Profiles.proxy reads it.
        Profiles.endpoint(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort());
        Object value = lab.opt("version");
        version = value instanceof Integer ? (Integer) value : 0;
        if (version != 1 && version != 2) throw Profiles.bad("Link Lab: версия должна быть 1 или 2.");
    }

    /** The profile reduced to what the tunnel needs; the constructor reads it back. */
    JSONObject sanitized() throws Exception {
        return Profiles.obj("remarks", remarks, "linkLab", Profiles.obj("url", url, "version", version));
    }
}

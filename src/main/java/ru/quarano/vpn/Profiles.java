package ru.quarano.vpn;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.amnezia.awg.config.InetEndpoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and profiles pass between them as org.json objects.
 */
public final class Profiles {
	/**
	 * Outbound protocols that proxy accepts from a profile's outbounds list; amneziawg and linklab
	 * outbounds are built by proxy itself instead.
	 */
	static final Set<String> PROTOCOLS = Set.of("vless", "vmess", "trojan", "shadowsocks", "wireguard");

	/** Builds a JSONObject from alternating key/value arguments. */
	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject out = new JSONObject();
		// Arguments must alternate String key and value, so obj("a", 1, "b", 2) gives
		// {"a":1,"b":2}. An odd count fails at kv[i + 1], and a non-String key throws
		// ClassCastException.
		for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
		return out;
	}

	/**
	 * Varargs become the array's elements, so arr(x) is a one-element array holding x.
	 */
	static JSONArray arr(Object... values) { return new JSONArray(Arrays.asList(values)); }

	/**
	 * '+' is escaped first so URLDecoder keeps it as a literal plus instead of a space, which
	 * matters for base64 passwords: "a+b%20c" decodes to "a+b c". UTF-8 is always supported, so
	 * the catch cannot run.
	 */
	static String decode(String v) { try { return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"); } catch (UnsupportedEncodingException e) { throw new AssertionError(e); } }

	/**
	 * Maps the URL-safe alphabet back to the standard one and strips whitespace so wrapped
	 * subscription bodies decode; padding is optional for this decoder. Invalid input throws
	 * IllegalArgumentException.
	 */
	static String base64(String v) { return new String(Base64.getDecoder().decode(v.replace('-', '+').replace('_', '/').replaceAll("\\s", "")), StandardCharsets.UTF_8); }

	static Exception bad(String reason) { return new Exception(reason); }

	/**
	 * Throws on oversize input, unknown format, a server count outside 1–256, or any element
	 * failing validate.
	 */
	static JSONArray parse(String source) throws Exception {
		// The size is measured in UTF-8 bytes of the raw text, before clean runs.
		if (source.getBytes(StandardCharsets.UTF_8).length > AmneziaProfile.MAXIMUM_BYTES) throw bad("Профиль больше 4 МБ.");
		String input = AmneziaProfile.clean(source);
		if (input.regionMatches(true, 0, "vpn://", 0, 6)) return AmneziaProfile.importVpn(input);
		if (AmneziaProfile.isConf(input))
			return arr(AmneziaProfile.isAwg(input) ? AmneziaProfile.profile(input, "AmneziaWG") : wg(input));
		// Only text without a JSON opener or a "://" separator is treated as a base64
		// subscription. The decoded text then goes through the same array, object or link-lines
		// checks below.
		if (!input.startsWith("{") && !input.startsWith("[") && !input.contains("://")) {
			try { input = base64(input).trim(); } catch (IllegalArgumentException e) { throw bad("Ожидается подписка, JSON или WG-конфиг."); }
		}
		JSONArray result;
		if (input.startsWith("[")) result = new JSONArray(input);
		else if (input.startsWith("{")) result = arr(new JSONObject(input));
		else {
			result = new JSONArray();
			// \R splits on any line break, including CRLF. Blank lines are skipped, and one bad
			// link fails the whole import.
			for (String line : input.split("\\R")) if (!line.isBlank()) result.put(link(line.trim()));
		}
		if (result.length() == 0 || result.length() > 256) throw bad("В подписке должно быть 1–256 серверов.");
		// getJSONObject throws if a JSON array element is not an object.
		for (int i = 0; i < result.length(); i++) validate(result.getJSONObject(i));
		return result;
	}

	/** Returns the outbound that carries the tunnel for a stored profile. */
	static JSONObject proxy(JSONObject source) throws Exception {
		if (source.has("amneziaWG")) {
			InetEndpoint endpoint = AmneziaProfile.config(source).getPeers().get(0).getEndpoint().get();
			return obj("protocol", "amneziawg", "settings", obj("servers", arr(
				obj("address", endpoint.getHost(), "port", endpoint.getPort()))));
		}
		if (source.has("linkLab")) {
			LinkLabConfig lab = new LinkLabConfig(source);
			URI uri = new URI(lab.url);
			// A URI without an explicit port reports -1, so 443 is assumed to match the TLS
			// WebSocket stream.
			return obj("protocol", "linklab", "settings", obj("servers", arr(obj("address", uri.getHost(), "port", uri.getPort() == -1 ? 443 : uri.getPort()))),
				"streamSettings", obj("network", "ws", "security", "tls"));
		}
		JSONArray outbounds = source.optJSONArray("outbounds");
		// The first outbound with a supported protocol wins, so non-proxy outbounds listed before
		// it are skipped.
		if (outbounds != null) for (int i = 0; i < outbounds.length(); i++)
			if (PROTOCOLS.contains(outbounds.getJSONObject(i).optString("protocol"))) return outbounds.getJSONObject(i);
		throw bad("Нет поддерживаемого подключения.");
	}

	static void validate(JSONObject proxy) throws Exception {
		// For these two formats, constructing the parser is the check: it throws on a bad profile.
		if (proxy.has("amneziaWG")) { AmneziaProfile.config(proxy); return; }
		if (proxy.has("linkLab")) { new LinkLabConfig(proxy); return; }
		// Missing keys throw JSONException from the getters, which also rejects the profile.
		JSONObject p = proxy(proxy), s = p.getJSONObject("settings"); String protocol = p.getString("protocol");
		if (protocol.equals("wireguard")) {
			key(s.getString("secretKey"));
			if (s.getJSONArray("address").length() == 0 || s.getJSONArray("peers").length() == 0) throw bad("WG: нужны Address и Peer.");
			for (int i = 0, c = s.getJSONArray("peers").length(); i < c; i++) {
				JSONObject peer = s.getJSONArray("peers").getJSONObject(i);
				key(peer.getString("publicKey"));
				if (peer.has("preSharedKey")) key(peer.getString("preSharedKey"));
				URI e = new URI("udp://" + peer.getString("endpoint")); endpoint(e.getHost(), e.getPort());
			}
		} else {
			// VLESS and VMess keep servers under vnext, the others under servers. Only the first
			// server is checked.
			JSONObject server = s.getJSONArray(protocol.equals("vless") || protocol.equals("vmess") ? "vnext" : "servers").getJSONObject(0);
			endpoint(server.getString("address"), server.getInt("port"));
			if (protocol.equals("vless") || protocol.equals("vmess")) {
				JSONArray users = server.getJSONArray("users"); if (users.length() == 0) throw bad("Нет пользователя.");
				// UUID.fromString throws IllegalArgumentException for any id that is not in UUID
				// form.
				for (int i = 0; i < users.length(); i++) UUID.fromString(users.getJSONObject(i).getString("id"));
			} else if (server.getString("password").isEmpty()) throw bad("Нет пароля.");
		}
		JSONObject stream = p.optJSONObject("streamSettings");
		if (stream != null) {
			// A missing network counts as tcp.
			if (!Set.of("tcp", "raw", "ws", "grpc", "xhttp", "splithttp").contains(stream.optString("network", "tcp"))) throw bad("Этот транспорт пока не поддерживается.");
			String security = stream.optString("security", "none"); if (!Set.of("none", "tls", "reality").contains(security)) throw bad("Неизвестный тип защиты.");
			// allowInsecure is rejected only when it is present and true.
			if (security.equals("tls") && stream.optJSONObject("tlsSettings") != null && stream.getJSONObject("tlsSettings").optBoolean("allowInsecure")) throw bad("Проверка сертификата TLS должна быть включена.");
			if (security.equals("reality")) {
				JSONObject r = stream.getJSONObject("realitySettings");
				// Either publicKey or password is accepted as the REALITY key, and serverName must
				// also be non-empty.
				if (r.optString("publicKey", r.optString("password")).isEmpty() || r.optString("serverName").isEmpty()) throw bad("REALITY: отсутствует ключ или SNI.");
			}
		}
	}

	/**
	 * Each WireGuard key must decode from standard base64 to exactly 32 bytes, which is 44
	 * characters with padding. Malformed base64 throws IllegalArgumentException.
	 */
	static void key(String value) throws Exception { if (Base64.getDecoder().decode(value).length != 32) throw bad("WG: ключ должен содержать 32 байта."); }

	/**
	 * URI reports a null host when it cannot parse one and port -1 when none is given, so every
	 * link needs an explicit port.
	 */
	static void endpoint(String host, int port) throws Exception { if (host == null || host.isEmpty() || port < 1 || port > 65_535) throw bad("Неверный адрес/порт сервера."); }

	static JSONObject link(String line) throws Exception {
		if (line.startsWith("vmess://")) {
			// The VMess payload is base64-encoded JSON; add, port and id are required through
			// getString.
			JSONObject v = new JSONObject(base64(line.substring(8)));
			String net = v.optString("net", "tcp");
			// tlsSettings is attached even when security is none, with the SNI defaulting to the
			// server address.
			JSONObject stream = obj("network", net, "security", v.optString("tls").equals("tls") ? "tls" : "none", "tlsSettings", obj("serverName", v.optString("sni", v.getString("add")), "allowInsecure", false));
			if (net.equals("ws")) stream.put("wsSettings", obj("path", v.optString("path", "/"), "headers", obj("Host", v.optString("host", v.getString("add")))));
			if (net.equals("grpc")) stream.put("grpcSettings", obj("serviceName", v.optString("path")));
			return make("vmess", obj("vnext", arr(obj("address", v.getString("add"), "port", Integer.parseInt(v.getString("port")),
				"users", arr(obj("id", v.getString("id"), "security", v.optString("scy", "auto"), "alterId", v.optInt("aid")))))), stream, v.optString("ps", v.getString("add")));
		}
		// The endpoint is checked before the scheme, so an unknown scheme with no port fails with
		// the address error.
		URI uri = new URI(line); String scheme = uri.getScheme(), host = uri.getHost(); int port = uri.getPort(); endpoint(host, port);
		// Each raw query pair is split on the first '=' and decoded separately. A key without '='
		// maps to "", and a repeated key keeps its last value.
		Map<String,String> query = new HashMap<>(); if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) { String[] kv = part.split("=", 2); query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""); }
		// The user info carries the UUID for vless, the password for trojan, and the cipher and
		// password for ss. The fragment is the display name, falling back to the host.
		String name = uri.getRawFragment() == null ? host : decode(uri.getRawFragment()), user = uri.getRawUserInfo() == null ? "" : decode(uri.getRawUserInfo());
		if ("ss".equals(scheme)) {
			if (query.containsKey("plugin")) throw bad("Shadowsocks-плагин пока не поддерживается.");
			// SIP002 user info is either plain "aes-128-gcm:secret" or the base64 of it. Splitting
			// with limit 2 keeps any colons inside the password.
			String decoded = user.contains(":") ? user : base64(user); String[] a = decoded.split(":", 2); if (a.length != 2) throw bad("Shadowsocks: нужны шифр и пароль (SIP002).");
			return make("shadowsocks", obj("servers", arr(obj("address", host, "port", port, "method", a[0], "password", a[1]))), obj(), name);
		}
		if (!"vless".equals(scheme) && !"trojan".equals(scheme)) throw bad("Неизвестная схема ссылки.");
		String type = query.getOrDefault("type", "tcp");
		// Trojan defaults to tls and VLESS to none when the link gives no security.
		JSONObject stream = obj("network", type, "security", query.getOrDefault("security", scheme.equals("trojan") ? "tls" : "none"));
		if (stream.getString("security").equals("tls")) stream.put("tlsSettings", obj("serverName", query.getOrDefault("sni", host), "fingerprint", query.getOrDefault("fp", "chrome"), "allowInsecure", false));
		// Missing pbk or sni become empty strings here, which validate then rejects.
		if (stream.getString("security").equals("reality")) stream.put("realitySettings", obj("serverName", query.getOrDefault("sni", ""), "publicKey", query.getOrDefault("pbk", ""), "shortId", query.getOrDefault("sid", ""), "fingerprint", query.getOrDefault("fp", "chrome"), "spiderX", query.getOrDefault("spx", "/")));
		if (type.equals("ws")) stream.put("wsSettings", obj("path", query.getOrDefault("path", "/"), "headers", obj("Host", query.getOrDefault("host", host))));
		// multiMode is true only for mode=multi.
		if (type.equals("grpc")) stream.put("grpcSettings", obj("serviceName", query.getOrDefault("serviceName", ""), "multiMode", "multi".equals(query.get("mode"))));
		if (type.equals("xhttp") || type.equals("splithttp")) {
			JSONObject xhttp = obj("host", query.getOrDefault("host", host), "path", query.getOrDefault("path", "/"), "mode", query.getOrDefault("mode", "auto"));
			// extra must hold a JSON object, otherwise JSONException aborts the link.
			if (query.containsKey("extra")) xhttp.put("extra", new JSONObject(query.get("extra")));
			stream.put("xhttpSettings", xhttp);
		}
		JSONObject settings = scheme.equals("vless") ? obj("vnext", arr(obj("address", host, "port", port, "users", arr(obj("id", user, "encryption", query.getOrDefault("encryption", "none"), "flow", query.getOrDefault("flow", ""))))))
			: obj("servers", arr(obj("address", host, "port", port, "password", user)));
		return make(scheme, settings, stream, name);
	}

	/** Wraps one proxy outbound into a profile with its display name. */
	static JSONObject make(String protocol, JSONObject settings, JSONObject stream, String name) throws JSONException {
		// The outbound is tagged proxy, but proxy() later finds it by protocol, not by tag.
		return obj("remarks", name, "outbounds", arr(obj("tag", "proxy", "protocol", protocol, "settings", settings, "streamSettings", stream)));
	}

	static JSONArray list(String value) {
		return new JSONArray(Arrays.stream(value.split(",")).map(String::trim).filter(item -> !item.isEmpty()).toList());
	}

	static JSONObject wg(String text) throws Exception {
		// interfaceSection and current track whether a line belongs to [Interface] or to the
		// latest [Peer]. A key before any header fails as an unknown Peer parameter.
		Map<String,String> iface = new HashMap<>(); JSONArray peers = new JSONArray(); JSONObject current = null; boolean interfaceSection = false;
		// Maps WireGuard config keys to the peer field names validate and the runtime expect.
		Map<String,String> map = Map.of("PublicKey", "publicKey", "PresharedKey", "preSharedKey", "Endpoint", "endpoint",
			"AllowedIPs", "allowedIPs", "PersistentKeepalive", "keepAlive");
		for (String line : text.split("\\R")) {
			// Text after '#' is dropped as a comment.
			String value = line.split("#", 2)[0].trim(); if (value.isEmpty()) continue;
			if (value.equals("[Interface]")) { interfaceSection = true; continue; }
			if (value.equals("[Peer]")) { current = obj(); peers.put(current); interfaceSection = false; continue; }
			// Splitting on the first '=' keeps base64 padding, so "PublicKey = abc=" gives the
			// value "abc=".
			String[] kv = value.split("=", 2); if (kv.length != 2) throw bad("Некорректная строка WG.");
			String key = kv[0].trim(), raw = kv[1].trim(); Object converted = raw;
			if (interfaceSection) {
				// Any other Interface key is rejected, so AmneziaWG-only parameters cannot slip
				// through as plain WireGuard.
				if (!Set.of("PrivateKey", "Address", "DNS", "MTU", "ListenPort").contains(key)) throw bad("Параметр " + key + " не поддерживается. AWG нельзя подключить как обычный WG.");
				// Address and DNS may be given on several lines, and each line adds to the list.
				iface.merge(key, raw, (earlier, later) -> key.equals("Address") || key.equals("DNS") ? earlier + "," + later : later); continue;
			}
			if (current == null || !map.containsKey(key)) throw bad("Неизвестный параметр Peer.");
			// A non-numeric PersistentKeepalive throws NumberFormatException. Each AllowedIPs line adds
			// to the peer's list.
			if (key.equals("AllowedIPs")) {
				JSONArray earlier = current.optJSONArray("allowedIPs"), ips = list(raw); converted = ips;
				// A later AllowedIPs line appends to the peer's existing array.
				if (earlier != null) { for (int i = 0; i < ips.length(); i++) earlier.put(ips.get(i)); converted = earlier; }
			} else if (key.equals("PersistentKeepalive")) converted = Integer.parseInt(raw);
			current.put(map.get(key), converted);
		}
		// MTU defaults to 1420, must lie in 1280–9000, and a non-numeric value throws
		// NumberFormatException.
		int mtu = Integer.parseInt(iface.getOrDefault("MTU", "1420")); if (mtu < 1280 || mtu > 9000) throw bad("MTU: 1280–9000.");
		// A missing PrivateKey becomes "", which decodes to 0 bytes and fails key(). A missing
		// Address becomes an empty list, which validate rejects.
		JSONObject out = make("wireguard", obj("secretKey", iface.getOrDefault("PrivateKey", ""), "address", list(iface.getOrDefault("Address", "")),
			"peers", peers, "mtu", mtu, "noKernelTun", true), obj(), "WireGuard");
		// DNS is stored at the profile's top level, beside outbounds; compile reads it back only
		// for wireguard.
		if (iface.containsKey("DNS")) out.put("dns", obj("servers", list(iface.get("DNS"))));
		// Validation requires at least one peer, 32-byte keys and a valid endpoint for each peer.
		validate(out); return out;
	}

	/** Builds the runtime configuration for a stored profile. */
	static String compile(String sanitizedProfile) throws Exception {
		JSONObject profile = new JSONObject(sanitizedProfile);
		if (profile.has("amneziaWG"))
			return AmneziaProfile.profile(profile.getJSONObject("amneziaWG").getString("config"),
				profile.optString("remarks", "AmneziaWG")).toString();
		// A Link Lab profile compiles to its sanitized form rather than to the config built below.
		if (profile.has("linkLab")) return new LinkLabConfig(profile).sanitized().toString();
		validate(profile);
		// The tag is forced to proxy so the routing rule below always matches this outbound.
		JSONObject proxy = proxy(profile); proxy.put("tag", "proxy");
		if (proxy.getString("protocol").equals("wireguard")) {
			JSONObject wg = proxy.getJSONObject("settings");
			JSONArray fixed = new JSONArray();
			for (int i = 0; i < wg.getJSONArray("address").length(); i++) {
				String[] parts = wg.getJSONArray("address").getString(i).split("/", -1);
				String ip = parts[0];
				int maxPrefix = ip.contains(":") ? 128 : 32;
				if (parts.length > 2 || parts.length == 2 &&
					(Integer.parseInt(parts[1]) < 0 || Integer.parseInt(parts[1]) > maxPrefix))
					throw bad("WG: неверная маска Address.");
				fixed.put(ip + "/" + maxPrefix);
			}
			wg.put("address", fixed);
		}
		if (proxy.getString("protocol").equals("vless")) {
			JSONArray v = proxy.getJSONObject("settings").getJSONArray("vnext");
			JSONArray users = v.getJSONObject(0).getJSONArray("users");
			// A missing or empty encryption is set to none.
			for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).optString("encryption").isEmpty()) users.getJSONObject(i).put("encryption", "none");
		}
		// Only WireGuard profiles carry their own DNS; every other profile gets the two fixed
		// public resolvers.
		JSONObject dns = proxy.getString("protocol").equals("wireguard") ? profile.optJSONObject("dns") : null;
		// Logging is off, one tun inbound uses MTU 1360, and all TCP and UDP traffic goes to the
		// proxy outbound.
		return obj("log", obj("loglevel", "none"), "inbounds", arr(obj("tag", "in_proxy", "protocol", "tun", "settings", obj("name", "quarano", "mtu", 1360))),
			"outbounds", arr(proxy), "dns", dns == null ? obj("servers", arr("1.1.1.1", "8.8.8.8")) : dns,
			"routing", obj("rules", arr(obj("type", "field", "network", "tcp,udp", "outboundTag", "proxy")))).toString();
	}

	static String connectionTitle(JSONObject source) {
		// Strips leading numbering such as "3. " or "12) ". For "2) Amsterdam VLESS Reality", this
		// step gives "Amsterdam VLESS Reality" and the next gives "Amsterdam".
		String name = source.optString("remarks", "Сервер").replaceFirst("^\\s*\\d+[.)]\\s*", "");
		// Case-insensitively removes a trailing transport label, optionally preceded by a protocol
		// name. At least one space must come before it.
		name = name.replaceFirst("(?i)\\s+(?:(?:VLESS|VMess|Trojan|Shadowsocks)\\s+)?(?:Reality(?:-happ)?|xHTTP(?:\\s*\\+?\\s*TLS)?|gRPC(?:\\s*\\+?\\s*TLS)?|TCP(?:\\s*\\+?\\s*TLS)?|WebSocket(?:\\s*\\+?\\s*TLS)?)\\s*$", "");
		// If stripping leaves nothing, the untouched remarks are returned.
		return name.isEmpty() ? source.optString("remarks", "Сервер") : name;
	}

	static String variantTitle(JSONObject source) throws Exception {
		JSONObject p = proxy(source), stream = p.optJSONObject("streamSettings"); String protocol = p.getString("protocol");
		if (protocol.equals("wireguard")) return "WireGuard · UDP";
		if (protocol.equals("amneziawg")) return "AmneziaWG · UDP";
		if (protocol.equals("linklab")) return "Link Lab · WebSocket + TLS · тест";
		// An ss link stores an empty stream object, so it yields "SHADOWSOCKS · tcp · none", while
		// a profile without streamSettings yields "SHADOWSOCKS · TCP".
		return protocol.toUpperCase(Locale.ROOT) + " · " + (stream == null ? "TCP" : stream.optString("network", "tcp")) + (stream == null ? "" : " · " + stream.optString("security", "none"));
	}

	/** Groups variants of one server by endpoint and cleaned-up title. */
	static String connectionKey(JSONObject source) throws Exception {
		JSONObject p = proxy(source), s = p.getJSONObject("settings"); String protocol = p.getString("protocol");
		// WireGuard uses the first peer's "host:port" string, while the others use the first
		// server's address alone, so variants on different ports group together. AmneziaWG and
		// Link Lab profiles take the servers path through their built outbounds.
		String endpoint = protocol.equals("wireguard") ? s.getJSONArray("peers").getJSONObject(0).getString("endpoint")
			: s.getJSONArray(protocol.equals("vless") || protocol.equals("vmess") ? "vnext" : "servers").getJSONObject(0).getString("address");
		// Both parts are lowercased and joined by '|', so the key ignores case.
		return (endpoint.toLowerCase(Locale.ROOT) + "|" + connectionTitle(source).toLowerCase(Locale.ROOT));
	}

}

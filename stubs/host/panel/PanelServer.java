/*
 * Serves the login API and OpenVPN profile text over HTTPS on a loopback port. Both are built from
 * the JSON data file, which tests may edit between requests, and the login reply is encrypted with
 * the static encrypt helper.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the VPN panel, the HTTPS API that HttpService calls and that can't be had here. It
 * serves TLS on loopback from a keystore, reads accounts, services, OpenVPN profiles and settings
 * from a data file, answers each login with the account's Status (Wrong, Locked, Expired or OK),
 * its expiry date and days left, the services and the settings, encrypted as
 * HttpService.EncryptionInterceptor reads it (Base64 of a fresh IV, the AES/CBC ciphertext and a
 * fresh key), and serves each OpenVPN profile as plain text at its ProfileUrl.
 */
public class PanelServer {
    public static final String API_PATH = "/api/android";
    public final HttpsServer server;
    /** the data file's content; changes to it show in the next answers */
    public final JSONObject data;

    public PanelServer(File dataFile, File keystore, char[] password) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(API_PATH, this::login);
        server.createContext("/profiles/", exchange -> {
            // The full request path is the key into Profiles, so the data file must list profiles
            // under /profiles/ paths.
            String profile = data.optJSONObject("Profiles").optString(exchange.getRequestURI().getPath(), null);
            reply(exchange, profile == null ? 404 : 200, profile == null ? "Not found" : profile);
        });
        server.start();
    }

    /** what HttpService.setApiUrl takes to reach this panel */
    public String apiUrl() {
        return "://localhost:" + server.getAddress().getPort() + API_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            JSONObject reply = new JSONObject();
            reply.put("User", user(query.get("username"), query.get("password")));
            reply.put("Services", services("https://localhost:" + server.getAddress().getPort()));
            reply.put("Settings", data.getJSONObject("Settings"));
            reply(exchange, 200, encrypt(reply.toString()));
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    private JSONObject user(String username, String password) throws Exception {
        JSONObject user = new JSONObject();
        JSONArray accounts = data.getJSONArray("Accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("Username").equals(username))
                continue;
            if (!account.getString("Password").equals(password))
                break;
            LocalDate expiry = LocalDate.parse(account.getString("ExpireDate"));
            long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
            // Locked wins over Expired; for a past expiry, ExpireAt is clamped to 0.
            user.put("Status", account.getBoolean("Locked") ? "Locked" : daysLeft < 0 ? "Expired" : "OK");
            user.put("ExpireDate", expiry.toString());
            user.put("ExpireAt", Math.max(0, daysLeft));
            return user;
        }
        return user.put("Status", "Wrong");
    }

    // the services with each ProfileUrl made absolute on this panel
    private JSONObject services(String base) throws Exception {
        JSONObject services = new JSONObject(data.getJSONObject("Services").toString());
        for (Iterator<String> names = services.keys(); names.hasNext(); ) {
            JSONObject countries = services.getJSONObject(names.next());
            for (Iterator<String> codes = countries.keys(); codes.hasNext(); ) {
                JSONArray servers = countries.getJSONArray(codes.next());
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    if (server.has("ProfileUrl") && server.getString("ProfileUrl").startsWith("/"))
                        server.put("ProfileUrl", base + server.getString("ProfileUrl"));
                }
            }
        }
        return services;
    }

    public static String encrypt(String text) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        random.nextBytes(iv);
        random.nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + data.length + key.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(data, 0, all, 16, data.length);
        System.arraycopy(key, 0, all, 16 + data.length, 16);
        return Base64.getEncoder().encodeToString(all);
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Client of the mobile tasks API: one script, an action in the query string, JSON both ways and
 * the account's token as a bearer header. Every parsed answer goes to Trial and S.warn; a failure
 * throws ApiException with the server's error text. Network errors are left to the callers.
 */
package fr.ixtedor.tasks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Appels à l'API mobile. */
final class Api {

    private final String url;
    private final String token;

    Api(Prefs p) {
        this(p.apiUrl(), p.token());
    }

    /** token null = appel sans compte (appairage, version). */
    Api(String url, String token) {
        this.url = url;
        this.token = token;
    }

    JSONObject get(String action) throws Exception {
        return call(action, null);
    }

    JSONObject post(String action, JSONObject body) throws Exception {
        return call(action, body);
    }

    /** Échange un code d'appairage contre un jeton pbt_. */
    JSONObject pair(String code, String device) throws Exception {
        JSONObject b = new JSONObject();
        b.put("code", code);
        b.put("device", device);
        return post("pair", b);
    }

    JSONObject ping() throws Exception {
        return get("ping");
    }

    /** GET without a body, POST with one. */
    private JSONObject call(String action, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?action="
                + URLEncoder.encode(action, "UTF-8")).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject j;
            try {
                j = new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiException(code, S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")", null);
            }
            boolean ok = code / 100 == 2 && j.optBoolean("success", false);
            Trial.onResponse(code, j, ok);
            S.warn(j);
            if (!ok) {
                String msg = j.optString("error", "").trim();
                if (msg.isEmpty()) msg = code == 403 ? S.t(R.string.s_acces_refuse_par_le_serveur)
                        : S.t(R.string.s_erreur_http) + code;
                throw new ApiException(code, msg, j);
            }
            return j;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }

    /** Refus du serveur : code HTTP, message pour l'utilisateur, réponse JSON (null si illisible). */
    static class ApiException extends Exception {
        final int code;
        final JSONObject body;

        ApiException(int code, String message, JSONObject body) {
            super(message);
            this.code = code;
            this.body = body;
        }
    }
}

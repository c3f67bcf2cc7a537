/*
 * Remembers the last app object (version, url) that the server announced, in its own
 * SharedPreferences file, and tells whether that version is newer than the installed one.
 * AutoUpdate listens to this file to keep its banner in step.
 */
package fr.ixtedor.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Dernière version annoncée par le serveur. */
final class Updates {

    private Updates() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_updates", Context.MODE_PRIVATE);
    }

    /** app = {version, url} d'une réponse ping ou version ; null ignoré. */
    static void store(Context c, JSONObject app) {
        if (app == null) return;
        prefs(c).edit().putString("version", app.optString("version"))
                .putString("url", app.optString("url")).apply();
    }

    static String url(Context c) {
        return prefs(c).getString("url", "");
    }

    /** La version annoncée si elle dépasse la version installée, sinon null. */
    static String newerVersion(Context c) {
        String v = prefs(c).getString("version", "");
        try {
            String mine = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return compare(v, mine) > 0 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Compare nombre à nombre : 1.18.10 > 1.18.9 ; une partie absente vaut 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] p, int i) {
        String digits = i < p.length ? p[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

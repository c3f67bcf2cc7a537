package fr.ixtedor.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

/** The host side of a run: the stand-in server of stubs/, the keystore stand-in, a signed-in account. */
final class Host {
    static final String CAMILLE = "pbt_camille_seed_token_0001";
    static final String JULIEN = "pbt_julien_seed_token_0002";

    private static Process server;

    private Host() {}

    /** A fresh stand-in server (state from the seed) and the keystore stand-in. */
    static void start(String... args) throws Exception {
        stop();
        host.KeystoreStandIn.install();
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/server.py", "--port", "0"));
        Collections.addAll(cmd, args);
        server = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("ready ")) throw new IllegalStateException("stand-in server: " + line);
        System.setProperty("ixtedor.server", "http://127.0.0.1:" + line.substring(6).trim());
    }

    static void stop() {
        // The app's worker threads finish against this server first, so that none lands in a later test.
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (t != Thread.currentThread() && java.util.Arrays.stream(stack)
                    .anyMatch(f -> f.getClassName().startsWith("fr.ixtedor.tasks."))) {
                try { t.join(10_000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        });
        if (server != null) server.destroy();
        server = null;
    }

    /**
     * Sets the device's zone so that it is now 0:30 on a day whose clocks go back an hour at 2:00,
     * a day of 25 hours, and returns that day. The caller restores the zone.
     */
    static LocalDate clocksGoBackToday() {
        long now = System.currentTimeMillis(), day = 86_400_000L, hour = 3_600_000L;
        int raw = (int) (Math.floorMod(-hour / 2 - now + 12 * hour, day) - 12 * hour);
        LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(now + raw + hour, day));
        LocalDate start = today.minusMonths(3);
        TimeZone.setDefault(new SimpleTimeZone(raw, "T", start.getMonthValue() - 1, 1, 0, (int) (2 * hour),
                today.getMonthValue() - 1, today.getDayOfMonth(), 0, (int) (2 * hour)));
        return today;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as SettingsActivity leaves it after a successful test: token, name, share options. */
    static Prefs signIn(String token, String name, String... shares) {
        Prefs p = new Prefs(app());
        p.setToken(token);
        p.setAccountName(name);
        p.setShareOptions(new java.util.HashSet<>(List.of(shares)));
        return p;
    }

    /** Runs the main looper until cond holds, letting worker threads finish their network calls. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Every text shown in the view tree, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first visible view whose text is s. */
    static TextView find(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && s.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first shown view of class c under v. */
    static <T extends View> T first(View v, Class<T> c) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The signed-in account's server copy of the item of list_<list> whose key is value; null if none. */
    static JSONObject server(String list, String key, Object value) {
        try {
            JSONArray a = new Api(new Prefs(app())).get("list_" + list).getJSONArray(list);
            for (int i = 0; i < a.length(); i++)
                if (String.valueOf(value).equals(a.getJSONObject(i).optString(key))) return a.getJSONObject(i);
            return null;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static boolean shows(Activity a, String s) {
        for (String t : texts(a)) if (t.contains(s)) return true;
        return false;
    }
}

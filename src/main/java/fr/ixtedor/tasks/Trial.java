/*
 * Keeps the server's trial-expired verdict in a private SharedPreferences file and makes widgets
 * and screens follow it. API responses go to onResponse, which does nothing until init has stored
 * the application context. A change of verdict re-broadcasts an update to every placed widget of
 * this package, then re-checks the banner on the main thread. Providers paint through push, which
 * substitutes the trial view while expired, and wrap adds a banner to an activity's layout.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Tracks whether the server has reported the trial as expired.
 *
 * <p>While it is, widgets paint {@code pbw_trial} and activities wrapped by {@link #wrap} show a
 * banner. The verdict arrives as {@code 403 trial_expired} on any call and is lifted by a later
 * successful one.
 *
 * <p>Held in {@code SharedPreferences} rather than memory, so every component reads the same
 * verdict.
 */
final class Trial {

    /** Fallback upgrade page when none has been saved, or the saved one is not trusted. */
    static final String DEFAULT_URL = "https://ixtedor.example/subscriptions.php";

    /**
     * Set by init; until then onResponse ignores every response and refreshBanner does nothing.
     */
    private static Context app;
    /** Weak, so a banner on a screen nobody is looking at cannot be kept alive by us. */
    private static WeakReference<LinearLayout> bannerRef;

    private Trial() { }

    static void init(Context c) {
        // Falls back to the given context when it has no application context.
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_trial", Context.MODE_PRIVATE);
    }

    static boolean expired(Context c) {
        return sp(c).getBoolean("trial_expired", false);
    }

    static String url(Context c) {
        String u = sp(c).getString("upgrade_url", DEFAULT_URL);
        // A url outside the app's own site is never opened from here, however it got there.
        return u != null && u.startsWith("https://ixtedor.example/") ? u : DEFAULT_URL;
    }

    /** Called with API responses: a 403 trial_expired sets the flag, a later success clears it. */
    static void onResponse(int code, JSONObject j, boolean ok) {
        // A null body cannot carry the error code, so the verdict stays as it is.
        if (app == null || j == null) return;
        boolean was = expired(app);
        if (code == 403 && "trial_expired".equals(j.optString("code"))) {
            // The upgrade url is stored as the server sent it; url() checks it when it is read.
            sp(app).edit().putBoolean("trial_expired", true)
                    .putString("upgrade_url", j.optString("upgrade_url", DEFAULT_URL)).apply();
            // Repaints only on the transition, so repeated 403s do not flood widgets with updates.
            if (!was) changed();
        } else if (ok && was && code < 400 && j.optBoolean("success", false)) {
            sp(app).edit().putBoolean("trial_expired", false).remove("upgrade_url").apply();
            changed();
        }
    }

    /** Repaint whatever can be asked to repaint. A widget that is not placed anywhere stays put. */
    private static void changed() {
        Context c = app;
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            // Covers every widget provider in this package; each gets ACTION_APPWIDGET_UPDATE with
            // its own placed ids, which reaches its onUpdate.
            for (AppWidgetProviderInfo info : mgr.getInstalledProvidersForPackage(c.getPackageName(), null)) {
                int[] ids = mgr.getAppWidgetIds(info.provider);
                if (ids == null || ids.length == 0) continue;
                c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        } catch (Exception ignored) { }
        // The banner is a View, so its visibility is changed on the main looper whatever thread
        // delivered the response.
        new Handler(Looper.getMainLooper()).post(Trial::refreshBanner);
    }

    /** Push a widget's update, or the trial view instead while the trial is expired. */
    static void push(Context c, AppWidgetManager mgr, int id, RemoteViews normal) {
        // Every widget paint goes through here, so providers need no trial check of their own; the
        // normal views are built but not shown while expired.
        mgr.updateAppWidget(id, expired(c) ? view(c, id) : normal);
    }

    /** The expired-trial widget: a tap opens the upgrade page. */
    static RemoteViews view(Context c, int id) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.pbw_trial);
        rv.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
        rv.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_open));
        // Request code id + 7000 gives each widget its own trial PendingIntent.
        rv.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(c, id + 7000,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url(c))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return rv;
    }

    private static int dp(Context c, int d) {
        // Converts dp to whole pixels for the display density; 14dp at density 2.75 is 38.5,
        // rounded to 39.
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }

    /** Puts the trial banner above an activity's content; hidden while the trial is not expired. */
    static View wrap(Activity a, View content) {
        // Vertical column: the banner on top at its natural height, the content below with weight
        // 1 so it fills the rest.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout banner = new LinearLayout(a);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(Color.parseColor("#FEF3C7"));
        banner.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));

        TextView title = new TextView(a);
        title.setText(S.t(R.string.trial_expired));
        title.setTextColor(Color.parseColor("#78350F"));
        title.setTextSize(14);
        title.setTypeface(null, Typeface.BOLD);

        TextView sub = new TextView(a);
        sub.setText(S.t(R.string.trial_needs));
        sub.setTextColor(Color.parseColor("#92400E"));
        sub.setTextSize(12);

        Button open = new Button(a);
        open.setText(S.t(R.string.trial_open));
        open.setAllCaps(false);
        // A failure to start the viewer, such as no app handling the link, is swallowed so the tap
        // cannot crash the screen.
        open.setOnClickListener(v -> { try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url(a))));
        } catch (Exception ignored) { } });

        banner.addView(title);
        banner.addView(sub);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 6);
        banner.addView(open, lp);
        // Initial visibility comes from the stored flag; later changes arrive through
        // refreshBanner.
        banner.setVisibility(expired(a) ? View.VISIBLE : View.GONE);
        // Only the most recently wrapped banner is tracked; banners on earlier screens keep
        // whatever visibility they had.
        bannerRef = new WeakReference<>(banner);

        col.addView(banner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return col;
    }

    /**
     * Re-reads the flag and shows or hides the last wrapped banner; does nothing if that banner
     * has been collected or init was never called.
     */
    static void refreshBanner() {
        LinearLayout l = bannerRef == null ? null : bannerRef.get();
        if (l == null || app == null) return;
        l.setVisibility(expired(app) ? View.VISIBLE : View.GONE);
    }
}

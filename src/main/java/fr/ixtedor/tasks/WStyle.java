/*
 * Per-widget settings and look. The settings (list shown, header tap action, theme, background
 * transparency) live in one private SharedPreferences file, keyed by widget id; forget drops a
 * removed widget's keys. of resolves the theme (auto follows the system's night mode) into colours
 * and the pbw_* drawables, and the instance methods apply them to a widget's RemoteViews.
 */
package fr.ixtedor.tasks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Réglages et apparence d'un widget. */
final class WStyle {

    /** Thèmes enregistrés ; AUTO suit le mode nuit du système. */
    static final int AUTO = 0, LIGHT = 1, DARK = 2, ANTH = 3;

    int text, muted, accent, warn, onButton;
    int frame, chip, button;

    private WStyle() { }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_widgets", Context.MODE_PRIVATE);
    }

    /** 0 = toutes les tâches du jour, sinon l'id du projet affiché. */
    static long element(Context c, int id, long def) { return sp(c).getLong("element_" + id, def); }
    /** Toucher de l'en-tête : 0 ouvrir l'app, 1 ajout rapide, 2 actualiser. */
    static int click(Context c, int id) { return sp(c).getInt("click_" + id, 0); }
    static int theme(Context c, int id) { return sp(c).getInt("theme_" + id, AUTO); }
    /** Transparence du fond, 0 (opaque) à 9. */
    static int alpha(Context c, int id) { return sp(c).getInt("alpha_" + id, 0); }

    static void save(Context c, int id, long element, int click, int theme, int alpha) {
        sp(c).edit().putLong("element_" + id, element).putInt("click_" + id, click)
                .putInt("theme_" + id, theme).putInt("alpha_" + id, alpha).apply();
    }

    static void forget(Context c, int[] ids) {
        SharedPreferences.Editor e = sp(c).edit();
        for (int id : ids) e.remove("element_" + id).remove("click_" + id).remove("theme_" + id).remove("alpha_" + id);
        e.apply();
    }

    static WStyle of(Context c, int id) {
        int t = theme(c, id);
        if (t == AUTO) {
            int night = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            t = night == Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
        }
        WStyle s = new WStyle();
        int level = alpha(c, id);
        if (t == DARK) {
            s.text = 0xFFF9FAFB; s.muted = 0xFF9CA3AF; s.accent = 0xFFA78BFA; s.warn = 0xFFF87171; s.onButton = 0xFF1F2937;
            s.frame = R.drawable.pbw_bg_dark_0 + level; s.chip = R.drawable.pbw_chip_dark; s.button = R.drawable.pbw_btn_dark;
        } else if (t == ANTH) {
            s.text = 0xFFECEFF1; s.muted = 0xFFA0A4AB; s.accent = 0xFFF59E0B; s.warn = 0xFFFF6B6B; s.onButton = 0xFF2B2D31;
            s.frame = R.drawable.pbw_bg_anth_0 + level; s.chip = R.drawable.pbw_chip_anth; s.button = R.drawable.pbw_btn_anth;
        } else {
            s.text = 0xFF202124; s.muted = 0xFF5F6368; s.accent = 0xFF6D28D9; s.warn = 0xFFC5221F; s.onButton = 0xFFFFFFFF;
            s.frame = R.drawable.pbw_bg_light_0 + level; s.chip = R.drawable.pbw_chip_light; s.button = R.drawable.pbw_btn_light;
        }
        return s;
    }

    /**
     * Densité d'après la taille du widget (dp) : 0 une seule rangée ou colonne, 1 deux rangées,
     * 3 au moins 4 × 4 cellules, 2 sinon (et tant que l'hôte n'a pas donné de taille).
     */
    static int density(Context c, int id) {
        Bundle o = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        int w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        if (w == 0 || h == 0) return 2;
        if (w < 100 || h < 100) return 0;
        if (h < 170) return 1;
        return w >= 250 && h >= 250 ? 3 : 2;
    }

    static void show(RemoteViews rv, int viewId, boolean on) {
        rv.setViewVisibility(viewId, on ? View.VISIBLE : View.GONE);
    }

    static void sizeSp(RemoteViews rv, int viewId, int sp) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sp);
    }

    void frame(RemoteViews rv) { rv.setInt(R.id.pbw_frame, "setBackgroundResource", frame); }

    void texts(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, text); }

    void muteds(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, muted); }

    void accents(RemoteViews rv, int... ids) { for (int id : ids) rv.setTextColor(id, accent); }

    void chips(RemoteViews rv, int... ids) { for (int id : ids) rv.setInt(id, "setBackgroundResource", chip); }

    void buttons(RemoteViews rv, int... ids) {
        for (int id : ids) {
            rv.setInt(id, "setBackgroundResource", button);
            rv.setTextColor(id, onButton);
        }
    }
}

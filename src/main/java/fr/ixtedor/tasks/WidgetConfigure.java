/*
 * The widget's settings screen, built in code. The launcher opens it when the widget is placed
 * (APPWIDGET_CONFIGURE) and the widget's gear opens it through pending. It offers the list shown
 * (every task of the day or one project of the cache), the header tap action, the theme and the
 * background transparency. Saving stores them in WStyle, repaints that widget through
 * TasksWidget.build and Trial.push, and answers RESULT_OK; leaving answers RESULT_CANCELED.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

/** Réglages d'un widget : liste, action au toucher, thème, transparence. */
public class WidgetConfigure extends Activity {

    private int id;
    private long element;
    private int click, theme, alpha;

    /** Ouvre ces réglages pour le widget id (roue dentée du widget). */
    static PendingIntent pending(Context c, int id) {
        return PendingIntent.getActivity(c, id * 10 + 5, new Intent(c, WidgetConfigure.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Quitter sans enregistrer : le lanceur retire le widget qu'il venait de poser.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        element = WStyle.element(this, id, 0L);
        click = WStyle.click(this, id);
        theme = WStyle.theme(this, id);
        alpha = WStyle.alpha(this, id);
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 16);
        root.setPadding(pad, pad, pad, Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        scroll.addView(root);
        root.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 22, 0xFF202124, true));

        // Liste : toutes les tâches du jour, ou un projet du cache.
        List<Model.Project> projects = Store.I.projects;
        String[] lists = new String[projects.size() + 1];
        long[] ids = new long[lists.length];
        lists[0] = S.t(R.string.s_toutes_les_taches_du_jour);
        int chosen = 0;
        for (int i = 0; i < projects.size(); i++) {
            lists[i + 1] = projects.get(i).name;
            ids[i + 1] = projects.get(i).id;
            if (ids[i + 1] == element) chosen = i + 1;
        }
        element = ids[chosen];
        header(root, S.t(R.string.s_liste_affichee));
        root.addView(Ui.text(this, S.t(R.string.s_choisissez_quelle_liste_de_taches), 13, 0xFF5F6368, false));
        choices(root, lists, chosen, i -> element = ids[i]);

        header(root, S.t(R.string.s_action_au_toucher));
        choices(root, new String[]{S.t(R.string.s_ouvrir_l_application),
                S.t(R.string.s_ajouter_directement_une_tache), S.t(R.string.s_actualiser)}, click, i -> click = i);

        // Ordre des thèmes = WStyle.AUTO, LIGHT, DARK, ANTH.
        header(root, S.t(R.string.s_apparence));
        choices(root, new String[]{S.t(R.string.s_auto_clair_sombre_selon_le), S.t(R.string.s_clair),
                S.t(R.string.s_sombre), S.t(R.string.s_anthracite_pro)}, theme, i -> theme = i);

        header(root, S.t(R.string.s_transparence_du_fond));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        SeekBar bar = new SeekBar(this);
        bar.setMax(9);
        bar.setProgress(alpha);
        TextView value = Ui.text(this, alpha * 10 + " %", 14, 0xFF5F6368, true);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                alpha = p;
                value.setText(p * 10 + " %");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(value);
        root.addView(row);

        View save = Ui.button(this, S.t(R.string.s_enregistrer), true);
        save.setOnClickListener(v -> save());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 24);
        root.addView(save, lp);
        setContentView(scroll);
    }

    private void header(LinearLayout root, String title) {
        TextView h = Ui.text(this, title, 16, 0xFF202124, true);
        h.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 4));
        root.addView(h);
    }

    /** Boutons radio ; pick reçoit l'index touché. */
    private void choices(LinearLayout root, String[] labels, int checked, IntConsumer pick) {
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setId(View.generateViewId());
            r.setText(labels[i]);
            r.setTextSize(15);
            final int k = i;
            r.setOnClickListener(v -> pick.accept(k));
            g.addView(r);
            if (i == checked) g.check(r.getId());
        }
        root.addView(g);
    }

    private void save() {
        WStyle.save(this, id, element, click, theme, alpha);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        Trial.push(this, mgr, id, TasksWidget.build(this, id));
        // La liste suit le nouveau filtre.
        mgr.notifyAppWidgetViewDataChanged(id, R.id.w_list);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        finish();
    }
}

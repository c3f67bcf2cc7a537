/*
 * Shows a small dialog-like form, built in code, that creates one task with a title and a due
 * choice of today, tomorrow or none. Without a stored token it shows only a message and no form.
 * save() checks the title, sends the task to the server on a worker thread, stores the task the
 * server returns in Store, and refreshes the widgets. It then switches back to the main thread
 * through handler to toast and close, or to re-enable the button after an error.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Ajout rapide d'une tâche : l'activité se ferme une fois la tâche créée.
 */
public class QuickAddActivity extends Activity {

    /**
     * Bound to the main looper so the worker thread in save() can update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The list index matches dueChoice, so style() can highlight the chip at that position.
     */
    private final List<TextView> chips = new ArrayList<>();
    private EditText title;
    private TextView add;
    private int dueChoice = 0;          // 0 = aujourd'hui, 1 = demain, 2 = sans échéance
    /**
     * Set while a request is in flight, so a second tap or Enter press cannot send a duplicate
     * task.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs p = new Prefs(this);

        // Shows the keyboard on open and resizes the window so the buttons stay above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        root.setBackgroundColor(getColor(R.color.widget_bg));

        root.addView(Ui.text(this, S.t(R.string.s_nouvelle_tache), 18, getColor(R.color.widget_text), true));

        // In this branch title, add and the chips are never created, so no listener can reach
        // save().
        if (!p.hasToken()) {
            TextView t = Ui.text(this, S.t(R.string.s_ouvrez_d_abord_l_application),
                    14, getColor(R.color.widget_muted), false);
            t.setPadding(0, Ui.dp(this, 10), 0, 0);
            root.addView(t);
            setContentView(root);
            return;
        }

        title = Ui.field(this, S.t(R.string.s_ex_appeler_le_plombier), null);
        title.setTextColor(getColor(R.color.widget_text));
        title.setHintTextColor(getColor(R.color.widget_muted));
        title.setBackground(getDrawable(R.drawable.widget_chip));
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action submits like the Add button; returning true consumes the
        // action.
        title.setOnEditorActionListener((v, a, e) -> { save(); return true; });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(this, 12);
        root.addView(title, tp);

        // Choix de l'échéance par des puces.
        LinearLayout chipsRow = new LinearLayout(this);
        chipsRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        String[] labels = {S.t(R.string.s_aujourd_hui), S.t(R.string.s_demain), S.t(R.string.s_sans_date)};
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // The text color 0 is only a placeholder, because style() sets each chip's real
            // colors.
            TextView c = Ui.text(this, labels[i], 14, 0, true);
            c.setGravity(Gravity.CENTER);
            c.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
            // A tap records the index and repaints every chip, so exactly one looks selected.
            c.setOnClickListener(v -> { dueChoice = idx; style(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40));
            lp.rightMargin = Ui.dp(this, 6);
            chipsRow.addView(c, lp);
            chips.add(c);
        }
        root.addView(chipsRow);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 16), 0, 0);
        TextView cancel = Ui.text(this, S.t(R.string.s_annuler), 15, getColor(R.color.widget_muted), true);
        cancel.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        cancel.setOnClickListener(v -> finish());
        row.addView(cancel);

        add = Ui.text(this, S.t(R.string.s_ajouter), 15, getColor(R.color.widget_on_accent), true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(getDrawable(R.drawable.widget_btn));
        add.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        add.setOnClickListener(v -> save());
        row.addView(add, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 42)));
        root.addView(row);

        setContentView(root);
        // Runs after all chips exist, so the default choice, today, is highlighted at start.
        style();
        title.requestFocus();
    }

    private void style() {
        for (int i = 0; i < chips.size(); i++) {
            // The selected chip gets the button background and accent text, and the others get the
            // plain chip look.
            boolean on = i == dueChoice;
            chips.get(i).setBackground(getDrawable(on ? R.drawable.widget_btn : R.drawable.widget_chip));
            chips.get(i).setTextColor(getColor(on ? R.color.widget_on_accent : R.color.widget_text));
        }
    }

    private void save() {
        if (saving) return;
        String t = title.getText().toString().trim();
        // An empty or whitespace-only title shows an inline error and sends nothing.
        if (t.isEmpty()) {
            title.setError(S.t(R.string.s_donnez_un_titre_a_la));
            return;
        }
        saving = true;
        // The ellipsis stands in as a progress sign until the request ends.
        add.setText("…");

        Prefs p = new Prefs(this);
        // The due date is today's calendar day plus dueChoice days. For example, choice 1 gives
        // tomorrow's day, also on a day of 23 or 25 hours, while choice 2 gives no date.
        final String due = dueChoice == 2 ? null
                : LocalDate.parse(Ui.isoDay(System.currentTimeMillis())).plusDays(dueChoice).toString();

        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("title", t);
                // JSONObject.NULL keeps the key with an explicit JSON null, whereas putting a Java
                // null would drop the key.
                data.put("due_date", due == null ? JSONObject.NULL : due);
                data.put("status", "pending");
                // Tâche simple, sans récurrence, au partage par défaut.
                data.put("recurrence_type", "none");
                // share() always yields one of the three allowed values.
                data.put("visibility", p.share());

                JSONObject resp = new Api(p).post("save_task", data);
                Store s = Store.I;
                s.loadCache(this);
                // The task parsed from the server's reply is stored, not the local input. A reply
                // without a task object throws and lands in the generic error branch.
                s.putTask(Model.Task.parse(resp.getJSONObject("task")));
                TasksWidget.updateAll(this);

                handler.post(() -> {
                    Ui.toast(this, S.t(R.string.s_tache_ajoutee));
                    finish();
                });
            } catch (Api.ApiException e) {
                handler.post(() -> { saving = false; add.setText(S.t(R.string.s_ajouter));
                    Ui.toast(this, "✗ " + e.getMessage()); });
            } catch (Exception e) {
                handler.post(() -> { saving = false; add.setText(S.t(R.string.s_ajouter));
                    Ui.toast(this, S.t(R.string.s_hors_connexion_la_tache_n)); });
            }
        }).start();
    }
}

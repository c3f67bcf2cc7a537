/*
 * Edits one task, or creates one, on a screen built in code: title, notes, due day, project (or a
 * new project created on the spot), status of an existing task, repeat rule and sharing. A task
 * shared by someone else opens read-only, with no save or delete. Saving and deleting run on a
 * worker thread and come back through handler: the server's copy goes into Store, the widgets
 * repaint, a toast confirms and the screen closes with RESULT_OK; after an error it stays as typed.
 * The form is compared through the body it would send: leaving with a body that differs from the
 * one it opened with asks first.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Éditeur d'une tâche : création (+), modification, suppression ; lecture seule si partagée. */
public class TaskEditActivity extends Activity {

    private static final String[] KINDS = {"none", "daily", "weekly", "monthly", "yearly"};
    private static final int[] KIND_LABELS = {R.string.s_aucune, R.string.s_chaque_jour,
            R.string.s_chaque_semaine, R.string.s_chaque_mois, R.string.s_chaque_annee};
    private static final String[] STATUSES = {"pending", "in_progress", "completed"};
    private static final int[] STATUS_LABELS = {R.string.s_a_faire, R.string.s_en_cours, R.string.s_terminee};
    private static final int[] DAYS = {R.string.s_dl_1, R.string.s_dl_2, R.string.s_dl_3,
            R.string.s_dl_4, R.string.s_dl_5, R.string.s_dl_6, R.string.s_dl_7};

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Each chip repaints itself from the form state; refresh() runs them all. */
    private final List<Runnable> painters = new ArrayList<>();
    private Prefs prefs;
    private Model.Task task;            // null = nouvelle tâche
    private boolean readOnly;
    EditText title, notes, interval, monthDay;
    private String due;                 // null = sans échéance
    private long projectId;             // 0 = aucun projet
    private String status = "pending";
    private String repeat = "none";
    private final Set<Integer> days = new TreeSet<>(), months = new TreeSet<>();
    private boolean someMonths;         // false = tous les mois
    private Form.Share share;
    private TextView choose, projectBtn, repeatBtn, saveBtn;
    private View weekly, monthly, monthGrid;
    /** The body the form held when it opened, to tell whether anything changed. */
    private String initial;
    private boolean saving;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        Store.I.loadCache(this);
        task = (Model.Task) getIntent().getSerializableExtra("task");
        readOnly = task != null && !task.mine;
        JSONObject rec = task == null ? new JSONObject() : task.recurrenceObj();
        if (task == null) {
            due = day(0);
            projectId = getIntent().getLongExtra("project", 0);
        } else {
            due = task.due;
            projectId = task.projectId;
            status = task.status;
            repeat = task.recurrence;
            JSONArray d = rec.optJSONArray("days"), m = rec.optJSONArray("months");
            for (int i = 0; d != null && i < d.length(); i++) days.add(d.optInt(i));
            for (int i = 0; m != null && i < m.length(); i++) months.add(m.optInt(i));
            someMonths = !months.isEmpty();
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = column();
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        scroll.addView(root);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> leave());
        head.addView(back);
        head.addView(Ui.text(this, task == null ? S.t(R.string.s_nouvelle_tache) : readOnly
                ? S.t(R.string.s_tache_partagee) + (task.owner.isEmpty() ? "" : S.t(R.string.s_par) + task.owner)
                : S.t(R.string.s_modifier_la_tache), 20, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head);
        if (readOnly) {
            TextView ro = Ui.text(this, S.t(R.string.s_lecture_seule_seul_son_proprietaire), 14, 0xFFE37400, false);
            ro.setPadding(0, Ui.dp(this, 8), 0, 0);
            root.addView(ro);
        }

        LinearLayout form = column();
        root.addView(form);
        form.addView(label(R.string.s_tache));
        title = Ui.field(this, S.t(R.string.s_ex_appeler_le_plombier), task == null ? null : task.title);
        form.addView(title);
        form.addView(label(R.string.s_notes_facultatif));
        notes = Ui.field(this, S.t(R.string.s_details_numero_adresse), task == null ? null : task.description);
        notes.setSingleLine(false);
        notes.setMinLines(3);
        notes.setGravity(Gravity.TOP | Gravity.START);
        form.addView(notes);

        // Échéance : aujourd'hui, demain, une date choisie, aucune.
        form.addView(label(R.string.s_echeance));
        LinearLayout dueRow = row(form);
        chip(dueRow, S.t(R.string.s_aujourd_hui), () -> day(0).equals(due), () -> due = day(0));
        chip(dueRow, S.t(R.string.s_demain), () -> day(1).equals(due), () -> due = day(1));
        choose = chip(dueRow, "", () -> due != null && !due.equals(day(0)) && !due.equals(day(1)), this::pickDate);
        chip(dueRow, S.t(R.string.s_sans_echeance), () -> due == null, () -> due = null);

        form.addView(label(R.string.s_projet));
        projectBtn = picker(form, v -> pickProject());

        if (task != null) {
            form.addView(label(R.string.s_statut));
            LinearLayout st = row(form);
            for (int i = 0; i < STATUSES.length; i++) {
                String s = STATUSES[i];
                chip(st, S.t(STATUS_LABELS[i]), () -> s.equals(status), () -> status = s);
            }
        }

        // Répétition : le détail de la règle hebdomadaire ou mensuelle sous le choix.
        form.addView(label(R.string.s_repeter));
        repeatBtn = picker(form, v -> new AlertDialog.Builder(this).setTitle(S.t(R.string.s_repeter))
                .setItems(labels(KIND_LABELS), (d, w) -> { repeat = KINDS[w]; refresh(); }).show());
        LinearLayout wk = column();
        LinearLayout dr = row(wk);
        for (int i = 0; i < 7; i++) {
            int n = i + 1;
            chip(dr, S.t(DAYS[i]), () -> days.contains(n), () -> flip(days, n));
        }
        interval = number(rec.optInt("interval", 1));
        wk.addView(line(R.string.s_toutes_les, interval, R.string.s_semaine_s));
        form.addView(weekly = wk);
        LinearLayout mo = column();
        monthDay = number(rec.optInt("day", LocalDate.parse(due == null ? day(0) : due).getDayOfMonth()));
        mo.addView(line(R.string.s_le_jour, monthDay, R.string.s_de_chaque_mois));
        LinearLayout which = row(mo);
        chip(which, S.t(R.string.s_chaque_mois), () -> !someMonths, () -> someMonths = false);
        chip(which, S.t(R.string.s_des_mois_choisis), () -> someMonths, () -> someMonths = true);
        LinearLayout grid = column();
        for (int r = 0; r < 2; r++) {
            LinearLayout mr = row(grid);
            for (int i = r * 6; i < r * 6 + 6; i++) {
                int n = i + 1;
                chip(mr, S.t(Ui.MONTHS[i]), () -> months.contains(n), () -> flip(months, n));
            }
        }
        mo.addView(monthGrid = grid);
        form.addView(monthly = mo);

        // Partage limité aux publics du compte.
        form.addView(label(R.string.s_partage));
        share = new Form.Share(this, prefs.shareOptions(), task == null ? prefs.share() : task.visibility);
        form.addView(share.group);

        if (readOnly) {
            disable(form);
        } else {
            saveBtn = Ui.button(this, S.t(R.string.s_enregistrer), true);
            saveBtn.setOnClickListener(v -> save());
            addButton(root, saveBtn);
            if (task != null) {
                TextView del = Ui.button(this, S.t(R.string.s_supprimer_la_tache), false);
                del.setTextColor(0xFFC5221F);
                del.setOnClickListener(v -> delete());
                addButton(root, del);
            }
        }
        setContentView(scroll);
        refresh();
        initial = body().toString();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** Quitte, après confirmation s'il reste des modifications non enregistrées. */
    private void leave() {
        if (readOnly || body().toString().equals(initial)) { finish(); return; }
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_modifications_non_enregistrees))
                .setMessage(S.t(R.string.s_enregistrer_la_tache_avant_de))
                .setPositiveButton(S.t(R.string.s_enregistrer), (d, w) -> save())
                .setNegativeButton(S.t(R.string.s_quitter_sans_enregistrer), (d, w) -> finish())
                .show();
    }

    // ── Pièces du formulaire ─────────────────────────────────────────────────────────────────

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, Ui.dp(this, 4), 0, 0);
        parent.addView(r, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    private TextView label(int res) {
        TextView t = Ui.text(this, S.t(res), 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    /** Puce à largeur partagée ; on dit si elle est choisie, click change l'état du formulaire. */
    private TextView chip(LinearLayout row, String text, BooleanSupplier on, Runnable click) {
        TextView c = Ui.text(this, text, 13, 0, true);
        c.setGravity(Gravity.CENTER);
        c.setMinHeight(Ui.dp(this, 38));
        c.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        c.setOnClickListener(v -> { click.run(); refresh(); });
        painters.add(() -> {
            boolean sel = on.getAsBoolean();
            c.setBackground(Ui.round(sel ? 0xFF6D28D9 : 0xFFF1F4F8, 0, 19, this));
            c.setTextColor(sel ? 0xFFFFFFFF : 0xFF202124);
            c.setSelected(sel);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = Ui.dp(this, 4);
        row.addView(c, lp);
        return c;
    }

    /** Bouton-sélecteur « valeur ▾ » qui ouvre une liste. */
    private TextView picker(LinearLayout parent, View.OnClickListener click) {
        TextView t = Ui.text(this, "", 15, 0xFF202124, false);
        t.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        t.setOnClickListener(click);
        parent.addView(t);
        return t;
    }

    private EditText number(int value) {
        EditText e = Ui.field(this, null, String.valueOf(value));
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setGravity(Gravity.CENTER);
        return e;
    }

    /** « Toutes les [2] semaine(s) », « Le jour [15] de chaque mois ». */
    private LinearLayout line(int before, EditText field, int after) {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(0, Ui.dp(this, 8), 0, 0);
        l.addView(Ui.text(this, S.t(before), 15, 0xFF202124, false));
        l.addView(field, new LinearLayout.LayoutParams(
                Ui.dp(this, 64), ViewGroup.LayoutParams.WRAP_CONTENT));
        l.addView(Ui.text(this, S.t(after), 15, 0xFF202124, false));
        return l;
    }

    private void addButton(LinearLayout parent, View btn) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 16);
        parent.addView(btn, lp);
    }

    private static void disable(View v) {
        v.setEnabled(false);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            disable(((ViewGroup) v).getChildAt(i));
    }

    private static String[] labels(int[] res) {
        String[] s = new String[res.length];
        for (int i = 0; i < res.length; i++) s[i] = S.t(res[i]);
        return s;
    }

    private static void flip(Set<Integer> set, int n) {
        if (!set.remove(n)) set.add(n);
    }

    /** Jour ISO dans n jours (0 = aujourd'hui). */
    private static String day(int n) {
        return LocalDate.parse(Ui.isoDay(System.currentTimeMillis())).plusDays(n).toString();
    }

    /** Repaints every chip and picker from the form state. */
    private void refresh() {
        for (Runnable p : painters) p.run();
        choose.setText(choose.isSelected() ? "📅 " + Ui.dueLabel(due, null) : S.t(R.string.s_choisir));
        Model.Project p = Store.I.project(projectId);
        projectBtn.setText((p != null ? p.name : task != null && projectId != 0 && task.projectId == projectId
                ? task.project : S.t(R.string.s_aucun_projet)) + "  ▾");
        int k = Arrays.asList(KINDS).indexOf(repeat);
        repeatBtn.setText(S.t(KIND_LABELS[Math.max(k, 0)]) + "  ▾");
        weekly.setVisibility("weekly".equals(repeat) ? View.VISIBLE : View.GONE);
        monthly.setVisibility("monthly".equals(repeat) ? View.VISIBLE : View.GONE);
        monthGrid.setVisibility(someMonths ? View.VISIBLE : View.GONE);
    }

    private void pickDate() {
        LocalDate d = LocalDate.parse(due == null ? day(0) : due);
        new DatePickerDialog(this, (v, y, m, dd) -> {
            due = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, dd);
            refresh();
        }, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()).show();
    }

    /** Aucun projet, un projet existant, ou « + Nouveau projet… ». */
    private void pickProject() {
        List<Model.Project> ps = new ArrayList<>(Store.I.projects);
        String[] items = new String[ps.size() + 2];
        items[0] = S.t(R.string.s_aucun_projet);
        for (int i = 0; i < ps.size(); i++) items[i + 1] = ps.get(i).name;
        items[items.length - 1] = S.t(R.string.s_nouveau_projet);
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_projet)).setItems(items, (d, w) -> {
            if (w == items.length - 1) { newProject(); return; }
            projectId = w == 0 ? 0 : ps.get(w - 1).id;
            refresh();
        }).show();
    }

    private void newProject() {
        EditText name = Ui.field(this, S.t(R.string.s_nom_du_projet), null);
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_nouveau_projet_2)).setView(name)
                .setPositiveButton(S.t(R.string.s_creer), (d, w) -> {
                    String n = name.getText().toString().trim();
                    new Thread(() -> {
                        try {
                            JSONObject r = new Api(prefs).post("save_project", new JSONObject().put("name", n));
                            Model.Project p = Model.Project.parse(r.getJSONObject("project"));
                            handler.post(() -> { Store.I.projects.add(p); projectId = p.id; refresh(); });
                        } catch (Api.ApiException e) {
                            handler.post(() -> Ui.toast(this, "✗ " + e.getMessage()));
                        } catch (Exception e) {
                            handler.post(() -> Ui.toast(this, S.t(R.string.s_hors_connexion_projet_non_cree)));
                        }
                    }).start();
                })
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    // ── Envoi ────────────────────────────────────────────────────────────────────────────────

    /** The save_task body for the form as it stands. */
    private JSONObject body() {
        try {
            JSONObject o = new JSONObject();
            if (task != null) o.put("id", task.id);
            o.put("title", title.getText().toString().trim());
            o.put("description", notes.getText().toString());
            o.put("due_date", due == null ? JSONObject.NULL : due);
            o.put("status", status);
            o.put("project_id", projectId == 0 ? JSONObject.NULL : projectId);
            o.put("visibility", share.value());
            o.put("recurrence_type", repeat);
            JSONObject r = new JSONObject();
            if ("weekly".equals(repeat)) r.put("days", new JSONArray(days)).put("interval", num(interval));
            if ("monthly".equals(repeat))
                r.put("day", num(monthDay)).put("months", new JSONArray(someMonths ? months : new TreeSet<>()));
            return o.put("recurrence", r);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Number typed in a field; 0 when empty, which the server refuses with its own message. */
    private static int num(EditText e) {
        try {
            return Integer.parseInt(e.getText().toString().trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    private void save() {
        if (saving) return;
        if (title.getText().toString().trim().isEmpty()) {
            title.setError(S.t(R.string.s_donnez_un_titre_a_la));
            return;
        }
        saving = true;
        saveBtn.setText("…");
        JSONObject data = body();
        new Thread(() -> {
            try {
                JSONObject res = new Api(prefs).post("save_task", data);
                Model.Task t = Model.Task.parse(res.getJSONObject("task"));
                // A repeating task saved as done has a next occurrence on the server: reload it.
                String nextDue = res.isNull("next_due") ? null : res.optString("next_due", null);
                if (nextDue != null) Store.I.refreshTasks(this);
                handler.post(() -> {
                    Store.I.putTask(t);
                    TasksWidget.updateAll(this);
                    Ui.toast(this, nextDue != null
                            ? S.t(R.string.s_enregistree_prochaine_echeance) + Ui.dueLabel(nextDue, Store.I.today) + "."
                            : S.t(task == null ? R.string.s_tache_ajoutee : R.string.s_tache_enregistree));
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Api.ApiException e) {
                failed("✗ " + e.getMessage());
            } catch (Exception e) {
                failed(S.t(R.string.s_hors_connexion_la_tache_n_2));
            }
        }).start();
    }

    /** From the worker thread: the form stays as typed and the button comes back. */
    private void failed(String message) {
        handler.post(() -> {
            saving = false;
            saveBtn.setText(S.t(R.string.s_enregistrer));
            Ui.toast(this, message);
        });
    }

    private void delete() {
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_supprimer_la_tache_2))
                .setMessage("« " + task.title + S.t(R.string.s_sera_supprimee_definitivement))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> new Thread(() -> {
                    try {
                        new Api(prefs).post("delete_item", new JSONObject().put("type", "task")
                                .put("id", task.id).put("confirm", "delete"));
                        handler.post(() -> {
                            Store.I.removeTask(task.id);
                            TasksWidget.updateAll(this);
                            Ui.toast(this, S.t(R.string.s_tache_supprimee));
                            setResult(RESULT_OK);
                            finish();
                        });
                    } catch (Api.ApiException e) {
                        handler.post(() -> Ui.toast(this, "✗ " + e.getMessage()));
                    } catch (Exception e) {
                        handler.post(() -> Ui.toast(this, S.t(R.string.s_hors_connexion_reessayez)));
                    }
                }).start())
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }
}

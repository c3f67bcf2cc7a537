/*
 * Builds the task list screen as a vertical layout holding a search field, a row of filter chips,
 * and a list with an empty-state label and an add button on top of it. Each change to the query,
 * the open/done mode or the project filter calls rebuild, which derives the flat rows list again
 * from Store.I.tasks. The Adapter and the click listeners read that same list by position, so rows
 * must change only on the main thread and be followed by notifyDataSetChanged. A status change is
 * written to the Task at once, then setStatus sends it from a worker thread, and the outcome comes
 * back through the Handler h, which stores the server copy or restores the old status. Editing and
 * creation both open TaskEditActivity with REQ_EDIT.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Liste des tâches : liste locale instantanée, recherche, filtres
 *  (À faire / Terminées / par projet), groupement par échéance. Cocher = action immédiate avec
 *  retour visuel instantané et appel serveur en arrière-plan ; un échec remet la tâche à son état
 *  précédent. Appui long sur une carte = menu ; tap = éditeur. */
final class TasksView extends LinearLayout {
    /**
     * Request code used by both the edit flow and the create flow, so the results of both come
     * back under this one value.
     */
    static final int REQ_EDIT = 31;

    private final Activity act;
    private final Prefs prefs;
    /**
     * Bound to the main looper. The worker threads in setStatus and delete post every store, view
     * and rows update through it, because those must not be touched off the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private final EditText search;
    private final TextView chipOpen, chipDone, chipProject;
    private final ListView list;
    private final TextView empty;
    private final Adapter adapter = new Adapter();
    /**
     * List positions here are exactly ListView positions. The Adapter and both item listeners tell
     * headers from tasks with instanceof.
     */
    private final List<Object> rows = new ArrayList<>(); // String = en-tête de section, Task sinon
    private boolean showDone = false;
    private long projectFilter = 0; // 0 = tous, -1 = sans projet, >0 = id
    /**
     * Always trimmed and lowercased with S.locale(), so matches can compare it against fields
     * lowercased with the same locale.
     */
    private String query = "";

    TasksView(Activity a) {
        super(a);
        act = a;
        prefs = new Prefs(a);
        setOrientation(VERTICAL);

        // Recherche locale (filtre la liste déjà chargée, instantanée, sans réseau).
        search = Ui.field(a, S.t(R.string.s_rechercher_une_tache), null);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Trimming means a query of only spaces counts as empty, so rebuild shows the
                // normal grouped list and not "no result".
                query = s.toString().trim().toLowerCase(S.locale());
                rebuild();
            }
        });
        LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 6));
        addView(search, sp);

        // Filtres chips : à faire / terminées / projet.
        LinearLayout chips = new LinearLayout(a);
        chips.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 6));
        chipOpen = chip(S.t(R.string.s_a_faire));
        chipDone = chip(S.t(R.string.s_terminees));
        chipProject = chip(S.t(R.string.s_tous_les_projets));
        // The flag is set before styleChips and rebuild because both read showDone.
        chipOpen.setOnClickListener(v -> { showDone = false; styleChips(); rebuild(); });
        chipDone.setOnClickListener(v -> { showDone = true; styleChips(); rebuild(); });
        chipProject.setOnClickListener(v -> pickProject());
        chips.addView(chipOpen);
        chips.addView(chipDone);
        chips.addView(chipProject, new LayoutParams(0, Ui.dp(a, 38), 1f));
        addView(chips);

        FrameLayout body = new FrameLayout(a);
        list = new ListView(a);
        list.setDivider(null);
        list.setAdapter(adapter);
        list.setPadding(0, 0, 0, Ui.dp(a, 88)); // place pour le bouton +
        // Lets rows scroll into the bottom padding under the add button, so they are not cut off
        // above it.
        list.setClipToPadding(false);
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Positions map straight onto rows. A tap on a header does nothing here, and isEnabled
            // already keeps headers from being clickable.
            Object o = rows.get(pos);
            if (o instanceof Model.Task) edit((Model.Task) o);
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Object o = rows.get(pos);
            if (o instanceof Model.Task) actions((Model.Task) o);
            // Returning true consumes the long press, so the ordinary item click does not also
            // open the editor.
            return true;
        });
        body.addView(list);

        // Laid over the list in the FrameLayout and never hidden. rebuild sets its text to empty
        // when there are rows, which is what makes it disappear.
        empty = Ui.text(a, "", 15, 0xFF5F6368, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(a, 32), 0, Ui.dp(a, 32), 0);
        body.addView(empty, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView fab = Ui.text(a, "+", 30, 0xFFFFFFFF, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(0xFF6D28D9, 0, 28, a));
        fab.setElevation(Ui.dp(a, 6));
        fab.setContentDescription(S.t(R.string.s_nouvelle_tache));
        fab.setOnClickListener(v -> {
            // Creation runs only when a token exists. A project id is passed only when a real
            // project is selected: "all" (0) and "no project" (-1) both send 0.
            if (prefs.hasToken()) act.startActivityForResult(
                    new Intent(act, TaskEditActivity.class).putExtra("project",
                            projectFilter > 0 ? projectFilter : 0), REQ_EDIT);
        });
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(a, 60), Ui.dp(a, 60),
                Gravity.BOTTOM | Gravity.END);
        fp.setMargins(0, 0, Ui.dp(a, 18), Ui.dp(a, 18));
        body.addView(fab, fp);

        // A zero height with weight 1 makes the body fill all the height left below the search
        // field and the chips.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // The constructor never calls rebuild, so rows and the empty label stay blank until
        // rebuild is called from outside.
        styleChips();
    }

    /**
     * Gives a fixed 38dp height, wrapped width and an 8dp right margin. The project chip's params
     * are then replaced with weighted ones so it takes the rest of the width.
     */
    private TextView chip(String label) {
        TextView c = Ui.text(act, label, 13, 0xFF202124, true);
        c.setGravity(Gravity.CENTER);
        c.setSingleLine(true);
        c.setEllipsize(TextUtils.TruncateAt.END);
        c.setPadding(Ui.dp(act, 14), 0, Ui.dp(act, 14), 0);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Ui.dp(act, 38));
        lp.rightMargin = Ui.dp(act, 8);
        c.setLayoutParams(lp);
        return c;
    }

    private void styleChips() {
        for (TextView c : new TextView[]{chipOpen, chipDone}) {
            // For chipDone this is just showDone. For chipOpen it is false == showDone, that is
            // !showDone, so exactly one of the two is always highlighted.
            boolean sel = (c == chipDone) == showDone;
            c.setBackground(Ui.round(sel ? 0xFF6D28D9 : 0xFFF1F4F8, 0, 19, act));
            c.setTextColor(sel ? 0xFFFFFFFF : 0xFF202124);
        }
        // Highlighted for any filter other than "all", including -1 (no project).
        chipProject.setBackground(Ui.round(projectFilter != 0 ? 0xFFEDE9FE : 0xFFF1F4F8, 0, 19, act));
        chipProject.setTextColor(projectFilter != 0 ? 0xFF6D28D9 : 0xFF202124);
    }

    private void pickProject() {
        final List<Model.Project> projects = Store.I.projects;
        // Labels are offset by two: index 0 is all, 1 is no project, and project i sits at i + 2.
        String[] labels = new String[projects.size() + 2];
        labels[0] = S.t(R.string.s_tous_les_projets_2);
        labels[1] = S.t(R.string.s_sans_projet);
        for (int i = 0; i < projects.size(); i++) labels[i + 2] = "● " + projects.get(i).name;
        new AlertDialog.Builder(act).setTitle(S.t(R.string.s_filtrer_par_projet))
                .setItems(labels, (d, w) -> {
                    // Example: tapping label 3 picks projects.get(1).id. Tapping 1 sets -1, which
                    // matches then reads as "projectId must be 0".
                    projectFilter = w == 0 ? 0 : (w == 1 ? -1 : projects.get(w - 2).id);
                    // The chip text reuses the chosen label with its bullet prefix removed, so it
                    // shows either the project name or the "no project" label.
                    chipProject.setText(w == 0 ? S.t(R.string.s_tous_les_projets) : "📁 " + labels[w].replace("● ", "") + " ▾");
                    styleChips();
                    rebuild();
                }).show();
    }

    /**
     * Shared tasks stay hidden unless prefs.showShared(). title and description are lowercased
     * without a null check, so they must be non-null. Example: query "rap" matches the title
     * "Rapport".
     */
    private boolean matches(Model.Task t) {
        if (!t.mine && !prefs.showShared()) return false;
        if (projectFilter > 0 && t.projectId != projectFilter) return false;
        if (projectFilter < 0 && t.projectId != 0) return false;
        if (query.isEmpty()) return true;
        return t.title.toLowerCase(S.locale()).contains(query)
                || t.description.toLowerCase(S.locale()).contains(query)
                || (t.project != null && t.project.toLowerCase(S.locale()).contains(query));
    }

    void rebuild() {
        rows.clear();
        // Falls back to the local current day when the store has none. All due comparisons below
        // are on strings, so they rely on due and today using the same day format.
        String today = Store.I.today.isEmpty() ? Ui.isoDay(System.currentTimeMillis()) : Store.I.today;
        if (showDone) {
            List<Model.Task> done = new ArrayList<>();
            for (Model.Task t : Store.I.tasks) if (t.done() && matches(t)) done.add(t);
            // Newest completion first, by comparing the completedAt strings in descending order.
            // String.valueOf turns a null into the text "null" rather than throwing.
            Collections.sort(done, (a, b) -> String.valueOf(b.completedAt).compareTo(String.valueOf(a.completedAt)));
            // Unlike section(), this header is built from the resource text, the count and a
            // closing parenthesis.
            if (!done.isEmpty()) rows.add(S.t(R.string.s_terminees_2) + done.size() + ")");
            rows.addAll(done);
        } else {
            List<Model.Task> overdue = new ArrayList<>(), tod = new ArrayList<>(),
                    upcoming = new ArrayList<>(), nodue = new ArrayList<>();
            for (Model.Task t : Store.I.tasks) {
                // Each open task goes into exactly one bucket: no due date, before today, equal to
                // today, or after today.
                if (t.done() || !matches(t)) continue;
                if (t.due == null) nodue.add(t);
                else if (t.due.compareTo(today) < 0) overdue.add(t);
                else if (t.due.equals(today)) tod.add(t);
                else upcoming.add(t);
            }
            // Only overdue and upcoming are sorted, and both hold only tasks with a non-null due,
            // so this comparator cannot meet a null. The today and no-due lists keep store order.
            Comparator<Model.Task> byDue = (a, b) -> a.due.compareTo(b.due);
            Collections.sort(overdue, byDue);
            Collections.sort(upcoming, byDue);
            // The section order is fixed, and section skips empty lists, so only non-empty groups
            // get a header.
            section(S.t(R.string.s_en_retard_2), overdue);
            section(S.t(R.string.s_aujourd_hui_2), tod);
            section(S.t(R.string.s_a_venir), upcoming);
            section(S.t(R.string.s_sans_echeance_2), nodue);
        }
        adapter.notifyDataSetChanged();
        // The empty text follows a priority: no token first, then tasks not yet loaded, then no
        // rows, where the message depends on the mode and on whether a query is set.
        if (!prefs.hasToken()) empty.setText(S.t(R.string.s_connectez_l_application_a_votre_2));
        else if (!Store.I.tasksLoaded) empty.setText(S.t(R.string.s_chargement_des_taches));
        else if (rows.isEmpty()) empty.setText(showDone ? S.t(R.string.s_aucune_tache_terminee)
                : (query.isEmpty() ? S.t(R.string.s_rien_a_faire_pour_le) : S.t(R.string.s_aucun_resultat)));
        else empty.setText("");
    }

    /**
     * Appends a header of the form "title (count)" followed by the tasks. Nothing is added for an
     * empty list.
     */
    private void section(String title, List<Model.Task> items) {
        if (items.isEmpty()) return;
        rows.add(title + " (" + items.size() + ")");
        rows.addAll(items);
    }

    private void edit(Model.Task t) {
        // The Task travels as an Intent extra, so it must be Serializable or Parcelable.
        act.startActivityForResult(new Intent(act, TaskEditActivity.class).putExtra("task", t), REQ_EDIT);
    }

    /** Bascule terminée ⇄ à faire, avec retour instantané ; rollback si le serveur refuse. */
    private void toggle(final Model.Task t) {
        // Shared tasks are read-only here: the check only shows who owns the task and changes
        // nothing.
        if (!t.mine) {
            Ui.toast(act, S.t(R.string.s_tache_partagee_2)
                    + (t.owner.isEmpty() ? "" : S.t(R.string.s_par) + t.owner)
                    + S.t(R.string.s_lecture_seule));
            return;
        }
        // Any task that is not done, pending or in_progress, becomes completed. A done task goes
        // back to pending.
        final String newStatus = t.done() ? "pending" : "completed";
        final String old = t.status;
        // t is the same object held in Store.I.tasks, because rows are filled from it. Changing it
        // here lets rebuild show the result at once, and old is kept for the rollback.
        t.status = newStatus; // immédiat
        rebuild();
        setStatus(t, newStatus, old);
    }

    /** Envoie le nouveau statut au serveur en arrière-plan. Si le serveur renvoie une prochaine
     *  échéance (tâche récurrente), les tâches sont rechargées et la date est annoncée ; en cas
     *  d'échec, l'ancien statut est restauré. */
    private void setStatus(final Model.Task t, final String newStatus, final String old) {
        // The network call runs off the main thread. Every result, whether success or failure, is
        // applied only through h.
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("id", t.id);
                b.put("status", newStatus);
                JSONObject res = new Api(prefs).post("set_status", b);
                final Model.Task updated = Model.Task.parse(res.getJSONObject("task"));
                // Checking isNull first stops a JSON null from being read as text. A present value
                // means a recurring task produced a next occurrence.
                final String nextDue = res.isNull("next_due") ? null : res.optString("next_due", null);
                if (nextDue != null) Store.I.refreshTasks(act); // l'occurrence suivante existe en base
                // The server's copy of the task replaces the local one on the main thread before
                // the list is rebuilt.
                h.post(() -> { Store.I.putTask(updated); rebuild();
                    if (nextDue != null)
                        Ui.toast(act, S.t(R.string.s_terminee_prochaine_echeance) + Ui.dueLabel(nextDue, Store.I.today) + ".");
                });
            } catch (Api.ApiException e) {
                // Server-side refusals show the server's message. Any other exception, network or
                // JSON, is reported as offline. Both restore old on the same Task object.
                h.post(() -> { t.status = old; rebuild(); Ui.toast(act, "✗ " + e.getMessage()); });
            } catch (Exception e) {
                h.post(() -> { t.status = old; rebuild(); Ui.toast(act, S.t(R.string.s_hors_connexion_la_tache_n_3)); });
            }
        }).start();
    }

    private void actions(final Model.Task t) {
        // Shared tasks get no menu and open straight in the editor.
        if (!t.mine) { edit(t); return; } // pas d'actions serveur sur une tâche partagée
        List<String> items = new ArrayList<>();
        // items and acts are parallel lists, and the dialog index w runs the action at the same
        // index. Example: for a pending task the menu is [edit, complete, start, delete], so w = 2
        // sets in_progress.
        List<Runnable> acts = new ArrayList<>();
        items.add(S.t(R.string.s_modifier));
        acts.add(() -> edit(t));
        if (t.done()) {
            items.add(S.t(R.string.s_remettre_a_faire));
            acts.add(() -> toggle(t));
        } else {
            items.add(S.t(R.string.s_marquer_comme_terminee));
            acts.add(() -> toggle(t));
            // Bascule en cours ⇄ à faire.
            if ("in_progress".equals(t.status)) {
                items.add(S.t(R.string.s_repasser_a_faire));
                // Follows the same optimistic pattern as toggle: save the status, change it,
                // rebuild, then let setStatus confirm it or roll it back.
                acts.add(() -> { final String o = t.status; t.status = "pending"; rebuild(); setStatus(t, "pending", o); });
            } else {
                items.add(S.t(R.string.s_passer_en_cours));
                acts.add(() -> { final String o = t.status; t.status = "in_progress"; rebuild(); setStatus(t, "in_progress", o); });
            }
        }
        items.add(S.t(R.string.s_supprimer_2));
        acts.add(() -> delete(t));
        new AlertDialog.Builder(act).setTitle(t.title)
                .setItems(items.toArray(new String[0]), (d, w) -> acts.get(w).run()).show();
    }

    private void delete(final Model.Task t) {
        new AlertDialog.Builder(act).setTitle(S.t(R.string.s_supprimer_la_tache_2))
                .setMessage("« " + t.title + S.t(R.string.s_sera_supprimee_definitivement))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> new Thread(() -> {
                    try {
                        JSONObject b = new JSONObject();
                        b.put("type", "task");
                        b.put("id", t.id);
                        b.put("confirm", "delete");
                        new Api(prefs).post("delete_item", b);
                        // Removes by id, then rebuilds so rows no longer refer to the deleted
                        // task.
                        h.post(() -> { Store.I.removeTask(t.id); rebuild(); Ui.toast(act, S.t(R.string.s_tache_supprimee)); });
                    } catch (Api.ApiException e) {
                        h.post(() -> Ui.toast(act, "✗ " + e.getMessage()));
                    } catch (Exception e) { h.post(() -> Ui.toast(act, S.t(R.string.s_hors_connexion_reessayez))); }
                }).start())
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    // ── Rangées ──────────────────────────────────────────────────────────────────────────────

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        /**
         * The id is the position, not the task id.
         */
        @Override public long getItemId(int i) { return i; }
        /**
         * Two view types keep header views and Row views from being recycled into each other.
         * getView still checks the convert view's class.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int i) { return rows.get(i) instanceof String ? 0 : 1; }
        @Override public boolean isEnabled(int i) { return !(rows.get(i) instanceof String); }

        @Override public View getView(int i, View convert, ViewGroup parent) {
            Object o = rows.get(i);
            if (o instanceof String) {
                TextView header = convert instanceof TextView ? (TextView) convert
                        : Ui.text(act, "", 13, 0xFF6D28D9, true);
                header.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 4));
                header.setText((String) o);
                return header;
            }
            // Recycled rows are fully rebound, so bind must reset every visual property it sets.
            Row r = convert instanceof Row ? (Row) convert : new Row();
            r.bind((Model.Task) o);
            return r;
        }
    }

    /** Ligne-tâche : case à cocher + titre + ligne d'infos. Le tap sur la case bascule l'état. */
    private final class Row extends LinearLayout {
        final TextView check = Ui.text(act, "", 22, 0xFF6D28D9, false);
        final TextView title = Ui.text(act, "", 15, 0xFF202124, true);
        final TextView sub = Ui.text(act, "", 12, 0xFF5F6368, false);
        /**
         * Reassigned on every bind, so the check toggles the task the row shows now, not the one
         * it was created for.
         */
        Model.Task task;

        Row() {
            super(act);
            setGravity(Gravity.CENTER_VERTICAL);
            setPaddingRelative(Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 14), Ui.dp(act, 4));
            setMinimumHeight(Ui.dp(act, 58));
            check.setGravity(Gravity.CENTER);
            // The null check covers a tap that happens before the first bind.
            check.setOnClickListener(v -> { if (task != null) toggle(task); });
            addView(check, new LayoutParams(Ui.dp(act, 52), Ui.dp(act, 52)));
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(VERTICAL);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(title);
            col.addView(sub);
            addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        void bind(Model.Task t) {
            task = t;
            boolean done = t.done();
            check.setText(done ? "✅" : ("in_progress".equals(t.status) ? "◐" : "◯"));
            check.setContentDescription(done ? S.t(R.string.s_terminee_toucher_pour_remettre_a)
                    : S.t(R.string.s_a_faire_toucher_pour_cocher));
            // Shared tasks get a dimmed check. Tapping it still calls toggle, which only shows the
            // read-only message.
            check.setAlpha(t.mine ? 1f : 0.45f);
            title.setText(t.title);
            // The strike flag is cleared explicitly when the task is not done, because a recycled
            // row may still carry it from a done task.
            title.setPaintFlags(done ? title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            title.setTextColor(done ? 0xFF5F6368 : 0xFF202124);

            StringBuilder sb = new StringBuilder();
            String today = Store.I.today;
            if (t.due != null) {
                // A task is overdue only when it is not done. This uses the same fallback for
                // today as rebuild, but dueLabel still receives the raw store value.
                boolean overdue = t.due.compareTo(today.isEmpty() ? Ui.isoDay(System.currentTimeMillis()) : today) < 0 && !done;
                sb.append(overdue ? "⚠ " : "📅 ").append(Ui.dueLabel(t.due, today));
            }
            // The separator is added only when a due label comes before the project.
            if (t.project != null) sb.append(sb.length() > 0 ? " · " : "").append("● ").append(t.project);
            if (!"none".equals(t.recurrence)) sb.append(" · 🔁");
            if ("in_progress".equals(t.status)) sb.append(S.t(R.string.s_en_cours_2));
            if (!Prefs.SHARE_PRIVATE.equals(t.visibility)) sb.append(" · ").append(Ui.shareLabel(t.visibility));
            if (!t.mine) sb.append(S.t(R.string.s_partage_2)).append(t.owner.isEmpty() ? "" : S.t(R.string.s_par) + t.owner);
            // When there is no info line, the description is shown flattened to one line. If the
            // description is also empty, a single space is shown so the line is never empty text.
            sub.setText(sb.length() == 0 ? (t.description.isEmpty() ? " " : t.description.replace('\n', ' ')) : sb.toString());
            // Red is used exactly when the task is overdue, by the same rule as the warning mark
            // above.
            sub.setTextColor(t.due != null && !done
                    && t.due.compareTo(today.isEmpty() ? Ui.isoDay(System.currentTimeMillis()) : today) < 0
                    ? 0xFFC5221F : 0xFF5F6368);
        }
    }
}

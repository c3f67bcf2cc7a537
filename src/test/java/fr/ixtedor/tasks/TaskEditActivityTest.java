/*
 * Drives TaskEditActivity, started with either a "project" extra for a new task or a "task" extra
 * holding a Model.Task to edit, and checks what the server then stores. up signs in with all three
 * shares and loads tasks into Store, so task(title) can find seeded tasks by title. server
 * flattens a stored task into one string of due date, project, recurrence type and rule,
 * description, status and visibility, so a single assertEquals checks them all. A missing task
 * gives null. The tests cover creating with each due choice and repeat rule, editing, deleting,
 * title validation, saving offline, discarding on back, and a read-only shared task.
 */
package fr.ixtedor.tasks;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.LocalDate;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task editor opened as TasksView opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditActivityTest {
    /**
     * Label of the repeat button while no rule is set. Its list items 1 to 4 give daily, weekly,
     * monthly and yearly, as the server checks show.
     */
    private static final String NONE = "Aucune  ▾";
    private final TimeZone zone = TimeZone.getDefault();
    private Prefs prefs;

    @Before public void up() throws Exception {
        Host.start();
        Store.I.clear(Host.app());
        prefs = Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
        Store.I.refreshTasks(Host.app());
    }

    @After public void down() { Host.stop(); TimeZone.setDefault(zone); }

    private static TaskEditActivity open(String key, java.io.Serializable v) {
        return Robolectric.buildActivity(TaskEditActivity.class,
                new Intent(Host.app(), TaskEditActivity.class).putExtra(key, v)).setup().get();
    }

    private static void tap(Activity a, String s) { Host.find(a.getWindow().getDecorView(), s).performClick(); }
    private static void tap(Activity a, int res) { tap(a, S.t(res)); }
    /**
     * Clicks entry i in the list of the latest AlertDialog.
     */
    private static void item(int i) { shadowOf(dialog()).clickOnItem(i); }
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Runs the tasks queued on the main looper, so a dialog's callback takes effect before the
     * next step.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /**
     * Passes only if the activity finishes with RESULT_OK after Enregistrer is tapped.
     */
    private static void save(Activity a) {
        tap(a, R.string.s_enregistrer);
        Host.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private static Model.Task task(String title) {
        // Done tasks are skipped, so after a repeating task is completed this returns its new
        // pending occurrence.
        for (Model.Task t : Store.I.tasks) if (t.title.equals(title) && !t.done()) return t;
        return null;
    }

    /** The task as the server stores it. */
    private static String server(String title) {
        JSONObject t = Host.server("tasks", "title", title);
        // Example: "2031-01-15 null monthly{"day":15,"months":[1,7]}  pending private" shows no
        // project as null, the rule JSON right after its type, and two spaces around an empty
        // description.
        return t == null ? null : t.opt("due_date") + " " + t.opt("project") + " " + t.opt("recurrence_type")
                + t.opt("recurrence") + " " + t.opt("description") + " " + t.opt("status") + " " + t.opt("visibility");
    }

    @Test public void createsTasksWithEachDueDayNewProjectAndRepeatRule() throws Exception {
        long now = System.currentTimeMillis();
        // tomorrow is derived from today's ISO string, so both rest on the same local day.
        String today = Ui.isoDay(now), tomorrow = LocalDate.parse(today).plusDays(1).toString();
        // A project of 0 opens an empty form with no project.
        TaskEditActivity a = open("project", 0L);
        a.title.setText("A");
        a.notes.setText("n");
        tap(a, NONE);
        item(1);
        tap(a, R.string.s_mon_conjoint_et_moi);
        save(a);
        assertEquals(S.t(R.string.s_tache_ajoutee), toast());

        a = open("project", 0L);
        a.title.setText("Zumba");
        tap(a, R.string.s_demain);
        tap(a, "Aucun projet  ▾");
        int n = Store.I.projects.size();
        // Entry n + 1, after the n existing projects, opens a dialog whose text field names a new
        // project.
        item(n + 1);
        ((EditText) shadowOf(dialog()).getView()).setText("Jardinage");
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // The new project is created on the server first, so the test waits until Store lists it.
        Host.await(() -> Store.I.projects.size() > n);
        tap(a, NONE);
        item(2);
        // The two weekday toggles and interval 2 become {"days":[1,3],"interval":2}.
        tap(a, R.string.s_dl_1);
        tap(a, R.string.s_dl_3);
        a.interval.setText("2");
        save(a);

        a = open("project", 0L);
        a.title.setText("C");
        tap(a, R.string.s_choisir);
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this is 15 January 2031.
        p.updateDate(2031, 0, 15);
        p.getButton(BUTTON_POSITIVE).performClick();
        idle();
        tap(a, NONE);
        item(3);
        // Day 15 with January and July chosen becomes {"day":15,"months":[1,7]}.
        a.monthDay.setText("15");
        tap(a, R.string.s_des_mois_choisis);
        tap(a, R.string.s_janv);
        tap(a, R.string.s_juil);
        save(a);

        a = open("project", 0L);
        a.title.setText("D");
        tap(a, R.string.s_sans_echeance);
        tap(a, NONE);
        item(4);
        save(a);

        assertEquals(today + " null daily{} n pending couple", server("A"));
        assertEquals(tomorrow + " Jardinage weekly{\"days\":[1,3],\"interval\":2}  pending private", server("Zumba"));
        assertEquals("2031-01-15 null monthly{\"day\":15,\"months\":[1,7]}  pending private", server("C"));
        assertEquals("null null yearly{}  pending private", server("D"));

        // Ticked in the list, the weekly task gets its next occurrence.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        TasksView list = new TasksView(host.get());
        host.get().setContentView(list);
        list.rebuild();
        host.start().resume().visible();
        ((EditText) list.getChildAt(0)).setText("zumb");
        Host.await(() -> Host.find(list, "Zumba") != null);
        ((ViewGroup) Host.find(list, "Zumba").getParent().getParent()).getChildAt(0).performClick();
        Host.await(() -> toast().startsWith(S.t(R.string.s_terminee_prochaine_echeance)));
        // Ticking moves the weekly task to a due date after tomorrow.
        assertTrue(task("Zumba").due.compareTo(tomorrow) > 0);

        // Tomorrow is the next calendar day, also on a day of 25 hours.
        LocalDate day = Host.clocksGoBackToday();
        a = open("project", 0L);
        a.title.setText("E");
        tap(a, R.string.s_demain);
        save(a);
        // The expected date comes from the day returned by clocksGoBackToday, so the check targets
        // the 25-hour day.
        assertEquals(day.plusDays(1) + " null none{}  pending private", server("E"));
    }

    @Test public void editsEveryFieldThenDeletesATask() throws Exception {
        TaskEditActivity a = open("task", task("Préparer la réunion budget"));
        a.title.setText("Réunion budget");
        a.notes.setText("Chiffres");
        tap(a, R.string.s_sans_echeance);
        tap(a, "Travail  ▾");
        // Project item 1 is stored on the server as Maison.
        item(1);
        tap(a, R.string.s_en_cours);
        tap(a, NONE);
        item(4);
        tap(a, R.string.s_tout_le_foyer);
        save(a);
        assertEquals(S.t(R.string.s_tache_enregistree), toast());
        assertEquals("null Maison yearly{} Chiffres in_progress foyer", server("Réunion budget"));
        assertEquals("Maison", task("Réunion budget").project);

        // Saved as done, a repeating task gets its next occurrence, as a tick in the list does.
        Model.Task rent = task("Payer le loyer");
        a = open("task", rent);
        // Saving a repeating task as done leaves a pending task with a later due date, and the
        // toast names the new due day.
        tap(a, R.string.s_terminee);
        save(a);
        Model.Task next = task("Payer le loyer");
        assertTrue(next.due.compareTo(rent.due) > 0);
        assertEquals("pending", Host.server("tasks", "id", next.id).getString("status"));
        assertEquals(S.t(R.string.s_enregistree_prochaine_echeance) + Ui.dueLabel(next.due, Store.I.today) + ".", toast());

        a = open("task", task("Trier les photos de l'été"));
        tap(a, R.string.s_supprimer_la_tache);
        // Deletion asks for confirmation, and the task is gone from both the server and Store.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        Host.await(a::isFinishing);
        assertEquals(S.t(R.string.s_tache_supprimee), toast());
        assertNull(server("Trier les photos de l'été"));
        assertNull(task("Trier les photos de l'été"));
    }

    @Test public void emptyTitleOfflineUnsavedChangesAndReadOnlySharedTask() {
        TaskEditActivity a = open("project", 0L);
        // A title of spaces only counts as empty.
        a.title.setText("  ");
        tap(a, R.string.s_enregistrer);
        assertEquals(S.t(R.string.s_donnez_un_titre_a_la), String.valueOf(a.title.getError()));
        a.title.setText("X");
        // With the server stopped, saving shows the offline toast and keeps the activity and its
        // typed title.
        Host.stop();
        tap(a, R.string.s_enregistrer);
        Host.await(() -> toast().equals(S.t(R.string.s_hors_connexion_la_tache_n_2)));
        assertEquals("X", a.title.getText().toString());
        // Back with unsaved changes asks first. The negative button discards the changes and
        // finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // A task owned by another account shows the owner's name and a read-only notice, offers no
        // save or delete, and disables the title.
        a = open("task", task("Réserver le gîte en Ardèche"));
        assertTrue(Host.shows(a, "Julien"));
        assertTrue(Host.shows(a, S.t(R.string.s_lecture_seule_seul_son_proprietaire)));
        assertFalse(Host.shows(a, S.t(R.string.s_enregistrer)) || Host.shows(a, S.t(R.string.s_supprimer_la_tache)));
        assertFalse(a.title.isEnabled());
    }
}

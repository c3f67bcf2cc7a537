/*
 * Drives MainActivity from the launcher intent against a freshly seeded server: grouping, search,
 * tabs, filters, settings, offline mode, and task and memo actions. Each test starts from a
 * cleared Store, offline off and the CAMILLE account signed in. Helpers find views by their
 * visible text and wait through Host.await, because loading and every change run on worker
 * threads. Actions are checked twice: on screen, and in the server's copy read back through
 * Host.server.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it, signed in as Camille. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MainActivityTest {
    /**
     * Kept so that a test can pause and resume the same activity, as the offline and settings
     * tests do.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    /**
     * Store.I is shared by all tests, so its cache and offline flag are reset before signing in;
     * otherwise a previous test's data could satisfy the checks.
     */
    @Before public void up() throws Exception {
        Host.start();
        Store.I.clear(Host.app());
        Store.I.offline = false;
        Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
    }

    @After public void down() { Host.stop(); }

    /**
     * Every test begins only after the first load has shown expect, so later waits measure the
     * action under test, not the initial fetch.
     */
    private void launch(String expect) {
        Intent i = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        main = ctl.get();
        shown(expect, true);
    }

    /**
     * With yes false this returns as soon as the text is gone, which is how filters are checked to
     * hide rows.
     */
    private void shown(String text, boolean yes) { Host.await(() -> Host.shows(main, text) == yes); }

    private View v() { return main.getWindow().getDecorView(); }

    /**
     * Host.find returns null when no visible view carries that text, so a missing label fails here
     * with a NullPointerException.
     */
    private void tap(String text) { Host.find(v(), text).performClick(); }

    private View row(String title) {
        shown(title, true);
        View r = Host.find(v(), title);
        while (!(r.getParent() instanceof ListView)) r = (View) r.getParent();
        return r;
    }

    /**
     * Matches the label exactly; an absent label gives indexOf -1 and the click fails.
     */
    private void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
    }

    /**
     * Calls the list's long-click listener directly with the row's position, as a long press
     * would, then chooses item in the menu dialog that opens.
     */
    private void menu(String title, String item) {
        View r = row(title);
        ListView l = (ListView) r.getParent();
        l.getOnItemLongClickListener().onItemLongClick(l, r, l.getPositionForView(r), 0);
        pick(item);
    }

    private void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    private static JSONObject server(String list, long id) { return Host.server(list, "id", id); }

    /**
     * Host.server returns null for an id the server no longer has, so this throws rather than
     * returning false after a delete.
     */
    private static boolean status(long id, String s) { return s.equals(server("tasks", id).optString("status")); }

    /**
     * The seed gives two overdue tasks, three for today, two upcoming and one without a due date;
     * each group header is its label followed by the count in brackets.
     */
    @Test public void tasksGroupedSearchedFilteredMemosTabAndSettings() {
        launch("Appeler le plombier");
        for (String h : new String[]{S.t(R.string.s_en_retard_2) + " (2)", S.t(R.string.s_aujourd_hui_2) + " (3)",
                S.t(R.string.s_a_venir) + " (2)", S.t(R.string.s_sans_echeance_2) + " (1)"})
            assertTrue(h, Host.texts(main).contains(h));
        // Launching asks for the notification permission with Notifs.REQ as request code.
        assertEquals(Notifs.REQ, shadowOf(main).getLastRequestedPermission().requestCode);
        Host.first(v(), EditText.class).setText("plombier");
        shown("Payer la facture d'électricité", false);
        assertTrue(Host.shows(main, "Appeler le plombier"));
        Host.first(v(), EditText.class).setText("");
        tap(S.t(R.string.s_terminees));
        shown("Acheter des ampoules", true);
        shown("Payer la facture d'électricité", false);
        tap(S.t(R.string.s_a_faire));
        tap(S.t(R.string.s_tous_les_projets));
        pick("● Travail");
        shown("Appeler le plombier", false);
        assertTrue(Host.shows(main, "Préparer la réunion budget"));
        tap(S.t(R.string.s_memos));
        shown("Codes Wi-Fi", true);
        shown("Préparer la réunion budget", false);
        // The first visible ImageView in the tree is the entry that starts SettingsActivity.
        Host.first(v(), ImageView.class).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Stopping the server and cycling pause and resume makes the refresh fail; the screen keeps
     * the cached tasks and shows the read-only bar with today's date as dd/MM, since the copy was
     * just taken. After a restart a tap on the bar retries and hides it.
     */
    @Test public void offlineShowsTheCachedCopyAndATapRetries() throws Exception {
        launch("Appeler le plombier");
        assertEquals(View.GONE, main.offlineBar.getVisibility());
        Host.stop();
        ctl.pause().resume();
        shown(S.t(R.string.s_lecture_seule_toucher_pour_reessayer), true);
        assertTrue(Host.shows(main, S.t(R.string.s_hors_connexion) + S.t(R.string.s_copie_du) + new java.text.SimpleDateFormat("dd/MM").format(new java.util.Date())));
        assertTrue(Host.shows(main, "Appeler le plombier"));
        Host.start();
        main.offlineBar.performClick();
        Host.await(() -> main.offlineBar.getVisibility() == View.GONE);
    }

    /**
     * An unknown token is refused by the server: the screen falls back to the read-only bar and
     * the toast starts with the cross mark.
     */
    @Test public void refusedRefreshShowsTheServersMessage() {
        Host.signIn("pbt_nobody", "?", "private");
        launch(S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✗ "));
    }

    /**
     * The settings screen is built from the intent MainActivity started; turning off shared items
     * and turning on opening on memos takes effect when the paused main screen resumes, and a new
     * launch then opens on the memos tab without shared memos.
     */
    @Test public void settingsHideSharedItemsAndOpenOnMemos() {
        launch("Réserver le gîte en Ardèche");
        Host.first(v(), ImageView.class).performClick();
        ctl.pause();
        Activity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View sv = s.getWindow().getDecorView();
        ((View) Host.find(sv, "2. " + S.t(R.string.s_affichage)).getParent().getParent()).performClick();
        Host.find(sv, S.t(R.string.s_afficher_les_elements_partages)).performClick();
        Host.find(sv, S.t(R.string.s_ouvrir_l_application_sur_les)).performClick();
        ctl.resume();
        shown("Réserver le gîte en Ardèche", false);
        assertTrue(Host.shows(main, "Appeler le plombier"));
        launch("Codes Wi-Fi");
        assertFalse(Host.shows(main, "Itinéraire Ardèche"));
        assertFalse(Host.shows(main, "Appeler le plombier"));
    }

    /**
     * A row's first child is its tick circle. Task 4 goes completed then back to pending; the
     * recurring task stays listed with the next-due toast; with the server stopped the tick is
     * rolled back and the row stays.
     */
    @Test public void tickUntickRecurringAndRollback() {
        launch("Trier les photos de l'été");
        ((ViewGroup) row("Trier les photos de l'été")).getChildAt(0).performClick();
        Host.await(() -> status(4, "completed"));
        tap(S.t(R.string.s_terminees));
        shown("Trier les photos de l'été", true);
        ((ViewGroup) row("Trier les photos de l'été")).getChildAt(0).performClick();
        Host.await(() -> status(4, "pending"));
        tap(S.t(R.string.s_a_faire));
        ((ViewGroup) row("Sortir les poubelles")).getChildAt(0).performClick();
        Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(S.t(R.string.s_terminee_prochaine_echeance)));
        shown("Sortir les poubelles", true);
        Host.stop();
        ((ViewGroup) row("Trier les photos de l'été")).getChildAt(0).performClick();
        Host.await(() -> S.t(R.string.s_hors_connexion_la_tache_n_3).equals(ShadowToast.getTextOfLatestToast()));
        shown("Trier les photos de l'été", true);
    }

    @Test public void menuStartsStopsEditsAndDeletes() {
        launch("Préparer la réunion budget");
        menu("Préparer la réunion budget", S.t(R.string.s_passer_en_cours));
        Host.await(() -> status(3, "in_progress"));
        menu("Appeler le plombier", S.t(R.string.s_repasser_a_faire));
        Host.await(() -> status(2, "pending"));
        // The edit screen is only started, not run: its effect is imitated by putting the renamed
        // task in Store, then delivering RESULT_OK so the list reloads.
        menu("Appeler le plombier", S.t(R.string.s_modifier));
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
        Model.Task t = Model.Task.parse(server("tasks", 2));
        t.title = "Rappeler le plombier";
        Store.I.putTask(t);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        shown("Rappeler le plombier", true);
        menu("Trier les photos de l'été", S.t(R.string.s_supprimer_2));
        confirm();
        shown("Trier les photos de l'été", false);
        assertNull(server("tasks", 4));
    }

    /**
     * Covers memo search, the category filter and its chip that clears it, opening a memo for
     * edit, and delete. The opened memo's result is imitated by removing memo 1 from Store before
     * RESULT_OK.
     */
    @Test public void memosSearchCategoryOpenAndDelete() {
        launch("Appeler le plombier");
        tap(S.t(R.string.s_memos));
        shown("Itinéraire Ardèche", true);
        Host.first(v(), EditText.class).setText("wi-fi");
        shown("Tarte aux pommes", false);
        assertTrue(Host.shows(main, "Codes Wi-Fi"));
        Host.first(v(), EditText.class).setText("");
        tap(S.t(R.string.s_toutes_les_categories));
        pick("● Voyages");
        shown("Codes Wi-Fi", false);
        assertTrue(Host.shows(main, "Itinéraire Ardèche"));
        tap("🗂 Voyages ▾");
        pick(S.t(R.string.s_toutes_les_categories_2));
        menu("Tarte aux pommes", S.t(R.string.s_ouvrir_modifier));
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MemoEditActivity.class.getName(), open.getComponent().getClassName());
        Store.I.removeMemo(1);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        shown("Tarte aux pommes", false);
        menu("Codes Wi-Fi", S.t(R.string.s_supprimer_2));
        confirm();
        shown("Codes Wi-Fi", false);
        assertNull(server("memos", 2));
    }
}

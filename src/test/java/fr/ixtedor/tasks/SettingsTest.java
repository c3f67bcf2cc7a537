/*
 * Drives SettingsActivity through its cards: pairing codes and tokens typed in the connection
 * field, disconnecting, the morning reminder switch and hour, the default share radios, and the
 * link to the web app. open starts the activity with an "open" extra naming the card, by the
 * indexes 0, 2 and 3 used here. test fills every EditText, taps the test button and waits for a
 * given text, and TrialWarnTest reuses it. all collects the whole view tree, so the tests can scan
 * for every EditText or RadioButton.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A seeded token for a third account, whose share options differ from the first account's.
     */
    static final String LEO = "pbt_leo_seed_token_0005";

    @Before public void up() throws Exception { Host.start(); Store.I.clear(Host.app()); }
    @After public void down() { Host.stop(); }

    /** Every view under root, shown or not. */
    static List<View> all(View root) {
        // Depth first, each view before its children, hidden views included.
        List<View> out = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static Activity open(int card) {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Host.app(), SettingsActivity.class).putExtra("open", card)).setup().get();
    }

    /** Types into the connection field, taps "test" and waits for the shown text. */
    static void test(Activity a, String typed, String shown) {
        // Every EditText gets the text, which relies on the connection field being the only one on
        // the screen.
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText(typed);
        Host.find(a.getWindow().getDecorView(), S.t(R.string.s_tester_la_connexion)).performClick();
        Host.await(() -> Host.shows(a, shown));
    }

    @Test public void connect() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Prefs p = new Prefs(a);
        // An unknown pairing code shows the failure text and stores no token.
        test(a, "ZZZZ-9999", "✗ Code d'appairage inconnu ou déjà utilisé.");
        assertFalse(p.hasToken());
        // A valid code is exchanged for a token with the pbt_ prefix, and the account's share
        // options are stored too.
        test(a, "CMLE-2345", "✓ Connecté au compte de Camille");
        assertTrue(p.token().startsWith("pbt_"));
        assertEquals(Set.of("private", "couple", "foyer"), p.shareOptions());
        String paired = p.token();
        // An empty field tests the stored token again rather than clearing it.
        test(a, "", "✓ Connecté au compte de Camille");
        assertEquals(paired, p.token());
        // A token typed in directly replaces the stored token and account name.
        test(a, Host.JULIEN, "✓ Connecté au compte de Julien");
        assertEquals(Host.JULIEN, p.token());
        assertEquals("Julien", p.accountName());
    }

    @Test public void disconnect() {
        Prefs p = Host.signIn(Host.CAMILLE, "Camille", "private");
        assertNull(Store.I.refreshTasks(Host.app()));
        // Scheduler.apply registers the periodic reminder job, giving the single pending job
        // checked below.
        Scheduler.apply(Host.app());
        Activity a = open(0);
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        Host.find(a.getWindow().getDecorView(), S.t(R.string.s_deconnecter_ce_telephone)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Disconnecting completes after the dialog closes, so the test waits until the token is
        // gone.
        Host.await(() -> !p.hasToken());
        assertEquals("", p.accountName());
        assertTrue(Store.I.tasks.isEmpty());
        // The cache was dropped as well, so loading it after disconnecting leaves tasksLoaded
        // false.
        Store.I.loadCache(a);
        assertFalse(Store.I.tasksLoaded);
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertTrue(Host.shows(a, S.t(R.string.s_aucun_compte_connecte)));
    }

    @Test public void reminderSettings() {
        Prefs p = Host.signIn(Host.CAMILLE, "Camille", "private");
        Activity a = open(2);
        View root = a.getWindow().getDecorView();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        View sw = Host.find(root, S.t(R.string.s_rappel_du_matin));
        // The reminder is on after sign-in, so the first click turns it off and cancels the job.
        // The second click turns it on again and schedules a periodic job under JOB_REMINDER.
        sw.performClick();
        assertFalse(p.reminder());
        assertTrue(js.getAllPendingJobs().isEmpty());
        sw.performClick();
        JobInfo job = js.getPendingJob(Scheduler.JOB_REMINDER);
        assertTrue(p.reminder() && job.isPeriodic());
        assertEquals(ReminderJobService.class.getName(), job.getService().getClassName());
        Host.find(root, "À partir de 8 h").performClick();
        // Item 2 of the hour list sets the hour to 7, and the button's label follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(7, p.reminderHour());
        assertNotNull(Host.find(root, "À partir de 7 h"));
        sw.performClick();
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void defaultShare() {
        Prefs p = Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
        p.setShare("couple");
        Activity a = open(0);
        test(a, LEO, "✓ Connecté au compte de Léo");
        // The newly tested account offers no "couple" share, so the stored "couple" falls back to
        // "private". Only the private and household radios remain.
        assertEquals("private", p.share());
        List<String> radios = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof RadioButton) radios.add(((RadioButton) v).getText().toString());
        assertEquals(List.of(S.t(R.string.s_prive_moi_uniquement), S.t(R.string.s_tout_le_foyer)), radios);
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof RadioButton && S.t(R.string.s_tout_le_foyer).contentEquals(((RadioButton) v).getText())) v.performClick();
        assertEquals("foyer", p.share());
    }

    @Test public void webLink() {
        Activity a = open(3);
        Host.find(a.getWindow().getDecorView(), S.t(R.string.s_ouvrir_taches_memos_sur_ixtedor)).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The link opens a view intent on the tasks page of the configured server.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://server.example/tasks/index.php", i.getDataString());
    }
}

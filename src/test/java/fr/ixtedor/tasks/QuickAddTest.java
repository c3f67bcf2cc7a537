/*
 * Drives QuickAddActivity end to end under Robolectric and checks what reaches Store and the
 * server. With no account, the activity shows only a prompt to open the app. With an account, an
 * empty title blocks adding, and each date chip sends a task whose due_date the server then holds.
 * Each test starts the server through Host and empties Store, and teardown stops the server and
 * restores the default time zone, which Host.clocksGoBackToday can change.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

/** Quick add from the widget's +. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {
    /**
     * Captured when the test object is built, before any test shifts the default zone, so down can
     * put the same zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void up() throws Exception { Host.start(); Store.I.clear(Host.app()); }
    @After public void down() { Host.stop(); TimeZone.setDefault(zone); }

    static EditText title(Activity a) { return Host.first(a.getWindow().getDecorView(), EditText.class); }

    @Test public void quickAdd() throws Exception {
        Activity out = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        // Before sign-in, the activity shows the open-the-app message and has neither a title
        // field nor an add button.
        assertTrue(Host.shows(out, S.t(R.string.s_ouvrez_d_abord_l_application)));
        assertNull(title(out));
        assertNull(Host.find(out.getWindow().getDecorView(), S.t(R.string.s_ajouter)));

        Host.signIn(Host.CAMILLE, "Camille", "private");
        Activity a = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        Host.find(a.getWindow().getDecorView(), S.t(R.string.s_ajouter)).performClick();
        // An empty title sets an error on the field and leaves the activity open rather than
        // finishing it.
        assertEquals(S.t(R.string.s_donnez_un_titre_a_la), title(a).getError().toString());
        assertFalse(a.isFinishing());

        // chips[i] pairs with the title "QA " + i, so QA 0 is due today, QA 1 tomorrow and QA 2
        // has no date, as checked after the loop.
        int[] chips = {R.string.s_aujourd_hui, R.string.s_demain, R.string.s_sans_date};
        for (int i = 0; i < 3; i++) {
            Activity q = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
            title(q).setText("QA " + i);
            Host.find(q.getWindow().getDecorView(), S.t(chips[i])).performClick();
            Host.find(q.getWindow().getDecorView(), S.t(R.string.s_ajouter)).performClick();
            // Host.await polls until the activity finishes, so the toast and Store are read only
            // after the add is over.
            Host.await(q::isFinishing);
            assertEquals(S.t(R.string.s_tache_ajoutee), ShadowToast.getTextOfLatestToast());
            // Each new task is expected at index 0 of Store.I.tasks, ahead of the ones added
            // before it.
            assertEquals("QA " + i, Store.I.tasks.get(0).title);
        }
        assertEquals(LocalDate.now().toString(), Host.server("tasks", "title", "QA 0").get("due_date"));
        assertEquals(LocalDate.now().plusDays(1).toString(), Host.server("tasks", "title", "QA 1").get("due_date"));
        // The no-date chip stores a JSON null, not an empty string.
        assertEquals(JSONObject.NULL, Host.server("tasks", "title", "QA 2").get("due_date"));

        // Tomorrow is the next calendar day, also on a day of 25 hours.
        LocalDate day = Host.clocksGoBackToday();
        Activity q = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        title(q).setText("QA 3");
        Host.find(q.getWindow().getDecorView(), S.t(R.string.s_demain)).performClick();
        Host.find(q.getWindow().getDecorView(), S.t(R.string.s_ajouter)).performClick();
        Host.await(q::isFinishing);
        // The expected date comes from the day returned by clocksGoBackToday, not from
        // LocalDate.now(), so the check targets the 25-hour day itself.
        assertEquals(day.plusDays(1).toString(), Host.server("tasks", "title", "QA 3").get("due_date"));
    }
}

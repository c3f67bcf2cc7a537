/*
 * Runs ReminderJobService directly and reads what NotificationManager received. The job posts a
 * summary only once the device hour has reached the reminder hour, records that day in Prefs, and
 * posts nothing on a later run the same day. hour fakes the device hour by replacing the default
 * time zone, and down restores the saved zone.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The morning reminder job. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void up() throws Exception { Host.start(); Store.I.clear(Host.app()); }
    @After public void down() { Host.stop(); TimeZone.setDefault(zone); }

    /** Shifts the device zone so that its hour is h, on the server's day (the machine's zone). */
    private void hour(int h) {
        // Example: at 14 h in a zone of offset +1 h (3 600 000 ms), hour(9) sets 3 600 000 + (9 −
        // 14) × 3 600 000 = −14 400 000 ms. Local time then reads 9 h on the same date as the
        // machine zone.
        Calendar now = Calendar.getInstance(zone);
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now.getTimeInMillis())
                + (h - now.get(Calendar.HOUR_OF_DAY)) * 3_600_000, "T"));
    }

    private static void runJob() {
        ReminderJobService s = Robolectric.buildService(ReminderJobService.class).create().get();
        // onStartJob is called with null parameters and must return true, meaning the work goes on
        // after it returns, so completion is read from the shadow's finished flag.
        assertTrue(s.onStartJob(null));
        Host.await(() -> shadowOf(s).getIsJobFinished());
    }

    @Test public void reminder() {
        Prefs p = Host.signIn(Host.CAMILLE, "Camille", "private");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // At 6 h the job posts nothing and leaves lastReminderDay empty.
        hour(6); // reminder at 8 h
        runJob();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("", p.lastReminderDay());

        hour(9);
        runJob();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(S.t(R.string.s_vos_taches_du_jour), n.extras.getString(Notification.EXTRA_TITLE));
        // The body counts 3 tasks due today and 2 overdue, which matches the five lines below.
        assertEquals("3" + S.t(R.string.s_taches_aujourd_hui) + " · 2" + S.t(R.string.s_en_retard),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Overdue titles, marked ⚠, come before today's titles, marked •.
        assertEquals("[⚠ Payer la facture d'électricité, ⚠ Payer le loyer, • Appeler le plombier, "
                + "• Sortir les poubelles, • Arroser les plantes]",
                Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(Ui.isoDay(System.currentTimeMillis()), p.lastReminderDay());

        // With notifications cleared, a second run on the already recorded day must post nothing.
        nm.cancelAll();
        runJob();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}

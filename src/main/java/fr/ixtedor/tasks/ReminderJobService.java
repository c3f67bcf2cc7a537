/*
 * Runs the morning reminder on its own thread when the JobScheduler starts it. It checks the
 * settings and the once-a-day guard, then refreshes the shared Store. It notifies open tasks due
 * today or earlier.
 */
package fr.ixtedor.tasks;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Rappel du matin exécuté par le JobScheduler : au plus une fois par jour et
 * pas avant l'heure réglée, recharge les tâches puis notifie celles du jour
 * et celles en retard.
 */
public class ReminderJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // jobFinished is called even if run throws, and false asks for no reschedule.
        new Thread(() -> {
            try { run(); } catch (Exception ignored) {}
            jobFinished(params, false);
        }, "ixtedor-tasks-reminder").start();
        return true;
    }

    private void run() {
        Prefs p = new Prefs(this);
        if (!p.reminder() || !p.hasToken()) return;
        String today = Ui.isoDay(System.currentTimeMillis());
        if (today.equals(p.lastReminderDay())) return;
        // Before the set hour it returns without recording the day, so a later run that day can
        // still notify.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < p.reminderHour()) return;
        Store st = Store.I;
        st.refreshTasks(this);
        if (!st.tasksLoaded) return;
        int due = 0, over = 0;
        List<String> lines = new ArrayList<>();
        for (Model.Task tk : st.tasks) {
            if (tk.done() || tk.due == null) continue;
            if (!tk.mine && !p.showShared()) continue;
            // Plain string comparison with today's isoDay: equal counts as due, lower as overdue.
            int cmp = tk.due.compareTo(today);
            if (cmp > 0) continue;
            if (cmp == 0) due++; else over++;
            lines.add((cmp < 0 ? "⚠ " : "• ") + tk.title);
        }
        // The day is stored even when nothing is due.
        p.setLastReminderDay(today);
        if (due + over > 0) Notifs.showReminder(this, due, over, lines);
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}

/*
 * Keeps the periodic reminder job matched to the preferences: it is registered only when the
 * reminder is on and a token is saved, and cancelled otherwise.
 */
package fr.ixtedor.tasks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules the reminder job based on user preferences.
 */
final class Scheduler
{
	static final int JOB_REMINDER = 1;

	private Scheduler() {}

	/** Schedules or cancels the reminder from current preferences. */
	static void apply(Context context)
	{
		Prefs p = new Prefs(context);
		JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if (!p.reminder() || !p.hasToken()) {
			js.cancel(JOB_REMINDER);
			return;
		}

		JobInfo job = new JobInfo.Builder(JOB_REMINDER, new ComponentName(context, ReminderJobService.class))
				.setPeriodic(
					3_600_000L, // run every hour...
					1_200_000L  // ...within a 20-minute flex window
				)
				.setPersisted(true) // survive device reboots
				.build();

		// Scheduling again under the same JOB_REMINDER id replaces the earlier job, so repeated
		// calls do not stack.
		js.schedule(job);
	}
}

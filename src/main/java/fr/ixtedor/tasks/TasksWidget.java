/*
 * Builds and refreshes a home-screen widget listing open tasks due today or earlier. dueTasks
 * filters the shared Store cache. Both build, for the header counts, and the TasksWidgetService
 * factory, for the rows, call it, so header and list agree. build assembles the views for one
 * widget id, and every paint goes through Trial.push, which may swap in the expired-trial view.
 * Refresh and tick broadcasts are handled in onReceive on a worker thread kept alive by goAsync. A
 * tick updates the cache and repaints, then a network refresh repaints again through updateAll.
 */
package fr.ixtedor.tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The focus widget: the scrollable list of what is due today.
 *
 * Marking a task done and refreshing hit the network right away, and the list repaints when the
 * answer lands.
 */
public class TasksWidget extends AppWidgetProvider {

    /** Broadcast: re-pull the list and repaint. */
    static final String ACTION_REFRESH = "fr.ixtedor.tasks.widget.REFRESH";
    /** Broadcast: mark one task done, on the spot. */
    static final String ACTION_TOGGLE = "fr.ixtedor.tasks.widget.TOGGLE";
    /**
     * Carries the task id in a row's fill-in intent; onReceive acts on a tick only when it is
     * above zero, and the row text area sends -1.
     */
    static final String EXTRA_TASK = "task_id";

    /**
     * The list the widget shows: open tasks due today or earlier, sorted by due date. Used by
     * both the header and the list factory.
     */
    static List<Model.Task> dueTasks(Context ctx, int id) {
        Store store = Store.I;
        // The widget's own project filter; 0 means every project.
        long filter = WStyle.element(ctx, id, 0L);
        // store.tasks is walked only while holding the store's monitor, the same lock markDone
        // takes when searching it.
        store.loadCache(ctx);
        Prefs p = new Prefs(ctx);
        // Due days and today are compared as ISO day strings, whose lexical order matches date
        // order, so compareTo works as a date comparison.
        String today = Ui.isoDay(System.currentTimeMillis());
        List<Model.Task> out = new ArrayList<>();
        synchronized (store) {
            for (Model.Task t : store.tasks) {
                if (t.done()) continue;
                // `due <= today` includes overdue, deliberately.
                if (t.due == null || t.due.compareTo(today) > 0) continue;
                // Shared tasks only when the user chose to see them.
                if (!t.mine && !p.showShared()) continue;
                // A task from another project is dropped only when the widget has a filter set.
                if (filter != 0L && t.projectId != filter) continue;
                out.add(t);
            }
        }
        // Oldest due first, so overdue tasks lead the list; Collections.sort is stable, so tasks
        // on the same day keep store order.
        Collections.sort(out, (a, b) -> a.due.compareTo(b.due));
        return out;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget is painted from the cache straight away; the background fetch repaints it
        // later through updateAll.
        for (int id : ids) Trial.push(ctx, mgr, id, build(ctx, id));
        // Pull in the background too, without blocking this callback.
        refreshInBackground(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        // Size or settings changed: repaint and have the list rebuilt.
        Trial.push(ctx, mgr, id, build(ctx, id));
        mgr.notifyAppWidgetViewDataChanged(id, R.id.w_list);
    }

    @Override
    public void onDeleted(Context ctx, int[] ids) {
        WStyle.forget(ctx, ids);
    }

    /**
     * Assembles the views for one widget id: header text from dueTasks, the list adapter, styling
     * and density from WStyle, and click targets. It only returns the views; callers hand them to
     * Trial.push.
     */
    static RemoteViews build(Context ctx, int id) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_tasks);
        Prefs p = new Prefs(ctx);
        WStyle s = WStyle.of(ctx, id);
        int density = WStyle.density(ctx, id);

        List<Model.Task> due = dueTasks(ctx, id);
        String today = Ui.isoDay(System.currentTimeMillis());
        int overdue = 0;
        // due already holds only tasks due today or earlier, so those before today are late; 5 due
        // tasks with 2 before today give 3 for today and 2 late.
        for (Model.Task t : due) if (t.due.compareTo(today) < 0) overdue++;

        // --- header ---
        String count;
        // Without a token the header asks the user to connect instead of showing counts.
        if (!p.hasToken()) {
            count = S.t(R.string.s_connectez_l_application);
        } else if (due.isEmpty() && overdue == 0) {
            count = S.t(R.string.s_tout_est_fait);
        } else {
            // The today count comes first, and the late count follows only when there are late
            // tasks; with 3 today and 2 late it reads 3, the today label, a dot, 2 and the late
            // label.
            count = (due.size() - overdue) + S.t(R.string.s_aujourd_hui_3) + (overdue > 0 ? " · " + overdue + S.t(R.string.s_en_retard) : "");
        }
        rv.setTextViewText(R.id.w_count, count);

        // --- list ---
        Intent svc = new Intent(ctx, TasksWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Static extras do not make an Intent unique to RemoteViewsService, so two cells would be
        // handed the same factory. The data URI makes each one distinct.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.w_list, svc);
        // When the factory reports no rows, the host shows w_empty in place of the list.
        rv.setEmptyView(R.id.w_list, R.id.w_empty);
        rv.setTextViewText(R.id.w_empty, S.t(p.hasToken() ? R.string.s_rien_a_faire_aujourd_hui
                : R.string.s_ouvrez_l_application_pour_la));

        // --- appearance ---
        s.frame(rv);
        s.texts(rv, R.id.w_title);
        s.muteds(rv, R.id.w_count, R.id.w_empty, R.id.pbw_gear);
        s.accents(rv, R.id.w_refresh);
        s.chips(rv, R.id.w_refresh);
        s.buttons(rv, R.id.w_add);

        // The smallest density keeps only the title; the next one also drops the count.
        boolean micro = density == 0, mini = density == 1, hero = density == 3;
        // Padding is 4dp at the smallest density and 10dp otherwise, on all four sides.
        int pad = Ui.dp(ctx, micro ? 4 : 10);
        rv.setViewPadding(R.id.w_root, pad, pad, pad, pad);
        WStyle.show(rv, R.id.w_count, !micro && !mini);
        WStyle.show(rv, R.id.w_refresh, !micro);
        WStyle.show(rv, R.id.w_add, !micro);
        WStyle.show(rv, R.id.w_listwrap, !micro);
        // Title is 17sp at density 3, 13sp at density 0 and 15sp in between.
        WStyle.sizeSp(rv, R.id.w_title, hero ? 17 : micro ? 13 : 15);
        WStyle.sizeSp(rv, R.id.w_count, hero ? 13 : 12);

        // --- actions ---
        int base = id * 10;
        // Sent back to this provider, where onReceive handles ACTION_REFRESH.
        PendingIntent refresh = PendingIntent.getBroadcast(ctx, base + 1,
                new Intent(ctx, TasksWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Template for taps inside the list. From API 31 it must be mutable so each row's fill-in
        // extras can be merged in before WidgetActionActivity receives them.
        rv.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(ctx, base + 4,
                new Intent(ctx, WidgetActionActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)));

        PendingIntent add = PendingIntent.getActivity(ctx, base + 2,
                new Intent(ctx, QuickAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(ctx, base + 3,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        rv.setOnClickPendingIntent(R.id.w_refresh, refresh);
        rv.setOnClickPendingIntent(R.id.w_add, add);
        rv.setOnClickPendingIntent(R.id.pbw_gear, WidgetConfigure.pending(ctx, id));
        // The header's tap: 1 = quick add, 2 = refresh, anything else opens the app.
        int click = WStyle.click(ctx, id);
        PendingIntent head = click == 1 ? add : click == 2 ? refresh : open;
        rv.setOnClickPendingIntent(R.id.w_head, head);

        return rv;
    }

    /**
     * Called from worker threads after a fetch or tick; returns early when no widget of this
     * provider is placed.
     */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TasksWidget.class));
        if (ids.length == 0) return;
        for (int id : ids) Trial.push(ctx, mgr, id, build(ctx, id));
        // notifyAppWidgetViewDataChanged() makes the host re-ask the factory and remap rows.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list);
    }

    /** Pull the list, off the main thread, then repaint from the cache. */
    private static void refreshInBackground(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Without a token there is nothing to fetch, so no thread is started.
        if (!new Prefs(app).hasToken()) return;
        new Thread(() -> {
            // Fetch before repainting so the repaint reads the refreshed cache.
            Store.I.refreshTasks(app);
            updateAll(app);
        }, "ixtedor-tasks-widget").start();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super runs first so the standard update, options and delete broadcasts still reach the
        // callbacks above; only the two custom actions go further.
        super.onReceive(ctx, intent);
        String a = intent.getAction();
        if (!ACTION_REFRESH.equals(a) && !ACTION_TOGGLE.equals(a)) return;
        final Context app = ctx.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
        // releases it even if the work throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        // Defaults to 0 when absent, which the taskId > 0 check treats as no task.
        final long taskId = intent.getLongExtra(EXTRA_TASK, 0L);
        new Thread(() -> {
            try {
                if (ACTION_TOGGLE.equals(a) && taskId > 0) {
                    markDone(app, taskId);
                    // Take it off the list at once rather than waiting for the fetch.
                    updateAll(app);
                }
                // Runs for both actions, so a tick is always followed by a full refresh.
                Store.I.refreshTasks(app);
                updateAll(app);
            } finally {
                pr.finish();
            }
        }, "ixtedor-tasks-widget").start();
    }

    /**
     * Marks a cached task completed locally, sends set_status, and on success stores the server's
     * copy. On any failure it restores the old status and toasts the reason; an unknown id returns
     * silently.
     */
    private static void markDone(Context app, long taskId) {
        Store store = Store.I;
        // A process started just for this tick has nothing loaded yet: the cached list comes first.
        store.loadCache(app);
        Model.Task t = null;
        synchronized (store) {
            for (Model.Task x : store.tasks) if (x.id == taskId) t = x;
        }
        // Shared tasks are read-only here.
        if (t == null || !t.mine) {
            if (t != null) Ui.toastLater(app, S.t(R.string.s_tache_partagee_lecture_seule));
            return;
        }
        // Kept so either failure branch can restore it.
        String was = t.status;
        // The cached status changes before the request goes out, so readers of the cache see the
        // task done while the call is pending.
        t.status = "completed";
        try {
            JSONObject body = new JSONObject();
            body.put("id", taskId);
            body.put("status", "completed");
            JSONObject r = new Api(new Prefs(app)).post("set_status", body);
            // Replace the guess with what the server actually stored.
            store.putTask(Model.Task.parse(r.getJSONObject("task")));
        } catch (Api.ApiException e) {
            t.status = was;                            // put the tick back rather than lie
            Ui.toastLater(app, "✗ " + e.getMessage());
        } catch (Exception e) {
            t.status = was;
            Ui.toastLater(app, S.t(R.string.s_hors_connexion_la_tache_n_4));
        }
    }
}

/*
 * Supplies the rows of the widget's scrollable list through RemoteViewsService. The host binds
 * with the intent built in TasksWidget.build, whose widget id selects the instance. Each Factory
 * reloads its rows from TasksWidget.dueTasks when the host reports changed data, and styles them
 * with that widget's WStyle. Row taps carry only a task id, and the list's template intent from
 * TasksWidget supplies the rest.
 */
package fr.ixtedor.tasks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/** Feeds the widget's scrollable list one row at a time. */
public class TasksWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing id falls back to INVALID_APPWIDGET_ID, which is passed on to dueTasks and
        // WStyle as is.
        return new Factory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /** One factory per widget instance; holds the application context and the widget id. */
    private static final class Factory implements RemoteViewsService.RemoteViewsFactory {
        private final Context ctx;
        private final int widgetId;
        /**
         * Starts empty, so getCount is 0 until the first onDataSetChanged; it is only ever
         * replaced whole, never edited in place.
         */
        private List<Model.Task> items = new ArrayList<>();

        Factory(Context ctx, int widgetId) {
            this.ctx = ctx;
            this.widgetId = widgetId;
        }

        @Override public void onCreate() { }

        @Override public void onDataSetChanged() {
            // The host calls this after notifyAppWidgetViewDataChanged, so rows follow the same
            // filter and order as the header counts.
            items = TasksWidget.dueTasks(ctx, widgetId);
        }

        @Override public void onDestroy() { }

        @Override public int getCount() { return items.size(); }

        @Override public long getItemId(int position) {
            // The task id is the row id; a position past the end falls back to the position
            // itself.
            return position < items.size() ? items.get(position).id : position;
        }

        /**
         * Ids come from task ids, so the host can match rows across reloads.
         */
        @Override public boolean hasStableIds() { return true; }

        @Override public int getViewTypeCount() { return 1; }

        /**
         * null makes the host use its default loading row.
         */
        @Override public RemoteViews getLoadingView() { return null; }

        @Override public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_task_item);
            // An out-of-range position gets the blank row layout instead of throwing.
            if (position >= items.size()) return rv;
            Model.Task t = items.get(position);
            WStyle s = WStyle.of(ctx, widgetId);
            int density = WStyle.density(ctx, widgetId);
            boolean hero = density >= 3;
            String today = Ui.isoDay(System.currentTimeMillis());
            // dueTasks returns only tasks due today or earlier, so anything before today is
            // overdue and the rest are due today.
            boolean overdue = t.due.compareTo(today) < 0;

            // In-progress tasks show a half circle; every other open status shows an empty one.
            rv.setTextViewText(R.id.i_check, "in_progress".equals(t.status) ? "◐" : "◯");
            rv.setTextViewText(R.id.i_title, t.title);

            s.texts(rv, R.id.i_title);
            s.accents(rv, R.id.i_check);
            WStyle.sizeSp(rv, R.id.i_title, hero ? 16 : 14);
            WStyle.show(rv, R.id.i_sub, density >= 2);
            // Either the overdue label from Ui.dueLabel or the today text, then the project,
            // repeat and shared marks when they apply; the line is shown only at density 2 and up.
            StringBuilder sub = new StringBuilder(overdue ? "⚠ " + Ui.dueLabel(t.due, today)
                    : S.t(R.string.s_aujourd_hui));
            if (t.project != null) sub.append(" · ● ").append(t.project);
            if (!"none".equals(t.recurrence)) sub.append(" · 🔁");
            if (!t.mine) sub.append(S.t(R.string.s_partage_2));
            rv.setTextViewText(R.id.i_sub, sub.toString());
            // Overdue rows use the style's warn colour, the others the muted one.
            rv.setTextColor(R.id.i_sub, overdue ? s.warn : s.muted);

            // Rows live inside the list, so the list's template intent reaches them only through
            // these fill-in intents.
            rv.setOnClickFillInIntent(R.id.i_check, new Intent()
                    .putExtra(TasksWidget.EXTRA_TASK, t.id));
            rv.setOnClickFillInIntent(R.id.i_texts, new Intent()
                    .putExtra(TasksWidget.EXTRA_TASK, -1L));   // = open the app, do not tick
            return rv;
        }
    }
}

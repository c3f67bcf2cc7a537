/*
 * Tests the home-screen task widget as a launcher runs it. ShadowAppWidgetManager places
 * TasksWidget, list() fills w_list from TasksWidgetService's factory, and clicks are read back as
 * started activities or broadcasts. setUp restarts Host and empties Store.I, and place() signs an
 * account in and waits until no widget worker thread remains and the count line reads ALL, so each
 * test starts from the same pulled list. Tests then change server data through api(), tick rows
 * through WidgetActionActivity and restyle through WidgetConfigure. They check both the widget's
 * views and, through Host.server, the stored tasks.
 */
package fr.ixtedor.tasks;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The widget, its ticks, its settings and its trial view, run as a launcher runs the widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Count line for the seeded tasks under the default settings. The five rows expected in
     * widgetShowsTheDayRefreshesAndOpens are these three plus two.
     */
    static final String ALL = "3 aujourd'hui · 2 en retard";
    Application app;
    ShadowAppWidgetManager wm;

    @Before public void setUp() throws Exception {
        Host.start();
        app = Host.app();
        // Emptied so that a task list left by an earlier test cannot fill the widget before the
        // server is pulled.
        Store.I.clear(app);
        wm = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After public void tearDown() { Host.stop(); }

    /** Places a widget (onUpdate) for Camille and waits for the pulled list. */
    int place() {
        Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
        int id = wm.createWidget(TasksWidget.class, R.layout.widget_tasks);
        // Requiring settled() as well as the text means no refresh thread is still running when
        // the test goes on to read or click.
        Host.await(() -> settled() && ALL.equals(text(id, R.id.w_count)));
        return id;
    }

    /** No widget worker thread (refresh, tick) still running. */
    static boolean settled() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ixtedor-tasks-widget"));
    }

    <T extends View> T v(int id, int viewId) { return wm.getViewFor(id).findViewById(viewId); }

    String text(int id, int viewId) { return ((TextView) v(id, viewId)).getText().toString(); }

    /** w_list filled as the launcher fills it: the factory's rows, marked as collection items. */
    ListView list(int id) {
        // Each call creates a fresh service and asks it for this widget's factory.
        // onDataSetChanged runs first, as a launcher calls it before asking for rows.
        RemoteViewsFactory f = Robolectric.buildService(TasksWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(EXTRA_APPWIDGET_ID, id));
        f.onDataSetChanged();
        ListView lv = v(id, R.id.w_list);
        lv.setAdapter(new BaseAdapter() {
            public int getCount() { return f.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return f.getItemId(i); }
            public View getView(int i, View c, ViewGroup p) {
                RemoteViews rv = f.getViewAt(i);
                ReflectionHelpers.callInstanceMethod(rv, "addFlags", ClassParameter.from(int.class, 2));
                return rv.apply(app, p);
            }
        });
        View root = wm.getViewFor(id);
        // The root is measured and laid out at a fixed 800 by 1600 px because a ListView creates
        // its child views only during layout; without this, rows() would find none.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1600);
        return lv;
    }

    List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) out.add(((TextView) lv.getChildAt(i).findViewById(R.id.i_title)).getText().toString());
        return out;
    }

    Intent click(View view) {
        view.performClick();
        // Returns the next activity start recorded on the application that has not yet been taken,
        // or null when none is queued.
        return shadowOf(app).getNextStartedActivity();
    }

    static boolean on(View v) { return v.getVisibility() == View.VISIBLE; }

    Api api() { return new Api(new Prefs(app).apiUrl(), Host.CAMILLE); }

    @Test public void widgetShowsTheDayRefreshesAndOpens() throws Exception {
        int id = place();
        assertEquals(List.of("Payer la facture d'électricité", "Payer le loyer", "Appeler le plombier",
                "Sortir les poubelles", "Arroser les plantes"), rows(list(id)));
        assertEquals(QuickAddActivity.class.getName(), click(v(id, R.id.w_add)).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), click(v(id, R.id.w_head)).getComponent().getClassName());

        // A task due today, followed by a tap on refresh, must raise the today count from 3 to 4
        // while the late count stays at 2.
        api().post("save_task", new JSONObject().put("title", "Rappeler Julien")
                .put("due_date", Ui.isoDay(System.currentTimeMillis())).put("status", "pending")
                .put("visibility", "private").put("recurrence_type", "none"));
        v(id, R.id.w_refresh).performClick();
        Host.await(() -> settled() && "4 aujourd'hui · 2 en retard".equals(text(id, R.id.w_count)));

        // With no token and no cached tasks, a newly placed widget shows the sign-in prompt and an
        // empty list.
        new Prefs(app).forgetToken();
        Store.I.clear(app);
        int out = wm.createWidget(TasksWidget.class, R.layout.widget_tasks);
        assertEquals(S.t(R.string.s_connectez_l_application), text(out, R.id.w_count));
        assertEquals(S.t(R.string.s_ouvrez_l_application_pour_la), text(out, R.id.w_empty));
        assertEquals(0, list(out).getCount());
    }

    @Test public void resizeSetsDensity() {
        int id = place();
        int[][] sizes = {{60, 40}, {180, 110}, {180, 180}, {300, 300}};
        String[] seen = new String[4];
        for (int d = 0; d < 4; d++) {
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[d][0]);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes[d][1]);
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, o);
            View row = list(id).getChildAt(0);
            // One string per size: the visibility of the count line, the add button, the list
            // wrapper and the first row's subtitle, then the title text size in px. The first row
            // is null when no row was laid out.
            seen[d] = "" + on(v(id, R.id.w_count)) + on(v(id, R.id.w_add)) + on(v(id, R.id.w_listwrap))
                    + (row != null && on(row.findViewById(R.id.i_sub))) + ((TextView) v(id, R.id.w_title)).getTextSize();
        }
        // scaledDensity turns sp into px, so 13 * px is a 13 sp title. The smallest size hides all
        // four views at 13 sp. 180 by 110 shows only the add button and the list, at 15 sp. 180 by
        // 180 shows all four at 15 sp, and 300 by 300 shows all four at 17 sp.
        float px = app.getResources().getDisplayMetrics().scaledDensity;
        assertEquals("falsefalsefalsefalse" + 13 * px, seen[0]);
        assertEquals("falsetruetruefalse" + 15 * px, seen[1]);
        assertEquals("truetruetruetrue" + 15 * px, seen[2]);
        assertEquals("truetruetruetrue" + 17 * px, seen[3]);
    }

    @Test public void tickFromWidgetAndOpenFromRow() throws Exception {
        int id = place();
        ListView lv = list(id);
        // The row's tick view starts WidgetActionActivity with the tick intent, and the activity
        // finishes at once. The late count then drops from 2 to 1, so the first row was a late
        // task, id 1 on the server.
        Intent tick = click(lv.getChildAt(0).findViewById(R.id.i_check));
        Activity a = Robolectric.buildActivity(WidgetActionActivity.class, tick).create().get();
        assertTrue(a.isFinishing());
        Host.await(() -> settled() && "3 aujourd'hui · 1 en retard".equals(text(id, R.id.w_count)));
        assertEquals("completed", Host.server("tasks", "id", 1).getString("status"));

        // A tick that starts the app's process anew, with nothing loaded yet.
        Store.I.tasks = new ArrayList<>();
        Store.I.tasksLoaded = false;
        // lv still holds the rows laid out before the first tick, so these indices follow that
        // earlier order.
        Robolectric.buildActivity(WidgetActionActivity.class, click(lv.getChildAt(2).findViewById(R.id.i_check))).create();
        Host.await(() -> settled() && "2 aujourd'hui · 1 en retard".equals(text(id, R.id.w_count)));
        assertEquals("completed", Host.server("tasks", "id", 2).getString("status"));

        a = Robolectric.buildActivity(WidgetActionActivity.class, click(lv.getChildAt(1).findViewById(R.id.i_texts))).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void configureOnPlacementAndFromGear() {
        int id = place();
        Intent placed = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigure.class).putExtra(EXTRA_APPWIDGET_ID, id);
        Activity a = Robolectric.buildActivity(WidgetConfigure.class, placed).setup().get();
        // Leaving the first configure screen without saving must still return the widget id, with
        // RESULT_CANCELED.
        a.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));

        a = Robolectric.buildActivity(WidgetConfigure.class, placed).setup().get();
        View root = a.getWindow().getDecorView();
        for (String s : new String[]{"Maison", "Ajouter directement une tâche", "Sombre"}) Host.find(root, s).performClick();
        Host.first(root, SeekBar.class).setProgress(5);
        Host.find(root, "Enregistrer").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));
        // The chosen filter leaves three rows, two today and one late. The head now opens
        // QuickAddActivity instead of MainActivity, as the choices made on this screen set it to
        // do.
        assertEquals("2 aujourd'hui · 1 en retard", text(id, R.id.w_count));
        assertEquals(List.of("Payer la facture d'électricité", "Appeler le plombier", "Sortir les poubelles"), rows(list(id)));
        assertEquals(0xFFF9FAFB, ((TextView) v(id, R.id.w_title)).getCurrentTextColor());
        assertEquals(0x801F2937, ((GradientDrawable) v(id, R.id.pbw_frame).getBackground()).getColor().getDefaultColor());
        assertEquals(QuickAddActivity.class.getName(), click(v(id, R.id.w_head)).getComponent().getClassName());

        // The gear reopens the screen with the saved filter and slider restored. Switching back to
        // all tasks, the refresh action and another theme brings the count back to ALL.
        Intent gear = click(v(id, R.id.pbw_gear));
        a = Robolectric.buildActivity(WidgetConfigure.class, gear).setup().get();
        root = a.getWindow().getDecorView();
        assertTrue(((RadioButton) Host.find(root, "Maison")).isChecked());
        assertEquals(5, Host.first(root, SeekBar.class).getProgress());
        for (String s : new String[]{"Toutes les tâches du jour", "Actualiser", "Anthracite pro", "Enregistrer"})
            Host.find(root, s).performClick();
        assertEquals(ALL, text(id, R.id.w_count));
        assertEquals(0xFFECEFF1, ((TextView) v(id, R.id.w_title)).getCurrentTextColor());
        v(id, R.id.w_head).performClick();
        // With the refresh action, a head tap sends a broadcast instead of starting an activity,
        // so the last broadcast sent is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(TasksWidget.ACTION_REFRESH, sent.get(sent.size() - 1).getAction());

        // Deleting the widget must drop its stored style, so the click action reads back as 0 and
        // the theme as WStyle.AUTO.
        wm.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, id));
        assertEquals(0, WStyle.click(app, id));
        assertEquals(WStyle.AUTO, WStyle.theme(app, id));
    }

    @Test public void expiredTrialWidgetShowsTrialView() {
        Host.signIn("pbt_bernard_seed_token_0003", "Bernard", "private");
        int id = wm.createWidget(TasksWidget.class, R.layout.widget_tasks);
        // v() gives null until the trial layout, with its pbt_title, has been applied to the
        // widget.
        Host.await(() -> settled() && v(id, R.id.pbt_title) != null);
        assertTrue(Trial.expired(app));
        assertEquals(S.t(R.string.trial_expired), text(id, R.id.pbt_title));
        Intent open = click(v(id, R.id.pbt_root));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Trial.DEFAULT_URL, open.getDataString());
    }
}

/*
 * The launcher screen, built in code: a title row with the settings button, an offline bar, two
 * tabs and, below them, TasksView or MemosView. Both views live for the whole activity and are
 * only shown or hidden, so each keeps its search and filters when the user switches tabs. Every
 * resume rebuilds both from Store.I's cached copy, then, with an account connected, refreshes
 * tasks and memos on a worker thread and rebuilds them again on the main thread through handler.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Écran principal : onglets Tâches / Mémos, réglages, bandeau hors connexion. */
public class MainActivity extends Activity
{
	private Prefs prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TasksView tasks;
	private MemosView memos;
	private TextView tabTasks;
	private TextView tabMemos;
	TextView offlineBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = new Prefs(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setFitsSystemWindows(true);

		LinearLayout titleRow = new LinearLayout(this);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		titleRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 4));
		titleRow.addView(Ui.text(this, S.t(R.string.s_taches_memos), 22, 0xFF202124, true),
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageView gear = new ImageView(this);
		gear.setImageResource(R.drawable.ic_settings);
		gear.setContentDescription(S.t(R.string.s_reglages));
		gear.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
		gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
		titleRow.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
		root.addView(titleRow);

		// Hidden until a refresh falls back to the local copy; a tap tries the server again.
		offlineBar = Ui.text(this, "", 13, 0xFF78350F, false);
		offlineBar.setBackgroundColor(0xFFFEF3C7);
		offlineBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
		offlineBar.setVisibility(View.GONE);
		offlineBar.setOnClickListener(v -> refresh());
		root.addView(offlineBar, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout tabs = new LinearLayout(this);
		tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 8));
		tabTasks = tab(tabs, S.t(R.string.s_taches), S.t(R.string.s_onglet_taches));
		tabMemos = tab(tabs, S.t(R.string.s_memos), S.t(R.string.s_onglet_memos));
		tabTasks.setOnClickListener(v -> show(false));
		tabMemos.setOnClickListener(v -> show(true));
		root.addView(tabs);

		FrameLayout body = new FrameLayout(this);
		tasks = new TasksView(this);
		memos = new MemosView(this);
		body.addView(tasks, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		body.addView(memos, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(Trial.wrap(this, root));
		show(prefs.startOnMemos());

		if (prefs.reminder() && prefs.hasToken()) Notifs.askOnceIfNeeded(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on the first start too, and again on every return, for example from Settings
		// (account, shared items shown or hidden).
		Store.I.loadCache(this);
		rebuild();
		refresh();
	}

	private TextView tab(LinearLayout parent, String label, String description)
	{
		TextView t = Ui.text(this, label, 15, 0xFF202124, true);
		t.setGravity(Gravity.CENTER);
		t.setContentDescription(description);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
		lp.setMarginEnd(Ui.dp(this, 6));
		parent.addView(t, lp);
		return t;
	}

	private void show(boolean onMemos)
	{
		tasks.setVisibility(onMemos ? View.GONE : View.VISIBLE);
		memos.setVisibility(onMemos ? View.VISIBLE : View.GONE);
		for (TextView t : new TextView[]{tabTasks, tabMemos}) {
			boolean sel = (t == tabMemos) == onMemos;
			t.setBackground(Ui.round(sel ? 0xFF6D28D9 : 0xFFF1F4F8, 0, 20, this));
			t.setTextColor(sel ? 0xFFFFFFFF : 0xFF202124);
		}
	}

	private void rebuild()
	{
		tasks.rebuild();
		memos.rebuild();
	}

	/** Recharge tâches et mémos depuis le serveur ; à défaut, la copie locale (Store). */
	private void refresh()
	{
		if (!prefs.hasToken()) return;
		new Thread(() -> {
			String errTasks = Store.I.refreshTasks(this);
			String errMemos = Store.I.refreshMemos(this);
			String message = errTasks != null ? errTasks : errMemos;
			handler.post(() -> {
				rebuild();
				updateOffline();
				if (message != null) Ui.toast(this, "✗ " + message);
			});
		}).start();
	}

	private void updateOffline()
	{
		long at = Store.I.savedAt;
		offlineBar.setText("📴 " + S.t(R.string.s_hors_connexion)
			+ (at > 0 ? S.t(R.string.s_copie_du)
				+ new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date(at)) : "")
			+ S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
		offlineBar.setVisibility(Store.I.offline ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The editors patch Store.I themselves; the matching list only has to be rebuilt.
		if (requestCode == TasksView.REQ_EDIT) tasks.rebuild();
		else if (requestCode == MemosView.REQ_EDIT) memos.rebuild();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Granted or not, the reminder job follows the preferences; Settings shows the status.
		if (requestCode == Notifs.REQ) Scheduler.apply(this);
	}
}

/*
 * Builds the settings screen in code as four collapsible cards. Each card body comes from its own
 * builder method and is registered in bodies and chevrons, so toggle can keep at most one card
 * open. The connection card pairs or re-tests an account on a worker thread. On success it saves
 * the token, account name, share options and update info on the main thread, then rebuilds the
 * share picker. Leaving the screen re-applies the reminder schedule, and returning to it refreshes
 * the notification status. The open extra picks a card to expand at start; without that extra, the
 * first card opens only when no token is saved.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings screen: account (pairing code or raw pbt_ token), display options,
 * morning reminder and notifications, default sharing and version. Only one
 * section is open at a time; the first opens when no account is connected.
 */
public class SettingsActivity extends Activity
{
	private Prefs prefs;
	/**
	 * Main-thread handler through which worker threads hand their results back to the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private EditText tokenField;
	private TextView tokenState;
	private TextView testResult;
	private LinearLayout shareBox;

	private TextView notifState;
	private View notifBtn;
	private TextView hourBtn;
	private TextView versionState;
	private View logoutBtn;

	/**
	 * Parallel lists indexed by card number, holding each card's body and its arrow; toggle relies
	 * on both being filled in the same order.
	 */
	private final List<View> bodies = new ArrayList<>();
	private final List<TextView> chevrons = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = new Prefs(this);

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = Ui.dp(this, 12);
		root.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 32));
		root.setFitsSystemWindows(true);
		scroll.addView(root);

		LinearLayout titleRow = new LinearLayout(this);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
		back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
		back.setContentDescription(S.t(R.string.s_retour));
		back.setOnClickListener(v -> finish());
		titleRow.addView(back);
		titleRow.addView(Ui.text(this, S.t(R.string.s_reglages), 22, 0xFF202124, true));
		root.addView(titleRow);
		root.addView(space(8));

		section(root, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
		section(root, S.t(R.string.s_affichage), S.t(R.string.s_onglet_au_demarrage_elements_partage), display());
		section(root, S.t(R.string.s_rappels_notifications), S.t(R.string.s_rappel_du_matin_des_taches), reminders());
		section(root, S.t(R.string.s_partage_version), S.t(R.string.s_partage_par_defaut_mises_a), shareAndVersion());

		setContentView(scroll);
		// An index in the open extra forces that card open, and a negative value keeps all cards
		// closed. Without the extra, index 0 (connection) is used when no token is saved and -1
		// otherwise.
		int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
		if (open >= 0) toggle(open);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Notification permission can change in system settings while the user is away, so the
		// status is read again on every resume.
		refreshNotif();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Re-applying the schedule here keeps the job in line with whatever toggle or token
		// changes were made on this screen.
		Scheduler.apply(this);
	}

	/** Builds a collapsible settings section (only one open at a time). */
	private void section(LinearLayout root, String title, String subtitle, View body)
	{
		// n is this card's index before the card is added; it numbers the title as n + 1 and is
		// captured by the header's click listener.
		int n = bodies.size();
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));

		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
		header.setMinimumHeight(Ui.dp(this, 64));
		LinearLayout head = new LinearLayout(this);
		head.setOrientation(LinearLayout.VERTICAL);
		head.addView(Ui.text(this, (n + 1) + ". " + title, 16, 0xFF202124, true));
		head.addView(Ui.text(this, subtitle, 13, 0xFF5F6368, false));
		header.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView chevron = Ui.text(this, "▾", 18, 0xFF5F6368, true);
		header.addView(chevron);
		header.setOnClickListener(v -> toggle(n));
		card.addView(header);

		body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
		// Every body starts hidden; only onCreate or a header tap opens one.
		body.setVisibility(View.GONE);
		card.addView(body);

		bodies.add(body);
		chevrons.add(chevron);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = Ui.dp(this, 10);
		root.addView(card, lp);
	}

	private void toggle(int n)
	{
		// Tapping an open card closes all cards, and tapping a closed card opens only that one.
		// For example, with card 1 open, tapping card 2 hides 1 and shows 2; tapping card 2 again
		// leaves none open.
		boolean wasClosed = bodies.get(n).getVisibility() != View.VISIBLE;
		for (int i = 0; i < bodies.size(); i++) {
			boolean open = wasClosed && i == n;
			bodies.get(i).setVisibility(open ? View.VISIBLE : View.GONE);
			chevrons.get(i).setText(open ? "▴" : "▾");
		}
		// Index 2 is the reminders card, so its notification status is refreshed whenever it
		// opens.
		if (wasClosed && n == 2) refreshNotif();
	}

	private LinearLayout column()
	{
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		return column;
	}

	private View space(int dp)
	{
		View v = new View(this);
		// A spacer 1 px wide whose height is the given number of dp.
		v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dp)));
		return v;
	}

	private TextView label(String text)
	{
		TextView t = Ui.text(this, text, 13, 0xFF5F6368, true);
		t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
		return t;
	}

	private Switch toggleRow(LinearLayout parent, String title, String help, boolean check)
	{
		Switch sw = new Switch(this);
		sw.setText(title);
		sw.setTextSize(15);
		sw.setTextColor(0xFF202124);
		sw.setChecked(check);
		sw.setMinHeight(Ui.dp(this, 48));
		parent.addView(sw, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (help != null) {
			TextView helpText = Ui.text(this, help, 12, 0xFF5F6368, false);
			// The 56 dp end padding keeps the help text narrower than the switch row above it.
			helpText.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
			parent.addView(helpText);
		}
		return sw;
	}

	private View buttonWith(String label, boolean primary, View.OnClickListener onClick)
	{
		Button btn = Ui.button(this, label, primary);
		btn.setOnClickListener(onClick);
		return btn;
	}

	private void addButton(LinearLayout parent, View btn)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = Ui.dp(this, 12);
		parent.addView(btn, lp);
	}

	// --- Connection: base URL displayed + pairing code ---

	private View connection()
	{
		LinearLayout box = column();

		box.addView(label(S.t(R.string.s_serveur)));
		TextView url = Ui.text(this, "🔒  " + Prefs.SERVER_URL, 16, 0xFF202124, true);
		url.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
		url.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
		box.addView(url);

		box.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
		tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbt), null);
		// The visible-password variation, upper-case letters and no suggestions keep typed pairing
		// codes and tokens exactly as entered.
		tokenField.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		box.addView(tokenField);

		tokenState = Ui.text(this, "", 12, 0xFF5F6368, false);
		tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
		box.addView(tokenState);

		addButton(box, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));
		testResult = Ui.text(this, "", 14, 0xFF5F6368, false);
		testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
		box.addView(testResult);

		TextView pied = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12, 0xFF5F6368, false);
		pied.setPadding(0, Ui.dp(this, 10), 0, 0);
		box.addView(pied);

		// logoutBtn is assigned here so that updateTokenState can hide it while no account is
		// connected.
		addButton(box, logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, v -> logout()));

		// Runs after logoutBtn exists, so the button's visibility is already correct on first
		// display.
		updateTokenState();
		return box;
	}

	private void updateTokenState()
	{
		String jeton = prefs.token();
		// Only a saved value starting with pbt_ counts as connected. The label then shows the
		// token's last six characters, plus the account name when one is stored.
		boolean connected = jeton != null && jeton.startsWith("pbt_");
		tokenState.setText(connected
			? S.t(R.string.s_connecte) + jeton.substring(jeton.length() - 6) + ")" + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
			: S.t(R.string.s_aucun_compte_connecte));
		if (logoutBtn != null) logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
	}

	private void testConnection()
	{
		// Captured before the thread starts so that, after a successful ping, a change of token
		// can be detected.
		String before = prefs.token();
		String pairingCode = tokenField.getText().toString().trim();
		testResult.setTextColor(0xFF5F6368);
		testResult.setText(S.t(R.string.s_connexion_a) + Prefs.HOST_PROD + "…");

		// Network calls run off the main thread, and views are touched only through handler posts.
		new Thread(() -> {
			String apiUrl = prefs.apiUrl();
			// An empty field re-tests the saved token; a pasted pbt_ token is used as is.
			String jeton = pairingCode.isEmpty() ? before : pairingCode;
			String resultat;
			boolean ok = false;
			try {
				// Pairing: the one-time code is swapped for a pbt_... token.
				if (!pairingCode.isEmpty() && !pairingCode.startsWith("pbt_")) {
					// getString throws if the reply has no token; that error is reported through
					// the generic Exception catch.
					jeton = new Api(apiUrl, null).pair(pairingCode, Build.MANUFACTURER + " " + Build.MODEL)
						.getString("token");
				}
				// Reached when the field is empty and no token is saved; the prompt to enter a
				// code is shown through the ApiException path.
				if (jeton == null || jeton.isEmpty())
					throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);
				// The ping validates the new or saved token and supplies the user, share_options
				// and app fields used below.
				JSONObject reponse = new Api(apiUrl, jeton).ping();
				resultat = S.t(R.string.s_connecte_au_compte_de) + reponse.optString("user");
				ok = true;
				String newToken = jeton;
				// Nothing is saved unless the ping succeeds, so a failed test leaves the stored
				// token untouched. This post is queued before the result post, so the prefs are
				// updated before the green message appears.
				handler.post(() -> {
					// A different token may belong to another account: clear the local data.
					if (before != null && !before.equals(newToken)) Store.I.clear(this);
					prefs.setToken(newToken);
					prefs.setAccountName(reponse.optString("user"));
					// Limit sharing choices to what the account supports.
					Set<String> opts = new HashSet<>();
					JSONArray shareOptions = reponse.optJSONArray("share_options");
					if (shareOptions != null)
						for (int i = 0; i < shareOptions.length(); i++)
							opts.add(shareOptions.optString(i));
					prefs.setShareOptions(opts);
					// A default share that the account no longer offers falls back to private. For
					// example, a saved foyer with options {private} becomes private.
					if (!prefs.shareOptions().contains(prefs.share())) prefs.setShare(Prefs.SHARE_PRIVATE);
					Updates.store(this, reponse.optJSONObject("app"));
					// Clearing the field means a later test with the field empty re-tests the
					// token just saved.
					tokenField.setText("");
					updateTokenState();
					buildShare();
					// Saving a token can make the reminder job eligible, since Scheduler requires
					// a token.
					Scheduler.apply(this);
				});
			} catch (Api.ApiException e) {
				// Every catch leaves ok false, which gives a red message; only a successful ping
				// shows green.
				resultat = "✗ " + e.getMessage();
			} catch (UnknownHostException e) {
				resultat = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
			} catch (SSLException ssl) {
				resultat = S.t(R.string.s_connexion_securisee_impossible_certi);
			} catch (Exception e) {
				resultat = S.t(R.string.s_connexion_impossible) + e.getMessage();
			}
			boolean success = ok;
			String message = resultat;
			handler.post(() -> {
				testResult.setTextColor(success ? 0xFF188038 : 0xFFC5221F);
				testResult.setText(message);
			});
		}).start();
	}

	private void logout()
	{
		new AlertDialog.Builder(this)
			.setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
			.setMessage(S.t(R.string.s_les_taches_et_memos_ne))
			.setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
				// Only the positive button clears the token and the local data. The negative
				// button has no listener and just closes the dialog.
				prefs.forgetToken();
				Store.I.clear(this);
				Scheduler.apply(this);
				updateTokenState();
				testResult.setText("");
			})
			.setNegativeButton(S.t(R.string.s_annuler), null)
			.show();
	}

	// --- Display ---

	private View display()
	{
		LinearLayout box = column();

		Switch forcerMemos = toggleRow(box,
			S.t(R.string.s_ouvrir_l_application_sur_les),
			S.t(R.string.s_sinon_l_application_s_ouvre), prefs.startOnMemos());
		// Each switch writes straight to prefs when it changes; there is no separate save step.
		forcerMemos.setOnCheckedChangeListener((b, c) -> prefs.setStartOnMemos(c));

		Switch afficherPartages = toggleRow(box,
			S.t(R.string.s_afficher_les_elements_partages),
			S.t(R.string.s_taches_et_memos_partages_par), prefs.showShared());
		afficherPartages.setOnCheckedChangeListener((b, c) -> prefs.setShowShared(c));

		return box;
	}

	// --- Reminders ---

	private View reminders()
	{
		LinearLayout box = column();

		Switch rappels = toggleRow(box, S.t(R.string.s_rappel_du_matin),
			S.t(R.string.s_une_notification_resume_vos_taches), prefs.reminder());
		rappels.setOnCheckedChangeListener((b, c) -> {
			prefs.setReminder(c);
			// Applied at once rather than waiting for onPause, so the job follows the switch
			// immediately.
			Scheduler.apply(this);
		});

		box.addView(label(S.t(R.string.s_heure_du_rappel)));
		hourBtn = Ui.text(this, "", 15, 0xFF202124, false);
		hourBtn.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
		hourBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
		hourBtn.setOnClickListener(v -> {
			// Choices from 5 h to 12 h.
			String[] hours = new String[8];
			// Eight entries map index w to hour 5 + w, so index 3 is 8 h. The stored hour minus 5
			// gives the checked row, which assumes the hour is between 5 and 12.
			for (int i = 0; i < hours.length; i++) hours[i] = S.t(R.string.s_a_partir_de) + (5 + i) + " h";
			new AlertDialog.Builder(this)
				.setTitle(S.t(R.string.s_heure_du_rappel))
				.setSingleChoiceItems(hours, prefs.reminderHour() - 5, (d, w) -> {
					prefs.setReminderHour(5 + w);
					updateHour();
					d.dismiss();
				})
				.show();
		});
		box.addView(hourBtn);
		updateHour();

		notifState = Ui.text(this, "", 14, 0xFF202124, false);
		notifState.setPadding(0, Ui.dp(this, 12), 0, 0);
		box.addView(notifState);
		// Visible only while notifications are not shown; refreshNotif hides it once they are.
		notifBtn = buttonWith(S.t(R.string.s_autoriser_les_notifications), false, v -> Notifs.fix(this));
		addButton(box, notifBtn);
		TextView pied = Ui.text(this, S.t(R.string.s_android_choisit_le_moment_exact), 12, 0xFF5F6368, false);
		pied.setPadding(0, Ui.dp(this, 8), 0, 0);
		box.addView(pied);

		return box;
	}

	private void updateHour()
	{
		hourBtn.setText(S.t(R.string.s_a_partir_de_2) + prefs.reminderHour() + S.t(R.string.s_h));
	}

	private void refreshNotif()
	{
		// Guards against being called before the reminders card has built its views.
		if (notifState == null) return;
		boolean ok = Notifs.visible(this);
		notifState.setText(ok ? S.t(R.string.s_notifications_autorisees) : "⚠ " + Notifs.problem(this));
		notifState.setTextColor(ok ? 0xFF188038 : 0xFFE37400);
		// Offers the fix button only while there is a problem to fix.
		notifBtn.setVisibility(ok ? View.GONE : View.VISIBLE);
	}

	// --- Default sharing (restricted to the account's share_options) + version + web link ---

	private View shareAndVersion()
	{
		LinearLayout box = column();

		box.addView(label(S.t(R.string.s_partage_par_defaut_des_nouvelles)));
		shareBox = column();
		// shareBox is assigned just before this call; otherwise buildShare's null check would skip
		// the build.
		buildShare();
		box.addView(shareBox);

		box.addView(label(S.t(R.string.s_application)));
		versionState = Ui.text(this, "", 14, 0xFF202124, false);
		box.addView(versionState);
		box.addView(AutoUpdate.controls(this));
		updateVersion();

		addButton(box, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, v -> {
			versionState.setText(S.t(R.string.s_recherche));
			// Errors from the version check are ignored; updateVersion runs either way and shows
			// whatever Updates has stored.
			new Thread(() -> {
				try {
					Updates.store(this, new Api(prefs.apiUrl(), null).get("version").optJSONObject("app"));
				} catch (Exception e) { /* silencieux */ }
				handler.post(this::updateVersion);
			}).start();
		}));
		addButton(box, buttonWith(S.t(R.string.s_ouvrir_taches_memos_sur_ixtedor), false, v -> {
			try {
				// With no app able to open the link, startActivity throws
				// ActivityNotFoundException, a RuntimeException, which is swallowed here.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.SERVER_URL + "/tasks/index.php")));
			} catch (RuntimeException e) {
				// Silent failure.
			}
		}));

		return box;
	}

	private void buildShare()
	{
		if (shareBox == null) return;
		// Rebuilt from scratch so that a new option set received after pairing replaces the old
		// radio group.
		shareBox.removeAllViews();
		Form.Share picker = new Form.Share(this, prefs.shareOptions(), prefs.share());
		// Any change of the checked button stores the picker's current value as the default share.
		picker.group.setOnCheckedChangeListener((g, i) -> prefs.setShare(picker.value()));
		shareBox.addView(picker.group);
		// The footer text depends on whether foyer is among the account's options.
		TextView pied = Ui.text(this, prefs.shareOptions().contains(Prefs.SHARE_FOYER) ? S.t(R.string.s_vous_pouvez_changer_le_partage) : S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor), 12, 0xFF5F6368, false);
		shareBox.addView(pied);
	}

	private void updateVersion()
	{
		// A null result means no newer version is known. Otherwise the newer version is shown with
		// a prompt, and the text turns violet.
		String next = Updates.newerVersion(this);
		versionState.setText(S.t(R.string.s_version_installee) + "1.18.0" +
			(next == null ? S.t(R.string.s_a_jour) : S.t(R.string.s_version) + next + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
		versionState.setTextColor(next == null ? 0xFF202124 : 0xFF6D28D9);
	}
}

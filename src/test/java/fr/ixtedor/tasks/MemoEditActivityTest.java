/*
 * Runs MemoEditActivity with the two extras it is opened with: a memo to edit, or a category id
 * for a new memo. Each test gets a freshly seeded server, a cleared Store and the CAMILLE account.
 * Saves, deletes and new categories are checked on the server, by title through Host.server, and
 * in Store.I; toasts and finishing are awaited, because that work ends after the server answers.
 * Formatted memos and memos owned by another account are read-only, and failed saves keep the
 * screen open.
 */
package fr.ixtedor.tasks;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MemoEditActivityTest {
    /**
     * Kept so that a test can change the sharing choice before opening the editor.
     */
    private Prefs prefs;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Store.I.clear(Host.app());
        prefs = Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
    }

    @After
    public void tearDown() { Host.stop(); }

    /** With the extras MemosView gives: "memo" or "category". */
    private static MemoEditActivity open(Intent extras) {
        return Robolectric.buildActivity(MemoEditActivity.class, extras).setup().get();
    }

    /**
     * Refreshes Store from the server first, so the returned memo is the current server copy; null
     * when no memo has that id.
     */
    private static Model.Memo memo(long id) {
        Store.I.refreshMemos(Host.app());
        for (Model.Memo m : Store.I.memos) if (m.id == id) return m;
        return null;
    }

    private static JSONObject server(String title) { return Host.server("memos", "title", title); }

    private static TextView find(MemoEditActivity a, String s) {
        return Host.find(a.getWindow().getDecorView(), s);
    }

    /**
     * Takes a string resource id and taps the visible view showing that text.
     */
    private static void click(MemoEditActivity a, int text) {
        find(a, S.t(text)).performClick();
    }

    private static void toast(String s) {
        Host.await(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The activity finishes only after a successful save, so waiting for isFinishing also waits
     * for the server.
     */
    private static void save(MemoEditActivity a) {
        click(a, R.string.s_enregistrer);
        Host.await(a::isFinishing);
    }

    /** A button of the latest dialog; its listener runs through the main looper. */
    private static void press(int which) {
        // An always-true condition idles the main looper once, so work the listener posted runs
        // before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.await(() -> true);
    }

    /**
     * In the category picker, index categories.size() + 1 is the entry that asks for a new name in
     * a dialog whose view is an EditText; confirming it creates the category.
     */
    private static void newCategory(MemoEditActivity a, String name) {
        a.cat.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Store.I.categories.size() + 1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        press(BUTTON_POSITIVE);
    }

    /**
     * With couple sharing set and category 3 passed, the saved memo gets that category and couple
     * visibility, the result code is -1 (RESULT_OK), and the memo comes first in Store. Category 0
     * saves with no category_id.
     */
    @Test
    public void newMemoWithAndWithoutCategory() throws Exception {
        prefs.setShare("couple");
        Store.I.refreshMemos(Host.app());
        MemoEditActivity a = open(new Intent().putExtra("category", 3L));
        assertTrue(Host.shows(a, "● Notes perso"));
        a.title.setText("Vaccins");
        save(a);
        toast(S.t(R.string.s_memo_ajoute));
        assertEquals(-1, shadowOf(a).getResultCode());
        JSONObject m = server("Vaccins");
        assertEquals(3, m.getLong("category_id"));
        assertEquals("couple", m.getString("visibility"));
        assertEquals("Vaccins", Store.I.memos.get(0).title);

        MemoEditActivity b = open(new Intent().putExtra("category", 0L));
        b.title.setText("Tétanos");
        save(b);
        assertTrue(server("Tétanos").isNull("category_id"));
    }

    /**
     * Edits memo 2's text and gives it a new category; the server keeps both the text and the
     * category's name.
     */
    @Test
    public void editWithNewCategory() throws Exception {
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(2)));
        a.text.setText("Box : ixt-maison-2");
        newCategory(a, "Maison");
        Host.await(() -> Host.shows(a, "● Maison"));
        save(a);
        toast(S.t(R.string.s_memo_enregistre));
        JSONObject m = server("Codes Wi-Fi");
        assertEquals("Box : ixt-maison-2", m.getString("text"));
        assertEquals("Maison", m.getString("category"));
    }

    /**
     * Memo 1 is formatted: fields are disabled and there is no save button, only a link to the web
     * page. Confirming text editing lets it be saved as plain text, after which formatted is
     * false.
     */
    @Test
    public void formattedMemoOnTheWebOrAsPlainText() throws Exception {
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(1)));
        assertTrue(Host.shows(a, S.t(R.string.s_ce_memo_contient_une_mise)));
        assertFalse(a.title.isEnabled());
        assertNull(find(a, S.t(R.string.s_enregistrer)));
        click(a, R.string.s_ouvrir_taches_memos_sur_ixtedor);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://server.example/tasks/index.php", web.getDataString());

        click(a, R.string.s_modifier_le_texte);
        press(BUTTON_POSITIVE);
        a.text.setText("4 pommes, 1 pâte");
        save(a);
        JSONObject m = server("Tarte aux pommes");
        assertFalse(m.getBoolean("formatted"));
        assertEquals("4 pommes, 1 pâte", m.getString("text"));
    }

    /**
     * Memo 3 is downloaded as the JULIEN account: the request goes to the server's attachment URL
     * with a bearer header of that token and lands in Download/ixtedor. An attachment whose URL is
     * not on the server gives the failure toast.
     */
    @Test
    public void downloadAttachment() {
        prefs = Host.signIn(Host.JULIEN, "Julien", "private", "couple", "foyer");
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(3)));
        find(a, "📎 plan-gite.pdf · 2 Ko").performClick();
        toast(S.t(R.string.s_telechargement_de) + "plan-gite.pdf" + S.t(R.string.s_dans_telechargements_ixtedor));
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals(System.getProperty("ixtedor.server") + "/tasks/attachment.php?id=2", r.getUri().toString());
        assertTrue(r.getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + Host.JULIEN)));
        assertTrue(r.getDestination().getPath().endsWith("/Download/ixtedor/plan-gite.pdf"));

        Model.Memo bad = memo(3);
        bad.attachments.get(1).url = "ftp://server.example/plan-gite.pdf";
        find(open(new Intent().putExtra("memo", bad)), "📎 plan-gite.pdf · 2 Ko").performClick();
        toast(S.t(R.string.s_telechargement_impossible));
    }

    /**
     * Deleting asks first; after confirmation the activity finishes and the memo is gone from both
     * the server and Store.
     */
    @Test
    public void deleteAfterConfirmation() throws Exception {
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(2)));
        click(a, R.string.s_supprimer_le_memo);
        press(BUTTON_POSITIVE);
        Host.await(a::isFinishing);
        toast(S.t(R.string.s_memo_supprime));
        assertNull(server("Codes Wi-Fi"));
        assertTrue(Store.I.memos.stream().noneMatch(m -> m.id == 2));
    }

    /**
     * Memo 3 belongs to another account: the screen names its owner, disables the fields and
     * offers neither save nor delete.
     */
    @Test
    public void partnersMemoIsReadOnly() {
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(3)));
        assertTrue(Host.shows(a, S.t(R.string.s_memo_partage) + S.t(R.string.s_par) + "Julien"));
        assertTrue(Host.shows(a, S.t(R.string.s_lecture_seule_seul_son_proprietaire_2)));
        assertFalse(a.title.isEnabled() || a.cat.isEnabled());
        assertNull(find(a, S.t(R.string.s_enregistrer)));
        assertNull(find(a, S.t(R.string.s_supprimer_le_memo)));
    }

    /**
     * Back without changes finishes at once; after a title change it asks first, and the negative
     * answer leaves without saving, so the server keeps the old title.
     */
    @Test
    public void leavingWithChangesAsksFirst() throws Exception {
        MemoEditActivity a = open(new Intent().putExtra("memo", memo(2)));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        MemoEditActivity b = open(new Intent().putExtra("memo", memo(2)));
        b.title.setText("Codes");
        b.onBackPressed();
        assertFalse(b.isFinishing());
        press(BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
        assertNotNull(server("Codes Wi-Fi"));
    }

    /**
     * An empty memo is refused with a toast; with the server stopped, both saving and creating a
     * category fail with offline toasts, and the screen stays open.
     */
    @Test
    public void failuresKeepTheScreen() {
        MemoEditActivity a = open(new Intent().putExtra("category", 0L));
        click(a, R.string.s_enregistrer);
        toast("✗ Le mémo est vide : saisissez un titre ou un texte.");
        Host.stop();
        a.title.setText("Hors ligne");
        click(a, R.string.s_enregistrer);
        toast(S.t(R.string.s_hors_connexion_le_memo_n));
        newCategory(a, "Maison");
        toast(S.t(R.string.s_hors_connexion_categorie_non_creee));
        assertFalse(a.isFinishing());
    }
}

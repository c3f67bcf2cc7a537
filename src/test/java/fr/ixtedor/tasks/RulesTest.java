/*
 * Checks three rules without any screen. Store falls back to its saved cache when the server
 * cannot be reached. Prefs keeps the token, account name and share within allowed values. Model
 * parses JSON with nulls and missing keys into fixed defaults.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: Store's cache fallback, Prefs' token and share, Model's parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before public void up() throws Exception { Host.start(); Store.I.clear(Host.app()); }
    @After public void down() { Host.stop(); }

    @Test public void storeFallsBackToCache() {
        Context c = Host.app();
        Host.signIn(Host.CAMILLE, "Camille", "private");
        Store s = Store.I;
        // A successful refresh returns null, fills both lists and leaves offline false.
        assertNull(s.refreshTasks(c));
        assertNull(s.refreshMemos(c));
        int tasks = s.tasks.size(), memos = s.memos.size();
        assertTrue(tasks > 0 && memos > 0 && !s.offline);
        // No server answers at this address, so the refreshes that follow fail.
        System.setProperty("ixtedor.server", "http://127.0.0.1:1"); // nothing listens there
        // The lists are emptied so that the sizes seen after the failed refresh can only come from
        // the cache written by the first refresh, which savedAt > 0 confirms.
        s.tasks.clear();
        s.memos.clear();
        assertNull(s.refreshTasks(c));
        assertNull(s.refreshMemos(c));
        assertTrue(s.offline && s.savedAt > 0);
        assertEquals(tasks, s.tasks.size());
        assertEquals(memos, s.memos.size());
        // clear also drops the cache, so the next failed refresh ends offline with tasksLoaded
        // false and no tasks.
        s.clear(c);
        s.refreshTasks(c);
        assertTrue(s.offline && !s.tasksLoaded && s.tasks.isEmpty());
    }

    @Test public void prefsTokenAndShare() {
        Prefs p = new Prefs(Host.app());
        p.setToken(Host.JULIEN);
        assertEquals(Host.JULIEN, p.token());
        assertTrue(p.hasToken());
        String stored = Host.app().getSharedPreferences("ixtedor_tasks", 0).getString("token_enc", "");
        // The stored value must not contain the plain substring checked here.
        assertFalse(stored.contains("julien"));
        p.setToken("abcdef");
        // setToken accepts "abcdef", but hasToken is false for it, so hasToken depends on the
        // token's form and not only on its presence.
        assertFalse(p.hasToken());
        p.setAccountName("Julien");
        p.forgetToken();
        assertTrue(p.token() == null && p.accountName().isEmpty());

        p.setShare("team");
        // A share outside the current options falls back to "private".
        assertEquals("private", p.share());
        p.setShare("foyer");
        assertEquals("foyer", p.share());
        p.setShareOptions(new HashSet<>(Set.of("foyer")));
        // "private" is always added to the options given.
        assertEquals(Set.of("private", "foyer"), p.shareOptions());
    }

    @Test public void modelNullsAndMissingKeys() throws Exception {
        Model.Task t = Model.Task.parse(new JSONObject(
                "{\"id\":3,\"title\":\"a\",\"due_date\":null,\"project_id\":null,\"project\":null,\"completed_at\":null}"));
        // JSON nulls become null or 0, and the task defaults to mine, not done, with recurrence
        // "none" and an empty recurrence object.
        assertTrue(t.due == null && t.projectId == 0 && t.project == null && t.completedAt == null);
        assertTrue(t.mine && !t.done() && "none".equals(t.recurrence));
        assertEquals(0, t.recurrenceObj().length());
        Model.Task bare = Model.Task.parse(new JSONObject("{}"));
        // An empty object still parses, with visibility defaulting to "private".
        assertTrue(bare.due == null && bare.projectColor == null && "private".equals(bare.visibility));

        Model.Memo m = Model.Memo.parse(new JSONObject(
                "{\"id\":1,\"category_id\":null,\"category\":null,\"attachments\":[{\"id\":2,\"name\":\"f\",\"size\":9},5]}"));
        assertTrue(m.categoryId == 0 && m.category == null && m.updatedAt == null && m.mine);
        // The attachment entry 5 is not an object and is dropped, leaving one attachment whose
        // size is 9.
        assertEquals(1, m.attachments.size());
        assertEquals(9, m.attachments.get(0).size);

        Model.Category cat = Model.Category.parse(new JSONObject("{\"id\":4,\"parent_id\":null,\"name\":\"N\"}"));
        // name is read into label, and a missing color gets the default "#3b82f6".
        assertTrue(cat.parentId == 0 && "N".equals(cat.label) && "#3b82f6".equals(cat.color));
    }
}

package fr.ixtedor.tasks;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Api against the stand-in, job 21 (trial flag and banner) and job 22 (warnings). */
@RunWith(RobolectricTestRunner.class)
public class TrialWarnTest {
    static final String BERNARD = "pbt_bernard_seed_token_0003";

    @Before public void up() throws Exception { Host.start(); }
    @After public void down() { Host.stop(); }

    private static Api.ApiException fails(Api api, String action) throws Exception {
        try {
            api.get(action);
        } catch (Api.ApiException e) {
            return e;
        }
        throw new AssertionError(action + " succeeded");
    }

    @Test public void api() throws Exception {
        String url = new Prefs(Host.app()).apiUrl();
        assertEquals("Camille", new Api(url, Host.CAMILLE).ping().getString("user"));
        Api.ApiException e = fails(new Api(url, "pbt_nobody"), "ping");
        assertEquals(401, e.code);
        assertEquals("Jeton inconnu ou révoqué : appairez de nouveau ce téléphone.", e.getMessage());
        e = fails(new Api(url, Host.CAMILLE), "broken");
        assertEquals(500, e.code);
        assertNull(e.body);
        assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "500)", e.getMessage());
    }

    @Test public void trialExpired() throws Exception {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View wrapped = Trial.wrap(a, new TextView(a));
        a.setContentView(wrapped);
        View banner = ((ViewGroup) wrapped).getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
        String url = new Prefs(a).apiUrl();
        assertEquals(403, fails(new Api(url, BERNARD), "list_tasks").code);
        assertTrue(Trial.expired(a));
        Host.await(() -> banner.getVisibility() == View.VISIBLE);
        new Api(url, Host.JULIEN).ping();
        assertFalse(Trial.expired(a));
        Host.await(() -> banner.getVisibility() == View.GONE);
    }

    @Test public void warning() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.test(a, "SEUL-2345", "✓ Connecté au compte de Sophie");
        assertEquals("Votre période d'essai se termine dans 12 jours.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks Api errors and trial messages. A rejected token raises ApiException with the HTTP code
 * and the server's message, and a body that is not JSON raises one with code 200 and no body. A
 * token whose trial has ended puts a banner on MainActivity that goes away once another account
 * signs in. Pairing an account whose trial is near its end shows the warning as a toast.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Api against the stand-in: the trial flag and banner, and the server's warnings. */
@RunWith(RobolectricTestRunner.class)
public class TrialWarnTest {
    static final String BERNARD = "pbt_bernard_seed_token_0003";

    @Before public void up() throws Exception { Host.start(); }
    @After public void down() { Host.stop(); }

    /**
     * Returns the ApiException thrown by the call, and fails the test if the call succeeds.
     */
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
        // Restarts the server so that the app.apk path returns a body that is not JSON.
        Host.start("--apk", "pom.xml"); // a body that is no JSON
        e = fails(new Api(System.getProperty("ixtedor.server") + "/tasks/app.apk", Host.CAMILLE), "ping");
        assertEquals(200, e.code);
        assertNull(e.body);
        // The message is the resource text followed by the code and a closing parenthesis.
        assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "200)", e.getMessage());
    }

    @Test public void trialExpired() {
        Store.I.clear(Host.app());
        Host.signIn(BERNARD, "Bernard", "private");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null); // the refused refresh is over
        assertTrue(Host.shows(c.get(), S.t(R.string.trial_expired)));
        Host.signIn(Host.JULIEN, "Julien", "private", "couple", "foyer");
        // Pausing and resuming makes the activity check again, so the banner goes away for the new
        // account.
        c.pause().resume();
        Host.await(() -> !Host.shows(c.get(), S.t(R.string.trial_expired)));
    }

    @Test public void warning() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.test(a, "SEUL-2345", "✓ Connecté au compte de Sophie");
        // The pairing reply carries the trial warning, shown as the latest toast.
        assertEquals("Votre période d'essai se termine dans 12 jours.", ShadowToast.getTextOfLatestToast());
    }
}

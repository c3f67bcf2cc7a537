/*
 * Opens the app the way a launcher does, signed in with the CAMILLE token against a freshly seeded
 * server, and prints every visible text of the main screen under its title. Host.stop in the
 * teardown waits for the app's threads, so none reaches a later test.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start command: the launcher's intent, signed in as Camille; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LaunchTest {
    @Before public void up() throws Exception { Host.start(); }
    @After public void down() { Host.stop(); }

    @Test public void launcherOpensTheTaskListFromTheServer() {
        Host.signIn(Host.CAMILLE, "Camille", "private", "couple", "foyer");
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The list loads on a worker thread, so this waits for a seeded task first; printing
        // earlier would show an empty screen.
        Host.await(() -> Host.shows(main, "Appeler le plombier"));
        System.out.println("── " + S.t(R.string.s_taches_memos) + " ──");
        for (String t : Host.texts(main)) System.out.println(t);
        assertTrue(Host.shows(main, "Payer la facture d'électricité"));
    }
}

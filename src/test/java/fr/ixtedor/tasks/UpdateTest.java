/*
 * Drives the in-app update flow of the settings screen through Robolectric against the Host test
 * server. An offer comes either from a check against a Host restarted with "--apk" and
 * "--app-version" arguments, or straight from Updates.store. check() and tapBanner() press the
 * same button, banner and confirmation dialog a user would. apk() links real minimal APKs with
 * aapt2, so the install step has to tell this package from another.
 */
package fr.ixtedor.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SettingsActivity act;

    @Before public void setUp() throws Exception {
        Host.start();
        act = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Host.app(), SettingsActivity.class).putExtra("open", 3)).setup().get();
    }

    @After public void tearDown() { Host.stop(); }

    /** Look for an update, see it, install it from the banner. */
    @Test public void findsAndInstallsNewerVersion() throws Exception {
        // A Host started with no arguments has no offer, so the check ends on the up-to-date
        // message and shows no banner.
        check();
        assertTrue(Host.shows(act, S.t(R.string.s_a_jour)));
        assertFalse(Host.shows(act, S.t(R.string.upd_title)));

        // An APK of this package at 1.19.0 makes the next check find an offer above the installed
        // version.
        Host.start("--apk", apk("fr.ixtedor.tasks"), "--app-version", "1.19.0");
        check();
        assertTrue(Host.shows(act, "1.19.0" + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it between tests
        tapBanner();
        assertEquals(S.t(R.string.upd_perm_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).getNextStartedActivity().getAction());

        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        tapBanner();
        // The wait ends on the first broadcast whose action ends in .UPDATE_STATUS. The session
        // count then shows the package installer was reached exactly once.
        Host.await(() -> shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith(".UPDATE_STATUS")));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the status reaches its receiver in this test
        assertEquals(1, act.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    /** A download that fails or is no APK of this package is refused. */
    @Test public void refusesBadDownloads() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        File text = tmp.newFile();
        Files.writeString(text.toPath(), "pas un apk");
        // With no APK on the server the download fails. An APK of another package and a text file
        // both count as invalid.
        String[][] cases = {{}, {"--apk", apk("com.example.other")}, {"--apk", text.getPath()}};
        int[] shown = {R.string.upd_failed, R.string.upd_invalid, R.string.upd_invalid};
        for (int i = 0; i < cases.length; i++) {
            Host.start(cases[i]);
            // Cleared each round so the wait below can end only on this case's toast.
            ShadowToast.reset();
            Updates.store(act, new JSONObject().put("version", "1.19.0")
                    .put("url", System.getProperty("ixtedor.server") + "/tasks/app.apk"));
            tapBanner();
            Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(S.t(shown[i]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(act.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /** Newer means newer number by number than the installed 1.18.0. */
    @Test public void comparesDottedVersions() throws Exception {
        // 1.18.10 beats 1.18.0 since 10 > 0, and 1.19 wins with only two parts. 1.18.0 is equal
        // and gives null. 1.9.9 loses since 9 < 18, although "1.9" sorts after "1.18" as text.
        String[][] cases = {{"1.18.10", "1.18.10"}, {"1.19", "1.19"}, {"1.18.0", null}, {"1.9.9", null}, {"1.17.12", null}};
        for (String[] c : cases) {
            Updates.store(act, new JSONObject().put("version", c[0]));
            assertEquals(c[1], Updates.newerVersion(act));
        }
    }

    private void check() {
        Host.find(act.getWindow().getDecorView(), S.t(R.string.s_rechercher_une_mise_a_jour)).performClick();
        Host.await(() -> !Host.shows(act, S.t(R.string.s_recherche)));
    }

    private void tapBanner() {
        Host.await(() -> true);
        // The banner carries the offered version, so it is found only for a 1.19.0 offer; the
        // dialog's positive button then confirms.
        Host.find(act.getWindow().getDecorView(), "⬇ " + S.t(R.string.upd_title) + " — 1.19.0").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
    }

    private String apk(String pkg) throws Exception {
        File dir = tmp.newFolder(), manifest = new File(dir, "m.xml"), out = new File(dir, "a.apk");
        // A manifest alone, with versionCode 11900 and versionName 1.19.0, is enough for aapt2 to
        // link an APK with the given package name.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"11900\" android:versionName=\"1.19.0\"/>");
        Process p = new ProcessBuilder("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", out.getPath()).inheritIO().start();
        // A missing aapt2, or a missing framework-res.apk at that fixed path, fails the test here
        // instead of showing up later as an update error.
        assertEquals(0, p.waitFor());
        return out.getPath();
    }
}

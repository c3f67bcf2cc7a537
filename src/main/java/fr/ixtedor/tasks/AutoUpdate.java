/*
 * The update banner of the settings screen. It shows while Updates knows a newer version and
 * follows Updates' preferences, so a later check that stores a newer version brings it up. A tap
 * asks for confirmation, then (with the permission to install packages) downloads the APK on a
 * worker thread with the account's token, showing the progress in the banner, checks that the file
 * is an APK of this package and hands it to the system installer through a PackageInstaller
 * session; the installer's confirmation screen is started from the session's status broadcast.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Bandeau de mise à jour : téléchargement puis installateur du système. */
final class AutoUpdate {

    private AutoUpdate() {}

    static View controls(Activity a) {
        return new Banner(a);
    }

    private static final class Banner extends TextView implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final Activity a;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean busy;

        Banner(Activity a) {
            super(a);
            this.a = a;
            setTextSize(15);
            setTextColor(0xFFFFFFFF);
            setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            setBackground(Ui.round(0xFF6D28D9, 0, 12, a));
            setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(a, 8);
            setLayoutParams(lp);
            setOnClickListener(v -> confirm());
            // Les préférences ne gardent qu'une référence faible : le bandeau est son propre écouteur.
            Updates.prefs(a).registerOnSharedPreferenceChangeListener(this);
            sync();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            if (!busy) sync();
        }

        private void sync() {
            String v = Updates.newerVersion(a);
            setVisibility(v == null ? GONE : VISIBLE);
            setText("⬇ " + S.t(R.string.upd_title) + " — " + v);
        }

        private void confirm() {
            if (busy) return;
            new AlertDialog.Builder(a)
                    .setTitle(S.t(R.string.upd_title))
                    .setMessage(S.t(R.string.upd_version) + Updates.newerVersion(a))
                    .setPositiveButton(S.t(R.string.upd_btn_install), (d, w) -> download())
                    .setNegativeButton(S.t(R.string.upd_btn_close), null)
                    .show();
        }

        private void download() {
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                Ui.toast(a, S.t(R.string.upd_perm_needed));
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                return;
            }
            busy = true;
            setText(S.t(R.string.upd_downloading));
            String url = Updates.url(a), token = new Prefs(a).token();
            File apk = new File(a.getCacheDir(), "update.apk");
            new Thread(() -> {
                int error;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                    try {
                        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                        long size = c.getContentLengthLong();
                        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                            copy(in, out, size);
                        }
                    } finally {
                        c.disconnect();
                    }
                    PackageInfo info = a.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                    error = info != null && a.getPackageName().equals(info.packageName) ? 0 : R.string.upd_invalid;
                    if (error == 0) install(apk);
                } catch (Exception e) {
                    error = R.string.upd_failed;
                }
                int shown = error;
                handler.post(() -> {
                    busy = false;
                    sync();
                    if (shown != 0) Ui.toast(a, S.t(shown));
                });
            }).start();
        }

        /** Copie ; size > 0 : le pourcentage s'affiche dans le bandeau. */
        private void copy(InputStream in, OutputStream out, long size) throws IOException {
            byte[] b = new byte[65536];
            long done = 0;
            int shown = -1;
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
                done += n;
                int pct = size > 0 ? (int) (done * 100 / size) : -1;
                if (pct != shown) {
                    shown = pct;
                    handler.post(() -> setText(S.t(R.string.upd_downloading) + " " + pct + " %"));
                }
            }
        }

        /** Session d'installation ; l'écran de confirmation du système part du retour de statut. */
        private void install(File apk) throws IOException {
            Context app = a.getApplicationContext();
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("app.apk", 0, apk.length())) {
                    copy(in, out, 0);
                    s.fsync(out);
                }
                String action = app.getPackageName() + ".UPDATE_STATUS";
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION
                                || confirm == null) {
                            app.unregisterReceiver(this);
                            return;
                        }
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                s.commit(PendingIntent.getBroadcast(app, id, new Intent(action).setPackage(app.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        }
    }
}

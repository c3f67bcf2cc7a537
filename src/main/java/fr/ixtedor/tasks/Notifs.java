/*
 * Manages the daily reminder notification. It creates the channel, checks whether notifications
 * can really appear, explains why not, and steers the user to grant or re-enable them. fix and
 * askOnceIfNeeded share a "notif_asked" flag in the "ui" shared preferences. Permission results
 * come back to the calling activity under REQ. showReminder posts only when visible passes, and
 * builds an inbox-style notification that opens MainActivity.
 */
package fr.ixtedor.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/** Notification quotidienne de rappel + gestion de la permission. */
final class Notifs {
    /**
     * Channel settings are tied to this id, so changing it would create a new channel and leave
     * the user's choices on the old one.
     */
    static final String CHANNEL = "daily_reminder";
    /**
     * A fixed id makes each reminder replace the previous one instead of stacking.
     */
    static final int NOTIF_ID = 51;
    static final int REQ = 61;

    private Notifs() {}

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Recreating an existing channel keeps the importance the user chose, so this is safe to call
     * repeatedly.
     */
    static void ensureChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, S.t(R.string.s_channel_rappel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(S.t(R.string.s_chaque_matin_taches_du_jour));
        ch.setShowBadge(true);
        nm(c).createNotificationChannel(ch);
    }

    /**
     * The runtime permission exists only from API 33; below that it is never reported missing.
     */
    static boolean permissionMissing(Context c) {
        return Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /** Mesure réelle : permission runtime + réglage système + canal muté. */
    static boolean visible(Context c) {
        if (permissionMissing(c)) return false;
        if (!nm(c).areNotificationsEnabled()) return false;
        // The channel is created before the lookup so it can be found; a null channel is still
        // treated as visible.
        ensureChannel(c);
        NotificationChannel ch = nm(c).getNotificationChannel(CHANNEL);
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Follows the same order as visible and ends on the muted-channel message, so it makes sense
     * only after visible returned false.
     */
    static String problem(Context c) {
        if (permissionMissing(c))
            return S.t(R.string.s_notifications_non_autorisees_le_rapp);
        if (!nm(c).areNotificationsEnabled())
            return S.t(R.string.s_notifications_de_ixtedor_taches_des);
        return S.t(R.string.s_le_canal_rappel_des_taches);
    }

    /** Demande la permission, sinon ouvre les réglages de notifications. */
    static void fix(Activity a) {
        // The runtime dialog is used when the user was never asked or the system offers a
        // rationale. Otherwise the request would likely be ignored, so the code falls through to
        // settings.
        if (permissionMissing(a)) {
            SharedPreferences sp = a.getSharedPreferences("ui", Activity.MODE_PRIVATE);
            boolean asked = sp.getBoolean("notif_asked", false);
            // Premier usage ou rationale : dialogue runtime.
            // Ne pas passer par la console de réglages ici.
            if (!asked || a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The flag is saved before the request, so a later call with no rationale goes to
                // settings instead.
                sp.edit().putBoolean("notif_asked", true).apply();
                a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
                return;
            }
        }
        // Ouvre les réglages de notifications de l'application ; à défaut,
        // l'écran de détail de l'application.
        Intent ns = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        // If no activity handles the notification-settings action, the ActivityNotFoundException
        // (a RuntimeException) leads to the app details screen.
        try {
            a.startActivity(ns);
        } catch (RuntimeException e) {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    /** Demande la permission une seule fois. */
    static void askOnceIfNeeded(Activity a) {
        // Once the flag is set this does nothing, unlike fix, which then opens settings.
        if (!permissionMissing(a)) return;
        SharedPreferences sp = a.getSharedPreferences("ui", Activity.MODE_PRIVATE);
        if (sp.getBoolean("notif_asked", false)) return;
        sp.edit().putBoolean("notif_asked", true).apply();
        a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }

    /** Poste la notification de rappel. */
    static void showReminder(Context c, int dueToday, int overdue, List<String> titles) {
        if (!visible(c)) return;
        ensureChannel(c);
        StringBuilder body = new StringBuilder();
        // Singular text only for exactly 1; e.g. dueToday=2, overdue=1 gives "2" with the plural
        // text, " · ", then "1" with the overdue text.
        if (dueToday > 0)
            body.append(dueToday).append(S.t(dueToday > 1 ? R.string.s_taches_aujourd_hui : R.string.s_tache_aujourd_hui));
        if (overdue > 0)
            body.append(body.length() > 0 ? " · " : "").append(overdue).append(S.t(R.string.s_en_retard));

        Notification.InboxStyle style = new Notification.InboxStyle();
        // At most five lines are listed; e.g. 8 titles show 5 lines and a summary counting the
        // other 3.
        for (int i = 0; i < Math.min(5, titles.size()); i++) style.addLine(titles.get(i));
        if (titles.size() > 5) style.setSummaryText(S.t(R.string.s_et) + (titles.size() - 5) + S.t(R.string.s_autre_s));

        // Request code 0 with the same intent returns the same PendingIntent each time;
        // FLAG_IMMUTABLE is required for apps targeting API 31 or later.
        PendingIntent pi = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel dismisses the notification when it is tapped.
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(S.t(R.string.s_vos_taches_du_jour))
                .setContentText(body.toString())
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        nm(c).notify(NOTIF_ID, n);
    }

}

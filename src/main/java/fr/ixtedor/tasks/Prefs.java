/*
 * Keeps the app's settings in one private SharedPreferences file, with a typed getter and setter
 * per setting; every setter writes asynchronously through apply(). Only the access token is stored
 * encrypted: setToken passes it through encrypt, and token() passes it back through decrypt. Both
 * use one AES-GCM key held in the Android Keystore under KEY_ALIAS, created the first time it is
 * needed. Any decryption failure yields null, which hasToken reads as signed out. The default
 * share is limited to the three SHARE_ constants.
 */
package fr.ixtedor.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

/**
 * Réglages applicatifs / préférences.
 */
public final class Prefs {

    // Adresse du serveur de production.
    public static final String HOST_PROD = "server.example";
    public static final String SERVER_URL = "https://" + HOST_PROD;

    private static final String KEY_ALIAS = "ixtedor_tasks_secret";

    /**
     * Opened through the application context, so a Prefs built from an activity does not keep that
     * activity alive.
     */
    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("ixtedor_tasks", Context.MODE_PRIVATE);
    }

    // ── Jeton (chiffré au repos, jamais en clair sur disque) ───────────

    public String token() { return decrypt(sp.getString("token_enc", null)); }

    /** Enregistre le jeton, chiffré. */
    public void setToken(String token) {
        // An empty or null token encrypts to null, and storing null for a key removes that entry.
        sp.edit().putString("token_enc", encrypt(token)).apply();
    }

    /**
     * {@code true} dès qu'un jeton déchiffrable commençant par {@code pbt_} est enregistré.
     */
    public boolean hasToken() {
        String t = token();
        // A token that decrypts but lacks the pbt_ prefix still counts as absent, and so does a
        // blob that no longer decrypts.
        return t != null && t.startsWith("pbt_");
    }

    /** Oublie le jeton ET son libellé (déconnexion). */
    public void forgetToken() {
        // The account label is removed together with the token, so a signed-out state never shows
        // a stale account name.
        sp.edit().remove("token_enc").remove("account").apply();
    }

    // ── Partage par défaut ─────────────────────────────────────────────
    public String share() {
        String s = sp.getString("share", SHARE_PRIVATE);
        // Any stored value other than couple or foyer falls back to private; for example, a stored
        // "team" is returned as "private".
        return SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s) ? s : SHARE_PRIVATE;
    }

    public void setShare(String s) { sp.edit().putString("share", s).apply(); }

    /** Publics de partage proposés. “private” (moi seul) est toujours offert par défaut. */
    public Set<String> shareOptions() {
        Set<String> def = new HashSet<>();
        def.add(SHARE_PRIVATE);
        // Returns a copy, so callers may modify the set without touching the stored one.
        return new HashSet<>(sp.getStringSet("share_options", def));
    }

    /** Enregistre les publics proposés ; “moi seul” y reste toujours. */
    public void setShareOptions(Set<String> options) {
        // The caller's set is modified in place, so it must be mutable.
        options.add(SHARE_PRIVATE);
        sp.edit().putStringSet("share_options", new HashSet<>(options)).apply();
    }

    // ── Libellé du compte ──────────────────────────────────────────────
    public String accountName() { return sp.getString("account", ""); }
    public void setAccountName(String name) { sp.edit().putString("account", name).apply(); }

    // ── Rappels ────────────────────────────────────────────────────────
    public boolean reminder() { return sp.getBoolean("reminder", true); }
    public void setReminder(boolean on) { sp.edit().putBoolean("reminder", on).apply(); }
    public int reminderHour() { return sp.getInt("reminder_hour", 8); }
    /**
     * The hour is clamped to 5..12 before it is saved; for example, 3 is stored as 5 and 20 as 12.
     */
    public void setReminderHour(int h) { sp.edit().putInt("reminder_hour", Math.max(5, Math.min(12, h))).apply(); }
    public String lastReminderDay() { return sp.getString("reminder_day", ""); }
    public void setLastReminderDay(String d) { sp.edit().putString("reminder_day", d).apply(); }

    // ── Affichage ──────────────────────────────────────────────────────
    public boolean showShared() { return sp.getBoolean("show_shared", true); }
    public void setShowShared(boolean b) { sp.edit().putBoolean("show_shared", b).apply(); }

    /** Démarre sur l'onglet mémos plutôt que tâches. */
    public boolean startOnMemos() { return sp.getBoolean("start_memos", false); }
    public void setStartOnMemos(boolean b) { sp.edit().putBoolean("start_memos", b).apply(); }

    // ── Chiffrement Android Keystore (AES-GCM) ─────────────────────────

    private static javax.crypto.SecretKey key() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before any alias lookup; null means no password or input
        // stream.
        ks.load(null);
        // The key is reused when it exists, so tokens written earlier stay readable.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((java.security.KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is AES-256, limited to GCM without padding, matching the transformation that
        // encrypt and decrypt request.
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private static String encrypt(String clear) {
        // Null or empty input returns null, so nothing is stored for it.
        if (clear == null || clear.isEmpty()) return null;
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
            // The cipher chooses the IV itself, and the IV has to be saved next to the ciphertext
            // for decryption.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(clear.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The stored format is base64(IV) + ":" + base64(ciphertext with tag). The Base64
            // alphabet has no colon, so the first colon always separates the two parts.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    private static String decrypt(String blob) {
        // A value without a colon cannot be this format and is treated as no token.
        if (blob == null || !blob.contains(":")) return null;
        try {
            String[] p = blob.split(":", 2);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key(),
                    new javax.crypto.spec.GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // ── Partages (valeurs du champ visibility des tâches/journées) ─────
    public static final String SHARE_PRIVATE = "private";
    public static final String SHARE_COUPLE  = "couple";
    public static final String SHARE_FOYER   = "foyer";

    /** Point d'accès de l'API mobile des tâches. */
    public String apiUrl() {
        // Every API call goes to this single script on the production server.
        return System.getProperty("ixtedor.server", SERVER_URL) + "/tasks/api_mobile_tasks.php";
    }
}

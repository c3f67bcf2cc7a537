/*
 * Stand-in for the Android device keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that keeps each key under
 * the alias of its KeyGenParameterSpec. The JDK's own AES/GCM cipher then works with those keys.
 * Host side only: the tests and the start command install it; the app's code never does.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreStandIn extends Provider {

    /**
     * Keys live only in this static map for the life of the JVM, unlike the Android keystore,
     * which keeps them across process restarts.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeystoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider; replaces one loaded by another class loader (a new test sandbox). */
    public static void install() {
        Provider p = Security.getProvider("AndroidKeyStore");
        if (p != null && p.getClass() == KeystoreStandIn.class) return;
        if (p != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeystoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only the alias and key size are read from the spec here. Purposes, block modes and
            // padding are ignored, whereas the Android keystore enforces them on each use of the
            // key.
            KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
            alias = k.getKeystoreAlias();
            if (k.getKeySize() > 0) bits = k.getKeySize();
            engineInit(r);
        }
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; engineInit(r); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, whereas
            // Android keystore keys do not expose their key material.
            SecretKey key = new SecretKeySpec(b, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}

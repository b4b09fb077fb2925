/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a security provider that
 * keeps each alias's P-256 key pair in memory. It serves only what PhoneActivity calls: load,
 * containsAlias, getCertificate(...).getPublicKey(), getKey, deleteEntry, and an "EC" key pair
 * generator that takes a KeyGenParameterSpec and stores the new pair under its alias.
 */
package cn.priveren.clock.tv;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends Provider {
    static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Puts a fresh, empty key store in place of any earlier one, as on a new phone. */
    public static void install() {
        keys.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException(); }
        /**
         * Only the alias is taken from the KeyGenParameterSpec, and P-256 is always made. Its
         * other settings, such as purposes, digests or user authentication, are ignored, whereas
         * the real AndroidKeyStore applies them.
         */
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = null;
                for (Provider other : Security.getProviders("KeyPairGenerator.EC"))
                    if (ec == null && !(other instanceof DeviceKeyStore)) ec = KeyPairGenerator.getInstance("EC", other);
                ec.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = ec.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            // A plain software private key whose encoding can be read. AndroidKeyStore private
            // keys give no encoding.
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            if (pair == null) return null;
            return new Certificate("X.509") {
                // Gives the bare public key encoding, where the real store returns an encoded
                // self-signed certificate.
                @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return "device key " + alias; }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}

// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with the key store, the AES key generator and the RSA key-pair generator that
// NativeKeyCustody and OfflineDeviceIdentity use. Keys are made in memory under the alias of their
// KeyGenParameterSpec; user-authentication rules are not enforced. install() gives a fresh device.
package br.com.telrevia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DeviceKeyStore extends Provider {
  private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

  public DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "Device keystore stand-in");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
    putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
  }

  /** Registers the provider (again, if another class loader registered it before) with no keys. */
  public static void install() {
    ENTRIES.clear();
    Provider current = Security.getProvider("AndroidKeyStore");
    if (current != null && current.getClass() == DeviceKeyStore.class) return;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new DeviceKeyStore());
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    return (KeyGenParameterSpec) params;
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // With no key size set, this stub makes a 256-bit key, while Android's keystore defaults
        // AES keys to 128 bits.
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        // This is an ordinary software key whose getEncoded gives the raw key bytes; keys from
        // Android's keystore return null there.
        SecretKey key = generator.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        ENTRIES.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /** A certificate that only carries its key pair's public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey signer) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey signer, String provider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "PublicKeyCertificate[" + key.getAlgorithm() + "]"; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter parameter) { }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    /**
     * Always null here; Android's keystore returns the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      Object entry = ENTRIES.get(alias);
      return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Object entry = ENTRIES.get(alias);
      // Android returns a real X.509 certificate; this one encodes only the public key and cannot
      // verify.
      return entry instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) entry).getPublic()) : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] { certificate };
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Android's keystore can import keys through this method; this stub throws.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }
  }
}

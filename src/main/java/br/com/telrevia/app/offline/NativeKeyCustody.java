/*
 * Keeps offline authorization material on the device: small JSON records sealed with an AES-GCM
 * key held in the Android keystore, and per-tenant context keys wrapped with RSA-OAEP keystore key
 * pairs. Records live in a no-backup directory and are written through AtomicFile, with each file
 * name bound into its record as additional authenticated data. Two key generations exist side by
 * side. The v2 pair requires strong biometric or device-credential authentication for every
 * decryption, so callers get a cipher from unlockCipher, have the user authorize it, and then pass
 * it to unwrap. The v3 pair needs no authentication, and unwrapV3 does both steps itself.
 */
package br.com.telrevia.app.offline;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

public final class NativeKeyCustody {
    private static final String META_ALIAS = "fielder.offline.v2.metadata";
    /**
     * Wrapping and unwrapping both pass this spec, SHA-256 for OAEP with SHA-1 for MGF1, and the
     * key pairs are created allowing both digests.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
    );

    private final Context context;
    private final KeyStore keystore;
    private final File directory;

    public NativeKeyCustody(Context context) throws Exception {
        this.context = context;
        // Files here are excluded from backup and restore, so a restored device never holds
        // envelopes without the keystore keys that sealed them.
        this.directory = new File(context.getNoBackupFilesDir(), "fielder-offline-v2");
        this.keystore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password, but load(null) is still required before any
        // alias lookup.
        this.keystore.load(null);
    }

    public void assertSupported() {
        // API 30 is Android 11, the level that added setUserAuthenticationParameters used for the
        // v2 pair.
        if (Build.VERSION.SDK_INT < 30) {
            throw OfflineGrant.failure("OFFLINE_REQUIRES_ANDROID_11");
        }
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A device without a secure lock screen is refused, because authentication-bound keys
        // cannot be used without one.
        if (manager == null || !manager.isDeviceSecure()) {
            throw OfflineGrant.failure("DEVICE_AUTHENTICATION_REQUIRED");
        }
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 text in lowercase, two characters per byte, so every
     * result is 64 characters long.
     */
    public static String digest(String value) throws Exception {
        byte[] result = MessageDigest
                .getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte item : result) {
            output.append(String.format("%02x", item & 0xff));
        }
        return output.toString();
    }

    public String alias(String tenantSlug) {
        return "fielder.offline.v2.context." + tenantSlug;
    }

    /**
     * v2 and v3 use separate alias prefixes, so one tenant can hold both key pairs without
     * collision.
     */
    public String aliasV3(String tenantSlug) {
        return "fielder.offline.v3.context." + tenantSlug;
    }

    public boolean exists(String filename) {
        // The .bak file counts because AtomicFile leaves it behind after an interrupted write, and
        // readFully falls back to it.
        return new File(directory, filename).exists() || new File(directory, filename + ".bak").exists();
    }

    private SecretKey metadataKey(boolean create) throws Exception {
        // When the metadata key is gone, a new one is made only if create is true and the
        // directory is missing or empty; otherwise existing envelopes are left untouched and the
        // call fails.
        if (!keystore.containsAlias(META_ALIAS)) {
            String[] files = directory.list();
            // list() returns null for an existing directory only when it cannot be read, and that
            // case is reported separately from a missing key.
            if (directory.exists() && files == null) {
                throw OfflineGrant.failure("OFFLINE_STORAGE_UNAVAILABLE_DATA_PRESERVED");
            }
            if (!create || (files != null && files.length > 0)) {
                throw OfflineGrant.failure("METADATA_KEY_UNAVAILABLE_DATA_PRESERVED");
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    META_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keystore.getKey(META_ALIAS, null);
    }

    public JSONObject read(String filename) throws Exception {
        if (!exists(filename)) throw OfflineGrant.failure("OFFLINE_AUTHORIZATION_UNAVAILABLE");
        AtomicFile file = new AtomicFile(new File(directory, filename));
        JSONObject envelope = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                metadataKey(false),
                new GCMParameterSpec(128, OfflineGrant.decode(envelope.getString("iv")))
        );
        // The file name is the additional authenticated data, so an envelope renamed or copied
        // under another name fails tag verification in doFinal.
        cipher.updateAAD(filename.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(OfflineGrant.decode(envelope.getString("body")));
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            // The decrypted bytes are zeroed once parsed, even if parsing throws; the returned
            // JSONObject still holds the content.
            Arrays.fill(plain, (byte) 0);
        }
    }

    public void write(String filename, JSONObject value) throws Exception {
        // The key is fetched or created first, so a missing key alongside existing files fails
        // before anything is written.
        SecretKey key = metadataKey(true);
        if (!directory.exists() && !directory.mkdirs()) {
            throw OfflineGrant.failure("OFFLINE_STORAGE_UNAVAILABLE");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied: the keystore cipher picks a random one, which is read back with getIV
        // and stored in the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(filename.getBytes(StandardCharsets.UTF_8));
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body;
        try {
            body = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        JSONObject envelope = new JSONObject()
                .put("iv", OfflineGrant.encode(cipher.getIV()))
                .put("body", OfflineGrant.encode(body));
        AtomicFile file = new AtomicFile(new File(directory, filename));
        // startWrite moves any current file aside as .bak; finishWrite commits the new file and
        // drops the backup, while failWrite restores the old content, so readers see either the
        // old envelope or the new one.
        FileOutputStream output = file.startWrite();
        try {
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Creates the tenant's v2 pair on first use, then encrypts with its public key, which needs no
     * user authentication; only decryption is gated.
     */
    public byte[] wrapNewKey(String tenantSlug, byte[] contextKey) throws Exception {
        assertSupported();
        String alias = alias(tenantSlug);
        if (!keystore.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
            );
            // A timeout of 0 means every decryption needs fresh strong biometric or
            // device-credential authentication for that specific cipher.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                    .build());
            generator.generateKeyPair();
        }

        Certificate certificate = keystore.getCertificate(alias);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey(), OAEP);
        byte[] tenant = tenantSlug.getBytes(StandardCharsets.US_ASCII);
        // Example: a 32-byte key plus a 64-byte slug gives 96 bytes, under the 190-byte limit of
        // 2048-bit RSA-OAEP with SHA-256 (256 - 2*32 - 2).
        byte[] plaintext = new byte[contextKey.length + tenant.length];
        System.arraycopy(contextKey, 0, plaintext, 0, contextKey.length);
        System.arraycopy(tenant, 0, plaintext, contextKey.length, tenant.length);
        try {
            return cipher.doFinal(plaintext);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    public byte[] wrapNewKeyV3(String tenantSlug, byte[] contextKey) throws Exception {
        assertSupported();
        // Unlike the v2 path, the key length is enforced up front, so only a 32-byte key is
        // wrapped.
        if (contextKey.length != 32) throw OfflineGrant.failure("CONTEXT_KEY_INVALID");
        String alias = aliasV3(tenantSlug);
        if (!keystore.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
            );
            // The v3 pair needs no user authentication, so unwrapV3 can decrypt without a prompt.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(false)
                    .build());
            generator.generateKeyPair();
        }
        Certificate certificate = keystore.getCertificate(alias);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey(), OAEP);
        byte[] tenant = tenantSlug.getBytes(StandardCharsets.US_ASCII);
        byte[] plaintext = new byte[contextKey.length + tenant.length];
        System.arraycopy(contextKey, 0, plaintext, 0, contextKey.length);
        System.arraycopy(tenant, 0, plaintext, contextKey.length, tenant.length);
        try {
            return cipher.doFinal(plaintext);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    public byte[] unwrapV3(String tenantSlug, byte[] payload) throws Exception {
        assertSupported();
        String alias = aliasV3(tenantSlug);
        if (!keystore.containsAlias(alias))
            throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // A keystore error at init is reported as an unavailable key, while a
        // GeneralSecurityException during decryption is reported as an invalid key; the stored
        // payload is left in place either way.
        try {
            cipher.init(Cipher.DECRYPT_MODE, keystore.getKey(alias, null), OAEP);
        } catch (GeneralSecurityException error) {
            throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
        }
        try {
            return unwrap(tenantSlug, cipher, payload);
        } catch (GeneralSecurityException error) {
            throw OfflineGrant.failure("CONTEXT_KEY_INVALID_DATA_PRESERVED");
        }
    }

    /**
     * The returned cipher is initialized but cannot decrypt until the user authenticates it; only
     * then should it be passed to unwrap.
     */
    public Cipher unlockCipher(String tenantSlug) throws Exception {
        assertSupported();
        if (!keystore.containsAlias(alias(tenantSlug))) {
            throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keystore.getKey(alias(tenantSlug), null), OAEP);
        return cipher;
    }

    public byte[] unwrap(String tenantSlug, Cipher authorizedCipher, byte[] payload) throws Exception {
        // Throws if the cipher was not authorized, or if the payload was not wrapped for this key
        // pair.
        byte[] value = authorizedCipher.doFinal(payload);
        // Only a 96-byte plaintext passes, and MessageDigest.isEqual also fails when lengths
        // differ, so a payload unwraps only for a slug of exactly 64 ASCII bytes.
        try {
            // The plaintext is the 32-byte context key followed by the tenant slug bytes.
            if (value.length != 96
                    || !MessageDigest.isEqual(
                        Arrays.copyOfRange(value, 32, 96),
                        tenantSlug.getBytes(StandardCharsets.US_ASCII)
            )) {
                throw OfflineGrant.failure("CONTEXT_KEY_BINDING_INVALID");
            }
            // Returns a fresh copy of the first 32 bytes, so the key outlives the zeroing of the
            // full plaintext buffer.
            return Arrays.copyOf(value, 32);
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }
}

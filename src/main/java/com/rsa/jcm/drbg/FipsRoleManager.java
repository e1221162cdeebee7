package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

/**
 * The FIPS 140 security level and the role PINs. The level is set by the system property
 * com.rsa.jcm.securityLevel ("2" selects level 2; level 1 otherwise), read on every call.
 * <p>
 * Each role has one secret. The file {@link #ROLE_FILE} in the caller's directory keeps, for each
 * role, the time from which its secret may be used, a random salt and the SHA-256 digest of salt
 * and secret; never the secret itself. Secrets and salts come from the JDK's SecureRandom.
 */
final class FipsRoleManager {
    static final String PROPERTY = "com.rsa.jcm.securityLevel";
    static final String ROLE_FILE = "fips140roles.properties";

    /**
     * The roles given secrets, in the order initFIPS140RolePINs returns them: the user (1) and the
     * crypto officer (10).
     */
    static final int[] ROLES = {1, 10};

    private static final int SECRET_LENGTH = 16;
    private static final String invalidSecretMessage = "Invalid FIPS140 role secret";

    private FipsRoleManager() {
    }

    static int getSecurityLevel() {
        return "2".equals(System.getProperty(PROPERTY)) ? 2 : 1;
    }

    /**
     * Creates a new secret for every role and writes the role file, replacing any before it.
     *
     * @param currentTime the time now; null for the clock
     * @param startTime the time from which the secrets may be used; null for currentTime
     * @return the secrets, in the order of {@link #ROLES}
     */
    static byte[][] initFIPS140RolePINs(Calendar currentTime, Calendar startTime, File outDir) {
        final long start = millis(startTime != null ? startTime : currentTime);
        final Properties roles = new Properties();
        final byte[][] secrets = new byte[ROLES.length][];
        for (int i = 0; i < ROLES.length; i++) {
            secrets[i] = randomBytes(SECRET_LENGTH);
            store(roles, ROLES[i], secrets[i], start);
        }
        save(roles, outDir);
        return secrets;
    }

    /**
     * Replaces the secret of the role whose current secret is role with the first pinLen bytes of
     * pin.
     *
     * @param currentTime the time of the call; null for the clock
     */
    static void setFIPS140RolePIN(byte[] role, int pinLen, byte[] pin, Calendar currentTime, File outDir) {
        if (pin == null || pinLen < 1 || pinLen > pin.length) {
            throw new CryptoException("Invalid FIPS140 role PIN length");
        }
        final Properties roles = load(outDir);
        final int found = findRole(roles, role, millis(currentTime));
        store(roles, found, Arrays.copyOf(pin, pinLen), startOf(roles, found));
        save(roles, outDir);
    }

    /**
     * Replaces the secret of the role whose current secret is pukFile with a new random one.
     *
     * @param pinLen the length of the new secret
     * @param currentTime the time of the call; null for the clock
     * @return the new secret
     */
    static byte[] resetFIPS140RolePIN(byte[] pukFile, int pinLen, Calendar currentTime, File outDir) {
        if (pinLen < 1) {
            throw new CryptoException("Invalid FIPS140 role PIN length");
        }
        final Properties roles = load(outDir);
        final int found = findRole(roles, pukFile, millis(currentTime));
        final byte[] pin = randomBytes(pinLen);
        store(roles, found, pin, startOf(roles, found));
        save(roles, outDir);
        return pin;
    }

    /**
     * @throws CryptoException unless secret is the current secret of role and may be used now
     */
    static void authenticate(int role, byte[] secret, File dir) {
        if (!matches(load(dir), role, secret, System.currentTimeMillis())) {
            throw new CryptoException(invalidSecretMessage);
        }
    }

    private static int findRole(Properties roles, byte[] secret, long time) {
        for (final int role : ROLES) {
            if (matches(roles, role, secret, time)) {
                return role;
            }
        }
        throw new CryptoException(invalidSecretMessage);
    }

    /**
     * An entry reads "start salt digest": the start in milliseconds, salt and digest in hex.
     */
    private static boolean matches(Properties roles, int role, byte[] secret, long time) {
        final String entry = roles.getProperty(Integer.toString(role));
        if (entry == null || secret == null) {
            return false;
        }
        final String[] parts = entry.split(" ");
        return time >= Long.parseLong(parts[0]) && ByteArrays.constantTimeEquals(
            ByteConverter.hexStringToByteArray(parts[2]),
            digest(ByteConverter.hexStringToByteArray(parts[1]), secret));
    }

    private static long startOf(Properties roles, int role) {
        return Long.parseLong(roles.getProperty(Integer.toString(role)).split(" ")[0]);
    }

    private static void store(Properties roles, int role, byte[] secret, long start) {
        final byte[] salt = randomBytes(SECRET_LENGTH);
        roles.setProperty(Integer.toString(role), start + " " + ByteConverter.toHex(salt) + " "
            + ByteConverter.toHex(digest(salt, secret)));
    }

    private static byte[] digest(byte[] salt, byte[] secret) {
        final MessageDigest sha256 = AlgorithmFactory.newMessageDigest("SHA256");
        sha256.update(salt, 0, salt.length);
        sha256.update(secret, 0, secret.length);
        final byte[] out = new byte[sha256.getDigestSize()];
        sha256.digest(out, 0);
        return out;
    }

    private static byte[] randomBytes(int length) {
        final byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static long millis(Calendar time) {
        return time == null ? System.currentTimeMillis() : time.getTimeInMillis();
    }

    private static Properties load(File dir) {
        final Properties roles = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, ROLE_FILE))) {
            roles.load(in);
        } catch (IOException e) {
            throw new CryptoException("Cannot read the FIPS140 role file: " + e.getMessage());
        }
        return roles;
    }

    private static void save(Properties roles, File dir) {
        try (OutputStream out = new FileOutputStream(new File(dir, ROLE_FILE))) {
            roles.store(out, "FIPS140 role secrets: start, salt, SHA-256 of salt and secret");
        } catch (IOException e) {
            throw new CryptoException("Cannot write the FIPS140 role file: " + e.getMessage());
        }
    }
}

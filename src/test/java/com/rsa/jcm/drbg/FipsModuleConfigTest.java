/*
 * Checks how the module configuration object behaves in three modes, each set through system
 * properties: FIPS off, FIPS at security level 1, and FIPS at level 2 with role secrets kept in a
 * temporary folder. Each test switches modes with fipsOn and uses refused to assert which calls
 * throw CryptoException. clearSettings runs after every test so that no mode or entropy state
 * carries over. The level-2 tests follow one role lifecycle: issue the secrets, open role
 * contexts, replace a secret with a PIN, then reset that PIN, checking that refused calls leave
 * the role file unchanged.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.EntropySource;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FipsModuleConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test method, so each test gets its own instance. The
     * same object answers differently after fipsOn, so it reads the properties at call time.
     */
    private final FipsModuleConfig config = new FipsModuleConfig();

    /**
     * Both properties are process-wide, so leaving them set would put later tests, here and in
     * other classes, into FIPS mode. EntropyManager is reset for the same reason: its state
     * outlives a single test.
     */
    @After
    public void clearSettings() {
        System.clearProperty(FipsMode.PROPERTY);
        System.clearProperty(FipsRoleManager.PROPERTY);
        EntropyManager.reset();
    }

    /**
     * Level 1 keeps FIPS mode on but has no roles, so every role call is refused. Level 2 makes
     * contexts need a role secret or PIN.
     */
    static void fipsOn(boolean level2) {
        System.setProperty(FipsMode.PROPERTY, "true");
        System.setProperty(FipsRoleManager.PROPERTY, level2 ? "2" : "1");
    }

    /**
     * Passes only on CryptoException. The AssertionError from fail is not a CryptoException, so a
     * call that returns normally still fails the test, and any other exception propagates.
     */
    static void refused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void outsideLevel2AnyContextServesAndRoleCallsThrow() throws Exception {
        // Outside FIPS mode, any context, even null, yields a module. With FIPS at level 1 only a
        // context from the two-argument getFIPS140Context is served, and every role call is
        // refused.
        File dir = folder.getRoot();
        assertFalse(config.isFIPS140Compliant());
        assertEquals(1, config.getSecurityLevel());
        assertNotNull(config.newCryptoModule(null));
        assertNotNull(config.newCryptoModule(config.getFIPS140Context(10, 0)));
        refused(() -> config.initFIPS140RolePINs(dir));

        fipsOn(false);
        assertTrue(config.isFIPS140Compliant());
        assertNotNull(config.newCryptoModule(config.getFIPS140Context(10, 0)));
        refused(() -> config.newCryptoModule(null));
        // A context written as a lambda, not obtained from getFIPS140Context, is refused just like
        // null.
        refused(() -> config.newCryptoModule(() -> 1));
        refused(() -> config.initFIPS140RolePINs(dir));
        refused(() -> config.setFIPS140RolePIN(new byte[16], 4, new byte[4], dir));
        refused(() -> config.resetFIPS140RolePIN(new byte[16], 4, dir));
        refused(() -> config.getFIPS140Context(1, 0, new byte[16], dir));
        // An empty folder shows that none of the refused calls wrote a role file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void level2SecretsAuthenticateRoles() throws Exception {
        fipsOn(true);
        File dir = folder.getRoot();
        File roles = new File(dir, FipsRoleManager.ROLE_FILE);
        // One secret per role comes back. The stored file must hold neither secret as hex text.
        byte[][] secrets = config.initFIPS140RolePINs(dir);
        assertEquals(2, secrets.length);
        String stored = new String(Files.readAllBytes(roles.toPath()), "US-ASCII");
        for (byte[] secret : secrets) {
            assertFalse(stored.contains(ByteConverter.toHex(secret)));
        }

        // secrets[0] opens role 1. secrets[1] opens role 10 at the end of this test, so here it is
        // newCryptoModule that refuses the role-10 context. A secret never opens the other role,
        // and without a secret level 2 refuses a context.
        assertNotNull(config.newCryptoModule(config.getFIPS140Context(1, 0, secrets[0], dir)));
        refused(() -> config.newCryptoModule(config.getFIPS140Context(10, 0, secrets[1], dir)));
        refused(() -> config.getFIPS140Context(1, 0, secrets[1], dir));
        refused(() -> config.getFIPS140Context(1, 0));

        byte[] before = Files.readAllBytes(roles.toPath());
        byte[] wrong = secrets[0].clone();
        // Flipping the lowest bit of the first byte makes a near-miss secret. Both calls must
        // refuse it and leave the role file byte-for-byte the same.
        wrong[0] ^= 1;
        refused(() -> config.setFIPS140RolePIN(wrong, 4, "1234".getBytes(), dir));
        refused(() -> config.resetFIPS140RolePIN(wrong, 8, dir));
        assertArrayEquals(before, Files.readAllBytes(roles.toPath()));

        // The length argument 4 keeps only the first four PIN bytes: "123456" stores "1234". So
        // the full six bytes fail, "1234" opens role 1, and the replaced secret no longer works.
        config.setFIPS140RolePIN(secrets[0], 4, "123456".getBytes(), dir);
        refused(() -> config.getFIPS140Context(1, 0, secrets[0], dir));
        refused(() -> config.getFIPS140Context(1, 0, "123456".getBytes(), dir));
        config.getFIPS140Context(1, 0, "1234".getBytes(), dir);

        // The reset is authorised by the current PIN and returns a new PIN of the requested 8
        // bytes. The old PIN then fails, while the role-10 secret is left untouched.
        byte[] pin = config.resetFIPS140RolePIN("1234".getBytes(), 8, dir);
        assertEquals(8, pin.length);
        refused(() -> config.getFIPS140Context(1, 0, "1234".getBytes(), dir));
        config.getFIPS140Context(1, 0, pin, dir);
        config.getFIPS140Context(10, 0, secrets[1], dir);
    }

    /**
     * The secrets are issued at now but only take effect at start, a day later. Calls dated at now
     * are refused. Calls dated an hour after start succeed, and a reset dated at now is still
     * refused after the PIN change.
     */
    @Test
    public void secretsServeFromTheirStartTime() {
        fipsOn(true);
        File dir = folder.getRoot();
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.DAY_OF_MONTH, 1);
        byte[][] secrets = config.initFIPS140RolePINs(now, start, dir);
        refused(() -> config.getFIPS140Context(1, 0, secrets[0], dir));
        refused(() -> config.setFIPS140RolePIN(secrets[0], 4, "1234".getBytes(), now, dir));
        Calendar later = (Calendar) start.clone();
        later.add(Calendar.HOUR, 1);
        config.setFIPS140RolePIN(secrets[0], 4, "1234".getBytes(), later, dir);
        refused(() -> config.resetFIPS140RolePIN("1234".getBytes(), 8, now, dir));
        assertEquals(8, config.resetFIPS140RolePIN("1234".getBytes(), 8, later, dir).length);
    }

    @Test
    public void versionsEntropyAndSelfTests() {
        // getVersionDouble keeps the first dot and drops the later ones. For "6.2.5", dot is 1, so
        // "6." + "25" parses to 6.25, which must match exactly. The version also appears
        // space-delimited inside getVersionInfo.
        String version = config.getVersionString();
        assertTrue(config.getVersionInfo().contains(" " + version + " "));
        int dot = version.indexOf('.');
        assertEquals(Double.parseDouble(version.substring(0, dot + 1)
            + version.substring(dot + 1).replace(".", "")), config.getVersionDouble(), 0);

        // The source pools seed bytes from the JDK generator into an EntropyBuffer. The config
        // must hand back that very object, and runSelfTests must finish without throwing.
        EntropySource source = new PooledEntropySource(
            new java.security.SecureRandom()::generateSeed, new EntropyBuffer());
        config.setEntropySource(source);
        assertSame(source, config.getEntropySource());
        config.runSelfTests();
    }
}

/*
 * Round-trips several smaller module pieces: the ECIES header encoder and parser, the DES weak-key
 * table matcher, the version and module name, and the platform fingerprint. The tests share no
 * state. versionFollowsFipsMode clears the FIPS property in a finally block so that other tests
 * stay outside FIPS mode.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;

public class ModulePiecesTest {

    @Test
    public void eciesHeaderParsesWhatItWrites() {
        byte[] salt = ByteArrays.sequentialBytes(64);
        byte[] tag = ByteArrays.increment(salt);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(1765000000000L);
        // Three leading spare bytes check that writeTo and parse both honour the offset. writeTo
        // reports 137 bytes written.
        byte[] encoded = new byte[EciesHeader.ENCODED_LENGTH + 3];
        assertEquals(137, EciesHeader.create(7, salt, tag, time).writeTo(encoded, 3));

        EciesHeader parsed = EciesHeader.parse(encoded, 3);
        assertEquals(7, parsed.getValue());
        assertArrayEquals(salt, parsed.getSalt());
        assertArrayEquals(tag, parsed.getTag());
        assertEquals(1765000000000L, parsed.getTimestamp().getTimeInMillis());

        // A null time must parse back as null, not as some Calendar.
        EciesHeader.create(7, salt, tag, null).writeTo(encoded, 0);
        assertNull(EciesHeader.parse(encoded, 0).getTimestamp());
    }

    /**
     * The table holds the DES weak and semi-weak keys of SP 800-67.
     */
    @Test
    public void desTableMatchesWeakKeysOnly() {
        assertTrue(DesTableMatcher.matchesDesTable(ByteConverter.hexStringToByteArray("0101010101010101")));
        assertTrue(DesTableMatcher.matchesDesTable(ByteConverter.hexStringToByteArray("1f1f1f1f0e0e0e0e")));
        byte[] buffer = ByteConverter.hexStringToByteArray("abe0fee0fef1fef1fe");
        // At offset 1 the buffer holds a table entry. Read from offset 0, the eight bytes straddle
        // it and must not match, so the offset really shifts the window.
        assertTrue(DesTableMatcher.matchesDesTableAt(buffer, 1));
        assertFalse(DesTableMatcher.matchesDesTableAt(buffer, 0));
        // A key outside the table must not match.
        assertFalse(DesTableMatcher.matchesDesTable(ByteConverter.hexStringToByteArray("133457799bbcdff1")));
    }

    @Test
    public void versionFollowsFipsMode() {
        assertEquals("6.2.5", Version.getVersionString());
        assertTrue(Version.getFullVersionInfo().endsWith(" 6.2.5 20190305 1421"));
        String plain = Version.getModuleName();
        // In FIPS mode the name gains the suffix " FIPS140". The property is cleared in finally so
        // that a failed assertion still restores normal mode.
        System.setProperty(FipsMode.PROPERTY, "true");
        try {
            assertEquals(plain + " FIPS140", Version.getModuleName());
        } finally {
            System.clearProperty(FipsMode.PROPERTY);
        }
    }

    @Test
    public void platformFingerprintFallsBackToTheJvmProperties() {
        // The default fingerprint begins with os.name followed directly by os.arch and contains
        // the Java specification version.
        String fingerprint = new PlatformInfo.DefaultInfo().getDeviceFingerprint();
        assertTrue(fingerprint.startsWith(System.getProperty("os.name") + System.getProperty("os.arch")));
        assertTrue(fingerprint.contains(System.getProperty("java.specification.version")));
        // off Android the reflective lookup fails and the default is used
        assertEquals(fingerprint, new PlatformInfo.AndroidInfo().getDeviceFingerprint());
    }
}

/*
 * Tests the library's elliptic-curve code on P-256 and K-163. It covers point arithmetic and
 * validity, the P-256 word reduction, blinding, ECDH, ECIES and ECDSA. P-256 results are checked
 * against the JDK's EC providers, so helpers convert keys both ways. toJdk builds a JDK key from
 * the 65-byte uncompressed point or from a scalar, and fromJdk packs a JDK point into that layout.
 * One entropy source and one CTR DRBG are set up once for the class and used for every key
 * generation, encryption and signature. K-163 results are checked against fixed encodings or by
 * round trips within the library.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Curves, ECDH, ECIES and ECDSA. Expected values: the JDK's EC providers (P-256) and
 * src/test/scripts/ec_k163.py, an independent computation of k*G on K-163.
 */
public class EcTest {
    private static final EngineParams EP = new EngineParams();
    private static final EcDomainParams P256 = new EcDomainParams("P-256");
    private static final EcDomainParams K163 = new EcDomainParams("K-163");
    private static SecureRandom random;
    private static ECParameterSpec jdkSpec;

    @BeforeClass
    public static void setUp() throws Exception {
        EntropyManager.setEntropySource(new java.security.SecureRandom()::generateSeed);
        // The DRBG is static and shared, so generated keys differ between runs; tests check
        // relations between values, not fixed key bytes.
        random = AlgorithmFactory.newSecureRandom("CTRDRBG");
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1"));
        // The JDK's parameters for secp256r1 serve as the P-256 spec for every JDK key built here.
        jdkSpec = ap.getParameterSpec(ECParameterSpec.class);
    }

    private static BigNumber num(BigInteger v) {
        // toByteArray is two's complement, so a positive value whose top bit is set gains a
        // leading zero byte; for example, 128 becomes {0x00, 0x80}.
        return new BigNumber(v.toByteArray());
    }

    private static BigInteger big(BigNumber v) {
        // Signum 1 reads the octet string as unsigned, so a set top bit does not make the result
        // negative.
        return new BigInteger(1, v.toOctetString());
    }

    private static KeyPair generate(EcDomainParams params) {
        EcKeyPairGenerator kpg = AlgorithmFactory.newKeyPairGenerator("EC");
        kpg.initialize(params, random);
        return kpg.generate(true);
    }

    private static ECPublicKey toJdk(EcPublicKeyImpl key) throws Exception {
        // The encoding is 0x04, then 32 bytes of x at offsets 1 to 32, then 32 bytes of y at
        // offsets 33 to 64, which is the P-256 layout these ranges assume.
        byte[] q = key.getPublicPoint().getEncoded();
        java.security.spec.ECPoint w = new java.security.spec.ECPoint(
                new BigInteger(1, Arrays.copyOfRange(q, 1, 33)), new BigInteger(1, Arrays.copyOfRange(q, 33, 65)));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, jdkSpec));
    }

    private static ECPrivateKey toJdk(BigInteger d) throws Exception {
        return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, jdkSpec));
    }

    private static byte[] jdkEcdh(java.security.PrivateKey priv, java.security.PublicKey pub) throws Exception {
        javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    private static EcPublicKeyImpl fromJdk(ECPublicKey key) {
        // Builds the same 65-byte layout: the 0x04 marker, then each coordinate padded to exactly
        // 32 bytes.
        byte[] q = new byte[65];
        q[0] = 4;
        num(key.getW().getAffineX()).toBytes(q, 1, 32);
        num(key.getW().getAffineY()).toBytes(q, 33, 32);
        return new EcPublicKeyImpl(EP, new CurvePoint(P256.getCurve(), q, 0, 65), P256);
    }

    @Test
    public void multiplesOfBasePointOnK163() {
        // Each row holds a scalar in hex and the expected x and y of k*G, 21 bytes each, without
        // the 0x04 marker.
        String[][] expected = {
            {"2", "00cb5ca2738fe300aacfb00b42a77b828d8a5c41eb0229c79e9ab85f90acd3d5fa3a696664515efefa6b"},
            {"3", "02acfcfcc9a2af8e3f2828024f820033db20f6952005729c47f915badc7b4c17df14e5804109ffecdfe4"},
            {"a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5",
                "05959f31770cbf66fc2bfa5f61f5d4134917d448fb0166b8385014fa2be3415097892a0ff249205eb0d5"}};
        for (String[] e : expected) {
            CurvePoint p = K163.getBasePoint().multiply(num(new BigInteger(e[0], 16)));
            // The expected string has only coordinates, so "04" is added in front to match
            // getEncoded.
            assertEquals(e[0], "04" + e[1], HexFormat.of().formatHex(p.getEncoded()));
        }
    }

    /** The JDK's ECDH with G as the peer gives the x coordinate of k*G. */
    @Test
    public void multiplesOfBasePointOnP256() throws Exception {
        CurvePoint g = P256.getBasePoint();
        ECPublicKey jdkG = toJdk(new EcPublicKeyImpl(EP, g, P256));
        // n is the group order. (n - 1)*G equals -G, which shares G's x coordinate.
        BigInteger n = big(P256.getOrder());
        for (BigInteger k : new BigInteger[] {BigInteger.TWO, BigInteger.valueOf(3), n.subtract(BigInteger.ONE),
                new BigInteger(255, new Random(7))}) {
            // Keeps only x, bytes 1 to 32, because the JDK's ECDH secret is just the x coordinate.
            byte[] x = Arrays.copyOfRange(g.multiply(num(k)).getEncoded(), 1, 33);
            assertArrayEquals(k.toString(16), jdkEcdh(toJdk(k), jdkG), x);
        }
    }

    @Test
    public void validityAndNegation() {
        for (EcDomainParams params : new EcDomainParams[] {P256, K163}) {
            CurvePoint g = params.getBasePoint();
            assertTrue(g.isOnCurve());
            assertTrue(g.isValid());
            // G plus its negation gives the point at infinity, and G plus G does not, so G's order
            // is not two.
            assertTrue(g.add(g.negate()).isInfinite());
            assertFalse(g.add(g).isInfinite());
            byte[] changed = g.getEncoded();
            // Changing the last bit of y takes the point off the curve, which both checks must
            // detect.
            changed[changed.length - 1] ^= 1;
            CurvePoint bad = new CurvePoint(params.getCurve(), changed, 0, changed.length);
            assertFalse(bad.isOnCurve());
            assertFalse(bad.isValid());
        }
        // (0, 1) lies on K-163 but has order two, outside the group of G's odd order.
        byte[] orderTwo = new byte[43];
        orderTwo[0] = 4;
        // The zeroed array gives x = 0, and the final byte gives y = 1, in the 43-byte K-163
        // layout of 1 + 21 + 21.
        orderTwo[42] = 1;
        CurvePoint p = new CurvePoint(K163.getCurve(), orderTwo, 0, 43);
        assertTrue(p.isOnCurve());
        assertFalse(p.isValid());
        // Doubling to infinity confirms that the point's order is two.
        assertTrue(p.doublePoint().isInfinite());
    }

    /** In FIPS mode generate signs and verifies with the new pair (ECDSA, also on K-163). */
    @Test
    public void pairwiseTestInFipsMode() {
        // This class has no @After, so the finally block removes the property itself.
        System.setProperty(FipsMode.PROPERTY, "true");
        try {
            generate(P256);
            generate(K163);
        } finally {
            System.clearProperty(FipsMode.PROPERTY);
        }
    }

    @Test
    public void wordReducerEqualsModulo() {
        EcCurve curve = (EcCurve) P256.getCurve();
        // The reducer is built for P-256's prime; each case below is compared with BigInteger.mod.
        WordReducer reducer = new WordReducer(curve);
        BigInteger p = curve.prime;
        Random rnd = new Random(1);
        BigInteger[] cases = new BigInteger[300];
        // The cases are the largest product of two reduced values, (p - 1)^2, then p itself, which
        // reduces to 0, then 2p - 1, which reduces to p - 1, then a 512-bit value reduced below
        // p^2. The rest are 296 random products of reduced values.
        cases[0] = p.subtract(BigInteger.ONE).pow(2);
        cases[1] = p;
        cases[2] = p.shiftLeft(1).subtract(BigInteger.ONE);
        cases[3] = BigInteger.ONE.shiftLeft(512).subtract(BigInteger.ONE).mod(p.multiply(p));
        for (int i = 4; i < cases.length; i++) {
            cases[i] = new BigInteger(256, rnd).mod(p).multiply(new BigInteger(256, rnd).mod(p));
        }
        for (BigInteger c : cases) {
            BigNumber v = num(c);
            // reduce works in place on v, so v is read afterwards.
            reducer.reduce(v);
            assertEquals(c.toString(16), c.mod(p), big(v));
        }
    }

    @Test
    public void blindingKeepsPointTimesScalar() {
        CurvePoint q = (CurvePoint) ((EcPublicKeyImpl) generate(P256).getPublic()).getPublicPoint();
        EcBlindingEngine engine = new EcBlindingEngine(EP);
        // The engine is keyed with the group order and the public point Q.
        engine.setKeyParams(P256.getOrder(), q);
        assertTrue(engine.updateBlinding());
        // The blinding value must equal factor*Q, both after updateBlinding and after blind
        // changes it.
        assertEquals(q.multiply(engine.getBlindingFactor()), engine.getBlindingValue());
        engine.blind();
        assertEquals(q.multiply(engine.getBlindingFactor()), engine.getBlindingValue());
    }

    @Test
    public void ecdhMatchesJdk() throws Exception {
        KeyPair ours = generate(P256);
        java.security.KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(jdkSpec);
        java.security.KeyPair theirs = kpg.generateKeyPair();
        KeyAgreement ka = AlgorithmFactory.newKeyAgreement("ECDH");
        ka.init(ours.getPrivate());
        // The JDK computes the expected secret from its own private key and our public key.
        byte[] expected = jdkEcdh(theirs.getPrivate(), toJdk((EcPublicKeyImpl) ours.getPublic()));
        for (int phase = 0; phase < 2; phase++) {
            // The second phase runs after the persistent blinding has advanced.
            ka.doPhase(fromJdk((ECPublicKey) theirs.getPublic()), true);
            assertArrayEquals(expected, ka.getSecret());
        }
    }

    @Test
    public void eciesRoundTripInChunks() {
        byte[] message = new byte[100];
        new Random(3).nextBytes(message);
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        // The encryptor and decryptor must use the same shared data, so one params object is
        // passed to both.
        params.set("sharedData1", new byte[] {1, 2, 3});
        params.set("sharedData2", new byte[] {4, 5});
        for (EcDomainParams curve : new EcDomainParams[] {P256, K163}) {
            KeyPair pair = generate(curve);
            Cipher enc = AlgorithmFactory.newAsymmetricCipher("ECIES/AES/SHA256/SHA256/ECDH/128");
            assertEquals("ECIES/AES/SHA256/SHA256/ECDH/128", enc.getAlg());
            // Mode 1 encrypts to the public key using the shared DRBG.
            enc.init(1, pair.getPublic(), params, random);
            byte[] ct = new byte[enc.getOutputSize(message.length)];
            int ctLen = enc.doFinal(message, 0, message.length, ct, 0);
            // getOutputSize can be larger than the bytes written, so the ciphertext is cut to
            // ctLen.
            ct = Arrays.copyOf(ct, ctLen);
            assertArrayEquals(message, decrypt(pair, params, ct));
            // Changing one byte at the start, inside, near the end or at the last position must
            // make decryption throw BadPaddingException.
            for (int pos : new int[] {0, 10, ctLen - 40, ctLen - 1}) {
                byte[] changed = ct.clone();
                changed[pos] ^= 1;
                assertThrows(BadPaddingException.class, () -> decrypt(pair, params, changed));
            }
        }
        // an AES key size the engine refuses fails in update, not as zero bytes written
        Cipher refused = AlgorithmFactory.newAsymmetricCipher("ECIES/AES/SHA256/SHA256/ECDH/100");
        refused.init(1, generate(P256).getPublic(), params, random);
        assertThrows(IllegalBlockSizeException.class, () -> refused.update(message, 0, 100, new byte[300], 0));
    }

    private static byte[] decrypt(KeyPair pair, AlgInputParams params, byte[] ct) {
        Cipher dec = AlgorithmFactory.newAsymmetricCipher("ECIES/AES/SHA256/SHA256/ECDH/128");
        // Mode 2 decrypts with the private key and needs no random source.
        dec.init(2, pair.getPrivate(), params, null);
        byte[] out = new byte[ct.length];
        int len = 0;
        // Feeds 7-byte pieces so that decryption is tested across update calls of uneven size.
        for (int off = 0; off < ct.length; off += 7) {
            len += dec.update(ct, off, Math.min(7, ct.length - off), out, len);
        }
        // doFinal takes no further input; it finishes the message and writes whatever plaintext
        // remains.
        len += dec.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    /** writeTo stores the value as one unsigned byte; parse reads 200 back, not -56. */
    @Test
    public void eciesHeaderKeepsValueAbove127() {
        // A buffer of ENCODED_LENGTH bytes holds exactly one header.
        byte[] encoded = new byte[EciesHeader.ENCODED_LENGTH];
        EciesHeader.create(200, new byte[64], new byte[64], null).writeTo(encoded, 0);
        assertEquals(200, EciesHeader.parse(encoded, 0).getValue());
    }

    @Test
    public void ecdsaInteroperatesWithJdk() throws Exception {
        byte[] message = "message to sign".getBytes();
        KeyPair ours = generate(P256);
        Signature sig = AlgorithmFactory.newSignature("ECDSA/SHA256");
        sig.initSign(ours.getPrivate(), null, random);
        sig.update(message, 0, message.length);
        byte[] signature = sig.sign();

        // The P1363 format is fixed-length r followed by s, the form in which the library's
        // signatures are exchanged here.
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
        jdk.initVerify(toJdk((EcPublicKeyImpl) ours.getPublic()));
        jdk.update(message);
        assertTrue(jdk.verify(signature));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(jdkSpec);
        java.security.KeyPair theirs = kpg.generateKeyPair();
        jdk.initSign(theirs.getPrivate());
        jdk.update(message);
        byte[] jdkSignature = jdk.sign();
        // A JDK key rebuilt with fromJdk must verify the JDK's signature.
        sig.initVerify(fromJdk((ECPublicKey) theirs.getPublic()));
        sig.update(message, 0, message.length);
        assertTrue(sig.verify(jdkSignature, 0, jdkSignature.length));

        // A clone made mid-message carries on with its own digest.
        sig.update(message, 0, 4);
        Signature copy = (Signature) ((EcdsaSignature) sig).clone();
        copy.update(message, 4, message.length - 4);
        assertTrue(copy.verify(jdkSignature, 0, jdkSignature.length));
        sig.update(message, 4, message.length - 4);
        assertTrue(sig.verify(jdkSignature, 0, jdkSignature.length));

        message[0] ^= 1;
        // After verify the object accepts new data without initVerify; one changed byte makes the
        // same signature fail.
        sig.update(message, 0, message.length);
        assertFalse(sig.verify(jdkSignature, 0, jdkSignature.length));
        sig.initVerify(ours.getPublic());
        sig.update(message, 0, message.length);
        // Our own signature also fails on the changed message.
        assertFalse(sig.verify(signature, 0, signature.length));
    }
}

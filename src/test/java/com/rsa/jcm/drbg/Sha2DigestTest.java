/*
 * Checks the SHA-2 digests against fixed answers and against the JDK's SHA-512. The digest helper
 * feeds one message, sizes the output from getDigestSize and checks the returned byte count. The
 * tests cover padding at block edges, input fed in uneven pieces, reuse of one object after
 * digest, and clone taken part way through a message.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rsa.crypto.MessageDigest;
import org.junit.Test;

/**
 * Expected values: FIPS 180-4 examples (as Python's hashlib gives them) and the JDK's providers.
 */
public class Sha2DigestTest {
    static final byte[] ABC = "abc".getBytes();
    /**
     * 56 + 56 = 112 bytes; for SHA-512, 112 bytes plus 0x80 plus the 16-byte length is 129, which
     * spills the padding into a second 128-byte block.
     */
    static final byte[] TWO_BLOCKS = ("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmn"
            + "hijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu").getBytes();

    /**
     * The message goes in as one update, and digest must report exactly getDigestSize bytes
     * written before the output is turned into hex.
     */
    static String digest(MessageDigest md, byte[] message) {
        md.update(message, 0, message.length);
        byte[] out = new byte[md.getDigestSize()];
        assertEquals(out.length, md.digest(out, 0));
        return ByteConverter.toHex(out);
    }

    @Test
    public void sha512FamilyMatchesFips180Examples() {
        // Each row holds an algorithm name, the expected digest of ABC and the expected digest of
        // TWO_BLOCKS.
        String[][] vectors = {
            {"SHA512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                "8e959b75dae313da8cf4f72814fc143f8f7779c6eb9f7fa17299aeadb6889018501d289e4900f7e4331b99dec4b5433ac7d329eeb6dd26545e96e55b874be909"},
            {"SHA384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
                "09330c33f71147e83d192fc782cd1b4753111b173b3b05d22fa08086e3b0f712fcc7c71a557e2db966c3e9fa91746039"},
            {"SHA512-224", "4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa",
                "23fec5bb94d60b23308192640b0c453335d664734fe40e7268674af9"},
            {"SHA512-256", "53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23",
                "3928e184fb8690f840da3988121d31be65cb9d3ef83ee6146feac861e19b563a"},
        };
        for (String[] v : vectors) {
            MessageDigest md = AlgorithmFactory.newMessageDigest(v[0]);
            assertEquals(v[0], v[1], digest(md, ABC));
            // the same object again: digest reset it
            assertEquals(v[0], v[2], digest(md, TWO_BLOCKS));
        }
    }

    @Test
    public void sha1Sha224Sha256MatchFips180Examples() {
        // The "abc" digests have 40, 56 and 64 hex digits, that is 20, 28 and 32 bytes.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest(new Hasher(null), ABC));
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7",
                digest(new MidStrengthDigest(null), ABC));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                digest(AlgorithmFactory.newMessageDigest("SHA256"), ABC));
    }

    /**
     * Lengths around the block end and the 16-byte length field, fed in uneven pieces.
     */
    @Test
    public void sha512PaddingAndBufferingMatchTheJdk() throws Exception {
        java.security.MessageDigest jdk = java.security.MessageDigest.getInstance("SHA-512");
        // 111 is the longest message whose 0x80 and 16-byte length still fit in one 128-byte block
        // (111 + 1 + 16 = 128); 112 needs a second block; 127 to 129 sit around one block's end; 0
        // is empty and 300 spans several blocks.
        for (int length : new int[] {0, 111, 112, 127, 128, 129, 300}) {
            byte[] message = ByteArrays.sequentialBytes(length);
            Sha512Digest md = new Sha512Digest(null);
            // Pieces grow 1, 8, 15, 22 ... bytes and the last one is cut to what remains; for
            // length 129, six pieces reach 111 and the seventh takes 18, crossing the block end
            // inside one update. For length 0 the loop does not run.
            for (int off = 0, piece = 1; off < length; off += piece, piece += 7) {
                md.update(message, off, Math.min(piece, length - off));
            }
            byte[] out = new byte[64];
            md.digest(out, 0);
            assertArrayEquals("length " + length, jdk.digest(message), out);
        }
    }

    @Test
    public void cloneContinuesFromTheSameState() {
        for (String alg : new String[] {"SHA512", "SHA256"}) {
            MessageDigest md = AlgorithmFactory.newMessageDigest(alg);
            md.update(TWO_BLOCKS, 0, 100);
            // The clone is taken after 100 bytes, and both objects then take the same remaining 12
            // bytes. Each must give the one-shot digest, and the empty final update adds nothing.
            MessageDigest copy = (MessageDigest) md.clone();
            md.update(TWO_BLOCKS, 100, TWO_BLOCKS.length - 100);
            copy.update(TWO_BLOCKS, 100, TWO_BLOCKS.length - 100);
            String whole = digest(AlgorithmFactory.newMessageDigest(alg), TWO_BLOCKS);
            assertEquals(whole, digest(md, new byte[0]));
            assertEquals(whole, digest(copy, new byte[0]));
        }
    }
}

/*
 * Runs a standalone CTR_DRBG with a derivation function, built on the JDK's AES in ECB mode, and
 * prints its results. df condenses any input to seedLen bytes, and update mixes seedLen bytes into
 * K and V. generate optionally reseeds, then counts V up to produce output, and always ends with
 * an update. main first runs one generate from fixed K/V states, then instantiates generators from
 * fixed entropy and prints their second 40-byte output.
 */
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * SP 800-90A CTR_DRBG (AES, derivation function) on the JDK's AES: prints KatVectors.stateVectors'
 * CTR table and the CTR values of DrbgTest. Run: java src/test/scripts/CtrDrbgKat.java
 */
public class CtrDrbgKat {
    /**
     * keyLen is the AES key length in bytes and seedLen adds one 16-byte block: strength 128 gives
     * 16 and 32, and strength 256 gives 32 and 48.
     */
    final int keyLen, seedLen;
    byte[] k, v;
    /**
     * Set to 1 by reseed and increased by each generate.
     */
    int ctr;

    CtrDrbgKat(int strength) {
        keyLen = strength / 8;
        seedLen = keyLen + 16;
        k = new byte[keyLen];
        v = new byte[16];
    }

    static byte[] aes(byte[] key, byte[] in) throws Exception {
        // ECB without padding encrypts each 16-byte block on its own; every caller passes whole
        // blocks.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(in);
    }

    static void inc(byte[] b) {
        // Adds one to the array as a big-endian number, carrying while a byte wraps to 0; an array
        // of all 0xFF wraps to all zeros.
        for (int i = b.length - 1; i >= 0 && ++b[i] == 0; i--) { }
    }

    static byte[] be32(int x) {
        return new byte[] {(byte) (x >>> 24), (byte) (x >>> 16), (byte) (x >>> 8), (byte) x};
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    byte[] df(byte[] in) throws Exception {
        // S is the input length and seedLen as 4-byte big-endian values, then the input and 0x80,
        // zero-padded to whole blocks; a 48-byte input gives 57 bytes, padded to 64.
        byte[] s = cat(be32(in.length), be32(seedLen), in, new byte[] {(byte) 0x80});
        s = Arrays.copyOf(s, (s.length + 15) / 16 * 16);
        byte[] key = new byte[keyLen];
        // The fixed key 00 01 02 ... has keyLen bytes.
        for (int i = 0; i < keyLen; i++) key[i] = (byte) i;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        // Each pass CBC-MACs the block holding counter i (4 bytes padded to 16) followed by S,
        // starting from a zero chain. Passes repeat until keyLen + 16 bytes exist: 2 blocks for
        // keyLen 16, 3 blocks for keyLen 32.
        for (int i = 0; temp.size() < keyLen + 16; i++) {
            byte[] chain = new byte[16], data = cat(Arrays.copyOf(be32(i), 16), s);
            for (int j = 0; j < data.length; j += 16) {
                for (int m = 0; m < 16; m++) chain[m] ^= data[j + m];
                chain = aes(key, chain);
            }
            temp.writeBytes(chain);
        }
        // The first keyLen bytes become the new key and the next 16 bytes become X; X is encrypted
        // again and again, and the results are joined and cut to seedLen.
        byte[] t = temp.toByteArray(), x = Arrays.copyOfRange(t, keyLen, keyLen + 16);
        key = Arrays.copyOf(t, keyLen);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < seedLen) out.writeBytes(x = aes(key, x));
        return Arrays.copyOf(out.toByteArray(), seedLen);
    }

    void update(byte[] p) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // V is increased before each encryption, so the first block uses V + 1.
        while (o.size() < seedLen) {
            inc(v);
            o.writeBytes(aes(k, v));
        }
        byte[] t = Arrays.copyOf(o.toByteArray(), seedLen);
        for (int i = 0; i < p.length; i++) t[i] ^= p[i];
        // The first keyLen bytes become K and the rest become V, which is always 16 bytes.
        k = Arrays.copyOf(t, keyLen);
        v = Arrays.copyOfRange(t, keyLen, seedLen);
    }

    void reseed(byte[] e, byte[] ai) throws Exception {
        update(df(cat(e, ai)));
        ctr = 1;
    }

    byte[] generate(int n, byte[] ai, boolean pr) throws Exception {
        // With prediction resistance the generator reseeds from ent(keyLen * 8, keyLen), and the
        // additional input is consumed by that reseed, so it is then emptied.
        if (pr) {
            reseed(ent(keyLen * 8, keyLen), ai);
            ai = new byte[0];
        }
        // Additional input is passed through df once and the result is used both before and after
        // the output; empty input skips the first update and mixes seedLen zeros at the end.
        byte[] add = ai.length > 0 ? df(ai) : new byte[seedLen];
        if (ai.length > 0) update(add);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Output comes from whole blocks and is cut to n: 40 bytes take 3 blocks (48 bytes) of
        // which 8 are dropped.
        while (o.size() < n) {
            inc(v);
            o.writeBytes(aes(k, v));
        }
        // This update always runs, so K and V change after the output is produced.
        update(add);
        ctr++;
        return Arrays.copyOf(o.toByteArray(), n);
    }

    /** BaseDrbg.getEntropy with the fixed test entropy: first byte b, then zeros. */
    static byte[] ent(int b, int n) {
        // The cast keeps only the low 8 bits: b = 256 gives a first byte of 0, and b = 128 gives
        // -128.
        byte[] e = new byte[n];
        e[0] = (byte) b;
        return e;
    }

    static String arr(byte[] b) {
        StringBuilder s = new StringBuilder("new byte[] {");
        // Bytes print as signed decimals in Java literal form, for example 0x80 as -128.
        for (int i = 0; i < b.length; i++) s.append(i > 0 ? ", " : "").append(b[i]);
        return s.append('}').toString();
    }

    public static void main(String[] a) throws Exception {
        // SelfTest.createTestState: key zero, V all 0x01; one state per strength as drbg_kat.py.
        Object[][] states = {{128, new byte[0], 0}, {192, new byte[16], 0}, {256, new byte[0], 1}};
        for (int i = 0; i < 16; i++) ((byte[]) states[1][1])[i] = (byte) i;
        for (Object[] s : states) {
            CtrDrbgKat d = new CtrDrbgKat((Integer) s[0]);
            // K stays all zero from the constructor and V becomes all 0x01; no instantiate runs
            // before the single 16-byte generate.
            Arrays.fill(d.v, (byte) 1);
            byte[] out = d.generate(16, (byte[]) s[1], (Integer) s[2] == 1);
            // The printed counter is 1 after a plain generate (0 + 1), and 2 with prediction
            // resistance because reseed sets it to 1 first.
            System.out.printf("new DrbgState(%d, %d, %s,%n    %s,%n    %s,%n    null,%n    %s, %d),%n",
                s[0], s[2], arr((byte[]) s[1]), arr(d.k), arr(d.v), arr(out), d.ctr);
        }
        // DrbgTest: fixed entropy, two generate calls of 40 bytes, the second printed.
        byte[] ai = "additional input".getBytes();
        // Each case holds the requested strength, the additional input and prediction resistance.
        Object[][] cases = {{128, new byte[0], false}, {128, ai, false}, {128, new byte[0], true},
            {256, new byte[0], false}, {112, new byte[0], false}};
        for (Object[] c : cases) {
            // CtrDrbg raises a strength up to 128 to 128; 112 and 256 come with personalization 00 00.
            int st = Math.max(128, (Integer) c[0]);
            CtrDrbgKat d = new CtrDrbgKat(st);
            // Instantiation runs df over entropy, nonce and personalization, then update. For 128
            // that is 16 bytes starting -128 and an 8-byte nonce starting 8. ctr stays 0 until the
            // first generate.
            d.update(d.df(cat(ent(st, st / 8), ent(st / 16, st / 16), new byte[(Integer) c[0] == 128 ? 0 : 2])));
            // The first 40-byte output is discarded; only the second call's output is printed.
            d.generate(40, (byte[]) c[1], (Boolean) c[2]);
            // Each line holds the strength, whether additional input is present, the prediction
            // flag and the output as lower-case hex.
            System.out.println("Ctr " + c[0] + " " + (((byte[]) c[1]).length > 0) + " " + c[2] + " "
                + HexFormat.of().formatHex(d.generate(40, (byte[]) c[1], (Boolean) c[2])));
        }
    }
}

/*
 * Computes SHA-512 over 128-byte blocks. update hands bytes to the inherited bufferedUpdate, which
 * passes each full block to processBlock; processBlock expands an 80-word schedule and runs 80
 * rounds into the eight hash words. digest appends the 0x80 marker, zeros and a 128-bit bit count
 * so the input ends on a block boundary, then writes the hash words big-endian. Subclasses only
 * swap the initial words in resetState and the digest size; writeState checks the runtime class to
 * decide how many bytes to emit.
 */
package com.rsa.jcm.drbg;

public class Sha512Digest extends BaseDigest implements Digest2 {
    private static final byte ALGORITHM_ID = 53;
    /**
     * The eight 64-bit chaining words. They are package-visible so that same-package subclasses
     * can load their own initial values in resetState.
     */
    long hash0;
    long hash1;
    long hash2;
    long hash3;
    long hash4;
    long hash5;
    long hash6;
    long hash7;
    /**
     * Starting chaining values loaded by resetState; each subclass keeps its own set under the
     * same names.
     */
    private static final long INITIAL_HASH0 = 7640891576956012808L;
    private static final long INITIAL_HASH1 = -4942790177534073029L;
    private static final long INITIAL_HASH2 = 4354685564936845355L;
    private static final long INITIAL_HASH3 = -6534734903238641935L;
    private static final long INITIAL_HASH4 = 5840696475078001361L;
    private static final long INITIAL_HASH5 = -7276294671716946913L;
    private static final long INITIAL_HASH6 = 2270897969802886507L;
    private static final long INITIAL_HASH7 = 6620516959819538809L;
    private static final int DIGEST_LENGTH = 64;
    protected static final int BLOCK_LENGTH = 128;
    private static final int LENGTH_FIELD_LENGTH = 16;
    /**
     * Both the schedule array size and the number of rounds are 80. The round loop does eight
     * rounds per pass, so ROUNDS must stay a multiple of 8.
     */
    private static final int SCHEDULE_LENGTH = 80;
    private static final int ROUNDS = 80;
    private static final int ROUND_COUNT = 80;
    /**
     * Rebuilt from scratch for every block, so it only holds working values for the block being
     * processed.
     */
    private long[] schedule = new long[SCHEDULE_LENGTH];
    /**
     * Holds the bytes of an unfinished block between update calls.
     */
    private byte[] buffer = new byte[BLOCK_LENGTH];
    /**
     * Exactly one constant per round, indexed by the same counter that indexes the schedule, so
     * the array length must match ROUNDS.
     */
    private static final long[] ROUND_CONSTANTS = {4794697086780616226L, 8158064640168781261L, -5349999486874862801L,
            -1606136188198331460L, 4131703408338449720L, 6480981068601479193L, -7908458776815382629L,
            -6116909921290321640L, -2880145864133508542L, 1334009975649890238L, 2608012711638119052L,
            6128411473006802146L, 8268148722764581231L, -9160688886553864527L, -7215885187991268811L,
            -4495734319001033068L, -1973867731355612462L, -1171420211273849373L, 1135362057144423861L,
            2597628984639134821L, 3308224258029322869L, 5365058923640841347L, 6679025012923562964L,
            8573033837759648693L, -7476448914759557205L, -6327057829258317296L, -5763719355590565569L,
            -4658551843659510044L, -4116276920077217854L, -3051310485924567259L, 489312712824947311L,
            1452737877330783856L, 2861767655752347644L, 3322285676063803686L, 5560940570517711597L,
            5996557281743188959L, 7280758554555802590L, 8532644243296465576L, -9096487096722542874L,
            -7894198246740708037L, -6719396339535248540L, -6333637450476146687L, -4446306890439682159L,
            -4076793802049405392L, -3345356375505022440L, -2983346525034927856L, -860691631967231958L,
            1182934255886127544L, 1847814050463011016L, 2177327727835720531L, 2830643537854262169L,
            3796741975233480872L, 4115178125766777443L, 5681478168544905931L, 6601373596472566643L,
            7507060721942968483L, 8399075790359081724L, 8693463985226723168L, -8878714635349349518L,
            -8302665154208450068L, -8016688836872298968L, -6606660893046293015L, -4685533653050689259L,
            -4147400797238176981L, -3880063495543823972L, -3348786107499101689L, -1523767162380948706L,
            -757361751448694408L, 500013540394364858L, 748580250866718886L, 1242879168328830382L, 1977374033974150939L,
            2944078676154940804L, 3659926193048069267L, 4368137639120453308L, 4836135668995329356L,
            5532061633213252278L, 6448918945643986474L, 6902733635092675308L, 7801388544844847127L};

    public Sha512Digest(EngineParams engineParams) {
        super(engineParams);
    }

    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public byte getAlgorithmId() {
        return ALGORITHM_ID;
    }

    /**
     * Defaults to the algorithm id; Sha512_256Digest overrides this, while Sha512_224Digest
     * inherits it and so reports its own algorithm id.
     */
    public byte getPadId() {
        return this.getAlgorithmId();
    }

    /**
     * Only the chaining words are reset here; the buffer and byte counts are not touched.
     */
    protected void resetState() {
        this.hash0 = INITIAL_HASH0;
        this.hash1 = INITIAL_HASH1;
        this.hash2 = INITIAL_HASH2;
        this.hash3 = INITIAL_HASH3;
        this.hash4 = INITIAL_HASH4;
        this.hash5 = INITIAL_HASH5;
        this.hash6 = INITIAL_HASH6;
        this.hash7 = INITIAL_HASH7;
    }

    public void update(byte[] input, int off, int len) {
        // The 127 argument is the mask for BLOCK_LENGTH and must match the 0x7F mask in digest.
        this.bufferedUpdate(input, off, len, 127, BLOCK_LENGTH, this.buffer);
    }

    public int digest(byte[] output, int off) {
        // bitLength is a 128-bit value split into words: [0] holds the high half, [1] the low
        // half.
        long[] bitLength = new long[2];
        // 144 bytes is the worst case: 128 + 16 when the length field forces a second block.
        byte[] padding = new byte[144];
        // pad up to the block end, taking another block if the 16-byte length field does not fit
        int padLength = BLOCK_LENGTH - (this.bufferedLength & 0x7F);
        // Worked example: 3 bytes pending gives padLength 125, which is more than 16, so the
        // padding fits in the current block. 115 bytes pending gives 13, which is at most 16, so
        // padLength becomes 141 and spans this block and the next.
        if (padLength <= LENGTH_FIELD_LENGTH) {
            padLength += BLOCK_LENGTH;
        }
        // 0x80 sets the single 1 bit that follows the message.
        padding[0] = -128;
        for (int i = 1; i < padLength - 15; ++i) {
            padding[i] = 0;
        }
        // Folds the still-buffered bytes into the two-word byte count, bumping the high word when
        // the low word wraps.
        this.byteCount[1] += this.bufferedLength;
        if (this.byteCount[1] < this.bufferedLength) {
            this.byteCount[0] = this.byteCount[0] + 1L;
        }
        // Converts bytes to bits across the 128-bit count: shift both words left by 3 and move the
        // top 3 bits of the low word into the high word. For example, a low word of 2^61 bytes
        // gives high 1, low 0.
        bitLength[0] = this.byteCount[0] << 3 | this.byteCount[1] >>> 61;
        bitLength[1] = this.byteCount[1] << 3;
        // The bit count fills the last 16 bytes of the padding, most significant byte first.
        padding[padLength - 16] = (byte)(bitLength[0] >>> 56);
        padding[padLength - 15] = (byte)(bitLength[0] >>> 48);
        padding[padLength - 14] = (byte)(bitLength[0] >>> 40);
        padding[padLength - 13] = (byte)(bitLength[0] >>> 32);
        padding[padLength - 12] = (byte)(bitLength[0] >>> 24);
        padding[padLength - 11] = (byte)(bitLength[0] >>> 16);
        padding[padLength - 10] = (byte)(bitLength[0] >>> 8);
        padding[padLength - 9] = (byte)bitLength[0];
        padding[padLength - 8] = (byte)(bitLength[1] >>> 56);
        padding[padLength - 7] = (byte)(bitLength[1] >>> 48);
        padding[padLength - 6] = (byte)(bitLength[1] >>> 40);
        padding[padLength - 5] = (byte)(bitLength[1] >>> 32);
        padding[padLength - 4] = (byte)(bitLength[1] >>> 24);
        padding[padLength - 3] = (byte)(bitLength[1] >>> 16);
        padding[padLength - 2] = (byte)(bitLength[1] >>> 8);
        padding[padLength - 1] = (byte)bitLength[1];
        // padLength always brings the input to a block boundary, so this call leaves nothing
        // buffered and the last block is processed before the state is written.
        this.update(padding, 0, padLength);
        this.writeState(output, off);
        this.reset();
        return this.getDigestSize();
    }

    /**
     * Rotations by 19 and 61 plus a shift by 6; used for the schedule word two back.
     */
    private static long smallSigma1(long l) {
        return (l >>> 19 | l << 45) ^ (l >>> 61 | l << 3) ^ l >>> 6;
    }

    /**
     * Rotations by 1 and 8 plus a shift by 7; used for the schedule word fifteen back.
     */
    private static long smallSigma0(long l) {
        return (l >>> 1 | l << 63) ^ (l >>> 8 | l << 56) ^ l >>> 7;
    }

    @Override
    void processBlock(byte[] block, int off) {
        for (int i = 0; i < 16; ++i) {
            // Each 64-bit word is built from two big-endian 32-bit halves. The unmasked top byte
            // only sign-extends into bits an int shift drops.
            int hi = block[off + 3] & 0xFF | (block[off + 2] & 0xFF) << 8 | (block[off + 1] & 0xFF) << 16 | block[off] << 24;
            off += 4;
            int lo = block[off + 3] & 0xFF | (block[off + 2] & 0xFF) << 8 | (block[off + 1] & 0xFF) << 16 | block[off] << 24;
            // Masking lo to 32 bits keeps its sign extension from overwriting the high half.
            this.schedule[i] = (long)hi << 32 | lo & 0xFFFFFFFFL;
            off += 4;
        }
        for (int i = 16; i < SCHEDULE_LENGTH; ++i) {
            // Words 16 to 79 each come from four earlier words, so the loop must run in increasing
            // order.
            this.schedule[i] = smallSigma1(this.schedule[i - 2]) + this.schedule[i - 7] + smallSigma0(this.schedule[i - 15]) + this.schedule[i - 16];
        }
        long a = this.hash0;
        long b = this.hash1;
        long c = this.hash2;
        long d = this.hash3;
        long e = this.hash4;
        long f = this.hash5;
        long g = this.hash6;
        long h = this.hash7;
        // The majority function is computed as b ^ ((a ^ b) & (b ^ c)). Each round's a ^ b is the
        // next round's b ^ c, so one xor is carried forward instead of recomputed.
        long carriedXor = b ^ c;
        int round = 0;
        // eight rounds per pass; the working variables rotate through the locals instead of being shifted
        while (round < ROUNDS) {
            // Each t is h plus Sigma1 of e (rotations 14, 18, 41), plus choose(e, f, g) as (e & (f
            // ^ g)) ^ g, plus the round constant and schedule word. All additions wrap modulo 2^64
            // through long overflow.
            long t1 = h + (((e >>> 14 | e << 50) ^ (e >>> 18 | e << 46) ^ (e >>> 41 | e << 23))
                    + (e & (f ^ g) ^ g) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            long e1 = d + t1;
            long rot28_1 = a >>> 28 | a << 36;
            long rot34_1 = a >>> 34 | a << 30;
            long rot39_1 = a >>> 39 | a << 25;
            long xor1 = a ^ b;
            // The new a adds Sigma0 of the old a (rotations 28, 34, 39) and the majority value to
            // t1.
            long a1 = t1 + ((rot28_1 ^ rot34_1 ^ rot39_1) + (b ^ xor1 & carriedXor));
            long t2 = g + (((e1 >>> 14 | e1 << 50) ^ (e1 >>> 18 | e1 << 46) ^ (e1 >>> 41 | e1 << 23))
                    + (e1 & (e ^ f) ^ f) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            long e2 = c + t2;
            long rot28_2 = a1 >>> 28 | a1 << 36;
            long rot34_2 = a1 >>> 34 | a1 << 30;
            long rot39_2 = a1 >>> 39 | a1 << 25;
            long xor2 = a1 ^ a;
            long a2 = t2 + ((rot28_2 ^ rot34_2 ^ rot39_2) + (a ^ xor2 & xor1));
            long t3 = f + (((e2 >>> 14 | e2 << 50) ^ (e2 >>> 18 | e2 << 46) ^ (e2 >>> 41 | e2 << 23))
                    + (e2 & (e1 ^ e) ^ e) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            long e3 = b + t3;
            long rot28_3 = a2 >>> 28 | a2 << 36;
            long rot34_3 = a2 >>> 34 | a2 << 30;
            long rot39_3 = a2 >>> 39 | a2 << 25;
            long xor3 = a2 ^ a1;
            long a3 = t3 + ((rot28_3 ^ rot34_3 ^ rot39_3) + (a1 ^ xor3 & xor2));
            long t4 = e + (((e3 >>> 14 | e3 << 50) ^ (e3 >>> 18 | e3 << 46) ^ (e3 >>> 41 | e3 << 23))
                    + (e3 & (e2 ^ e1) ^ e1) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            long e4 = a + t4;
            long rot28_4 = a3 >>> 28 | a3 << 36;
            long rot34_4 = a3 >>> 34 | a3 << 30;
            long rot39_4 = a3 >>> 39 | a3 << 25;
            long xor4 = a3 ^ a2;
            long a4 = t4 + ((rot28_4 ^ rot34_4 ^ rot39_4) + (a2 ^ xor4 & xor3));
            long t5 = e1 + (((e4 >>> 14 | e4 << 50) ^ (e4 >>> 18 | e4 << 46) ^ (e4 >>> 41 | e4 << 23))
                    + (e4 & (e3 ^ e2) ^ e2) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            // From the fifth round on, results go back into the named locals: after eight rounds
            // every variable has moved one place, so the next pass starts with the same names in
            // their usual roles.
            h = a1 + t5;
            long rot28_5 = a4 >>> 28 | a4 << 36;
            long rot34_5 = a4 >>> 34 | a4 << 30;
            long rot39_5 = a4 >>> 39 | a4 << 25;
            long xor5 = a4 ^ a3;
            d = t5 + ((rot28_5 ^ rot34_5 ^ rot39_5) + (a3 ^ xor5 & xor4));
            long t6 = e2 + (((h >>> 14 | h << 50) ^ (h >>> 18 | h << 46) ^ (h >>> 41 | h << 23))
                    + (h & (e4 ^ e3) ^ e3) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            g = a2 + t6;
            long rot28_6 = d >>> 28 | d << 36;
            long rot34_6 = d >>> 34 | d << 30;
            long rot39_6 = d >>> 39 | d << 25;
            long xor6 = d ^ a4;
            c = t6 + ((rot28_6 ^ rot34_6 ^ rot39_6) + (a4 ^ xor6 & xor5));
            long t7 = e3 + (((g >>> 14 | g << 50) ^ (g >>> 18 | g << 46) ^ (g >>> 41 | g << 23))
                    + (g & (h ^ e4) ^ e4) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            f = a3 + t7;
            long rot28_7 = c >>> 28 | c << 36;
            long rot34_7 = c >>> 34 | c << 30;
            long rot39_7 = c >>> 39 | c << 25;
            long xor7 = c ^ d;
            b = t7 + ((rot28_7 ^ rot34_7 ^ rot39_7) + (d ^ xor7 & xor6));
            long t8 = e4 + (((f >>> 14 | f << 50) ^ (f >>> 18 | f << 46) ^ (f >>> 41 | f << 23))
                    + (f & (g ^ h) ^ h) + ROUND_CONSTANTS[round] + this.schedule[round]);
            round++;
            e = a4 + t8;
            long rot28_8 = b >>> 28 | b << 36;
            long rot34_8 = b >>> 34 | b << 30;
            long rot39_8 = b >>> 39 | b << 25;
            // Saves b ^ c of the new state for the first round of the next pass.
            carriedXor = b ^ c;
            a = t8 + ((rot28_8 ^ rot34_8 ^ rot39_8) + (c ^ carriedXor & xor7));
        }
        // Adds the block's result into the chaining words, wrapping modulo 2^64.
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        this.hash5 += f;
        this.hash6 += g;
        this.hash7 += h;
    }

    // truncated variants stop writing once their digest length is reached
    void writeState(byte[] output, int offset) {
        // Each word is written high byte first. The instanceof checks stop after 28 bytes (half of
        // hash3), 32 bytes (hash0 to hash3) or 48 bytes (hash0 to hash5); otherwise all 64 bytes
        // are written.
        output[offset++] = (byte)(this.hash0 >>> 56);
        output[offset++] = (byte)(this.hash0 >>> 48);
        output[offset++] = (byte)(this.hash0 >>> 40);
        output[offset++] = (byte)(this.hash0 >>> 32);
        output[offset++] = (byte)(this.hash0 >>> 24);
        output[offset++] = (byte)(this.hash0 >>> 16);
        output[offset++] = (byte)(this.hash0 >>> 8);
        output[offset++] = (byte)this.hash0;
        output[offset++] = (byte)(this.hash1 >>> 56);
        output[offset++] = (byte)(this.hash1 >>> 48);
        output[offset++] = (byte)(this.hash1 >>> 40);
        output[offset++] = (byte)(this.hash1 >>> 32);
        output[offset++] = (byte)(this.hash1 >>> 24);
        output[offset++] = (byte)(this.hash1 >>> 16);
        output[offset++] = (byte)(this.hash1 >>> 8);
        output[offset++] = (byte)this.hash1;
        output[offset++] = (byte)(this.hash2 >>> 56);
        output[offset++] = (byte)(this.hash2 >>> 48);
        output[offset++] = (byte)(this.hash2 >>> 40);
        output[offset++] = (byte)(this.hash2 >>> 32);
        output[offset++] = (byte)(this.hash2 >>> 24);
        output[offset++] = (byte)(this.hash2 >>> 16);
        output[offset++] = (byte)(this.hash2 >>> 8);
        output[offset++] = (byte)this.hash2;
        output[offset++] = (byte)(this.hash3 >>> 56);
        output[offset++] = (byte)(this.hash3 >>> 48);
        output[offset++] = (byte)(this.hash3 >>> 40);
        output[offset++] = (byte)(this.hash3 >>> 32);
        if (this instanceof Sha512_224Digest) {
            return;
        }
        output[offset++] = (byte)(this.hash3 >>> 24);
        output[offset++] = (byte)(this.hash3 >>> 16);
        output[offset++] = (byte)(this.hash3 >>> 8);
        output[offset++] = (byte)this.hash3;
        if (this instanceof Sha512_256Digest) {
            return;
        }
        output[offset++] = (byte)(this.hash4 >>> 56);
        output[offset++] = (byte)(this.hash4 >>> 48);
        output[offset++] = (byte)(this.hash4 >>> 40);
        output[offset++] = (byte)(this.hash4 >>> 32);
        output[offset++] = (byte)(this.hash4 >>> 24);
        output[offset++] = (byte)(this.hash4 >>> 16);
        output[offset++] = (byte)(this.hash4 >>> 8);
        output[offset++] = (byte)this.hash4;
        output[offset++] = (byte)(this.hash5 >>> 56);
        output[offset++] = (byte)(this.hash5 >>> 48);
        output[offset++] = (byte)(this.hash5 >>> 40);
        output[offset++] = (byte)(this.hash5 >>> 32);
        output[offset++] = (byte)(this.hash5 >>> 24);
        output[offset++] = (byte)(this.hash5 >>> 16);
        output[offset++] = (byte)(this.hash5 >>> 8);
        output[offset++] = (byte)this.hash5;
        if (this instanceof Sha384Digest) {
            return;
        }
        output[offset++] = (byte)(this.hash6 >>> 56);
        output[offset++] = (byte)(this.hash6 >>> 48);
        output[offset++] = (byte)(this.hash6 >>> 40);
        output[offset++] = (byte)(this.hash6 >>> 32);
        output[offset++] = (byte)(this.hash6 >>> 24);
        output[offset++] = (byte)(this.hash6 >>> 16);
        output[offset++] = (byte)(this.hash6 >>> 8);
        output[offset++] = (byte)this.hash6;
        output[offset++] = (byte)(this.hash7 >>> 56);
        output[offset++] = (byte)(this.hash7 >>> 48);
        output[offset++] = (byte)(this.hash7 >>> 40);
        output[offset++] = (byte)(this.hash7 >>> 32);
        output[offset++] = (byte)(this.hash7 >>> 24);
        output[offset++] = (byte)(this.hash7 >>> 16);
        output[offset++] = (byte)(this.hash7 >>> 8);
        output[offset] = (byte)this.hash7;
    }

    @Override
    public void clearSensitiveData() {
        // Zeroes the partial block and the schedule, then reloads the initial chaining words so no
        // message-dependent hash state remains.
        SensitiveDataClearer.clearBytes(this.buffer);
        SensitiveDataClearer.clearLongs(this.schedule);
        this.resetState();
    }

    @Override
    public int getBlockSize() {
        return BLOCK_LENGTH;
    }

    public String getAlg() {
        return "SHA512";
    }

    public Object clone() {
        Sha512Digest sha512Digest = (Sha512Digest)super.clone();
        // The partial block and schedule are per-instance working state, so the clone's fields are
        // set from CloneUtil rather than left pointing at this object's arrays.
        sha512Digest.buffer = CloneUtil.cloneBytes(this.buffer);
        sha512Digest.schedule = CloneUtil.cloneLongs(this.schedule);
        return sha512Digest;
    }
}

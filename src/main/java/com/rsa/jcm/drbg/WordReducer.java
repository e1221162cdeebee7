/*
 * Reduces a number of up to sixteen 32-bit words modulo an eight-word modulus without division,
 * folding the upper eight words into the lower eight through a fixed signed combination. reduce
 * copies the input into a sixteen-word scratch array and builds result words 0 to 7 from least to
 * most significant, passing a signed carry from each word to the next. It then works off the
 * leftover carry by adding or subtracting the inherited modulus, and finishes with one compare and
 * at most one subtraction. The coefficients are hard-coded, so the result is a residue only for a
 * modulus that matches them. Inputs of eight words or fewer skip the fold.
 */
package com.rsa.jcm.drbg;

public class WordReducer extends ModularReducer
{
    /**
     * Scratch size, enough for the product of two eight-word values; a longer input makes the copy
     * into the scratch array throw.
     */
    private static final int DOUBLE_WORDS = 16;
    /**
     * Word count of the modulus and of every folded result, 256 bits in all.
     */
    private static final int WORDS = 8;

    WordReducer(CurveParams curve, BigNumber modulus)
    {
        super(curve, modulus);
    }

    WordReducer(CurveParams curve)
    {
        super(curve);
    }

    @Override
    public void reduce(BigNumber number)
    {
        int words[] = number.getWords();
        int length = number.getLength();
        // Values of at most eight words skip the fold: an eight-word value is compared with the
        // modulus, and a shorter one is returned untouched.
        if(length <= WORDS)
        {
            if(length == WORDS)
                switch(number.compare(modulus))
                {
                case 0:
                    // Equal to the modulus, so subtracting the number from itself gives the
                    // residue zero.
                    number.subtract(number);
                    return;

                case -1: 
                    return;

                default:
                    // Larger than the modulus but still eight words: one subtraction of the
                    // modulus is made.
                    number.subtractSmaller(modulus);
                    return;
                }
            else
                return;
        }
        // Entries past length stay zero, so a 12-word input reads words 12 to 15 as zero in the
        // sums below; a length above 16 makes arraycopy throw ArrayIndexOutOfBoundsException.
        int wide[] = new int[DOUBLE_WORDS];
        System.arraycopy(words, 0, wide, 0, length);
        // Each output word is a signed sum of input words; the sign bit of the
        // expression below is the unsigned carry (or borrow) of the last step.
        int word;
        int prev;
        // carry is signed: additions raise it, borrows lower it below zero, and it enters the next
        // word as a sign-extended value.
        int carry = 0;
        int sum = wide[0];
        sum += (word = wide[8]);
        // Example: sum was 1 and word is 0xFFFFFFFF, so sum wraps to 0; word has its top bit set
        // and sum does not, so the expression's top bit is 1 and carry gains 1.
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[9]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[11];
        // For subtraction the check compares the new sum with prev: a borrow happened exactly when
        // sum is above prev as unsigned, e.g. prev 0 minus 1 gives 0xFFFFFFFF and carry drops by
        // 1.
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[12];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[13];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[14];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 0 is w0 + w8 + w9 - w11 - w12 - w13 - w14. Writing it back in place is safe because
        // each later step reads only its own low word and words 8 to 15, which are never
        // overwritten.
        wide[0] = sum;
        sum = carry + (word = wide[1]);
        // Adding a negative carry as a 32-bit value adds an extra 2^32, which carry >> 31 (-1 when
        // negative, else 0) cancels. Example: carry -1 and word 0 give sum 0xFFFFFFFF with no
        // unsigned carry, so the new carry is -1, a borrow passed on.
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[9]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[10]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[12];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[13];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[14];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[15];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 1 is w1 + w9 + w10 - w12 - w13 - w14 - w15 plus the carry from word 0.
        wide[1] = sum;
        sum = carry + (word = wide[2]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[10]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[11]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[13];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[14];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[15];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 2 is w2 + w10 + w11 - w13 - w14 - w15 plus the incoming carry.
        wide[2] = sum;
        sum = carry + (word = wide[3]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[11]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        // A repeated word is a doubled coefficient, added twice so each addition gets its own
        // carry check.
        sum += (word = wide[11]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[12]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[12]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[8];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[9];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[15];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 3 is w3 + 2·w11 + 2·w12 + w13 - w8 - w9 - w15 plus the incoming carry.
        wide[3] = sum;
        sum = carry + (word = wide[4]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[12]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[12]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[9];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[10];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 4 is w4 + 2·w12 + 2·w13 + w14 - w9 - w10 plus the incoming carry.
        wide[4] = sum;
        sum = carry + (word = wide[5]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[10];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[11];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 5 is w5 + 2·w13 + 2·w14 + w15 - w10 - w11 plus the incoming carry.
        wide[5] = sum;
        sum = carry + (word = wide[6]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[13]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[14]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[8];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[9];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 6 is w6 + w13 + 3·w14 + 3·w15 - w8 - w9 plus the incoming carry.
        wide[6] = sum;
        sum = carry + (word = wide[7]);
        carry = (carry >> 31) + ((word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31);
        sum += (word = wide[8]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        sum += (word = wide[15]);
        carry += (word & (word ^ sum) | (sum & 0x7fffffff) - (word & 0x7fffffff) & ~(word ^ sum)) >>> 31;
        prev = sum;
        sum -= wide[10];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[11];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[12];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        prev = sum;
        sum -= wide[13];
        carry -= (sum & (sum ^ prev) | (prev & 0x7fffffff) - (sum & 0x7fffffff) & ~(sum ^ prev)) >>> 31;
        // Word 7 is w7 + w8 + 3·w15 - w10 - w11 - w12 - w13; carry now holds the signed overflow
        // past 256 bits, so the value stands for carry·2^256 plus the eight low words.
        wide[7] = sum;
        // Fold the remaining signed carry back in with the modulus.
        if(carry != 0)
        {
            // Only the low eight words of wide are updated from here on; the upper eight are never
            // copied out.
            int modulusWords[] = modulus.getWords();
            if(carry < 0)
            {
                // A negative carry means the low words stand for too small a value: the modulus is
                // added, the value each add returns is summed into carry, and this repeats until
                // carry is zero.
                do
                    carry += WordArithmetic.add(wide, WORDS, modulusWords, WORDS, wide);
                while(carry != 0);
            } else
            {
                // A positive carry is worked off the same way by subtracting the modulus and
                // summing each returned value into carry.
                do
                    carry += WordArithmetic.subtract(wide, WORDS, modulusWords, WORDS, wide);
                while(carry != 0);
            }
        }
        // The number takes only the first eight words of wide as its new value.
        number.setWords(wide, WORDS);
        // One compare and at most one subtraction of the modulus end the method.
        if(number.compare(modulus) >= 0)
            number.subtractSmaller(modulus);
    }
}

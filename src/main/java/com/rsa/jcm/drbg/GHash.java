package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/** 
 * Represents a sequence of bits or byte as a GCM field element.
 * This class can hold elements in GF(2**128), with the reduction
 * x^128 + x^7 + x^2 + x + 1.
 */
public final class GHash implements JCMCloneable, SensitiveData, Serializable
{
    /** The number of precomputed tables, for performance. */
    private static final int NUM_TABLES = 32;

    /** The number of bytes of a GCM field element. */
    private static final int BLOCK_BYTES = 16;

    /** The GCM reduction polynomial */
    private static final int[] REDUCTION = { 0x00000000, 0x00000000, 0x00000000, 0xe1000000 };

    /** Whether to use a lookup table */
    private boolean useTable = false;

    /** The actual field element. */
    int []value = new int[4];

    /** The lookup table. */
    int [][][]table;

    /** Default constructor. */
    public GHash()
    {
        this(false);

    }

    /**
     * Construct with control over use of a lookup table.
     *
     * @param table <code>true</code> to allow use of an
     * optimized lookup table, <code>false</code> to disallow
     * its use.  default is <code>false</code>.
     */
    public GHash(boolean table)
    {
        useTable = table;
        if (useTable)
        {
            // 32 tables, one for each 4-bit nibble of the 128-bit value, each with 16 entries of 4
            // words.
            this.table = new int [NUM_TABLES] [1 << 4] [4];
        }
    }

    /**
     * Set the field element from a properly formatted set of octets.
     *
     * @param octets contains the set of octets.
     *
     * @param off is the offset into <code>octets</code> at which
     * the set of octets begins.
     */
    public void setFromOctets(byte [] octets, int off)
    {
        // The octets are read big-endian into words, with value[3] holding octets 0..3 and
        // value[0] holding octets 12..15.
        value[3] = ((octets[off] << 24)
                | ((octets[off + 1] & 0xff) << 16)
                | ((octets[off + 2] & 0xff) << 8)
                | (octets[off + 3] & 0xff));
        off += 4;

        value[2] = ((octets[off] << 24)
                | ((octets[off + 1] & 0xff) << 16)
                | ((octets[off + 2] & 0xff) << 8)
                | (octets[off + 3] & 0xff));
        off += 4;

        value[1] = ((octets[off] << 24)
                | ((octets[off + 1] & 0xff) << 16)
                | ((octets[off + 2] & 0xff) << 8)
                | (octets[off + 3] & 0xff));
        off += 4;

        value[0] = ((octets[off] << 24)
                | ((octets[off + 1] & 0xff) << 16)
                | ((octets[off + 2] & 0xff) << 8)
                | (octets[off + 3] & 0xff));

        // The tables are rebuilt whenever the value changes, so multiply always matches the
        // current value.
        if (useTable)
        {
            precompute();
        }
    }

    /** Set the field element to zero. */
    public void zero()
    {
        value[0] = 0;
        value[1] = 0;
        value[2] = 0;
        value[3] = 0;
    }

    /**
     * XOR this field element with another.
     *
     * @param other is the other element.
     */
    public void xorWith(final GHash other)
    {
        value[0] ^= other.value[0];
        value[1] ^= other.value[1];
        value[2] ^= other.value[2];
        value[3] ^= other.value[3];
    }

    /** Precompute for multiplication optimization. */
    private void precompute()
    {
        // table[k][8] is the value times x^(4k). Entries 4, 2 and 1 are further multiplications by
        // x, and the next table's entry 8 continues from entry 1.
        for (int k = 0; k < NUM_TABLES; k++)
        {
            if (k == 0)
            {
                table[k][8] = CloneUtil.cloneInts(value);
            }
            else
            {
                mulX(table[k - 1][1], table[k][8]);
            }
            mulX(table[k][8], table[k][4]);
            mulX(table[k][4], table[k][2]);
            mulX(table[k][2], table[k][1]);

            // table[k][0] stays zero
            for (int i = 2; i < (1 << 4); i += i)
            {
                for (int j = 1; j < i; j++)
                {
                    // Multiplication is linear, so composite indices are XORs of single-bit
                    // entries. For example, table[13] = table[8] ^ table[5].
                    table[k][i + j][0] = table[k][i][0] ^ table[k][j][0];
                    table[k][i + j][1] = table[k][i][1] ^ table[k][j][1];
                    table[k][i + j][2] = table[k][i][2] ^ table[k][j][2];
                    table[k][i + j][3] = table[k][i][3] ^ table[k][j][3];
                }
            }
        }
    }

    /**
     * Multiply on field element by another one, placing the result in a third.
     *
     * @param other is the field element with which to multiply
     * <code>this</code>.
     *
     * @param out will contain the product.
     */
    public void multiply(GHash other, GHash out)
    {
        // This reads only this.table, so it works only on an instance built with the table enabled
        // and set through setFromOctets. other's words are copied into locals first, so out may be
        // the same object as other.
        int v3 = other.value[3];
        int v2 = other.value[2];
        int v1 = other.value[1];
        int v0 = other.value[0];
        int v31 = v3 & 0xf;
        int v21 = v2 & 0xf;
        int v11 = v1 & 0xf;
        int v01 = v0 & 0xf;

        // Table 7 holds the low nibble of value[3] (the end of octet 3). Each shift right steps to
        // the previous nibble, down to table 0.
        out.value[0] = table[      7][v31][0] ^ table[8+ 7][v21][0] ^ table[16+ 7][v11][0] ^ table[24+ 7][v01][0];
        out.value[1] = table[      7][v31][1] ^ table[8+ 7][v21][1] ^ table[16+ 7][v11][1] ^ table[24+ 7][v01][1];
        out.value[2] = table[      7][v31][2] ^ table[8+ 7][v21][2] ^ table[16+ 7][v11][2] ^ table[24+ 7][v01][2];
        out.value[3] = table[      7][v31][3] ^ table[8+ 7][v21][3] ^ table[16+ 7][v11][3] ^ table[24+ 7][v01][3];

        for (int i = 6; i >= 0; i--)
        {
            v3 = v3 >>> 4;
            v2 = v2 >>> 4;
            v1 = v1 >>> 4;
            v0 = v0 >>> 4;
            v31 = v3 & 0xf;
            v21 = v2 & 0xf;
            v11 = v1 & 0xf;
            v01 = v0 & 0xf;

            out.value[0] ^= table[i      ][v31][0] ^ table[i+8 ][v21][0] ^ table[i+16 ][v11][0] ^ table[i+24 ][v01][0];
            out.value[1] ^= table[i      ][v31][1] ^ table[i+8 ][v21][1] ^ table[i+16 ][v11][1] ^ table[i+24 ][v01][1];
            out.value[2] ^= table[i      ][v31][2] ^ table[i+8 ][v21][2] ^ table[i+16 ][v11][2] ^ table[i+24 ][v01][2];
            out.value[3] ^= table[i      ][v31][3] ^ table[i+8 ][v21][3] ^ table[i+16 ][v11][3] ^ table[i+24 ][v01][3];
        }
    }

    // d = c * 2
    private static void mulX(int []c, int []d)
    {
        // In GCM bit order, multiplying by x is a right shift. If a bit falls off the end of octet
        // 15, the polynomial is XORed into octet 0. c and d must be different arrays, because c is
        // read after d is written.
        shiftRight(c, d);
        if ((c[0] & 1) != 0)
        {
            d[3] ^= REDUCTION[3];
        }
    }

    private static void shiftRight(int []c, int []d)
    {
        d[3] = c[3] >>> 1;

        d[2] = c[2] >>> 1;
        d[2] |= c[3] << 31;

        d[1] = c[1] >>> 1;
        d[1] |= c[2] << 31;

        d[0] = c[0] >>> 1;
        d[0] |= c[1] << 31;
    }

    /**
     * Format the field element as a set of octets.
     *
     * @return the set of octets.
     */
    public byte [] toOctetString()
    {
        // Inverse of setFromOctets: value[3] goes to octets 0..3.
        byte b[] = new byte [BLOCK_BYTES];
        ByteConverter.writeInt(value[0], b, 12);
        ByteConverter.writeInt(value[1], b, 8);
        ByteConverter.writeInt(value[2], b, 4);
        ByteConverter.writeInt(value[3], b, 0);
        return b;
    }

    @Override
    public int hashCode()
    {
        // Built only from the words that equals compares, so equal elements hash alike.
        int hash = 0;
        hash += 3 * (value[0]);
        hash += 3 * (value[1]);
        hash += 3 * (value[2]);
        hash += 3 * (value[3]);
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof GHash))
        {
            return false;
        }
        GHash g = (GHash)o;
        if (value[0] == g.value[0] &&
            value[1] == g.value[1] &&
            value[2] == g.value[2] &&
            value[3] == g.value[3])
        {
            return true;
        }
        return false;
    }

    // Implements SensitiveData
    public void clearSensitiveData()
    {
        zero();

        //clear table
        if (table != null)
        {
            for (int i = 0; i < table.length; i++)
            {
                for (int j = 0; j < table[0].length; j++)
                {
                    SensitiveDataClearer.clearInts(table[i][j]);
                }
            }
        }
    }

    // Implements Cloneable
    public Object clone()
    {
        try
        {
            GHash gHash = (GHash) super.clone();
            gHash.value = CloneUtil.cloneInts(value);
            //table for this
            if (table != null)
            {
                // The tables are copied rather than shared, so a clone's setFromOctets or clear
                // does not alter the original.
                gHash.table = new int [NUM_TABLES] [1 << 4] [4];
                for (int i = 0; i < table.length; i++)
                {
                    for (int j = 0; j < table[0].length; j++)
                    {
                        gHash.table[i][j] = CloneUtil.cloneInts(table[i][j]);
                    }
                }
            }
            return gHash;
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new CryptoException(
                    "Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}

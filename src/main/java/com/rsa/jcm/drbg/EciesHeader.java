/*
 * Holds a fixed-size header record and converts it to and from bytes: one byte of value, a 64-byte
 * salt, a 64-byte tag and an 8-byte millisecond timestamp, so 1 + 64 + 64 + 8 = 137 bytes. create
 * builds a record from fields and parse reads one from an array. writeTo emits the same layout
 * that parse reads. A timestamp of zero in the bytes stands for no timestamp.
 */
package com.rsa.jcm.drbg;

import java.util.Calendar;
import java.util.TimeZone;

public final class EciesHeader {
  private static final long serialVersionUID = -3688416813680772520L;
  private final int value;
  private final byte[] salt;
  private final byte[] tag;
  private final Calendar timestamp;
  private static final int HASH_LENGTH = 64;
  private static final long NO_TIMESTAMP = 0L;
  public static final int ENCODED_LENGTH = 137;
  
  private EciesHeader(int fingerprintTag, byte[] keySalt, byte[] fingerprintSalt, Calendar epoch)
  {
    value = fingerprintTag;
    salt = CloneUtil.cloneBytes(keySalt);
    tag = CloneUtil.cloneBytes(fingerprintSalt);
    timestamp = epoch;
  }
  
  private EciesHeader(byte[] payload, int offset) {
    // Only the low eight bits survive, so a value of 300 written by writeTo parses back as 44.
    value = payload[(offset++)] & 0xFF;
    salt = new byte[HASH_LENGTH];
    System.arraycopy(payload, offset, salt, 0, salt.length);
    offset += HASH_LENGTH;
    tag = new byte[HASH_LENGTH];
    System.arraycopy(payload, offset, tag, 0, tag.length);
    offset += HASH_LENGTH;
    long epoch = ByteConverter.bytesToLong(payload, offset, 8);
    // Zero maps to null, and any other value is read into a UTC calendar.
    if (epoch != NO_TIMESTAMP) {
      timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      timestamp.setTimeInMillis(epoch);
    } else {
      timestamp = null;
    }
  }
  
  public static EciesHeader create(int fingerprintTag, byte[] keySalt, byte[] fingerprintSalt, Calendar epoch) {
    return new EciesHeader(fingerprintTag, keySalt, fingerprintSalt, epoch);
  }
  
  public static EciesHeader parse(byte[] payload, int offset) {
    return new EciesHeader(payload, offset);
  }
  
  /**
   * Always returns 137; salt and tag must be 64 bytes each for parse to read the record back in
   * step.
   */
  public int writeTo(byte[] payload, int offset) {
    payload[(offset++)] = ((byte)(value & 0xFF));
    System.arraycopy(salt, 0, payload, offset, salt.length);
    offset += salt.length;
    System.arraycopy(tag, 0, payload, offset, tag.length);
    offset += tag.length;
    if (timestamp != null) {
      ByteConverter.writeLong(timestamp.getTimeInMillis(), payload, offset);
    } else {
      ByteConverter.writeLong(NO_TIMESTAMP, payload, offset);
    }
    return ENCODED_LENGTH;
  }
  
  public int getValue() {
    return value;
  }
  
  public byte[] getSalt() {
    return CloneUtil.cloneBytes(salt);
  }
  
  public byte[] getTag() {
    return CloneUtil.cloneBytes(tag);
  }
  
  public Calendar getTimestamp() {
    return timestamp;
  }
}

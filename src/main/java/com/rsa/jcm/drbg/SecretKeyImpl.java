/*
 * Holds raw key bytes and an algorithm label as a SecretKey. getKeyData and clone pass key bytes
 * through CloneUtil.cloneBytes rather than handing out the stored array.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SecretKey;

import java.util.Arrays;

public class SecretKeyImpl extends BaseCipher implements SecretKey {
  protected byte[] keyBytes;
  protected String algorithm;

  public SecretKeyImpl(EngineParams ep, byte[] data, int offset, int len) {
    this(ep, data, offset, len, "");
  }

  public SecretKeyImpl(EngineParams ep, byte[] data, int offset, int len,
          String algo) {
    super(ep);
    // copyOfRange pads with zeros when offset + len runs past the end of data, and throws when
    // offset is out of range or len is negative. Null data leaves keyBytes null.
    keyBytes = (data == null) ? null : Arrays.copyOfRange(data, offset, offset
            + len);
    algorithm = algo;
  }

  @Override
  public byte[] getKeyData() {
    return CloneUtil.cloneBytes(keyBytes);
  }

  public String getAlg() {
    return algorithm;
  }

  @Override
  public void clearSensitiveData() {
    // keyBytes keeps its reference after the wipe; only algorithm is set to null.
    SensitiveDataClearer.clearBytes(keyBytes);
    algorithm = null;
  }

  // the clone gets its own copy of the key bytes
  @Override
  public Object clone() {
    SecretKeyImpl sk = (SecretKeyImpl) super.clone();
    sk.keyBytes = CloneUtil.cloneBytes(keyBytes);
    return sk;
  }
}

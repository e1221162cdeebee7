/*
 * Builds a BaseDrbg of the requested DrbgType. createWithEngine casts a ready engine to the type
 * the chosen DRBG needs, while createDrbg makes that engine itself: a digest from createDigest, or
 * an AES/ECB/NoPad cipher for CTRDRBG. Both return null for any other type.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SymmCipher;

public class DrbgFactory {

  static BaseDrbg createWithEngine(
      DrbgType type, EngineParams ep, int securityStrength, BaseCipher engine) {

    BaseDrbg drbg = null;
    if (type == DrbgType.HMACDRBG) {
      // If the engine is not a Digest, this cast throws ClassCastException before any DRBG is
      // built.
      drbg = new HmacDrbg(ep, securityStrength, (Digest) engine);
    } else if (type == DrbgType.HASHDRBG) {
      drbg = new HashDrbg(ep, securityStrength, (Digest) engine);
    } else if (type == DrbgType.CTRDRBG) {
      drbg = new CtrDrbg(ep, securityStrength, (SymmCipher) engine);
    }
    return drbg;
  }

 static BaseDrbg createDrbg(
    DrbgType type, EngineParams ep, int securityStrength) {

    BaseDrbg drbg = null;
    if (type == DrbgType.HMACDRBG) {
      drbg = new HmacDrbg(ep, securityStrength,
          createDigest(ep, securityStrength));
    } else if (type == DrbgType.HASHDRBG) {
      drbg = new HashDrbg(ep, securityStrength,
          createDigest(ep, securityStrength));
    } else if (type == DrbgType.CTRDRBG) {
      SymmCipher cipher = AlgorithmFactory.newSymmetricCipher(
          "AES/ECB/NoPad", ep);
      drbg = new CtrDrbg(ep, securityStrength, cipher);
    }
    return drbg;
  }

  static Digest createDigest(
      EngineParams ep, int securityStrength) {
    // Chooses by the raw requested strength, before BaseDrbg.setStrength rounds it: 112 or 128
    // gives Hasher, 150 gives MidStrengthDigest, and anything above 192 gives HighStrengthDigest.
    if (securityStrength <= 128) {
      return new  Hasher(ep);
    } else if (securityStrength <= 192) {
      return new MidStrengthDigest(ep);
    }  else  {
      return new HighStrengthDigest(ep);
    }
  }

}

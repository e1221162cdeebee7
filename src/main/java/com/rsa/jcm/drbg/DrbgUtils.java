/*
 * Shared DRBG helpers. It gives public copies of BaseDrbg's package-private entropy-mode codes,
 * builds the named parameter sets that BaseDrbg reads, and offers two derivation routines, one
 * digest-based and one block-cipher-based, that both clear their working buffers before returning.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;

public class DrbgUtils {  
  public static final int ENTROPY_NORMAL     = BaseDrbg.ENTROPY_NORMAL;
  public static final int ENTROPY_TEST_FIXED = BaseDrbg.ENTROPY_TEST_FIXED;
  public static final int ENTROPY_TEST_FAIL  = BaseDrbg.ENTROPY_TEST_FAIL;

  /**
   * Sets the three names BaseDrbg.applyParams reads. securityStrength is required there and may
   * not exceed the instance's strength, and only a predictionResistant value of 1 turns prediction
   * resistance on.
   */
  static AlgInputParams buildParams(int strength, int predictionResistant,
      byte[] additionalInput) {
    AlgInputParams params = new InputParamsImpl(null);
    params.set("securityStrength", strength);
    params.set("predictionResistance", predictionResistant);
    params.set("additionalInput", additionalInput);
    return params;
  }

  static AlgInputParams buildPersonalizationParams(byte[] personalizationString) {
    AlgInputParams params = new InputParamsImpl(null);
    params.set("personalizationString", personalizationString);
    return params;
  }
  
  // Hash-based derivation: counter, requested length and input are hashed per block
  public static byte[] hashDerivation(Digest digest, byte[] inputString, int bits) {
    int outlen = digest.getDigestSize();
    // Takes the ceiling of bits / outlen as the block count: bits 256 with outlen 64 gives
    // 255/64+1 = 4. temp holds whole blocks, and prefixBits later keeps only the first bits bits.
    int len = (bits - 1) / outlen + 1;
    int counter;
    byte[] temp = new byte[len * outlen];
    int i = 0;
    
    for (counter = 1; counter <= len; counter++) {
      // Only the counter's low 8 bits enter the digest, so counts above 255 wrap back to small
      // values.
      digest.update(new byte[] {(byte)counter}, 0, 1);
      digest.update(ByteConverter.intToBytes(bits), 0, 4);
      digest.update(inputString, 0, inputString.length);
      digest.digest(temp, i);
      i += outlen;
    }
    byte[] output = ByteArrays.prefixBits(temp, bits);
    SensitiveDataClearer.clearBytes(temp);
    return output;
  }
 
  // Block-cipher chaining over the input, returning the final chaining value
  public static byte[] cipherDerivation(SymmCipher c, byte[] inputString) {
    int blocklen = c.getBlockSize();  
    byte[] chainingValue = new byte[blocklen];
    // Integer division drops a trailing partial block. For example, 40 input bytes with 16-byte
    // blocks give two rounds and leave 8 bytes unused. Input shorter than one block skips the loop
    // and returns the zero-filled starting block.
    int len = inputString.length / blocklen;
    int counter;
      
    byte[] inputBlock = null;
    byte[] finalInput = null;

    // Construct the chaining value:
    for (counter = 1; counter <= len; counter++) {
      inputBlock = Arrays.copyOfRange(inputString, (counter - 1) * blocklen, (counter - 1) * blocklen + blocklen);
      finalInput = ByteArrays.xorPrefix(chainingValue, inputBlock, inputBlock.length);
      c.doFinal(finalInput, 0, finalInput.length, chainingValue, 0);
    }
    
    byte[] finalOutput = new byte[blocklen];
    // The result is copied into its own array so that chainingValue can be wiped before returning.
    System.arraycopy(chainingValue, 0, finalOutput, 0, blocklen);
    SensitiveDataClearer.clearBytes(chainingValue);
    SensitiveDataClearer.clearBytes(inputBlock);
    SensitiveDataClearer.clearBytes(finalInput);
    return finalOutput;
  }

}

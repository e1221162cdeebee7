/*
 * Passive holder of one DRBG's instantiation inputs and counters; the constructor only stores its
 * arguments.
 */
package com.rsa.jcm.drbg;

final class DrbgState {
  int securityStrength;
  byte[] inputBuffer;
  int predictionFlag;
  byte[] entropyInput;
  byte[] nonce;
  byte[] personalization;
  long reseedCounter;
  byte[] seedMaterial;

  /**
   * Argument order differs from field order, with predictionFlag second and seedMaterial before
   * reseedCounter. The int reseedCounter widens into the long field.
   */
  DrbgState(int secStrength, int predictionFlag, byte[] inputBuffer,
      byte[] entropyInput,
      byte[] nonce, byte[] personalization,
      byte[] seedMaterial, int reseedCounter) {
    this.securityStrength = secStrength;
    this.predictionFlag = predictionFlag;
    this.inputBuffer = inputBuffer;
    this.entropyInput = entropyInput;
    this.nonce = nonce;
    this.personalization = personalization;
    this.reseedCounter = reseedCounter;
    this.seedMaterial = seedMaterial;
  }
}

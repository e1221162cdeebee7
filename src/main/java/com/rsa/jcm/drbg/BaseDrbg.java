package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;

/**
 * Implements the abstract drbg.
 * 
 */
public abstract class BaseDrbg extends BaseCipher implements SecureRandom {

  static final String selfTestFailedMessage = "This DRBG failed a self-test. No more pseudorandom bytes can be generated.";
  static final String reseedDeniedMessage = "This DRBG failed a self-test. Reseeding is not permitted.";
  
  /**
   * Limits enforced here: the reseed counter may grow to 2^48 before a forced reseed, one call may
   * ask for at most 2^16 bytes, and buffered additional input is capped at 2^10 bytes before it is
   * hashed down.
   */
  static final long reseedInterval = 0x1000000000000L; // 2^48
  static final int maxRequestBytes = 0x10000; // 2^16
  static final int maxAdditionalInputBytes = 0x400; // 2^10

  /**
   * Entropy source modes read by getEntropy. Only ENTROPY_NORMAL draws from EntropyManager.
   */
  static final int ENTROPY_NORMAL = 0;
  static final int ENTROPY_TEST_FIXED = 1;
  static final int ENTROPY_TEST_FAIL = 2;

  boolean initialized;
  HealthTestFailureReason healthFailure;
  byte[] stateValue;
  byte[] stateAux;
  byte[] key;
  long reseedCounter;
  int securityStrength;
  int entropyType = ENTROPY_NORMAL;

  /**
   * Holds pending additional input. inputLength never exceeds these 1024 bytes, because
   * appendInput hashes down any input that would overflow it.
   */
  byte[] inputBuffer = new byte[maxAdditionalInputBytes];
  int inputLength;
  boolean predictionResistance;
  boolean pendingReseed;

  boolean selfTestEnabled;

  byte[] previousBlock;
  byte[] initialSeed;
  Digest digestState = null;
  
  BaseDrbg(EngineParams ep, int securityStrengthParam) {
    super(ep);
    selfTestEnabled = ArrayOps2.isSelfTestEnabled();
    setStrength(securityStrengthParam);
  }

  /**
   * A failure can be recorded only once and cannot be null. After that, nextBytes and reseeding
   * from internal entropy are refused.
   */
  public void forceSelfTestFailure(HealthTestFailureReason failureReason) {
    if (failureReason == null || healthFailure != null) {
      throw new IllegalStateException("Invalid state transition request");
    }
    healthFailure = failureReason;
  }

  // Runs the self-test unless a failure has already been recorded.
  public synchronized void selfTest() {
    // A recorded failure is permanent and the test is not rerun. selfTest itself never writes
    // healthFailure.
    if (healthFailure != null) {
      throw new SecurityException(selfTestFailedMessage
          + " " + healthFailure.toString());
    } else {
      // Any exception, checked or not, is rewrapped, so callers only ever see SecurityException.
      try {
        runSelfTest();
      } catch (Exception e) {
        throw new SecurityException(
            selfTestFailedMessage + ": " + e.getMessage());
      }
    }
  }

  /**
   * Resets the seed material for the DRBG, using an internally-generated seed.
   */
  public synchronized void autoseed() {
    setSeed(null);
  }

  /**
   * Fills byte array with pseudorandom bytes.
   * @param out - byte array to fill
   */
  @Override
  public void nextBytes(byte[] out) {
    // A null array fails here with NullPointerException before the lock is taken.
    nextBytes(out, 0, out.length);
  }

  /**
   * Resets the seed material for the DRBG.
   * 
   * @param seed - external seed data to add as additional input,
   * or <code>null</code> to reseed from the internal entropy source.
   */
  public synchronized void setSeed(byte[] seed) {
    // Instantiation is lazy, so the first call of any kind may draw entropy.
    if (!initialized) {
      instantiate(null);
    }
    // A non-null seed is only buffered as additional input and does not reseed. Only null reseeds,
    // and only while no failure is recorded.
    if (seed == null) {
      if (healthFailure != null) {
        throw new SecurityException(reseedDeniedMessage
            + " " + healthFailure.toString());
      }
      reseedInternal();     
    } else {
      feedInput(seed);
    }
  }

  /**
   * Fill length bytes of buffer starting at offset.
   * @param buffer - the buffer to fill
   * @param offset - offset into buffer to start filling
   * @param length - number of bytes to fill
   */
  @Override
  public synchronized void nextBytes(byte[] buffer, int offset, int length) {
    // The failure check comes before lazy instantiation, so a failed DRBG neither draws entropy
    // nor produces output.
    if (healthFailure != null) {
      throw new SecurityException(selfTestFailedMessage
          + " " + healthFailure.toString());
    }

    if (!initialized) {
      instantiate(null);
    }

    // Larger requests must be split by the caller. A negative length passes this check, and
    // generateBytes then writes nothing.
    if (length > maxRequestBytes) {
      throw new SecurityException("Number of requested bytes must not exceed 2^16.");
    }
    generateBytes(buffer, offset, length);
  }

  /**
   * Sets algorithm parameters.
   * 
   * @param params - AlgInputParams object of input params
   */
  @Override
  public synchronized void setOperationalParameters(AlgorithmParams params)
      throws InvalidAlgorithmParameterException {
    // params must be a set of input parameters
    if (params == null || !(params instanceof AlgInputParams)) {
      throw new InvalidAlgorithmParameterException(
          "Parameters object invalid for algorithm.");
    }
    applyParams((AlgInputParams)params);
  }
  
  /**
   * Sets algorithm parameters.
   * 
   * @param params - AlgInputParams object of input params
   */
  public synchronized void setAlgorithmParams(AlgorithmParams params)
  throws InvalidAlgorithmParameterException {
    // Parameters are accepted only before instantiation, whether that instantiation came from here
    // or from lazy use.
    if (initialized) {
      throw new SecurityException("Algorithm parameters have already been set.");
    }
    byte[] personalization = null;

    // With null params the constructor's strength is kept and there is no personalization string.
    if (params != null) {
      // params must be a set of input parameters
      if (!(params instanceof AlgInputParams)) {
        throw new InvalidAlgorithmParameterException(
            "Parameters object invalid for algorithm.");
      }
      setStrength(ParamUtil.getInt(
          (AlgInputParams)params, "securityStrength", securityStrength));
      personalization = ParamUtil.getBytes(
          (AlgInputParams)params, "personalizationString", new byte[0]);
    }
    instantiate(personalization);
  }


  /**
   * Clears any sensitive data held by this DRBG.
   */

  @Override
  public synchronized void clearSensitiveData() {
    zeroize();
  }

  // serialization 
  public Object writeReplace() {
    // Serialization writes the instance returned by newInstance in place of this object.
    return newInstance();
  }

  @Override
  public SecureRandom newInstance() {
    return copyInstance();
  }
  
  public Object readResolve() {
    return resolveInstance();
  }

  void setStrength(int strengthParam) throws InvalidAlgorithmParameterException {
    // Rounds up to a supported strength: 0 or a negative value gives 112, 150 gives 192, and
    // anything above 256 is rejected. The constructor declares no exceptions, so this exception
    // type is unchecked.
    if (strengthParam <= 112) {
      this.securityStrength = 112;
    } else if (strengthParam <= 128) {
      this.securityStrength = 128;
    } else if (strengthParam <= 192) {
      this.securityStrength = 192;
    } else if (strengthParam <= 256) {
      this.securityStrength = 256;
    } else {
      throw new InvalidAlgorithmParameterException("Strength parameter is too large.");
    }
  }

  /**
   * initialSeed is entropy, nonce and personalization joined, with null personalization treated as
   * none. It is kept so checkSeedNotRepeated can reject an identical later seed.
   */
  void setInitialSeed(byte[] entropyInput, byte[] nonce, byte[] personalization) {
    byte[] p = new byte[0];
    if (personalization != null) {
      p = personalization;
    }
    initialSeed = ByteArrays.concat(entropyInput, nonce, p);
  }

  /**
   * firstByte matters only in ENTROPY_TEST_FIXED mode. There, firstByte cast to a byte becomes the
   * first byte, so 128 gives -128, and bytes must be at least 1.
   */
  byte[] getEntropy(int firstByte, int bytes) {
    if (entropyType == ENTROPY_NORMAL) {
      return EntropyManager.getSeed(bytes);
    }
    if (entropyType == ENTROPY_TEST_FIXED) {
      byte[] entropy = new byte[bytes];
      entropy[0] = (byte)firstByte;
      return entropy;
    }

    if (entropyType == ENTROPY_TEST_FAIL) {
      throw new IllegalStateException("Testing entropy failure.");
    }
    throw new IllegalArgumentException("Unknown entropy type.");
  }
  
  /**
   * Entropy input is ceil(strength/8) bytes and the nonce is ceil(strength/16) bytes: 112 gives 14
   * and 7, and 192 gives 24 and 12.
   */
  void instantiate(byte[] personalization) throws InvalidAlgorithmParameterException {  
    // zeroize drops the additional input buffer; a cleared DRBG instantiates again with a new one.
    if (inputBuffer == null) {
      inputBuffer = new byte[maxAdditionalInputBytes];
    }
    // Get entropy input:
    // choose 112, 128, 192, or 256 depending on strength.
    byte[] entropyInput = getEntropy(securityStrength,
        (securityStrength + 7) / 8);
    // nonce is 1/2 the strength.
    byte[] nonce = getEntropy((securityStrength / 2 + 7) / 8,
        (securityStrength / 2 + 7) / 8);
    // Construct the seed buffer:
    setInitialSeed(entropyInput, nonce, personalization);
    // initialized is set only after initState succeeds, so a failure leaves the next call to
    // instantiate again.
    try {
      initState();
      initialized = true;
    } catch (InvalidKeyException e) {
      throw new SecurityException(e.getMessage());
    }
  }

  void zeroize() {
    SensitiveDataClearer.clearBytes(key);
    SensitiveDataClearer.clearBytes(stateValue);
    SensitiveDataClearer.clearBytes(stateAux);
    reseedCounter = 0L;
    key = null;
    stateValue = null;
    stateAux = null;
    predictionResistance = false;
    // This must run before inputBuffer is nulled below, or the buffered input would not be wiped.
    clearInputBuffer();
    SensitiveDataClearer.clearBytes(initialSeed);
    SensitiveDataClearer.clearBytes(previousBlock);
    SensitiveDataClearer.clear(digestState);
    inputBuffer = null;
    initialSeed = null;
    previousBlock = null;
    initialized = false;
  }

  void clearInputBuffer() {
    SensitiveDataClearer.clearBytes(inputBuffer);
    inputLength = 0;
  }

  void applyParams(AlgInputParams params) {

    int requestedStrength = ParamUtil.getRequiredInt(params, "securityStrength");

    // The limit is the current strength, which before instantiation is the constructor's rounded
    // value. Only values from 1 up to it are accepted.
    if (requestedStrength > securityStrength) {
      throw new InvalidAlgorithmParameterException(
          "Requested Security Strength too large for instantiated algorithm: " +
          requestedStrength + " (>" + securityStrength + ").");
    }
    if (requestedStrength <= 0) {
      throw new InvalidAlgorithmParameterException(
          "Requested Security Strength must be positive.");
    }
    if (!initialized) {
      instantiate(null);
    }
    byte[] inputData = ParamUtil.getBytes(params, "additionalInput", new byte[0]);
    if (inputData.length > 0) {
      appendInput(inputData);
    }
    // Only the value 1 turns prediction resistance on; any other value or its absence turns it
    // off. The setting persists until the next applyParams or zeroize.
    int predictionPass = ParamUtil.getInt(params, "predictionResistance", 0);
    predictionResistance = (predictionPass == 1);
  }

  void appendInput(byte[] inputBytes) {
    // Example: 1000 bytes buffered plus 100 new bytes exceed 1024, so both are replaced by their
    // digest. Otherwise the new bytes are simply appended.
    if (inputBytes.length + inputLength
        > maxAdditionalInputBytes) {
      compressInput(inputBytes);
    } else {
      System.arraycopy(
          inputBytes, 0, inputBuffer, inputLength, inputBytes.length);
      inputLength += inputBytes.length;
    }
  }

  private void compressInput(byte[] inputBytes) {
    // hash the buffered input together with the new input back into the buffer
    if (digestState == null) {
      digestState = new Sha512Digest(engineParams);
    } else {
      digestState.reset();
    }
    if (inputLength > 0) {
      digestState.update(inputBuffer, 0, inputLength);
    }
    digestState.update(inputBytes, 0, inputBytes.length);
    // The buffer now holds only the digest, so earlier input still counts while inputLength stays
    // small.
    inputLength = digestState.digest(inputBuffer, 0);
  }

  void feedInput(byte[] inputBytes) {
    appendInput(inputBytes);
  }

  void checkSeedNotRepeated(byte[] nextSeed) {
    // Arrays.equals also matches when both arrays are null.
    if (Arrays.equals(nextSeed, initialSeed)) {
      throw new SecurityException("Seed and initial seed are the same.");
    }
  }
  
  void checkReseedNeeded(int numBytes)
  throws InvalidAlgorithmParameterException {
    int len = getOutputLength();    
    // Ceiling division: 100 bytes with an output length of 32 count as 4 blocks against the reseed
    // interval.
    int reqCounter = (numBytes + len - 1) / len;
    // With prediction resistance on, every request reseeds regardless of the counter.
    if ((reseedCounter + reqCounter) > (reseedInterval)
        || predictionResistance) {
      reseedInternal();
    }
  }
  
  void generateBytes(byte[] buffer, int offset, int length) {
    try {
      // A zero or negative length returns without touching the buffer or the state.
      if (length > 0) {
        generateBlock(buffer, offset, length);
      }
    } catch (InvalidAlgorithmParameterException e) {
      throw new SecurityException("Unable to generate random data\n cause:"
          + e);
    } catch (InvalidKeyException e) {
      throw new SecurityException("Unable to generate random data\n cause:" + e);
    }
  }

  // the abstract methods defined here
  abstract void runSelfTest();
  abstract void initState();
  abstract void reseedInternal();
  abstract void generateBlock(byte[] buffer, int offset, int length) throws 
  InvalidAlgorithmParameterException,
  InvalidKeyException;

  abstract SecureRandom copyInstance();
  abstract Object resolveInstance();

  abstract int getOutputLength();

}

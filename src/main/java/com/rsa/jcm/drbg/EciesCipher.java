/*
 * Implements ECIES encryption and decryption on top of AbstractEcCipher, pairing a block cipher
 * with an HMAC in an encrypt-then-MAC layout. On the first encrypt update, the bytes of
 * pointBuffer are written ahead of the ciphertext and the keys are derived. On decrypt, the
 * leading point bytes are gathered by accumulatePoint before the keys are derived. Both directions
 * feed the ciphertext, then sharedData2 if set, into the MAC. Encryption appends the tag, while
 * decryption holds back the trailing tag bytes and checks them in decryptFinal, and each final
 * call ends with reInit(null).
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecretKey;

public final class EciesCipher extends AbstractEcCipher {
   private static final String DECRYPTION_FAILED = "Decryption failed";

   /**
    * Block cipher keyed from the first keyLength derived bytes; clone deep-copies it so copies do
    * not share its state.
    */
   Cipher cipher;
   /**
    * Length in bytes of the cipher key; getAlg reports it in bits.
    */
   int keyLength;

   public EciesCipher(EngineParams engineParams, MessageDigest digest, HmacMac mac, Cipher cipher, KeyAgreement keyAgreement, int keyLength) {
      super(engineParams);
      this.digest = digest;
      this.mac = mac;
      this.keyAgreement = keyAgreement;
      this.cipher = cipher;
      this.keyLength = keyLength;
   }

   @Override
   int decryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
      if (!this.phaseDone) {
         // Until the point is complete, input goes to accumulatePoint, and a zero count returns 0
         // with no output.
         int consumed = this.accumulatePoint(input, inputOffset, inputLen);
         if (consumed == 0) {
            return consumed;
         }

         SecretKey key = this.deriveKeys();
         AlgInputParams params = new InputParamsImpl(this.engineParams);
         // The IV is a new array of the cipher's block length, so both directions start from the
         // same IV for a given derived key.
         params.set("iv", new byte[this.cipher.getBlockSize()]);
         this.cipher.init(2, key, params, null);
         // tagBuffer holds the last getMacLength() bytes seen, and tagBufferLength is how many of
         // them are valid.
         this.tagBuffer = new byte[this.mac.getMacLength()];
         inputOffset += consumed;
         inputLen -= consumed;
         // The encryption key is cleared once the cipher has been initialised with it; deriveKeys
         // has already cleared the MAC key.
         SensitiveDataClearer.clear(key);
      }

      // The trailing bytes may be the MAC tag, so they are held back until more input arrives.
      byte[] combined = new byte[this.tagBufferLength + inputLen];
      System.arraycopy(this.tagBuffer, 0, combined, 0, this.tagBufferLength);
      System.arraycopy(input, inputOffset, combined, this.tagBufferLength, inputLen);
      if (combined.length < this.tagBuffer.length) {
         this.tagBufferLength = combined.length;
      } else {
         this.tagBufferLength = this.tagBuffer.length;
      }

      // Example: MAC length 32, tagBufferLength 32, inputLen 10 gives 42 combined bytes. The last
      // 32 are kept and the first 10 are decrypted.
      System.arraycopy(combined, combined.length - this.tagBufferLength, this.tagBuffer, 0,
            this.tagBufferLength);
      int available = combined.length - this.tagBufferLength;
      if (available <= 0) {
         return 0;
      } else {
         // Only bytes known not to be part of the tag are decrypted and MACed, so the MAC covers
         // exactly the ciphertext.
         int updated = this.cipher.update(combined, 0, available, output, outputOffset);
         this.mac.update(combined, 0, available);
         return updated;
      }
   }

   @Override
   int decryptFinal(byte[] output, int outputOffset) throws BadPaddingException {
      // When phaseDone is unset, final fails with the same message as every other decryption
      // error.
      if (!this.phaseDone) {
         throw new BadPaddingException(DECRYPTION_FAILED);
      } else {
         int written;
         try {
            written = this.cipher.doFinal(output, outputOffset);
         } catch (BadPaddingException e) {
            throw new BadPaddingException(DECRYPTION_FAILED);
         }

         if (this.sharedData2 != null) {
            this.mac.update(this.sharedData2, 0, this.sharedData2.length);
         }

         boolean verified = this.mac.verify(this.tagBuffer, 0, this.tagBuffer.length);
         // State is reset before the verification result is acted on, so the object is
         // reinitialised whether or not the tag matches.
         this.reInit(null);
         if (!verified) {
            throw new BadPaddingException(DECRYPTION_FAILED);
         } else {
            return written;
         }
      }
   }

   @Override
   int encryptFinal(byte[] output, int outputOffset) throws CryptoException {
      // The final ciphertext is MACed before sharedData2, the same order decryptUpdate and
      // decryptFinal use.
      int written = this.cipher.doFinal(output, outputOffset);
      if (written > 0) {
         this.mac.update(output, outputOffset, written);
      }

      if (this.sharedData2 != null) {
         this.mac.update(this.sharedData2, 0, this.sharedData2.length);
      }

      // The tag is written straight after the last ciphertext, and its length is added to the
      // returned count.
      written += this.mac.mac(output, outputOffset + written);
      this.reInit(null);
      return written;
   }

   @Override
   int encryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
      byte[] source;
      int sourceOffset;
      int writeOffset = outputOffset;
      // When input and output are the same array, writing the point header first would overwrite
      // unread plaintext, so the input is copied and the copy is cleared after use.
      if (input == output) {
         source = new byte[inputLen];
         System.arraycopy(input, inputOffset, source, 0, inputLen);
         sourceOffset = 0;
      } else {
         source = input;
         sourceOffset = inputOffset;
      }

      int headerLength = 0;
      if (!this.phaseDone) {
         // On the first call only, the point bytes lead the output, and phaseDone is set so later
         // calls skip this block.
         System.arraycopy(this.pointBuffer, 0, output, outputOffset, this.pointBuffer.length);
         writeOffset += this.pointBuffer.length;
         headerLength = this.pointBuffer.length;
         this.phaseDone = true;
         SecretKey key = this.deriveKeys();
         AlgInputParams params = new InputParamsImpl(this.engineParams);
         params.set("iv", new byte[this.cipher.getBlockSize()]);
         this.cipher.init(1, key, params, null);
         SensitiveDataClearer.clear(key);
      }

      int updated = this.cipher.update(source, sourceOffset, inputLen, output, writeOffset);
      if (input == output) {
         SensitiveDataClearer.clearBytes(source);
      }

      this.mac.update(output, writeOffset, updated);
      // The count includes the header bytes so callers advance their output offset past both.
      return updated + headerLength;
   }

   @Override
   public void clearSensitiveData() {
      super.clearSensitiveData();
      SensitiveDataClearer.clear(this.cipher);
   }

   /**
    * Derives keyLength plus MAC-length bytes in one call and splits them: for keyLength 16 and a
    * 32-byte MAC, bytes 0..15 key the cipher and 16..47 key the MAC. The MAC key is cleared in
    * finally even if init fails, and the caller owns and clears the returned encryption key.
    */
   private SecretKey deriveKeys() throws CryptoException {
      int macLength = this.mac.getMacLength();
      byte[] keyBytes = this.deriveKeyBytes(this.keyLength + macLength, 1, 0);
      SecretKeyImpl encryptionKey = new SecretKeyImpl(this.engineParams, keyBytes, 0, this.keyLength);
      SecretKeyImpl macKey = new SecretKeyImpl(this.engineParams, keyBytes, this.keyLength, macLength);

      try {
         this.mac.init(macKey);
      } finally {
         SensitiveDataClearer.clear(macKey);
      }

      return encryptionKey;
   }

   /**
    * Before init, the input length is returned unchanged. Otherwise one block of padding room is
    * added: block 16 and input 20 give padding 12, so decryption reports 32 and encryption also
    * adds the point and MAC lengths.
    */
   @Override
   public int getOutputSize(int inputLen) {
      if (!this.initialized) {
         return inputLen;
      } else {
         int padding = this.cipher.getBlockSize() - inputLen % this.cipher.getBlockSize();
         if (padding == 0) {
            padding = this.cipher.getBlockSize();
         }

         if (this.decrypting) {
            return inputLen + padding;
         } else {
            return inputLen + this.pointBuffer.length + this.mac.getMacLength() + padding;
         }
      }
   }

   /**
    * Builds a name of the form ECIES/cipher/transformation/bits, with keyLength 16 giving 128.
    */
   @Override
   public String getAlg() {
      return "ECIES/" + this.getCipherName() + "/" + this.getTransformation() + "/" + this.keyLength * 8 + "";
   }

   /**
    * Takes the first element of StringUtil.split applied to the cipher's algorithm name.
    */
   private String getCipherName() {
      return StringUtil.split(this.cipher.getAlg())[0];
   }

   @Override
   public Object clone() {
      EciesCipher copy = (EciesCipher)super.clone();
      copy.cipher = (Cipher)CloneUtil.cloneObject(this.cipher);
      return copy;
   }
}

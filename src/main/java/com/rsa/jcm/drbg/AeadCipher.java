/*
 * Authenticated encryption wrapper that pushes message data through an AeadCore and either
 * produces or checks a tag of tagLength bytes. configure sets the direction and tag size and
 * resets the counters. updateAAD may then feed associated data, but only before the first update.
 * update streams data through processBlocks, which keeps the core's tag fed with ciphertext; when
 * decrypting, processBuffered first holds back the trailing tagLength bytes. doFinal folds both
 * lengths into the tag and then either appends the tag or compares it with the held-back bytes.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;
import java.util.Arrays;

public final class AeadCipher extends BaseCipher implements JCMCloneable, SensitiveData, Serializable {
   /**
    * Caps on total associated data and message bytes, checked in updateAAD and update against the
    * running totals.
    */
   private long maxAadLength;
   private long maxInputLength;
   private int tagLength = 16;
   /**
    * Bytes produced by processBlocks so far. Zero also tells update and doFinal that the core has
    * not been started for this message.
    */
   long processedLength;
   long aadLength;
   /**
    * Scratch space for the 8-byte length encodings that doFinal feeds into the tag.
    */
   private byte[] aadLengthBytes = new byte[8];
   private byte[] dataLengthBytes = new byte[8];
   /**
    * When decrypting, holds the most recent tagLength bytes of input as the candidate tag;
    * bufferedLength counts how many of them are valid.
    */
   byte[] buffer;
   int bufferedLength;
   /**
    * Set by update; once it is true, updateAAD refuses further associated data.
    */
   boolean started;
   /**
    * 1 means encrypt and 2 means decrypt, as tested by isEncrypting and isDecrypting.
    */
   private int mode;
   AeadCore core;
   /**
    * Set by markTagOnly; it makes getOutputSize use the input-plus-tag formula even when
    * decrypting.
    */
   private boolean tagOnly;

   public void setCore(AeadCore core) {
      this.core = core;
   }

   public AeadCipher(EngineParams engineParams, long maxAadLength, long maxInputLength, AeadCore core) {
      super(engineParams);
      this.maxAadLength = maxAadLength;
      this.maxInputLength = maxInputLength;
      this.core = core;
   }

   public void configure(int mode, int tagLength) {
      // Clearing first resets the AAD and data counters and the buffered bytes, so a newly
      // configured cipher starts a fresh message.
      this.clearSensitiveData();
      this.mode = mode;
      this.tagLength = tagLength;
      this.buffer = new byte[tagLength];
      this.started = false;
   }

   public void setTagLength(int tagLength) {
      this.configure(this.mode, tagLength);
   }

   public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      this.checkInput(input, inputOffset, inputLength);
      // Example: with a limit of 100 and 90 bytes already processed, 20 more bytes give 110, which
      // throws before anything is processed.
      if (this.processedLength + inputLength > this.maxInputLength) {
         throw new CryptoException("The input data length must be " + this.maxInputLength + " or less.");
      } else {
         // The core is started on the first data of a message, before any block is processed.
         if (this.processedLength == 0L) {
            this.core.startOperation();
         }

         this.started = true;
         // Encryption passes data straight through, while decryption goes through the hold-back
         // buffer.
         return this.isEncrypting() ? this.processEncrypt(input, inputOffset, inputLength, output, outputOffset) : this.processBuffered(input, inputOffset, inputLength, output, outputOffset);
      }
   }

   int processEncrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      return this.processBlocks(input, inputOffset, inputLength, output, outputOffset);
   }

   // Holds back the last tagLength bytes, which may be the tag checked in doFinal.
   int processBuffered(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      int written = 0;
      // With enough input to hold a whole tag, everything buffered is released, then all of the
      // input except its last tagLength bytes is processed, and those last bytes become the new
      // buffer. Example with tagLength 16, 16 bytes buffered and 40 bytes of input: the 16
      // buffered bytes and then 24 input bytes are processed, 40 is returned, and the last 16
      // bytes are kept.
      if (inputLength >= this.tagLength) {
         if (this.bufferedLength > 0) {
            written = this.processBlocks(this.buffer, 0, this.bufferedLength, output, outputOffset);
         }

         SensitiveDataClearer.clearBytes(this.buffer);
         int tagStart = inputOffset + inputLength - this.tagLength;
         this.buffer = Arrays.copyOfRange(input, tagStart, inputOffset + inputLength);
         if (tagStart > inputOffset) {
            written += this.processBlocks(input, inputOffset, tagStart - inputOffset, output, outputOffset + written);
         }

         if (this.bufferedLength < this.tagLength) {
            this.bufferedLength = this.tagLength;
         }
      } else if (this.bufferedLength > 0) {
         // A partly filled buffer is topped up toward tagLength from the new input first. Example:
         // with 10 bytes buffered and 8 bytes of input, 6 bytes are copied and 2 are left over.
         if (this.bufferedLength < this.tagLength) {
            int copied = inputLength + this.bufferedLength > this.tagLength ? this.tagLength - this.bufferedLength : inputLength;
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, copied);
            this.bufferedLength += copied;
            inputLength -= copied;
            inputOffset += copied;
         }

         // When the buffer is full and input is left over, its oldest inputLength bytes are
         // released, the rest shift down and the input is appended. Continuing the example, 2
         // bytes are processed, 14 shift to the front, and the last 2 input bytes fill positions
         // 14 and 15.
         if (this.bufferedLength >= this.tagLength && inputLength > 0) {
            int kept = this.tagLength - inputLength;
            written += this.processBlocks(this.buffer, 0, inputLength, output, outputOffset);
            System.arraycopy(this.buffer, inputLength, this.buffer, 0, kept);
            System.arraycopy(input, inputOffset, this.buffer, kept, inputLength);
         }
      } else {
         // With nothing buffered and less than a tag of input, the input is only stored.
         System.arraycopy(input, inputOffset, this.buffer, 0, inputLength);
         this.bufferedLength = inputLength;
      }

      return written;
   }

   private int processBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      // A core that cannot work in place, given one shared array for input and output, writes into
      // a temporary array of output's size; that array is copied back and wiped afterwards.
      boolean needsCopy = !this.core.isInPlaceSafe() && input == output;
      byte[] target = needsCopy ? new byte[output.length] : output;
      // The tag always covers ciphertext: the input when decrypting, taken before an in-place core
      // overwrites it, and the output when encrypting.
      if (!this.isEncrypting()) {
         this.core.updateData(input, inputOffset, inputLength);
      }
      int produced = this.core.processBytes(input, inputOffset, inputLength, target, outputOffset);
      if (this.isEncrypting()) {
         this.core.updateData(target, outputOffset, produced);
      }

      // processedLength counts produced bytes, which is the data length later fed into the tag.
      this.processedLength += produced;
      if (needsCopy) {
         System.arraycopy(target, outputOffset, output, outputOffset, produced);
         SensitiveDataClearer.clearBytes(target);
      }

      return produced;
   }

   public long getProcessedLength() {
      return this.processedLength;
   }

   public long getAadLength() {
      return this.aadLength;
   }

   public void updateAAD(byte[] input, int offset, int length) {
      // Associated data enters the tag before any message data, so it is refused once update has
      // run.
      if (this.started) {
         throw new IllegalStateException("Can't set AAD after an encryption/decryption has been performed.");
      } else {
         this.checkInput(input, offset, length);
         if (this.aadLength + length > this.maxAadLength) {
            throw new CryptoException("The authentication data length must be " + this.maxAadLength + " or less.");
         } else {
            this.core.updateData(input, offset, length);
            this.aadLength += length;
         }
      }
   }

   public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      this.checkInput(input, inputOffset, inputLength);
      int written = this.update(input, inputOffset, inputLength, output, outputOffset);
      // When encrypting, the tag follows the data just written. When decrypting, the tag check
      // returns 0, so only the update output is counted.
      if (this.isEncrypting()) {
         written += this.doFinal(output, outputOffset + written);
      } else {
         this.doFinal(output, outputOffset);
      }

      return written;
   }

   public int doFinal(byte[] output, int outputOffset) {
      this.checkOutput(output, outputOffset);
      // An empty message still has to start the core before the tag is finished.
      if (this.processedLength == 0L) {
         this.core.startOperation();
      }

      // Decryption needs a full tag held back; fewer bytes mean the input was shorter than a tag.
      if (this.isDecrypting() && this.bufferedLength < this.tagLength) {
         throw new IllegalBlockSizeException("Authentication failed.");
      } else {
         this.core.beginFinal();
         byte[] tag = new byte[this.tagLength];

         try {
            // The tag input ends with the AAD length and then the data length, each written as 8
            // bytes by the core.
            this.core.putLength(this.aadLength, this.aadLengthBytes, 0, 8);
            this.core.updateData(this.aadLengthBytes, 0, 8);
            this.core.putLength(this.processedLength, this.dataLengthBytes, 0, 8);
            this.core.updateData(this.dataLengthBytes, 0, 8);
            this.core.finishTag(tag, 0);
            if (this.isEncrypting()) {
               System.arraycopy(tag, 0, output, outputOffset, this.tagLength);
               return this.tagLength;
            }

            // The held-back bytes are compared with the computed tag in constant time, and a
            // mismatch throws.
            if (!ByteArrays.constantTimeEqualsRange(this.buffer, 0, this.tagLength, tag, 0, this.tagLength)) {
               throw new IllegalBlockSizeException("Authentication failed.");
            }

            return 0;
         } finally {
            // The computed tag is wiped in the finally block, on both the success path and the
            // failure path.
            SensitiveDataClearer.clearBytes(tag);
         }
      }
   }

   public int getOutputSize(int inputLength) {
      // When decrypting, the held-back tag produces no output, so the size is inputLength plus
      // bufferedLength minus tagLength, floored at 0. Example with a 16-byte tag: 16 bytes
      // buffered and 40 bytes of input give 40, while nothing buffered and 10 bytes of input give
      // 0. In every other case the tag length is added.
      if (this.isDecrypting() && !this.tagOnly) {
         int size = inputLength + this.bufferedLength - this.tagLength;
         return size < 0 ? 0 : size;
      } else {
         return inputLength + this.tagLength;
      }
   }

   @Override
   public void clearSensitiveData() {
      SensitiveDataClearer.clearBytes(this.aadLengthBytes);
      SensitiveDataClearer.clearBytes(this.dataLengthBytes);
      SensitiveDataClearer.clearBytes(this.buffer);
      this.aadLength = 0L;
      this.processedLength = 0L;
      this.bufferedLength = 0;
   }

   @Override
   public Object clone() {
      AeadCipher copy = (AeadCipher)super.clone();
      copy.buffer = CloneUtil.cloneBytes(this.buffer);
      copy.aadLengthBytes = CloneUtil.cloneBytes(this.aadLengthBytes);
      return copy;
   }

   public void markTagOnly() {
      this.tagOnly = true;
   }

   private boolean isEncrypting() {
      return this.mode == 1;
   }

   private boolean isDecrypting() {
      return this.mode == 2;
   }

   void checkInput(byte[] input, int offset, int length) {
      // Rejects a range that runs past the end of input. Example: an array of length 10 with
      // offset 4 and length 7 throws, since only 6 bytes remain.
      if (input.length - offset < length) {
         throw new IllegalStateException("Input parameters are not valid.");
      }
   }

   void checkOutput(byte[] output, int offset) {
      if (output.length - offset < 0) {
         throw new IllegalStateException("Output parameters are not valid.");
      }
   }
}

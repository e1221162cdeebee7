/*
 * Sets a JDK SecureRandom as the module's seed supplier, then builds a 32-byte key and runs three
 * algorithms from AlgorithmFactory on one fixed message. The steps are a SHA-512 digest, an
 * HMAC-SHA256 tag under the key, and a ChaCha20-Poly1305 encryption under the same key with a
 * 12-byte nonce. Each result goes to standard output in hex.
 */
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecretKey;
import com.rsa.jcm.drbg.AlgorithmFactory;
import com.rsa.jcm.drbg.ByteConverter;
import com.rsa.jcm.drbg.EntropyManager;

/**
 * Builds a SHA-512 digest, an HMAC and a ChaCha20-Poly1305 cipher through AlgorithmFactory, runs
 * them on a fixed input and prints the results in hex.
 */
public class Example {
    public static void main(String[] args) {
        java.security.SecureRandom seeds = new java.security.SecureRandom();
        // The JDK generator's generateSeed supplies seed bytes, and it is registered before any
        // algorithm object is built.
        EntropyManager.setEntropySource(seeds::generateSeed);

        byte[] input = "The quick brown fox jumps over the lazy dog".getBytes();
        byte[] keyBytes = new byte[32];
        for (int i = 0; i < keyBytes.length; i++) {
            // The cast keeps each value in 0..31, so the key is the bytes 0x00 through 0x1F.
            keyBytes[i] = (byte) i;
        }
        SecretKey key = AlgorithmFactory.getKeyBuilder().newSecretKey(keyBytes, 0, keyBytes.length);

        MessageDigest sha512 = AlgorithmFactory.newMessageDigest("SHA512");
        byte[] digest = new byte[sha512.getDigestSize()];
        sha512.update(input, 0, input.length);
        sha512.digest(digest, 0);
        System.out.println("SHA512:            " + ByteConverter.toHex(digest));

        MAC hmac = AlgorithmFactory.newMAC("HMAC/SHA256");
        byte[] tag = new byte[hmac.getMacLength()];
        hmac.init(key);
        hmac.update(input, 0, input.length);
        hmac.mac(tag, 0);
        System.out.println("HMAC/SHA256:       " + ByteConverter.toHex(tag));

        Cipher aead = AlgorithmFactory.newSymmetricCipher("ChaCha20-Poly1305");
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        params.set("nonce", new byte[12]);
        aead.init(1, key, params, null);
        // The buffer is sized by getOutputSize, so both the ciphertext and the tag fit.
        byte[] sealed = new byte[aead.getOutputSize(input.length)];
        int length = aead.update(input, 0, input.length, sealed, 0);
        // doFinal writes after the bytes that update produced, so the sum is the total written.
        length += aead.doFinal(sealed, length);
        System.out.println("ChaCha20-Poly1305: " + ByteConverter.toHex(sealed));
    }
}

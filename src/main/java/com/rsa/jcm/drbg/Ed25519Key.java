package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

/**
 * An Ed25519 key held as its 32 raw bytes (RFC 8032 5.1.5): the private key's seed or the public
 * key's encoded point. Ed25519Signature hands it on to the JDK as the JDK's own key.
 */
public abstract class Ed25519Key extends BaseCipher {
    byte[] keyBytes;

    Ed25519Key(EngineParams engineParams, byte[] data, int offset, int length) {
        super(engineParams);
        if (length != 32) {
            throw new InvalidKeyException(ErrorMessages.invalidKeyLengthMessage);
        }
        keyBytes = Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * @return the JDK's Ed25519 key with the same value
     */
    abstract java.security.Key toJdkKey() throws GeneralSecurityException;

    public void clearSensitiveData() {
        SensitiveDataClearer.clearBytes(keyBytes);
    }

    @Override
    public Object clone() {
        Ed25519Key copy = (Ed25519Key) super.clone();
        copy.keyBytes = CloneUtil.cloneBytes(keyBytes);
        return copy;
    }

    /**
     * The private key: the 32-byte seed.
     */
    public static class Private extends Ed25519Key implements PrivateKey {
        public Private(EngineParams engineParams, byte[] data, int offset, int length) {
            super(engineParams, data, offset, length);
        }

        @Override
        java.security.Key toJdkKey() throws GeneralSecurityException {
            return KeyFactory.getInstance("Ed25519").generatePrivate(
                    new EdECPrivateKeySpec(NamedParameterSpec.ED25519, keyBytes));
        }
    }

    /**
     * The public key: y little-endian, with the parity of x in the top bit (RFC 8032 5.1.3).
     */
    public static class Public extends Ed25519Key implements PublicKey {
        public Public(EngineParams engineParams, byte[] data, int offset, int length) {
            super(engineParams, data, offset, length);
        }

        @Override
        java.security.Key toJdkKey() throws GeneralSecurityException {
            byte[] y = ByteConverter.reversed(keyBytes);
            boolean xOdd = (y[0] & 0x80) != 0;
            y[0] &= 0x7f;
            return KeyFactory.getInstance("Ed25519").generatePublic(new EdECPublicKeySpec(
                    NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, y))));
        }
    }
}

package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

/**
 * The module's table of algorithm names. The static methods build objects bound to one shared
 * module; EngineParams builds them bound to itself. A name the table does not know throws
 * NoSuchAlgorithmException.
 */
public final class AlgorithmFactory {
    private static final EngineParams MODULE = new EngineParams();

    private AlgorithmFactory() {
    }

    public static MessageDigest newMessageDigest(String alg) {
        return newDigest(alg, MODULE);
    }

    public static MAC newMAC(String alg) {
        return newMAC(alg, MODULE);
    }

    public static SymmCipher newSymmetricCipher(String alg) {
        return newSymmetricCipher(alg, MODULE);
    }

    public static KeyGenerator newKeyGenerator(String alg) {
        return newKeyGenerator(alg, MODULE);
    }

    public static SecureRandom newSecureRandom(String alg) {
        return newSecureRandom(alg, MODULE);
    }

    public static Cipher newAsymmetricCipher(String alg) {
        return newAsymmetricCipher(alg, MODULE);
    }

    public static Signature newSignature(String alg) {
        return newSignature(alg, MODULE);
    }

    public static KDF newKDF(String alg) {
        return newKDF(alg, MODULE);
    }

    public static KeyAgreement newKeyAgreement(String alg) {
        return newKeyAgreement(alg, MODULE);
    }

    public static EcKeyPairGenerator newKeyPairGenerator(String alg) {
        return newKeyPairGenerator(alg, MODULE);
    }

    public static AlgInputParams newAlgInputParams() {
        return new InputParamsImpl(MODULE);
    }

    public static KeyBuilder getKeyBuilder() {
        return MODULE;
    }

    static Digest newDigest(String alg, EngineParams ep) {
        switch (alg) {
            case "SHA1": return new Hasher(ep);
            case "SHA224": return new MidStrengthDigest(ep);
            case "SHA256": return new HighStrengthDigest(ep);
            case "SHA384": return new Sha384Digest(ep);
            case "SHA512": return new Sha512Digest(ep);
            case "SHA512-224": return new Sha512_224Digest(ep);
            case "SHA512-256": return new Sha512_256Digest(ep);
            case "SHA3-224": return new Sha3Digest(ep, 224);
            case "SHA3-256": return new Sha3Digest(ep, 256);
            case "SHA3-384": return new Sha3Digest(ep, 384);
            case "SHA3-512": return new Sha3Digest(ep, 512);
            case "SHAKE256": return new Shake256Digest(ep);
            default: throw unknown(alg);
        }
    }

    /**
     * "HMAC/" followed by a digest name gives HMAC over that digest.
     */
    static MAC newMAC(String alg, EngineParams ep) {
        if (alg.startsWith("HMAC/")) {
            return new HmacMac(ep, newDigest(alg.substring(5), ep));
        }
        switch (alg) {
            case "Poly1305": return new Poly1305Mac(ep);
            case "CMAC": return new CmacMac(ep);
            default: throw unknown(alg);
        }
    }

    static SymmCipher newSymmetricCipher(String alg, EngineParams ep) {
        switch (alg) {
            case "ChaCha20": return new ChaCha20Cipher(ep);
            case "ChaCha20-Poly1305": return new ChaCha20Poly1305Cipher(ep);
            case "AES/ECB/NoPad": return aes(new EcbMode(ep), null);
            case "AES/ECB/PKCS5Pad": return aes(new EcbMode(ep), new Pkcs5Padding());
            case "AES/CBC/NoPad": return aes(new CipherModeEngine(ep), null);
            case "AES/CBC/PKCS5Pad": return aes(new CipherModeEngine(ep), new Pkcs5Padding());
            case "AES/CFB/NoPad": return aes(new CfbMode(ep, 16), null);
            case "AES/CTR/NoPad": {
                CtrMode ctr = new CtrMode(ep);
                ctr.setEngine(new BlockEncryptor());
                return ctr;
            }
            case "AES/CCM/NoPad": {
                CcmMode ccm = new CcmMode(ep);
                ccm.setEngine(new BlockEncryptor());
                return ccm;
            }
            case "AES/GCM/NoPad": {
                GcmCipher gcm = new GcmCipher(ep);
                gcm.setEngine(new BlockEncryptor());
                return gcm;
            }
            default: throw unknown(alg);
        }
    }

    /**
     * A block mode over the AES block engine, with the given padding or none.
     */
    private static SymmCipher aes(CipherEngine mode, PaddingScheme padding) {
        mode.setEngine(new BlockEncryptor());
        mode.setPadding(padding);
        return mode;
    }

    static KeyGenerator newKeyGenerator(String alg, EngineParams ep) {
        switch (alg) {
            case "Poly1305": return new Poly1305KeyGenerator(ep);
            default: throw unknown(alg);
        }
    }

    /**
     * The DRBGs start at strength 128; setAlgorithmParams' "securityStrength" changes it before
     * first use.
     */
    static SecureRandom newSecureRandom(String alg, EngineParams ep) {
        switch (alg) {
            case "HMACDRBG": return DrbgFactory.createDrbg(DrbgType.HMACDRBG, ep, 128);
            case "HASHDRBG": return DrbgFactory.createDrbg(DrbgType.HASHDRBG, ep, 128);
            case "CTRDRBG": return DrbgFactory.createDrbg(DrbgType.CTRDRBG, ep, 128);
            default: throw unknown(alg);
        }
    }

    /**
     * "RSAKEMKWS" encapsulates with "RSA/NoPad", derives with "KDF2/SHA256" and encrypts the
     * payload with "AES/CCM/NoPad". "ECIES/AES/digest/HMAC digest/ECDH/key bits", as
     * EciesCipher.getAlg() reads: ECIES over that key agreement, deriving keys with the digest,
     * with AES-CBC and HMAC.
     */
    static Cipher newAsymmetricCipher(String alg, EngineParams ep) {
        String[] parts = StringUtil.split(alg);
        if (parts.length == 6 && parts[0].equals("ECIES")) {
            return new EciesCipher(ep, newDigest(parts[2], ep), (HmacMac) newMAC("HMAC/" + parts[3], ep),
                    newSymmetricCipher(parts[1] + "/CBC/PKCS5Pad", ep), newKeyAgreement(parts[4], ep),
                    Integer.parseInt(parts[5]) / 8);
        }
        switch (alg) {
            case "RSA/NoPad": return new BufferingCipher(ep, new RsaBlockEngine(ep, null));
            case "RSA/PKCS1":
                return new BufferingCipher(ep, new RsaBlockEngine(ep, new Pkcs1Padding()));
            case "RSA/PKCS1BlockSSLPad":
                return new BufferingCipher(ep, new RsaBlockEngine(ep, new Pkcs1SslPadding()));
            case "RSAKEMKWS": return new RsaKemKwsCipher(ep, newAsymmetricCipher("RSA/NoPad", ep),
                    newKDF("KDF2/SHA256", ep), newSymmetricCipher("AES/CCM/NoPad", ep));
            default: throw unknown(alg);
        }
    }

    /**
     * A digest name followed by "/RSA/PKCS1" gives the RSA PKCS #1 v1.5 signature over that
     * digest; followed by "/RSA/PKCS1/Prehash", the same over a message that is already the digest.
     * "ECDSA/" followed by a digest name gives ECDSA over that digest.
     */
    static Signature newSignature(String alg, EngineParams ep) {
        if (alg.startsWith("ECDSA/")) {
            return new EcdsaSignature(ep, newDigest(alg.substring(6), ep));
        }
        if (alg.endsWith("/RSA/PKCS1") || alg.endsWith("/RSA/PKCS1/Prehash")) {
            return new RsaPkcs1Signature(ep, newDigest(alg.substring(0, alg.indexOf("/RSA/")), ep),
                    alg.endsWith("/Prehash"));
        }
        switch (alg) {
            case "Ed25519": return new Ed25519Signature();
            default: throw unknown(alg);
        }
    }

    /**
     * "KDF2/" followed by a digest name gives ANSI X9.44 KDF2 over that digest.
     */
    static KDF newKDF(String alg, EngineParams ep) {
        if (alg.startsWith("KDF2/")) {
            return new Kdf2(ep, newDigest(alg.substring(5), ep));
        }
        switch (alg) {
            default: throw unknown(alg);
        }
    }

    static KeyAgreement newKeyAgreement(String alg, EngineParams ep) {
        switch (alg) {
            case "ECDH": return new EcdhKeyAgreement(ep);
            default: throw unknown(alg);
        }
    }

    /**
     * "EC" gives EC key pairs on the EcDomainParams given to initialize.
     */
    static EcKeyPairGenerator newKeyPairGenerator(String alg, EngineParams ep) {
        switch (alg) {
            case "EC": return new EcKeyPairGenerator(ep);
            default: throw unknown(alg);
        }
    }

    private static NoSuchAlgorithmException unknown(String alg) {
        return new NoSuchAlgorithmException(ErrorMessages.invalidAlgorithmMessage + " " + alg);
    }
}

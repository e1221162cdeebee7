/*
 * Runs two known-answer cases against one fixed RSA key built from the key table. Case 0 encrypts
 * sequential bytes with RSA/NoPad under the public key, compares the result with the first
 * ciphertext, and then decrypts it. Case 1 decrypts the second ciphertext with RSA/PKCS1 under the
 * private key and expects the three plaintext bytes. publicKey and privateKey are package-visible
 * so other tests can build the same key pair through their own module.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.Cipher;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

/**
 * The RSA known answer test on a 2048-bit key with e = 65537, made with Python's cryptography
 * package: raw RSA of the bytes 00 01 ... ff both ways (the ciphertext from Python's pow), and
 * PKCS #1 v1.5 decryption of a ciphertext of "abc" that the cryptography package made. PKCS #1
 * encryption pads at random, so only its decryption has a known answer.
 */
public class RsaEncryptDecryptTest extends AlgorithmTest {

    /**
     * n, d, p, q, d mod (p - 1), d mod (q - 1) and q^-1 mod p, in hex.
     */
    private static final String[] key = {
            "db2eb4abff97ff160442075acf3299248363062665a4fa719af49eb8065bd35231ca72362e740eca"
                + "da76ec58ce9e24a4c834702cb02f496f07ac7e6f7900264f87701a21d85baed5d904bf1061f31675"
                + "6e51af092697a930daede2970610d6e57bfd91b6f47bad168b8cc3992f2b8f0b9a3f48f7427bd2a6"
                + "d2c624fcf897e461b436f18ba8fe4d1684cce49dc47f1f9cc1607f196ed56049add2c962d821758c"
                + "aacd790eafbeead778e555c182dc6653a3828b71adde90eea11946e279194c5da427150467614269"
                + "2a21ae3c1a6db919812a3030a3a4c8baaeba17ce088319019cf5754798eea091c0e2a17aecce8b8e"
                + "f813aecd9a4534989801310201b04b97",
            "63026fa9ecad1815357a304154ac8a2244d9a40b0f4a5db998e25c9a4b810a6e2c40c3a3f70b052d"
                + "9c4f3147929a3c7a5557debe491e2b4165098619cbe285ebd206113fedb0c8c32023f53d2cc9f700"
                + "b8035d1ab89cb4d875651540dc8419d713520193505057e981c3660e1a1146ae5a90b0e0c4df1352"
                + "b98eb961aed84a59045a554cfc76cdc2e1a1cbb245b59243abd01e7d8863ab803fe162f1b63cdab6"
                + "55ad63bdbb26cebea6c815fe20b98a6b32580406701767e6be36a1e600fe59afbdd5b56a8019cca7"
                + "b2a03e693f34b0ebcf063a8dcb3527f8fdfc8d083acf29e70c2429baea4207ec89523425bb9c31f1"
                + "5c40ddb49100ad7629b0e181f98e49a5",
            "f0d4736ecefa806148cfe12f9d3cc953c13a925f652a6564e92822016249dd1d4f10442a103828e1"
                + "126899ef1bc923a486e4fc21ac09ea3286b39b6e4c28647857eb01155f66cc581ff1b98f0b8ac77c"
                + "2173e9d3b33ac72f2c75ce5bd0a98c75ff9b05027db8b9ec517a089027c4d23f086bf211b5ddca5a"
                + "14b81aaf79ee1955",
            "e8fd2cc06225b668c100062f126616f56913a326493fff05ff2382af551290fe0937343342343b94"
                + "36c60593d53da60273d7f70cf8d59fcb43e59368a1de02863cca7d179646bb98710f93542765dd04"
                + "4c9afbb28ba373fa6948c300ee49b0ac0f1fda9e569683009e846616adb9b3740510668e220eae42"
                + "dc72a1b03a5aa13b",
            "45d686270314b7b7fe82721df9ae10001ecfda749984c2e4918c96d7e9e5db9e4d383d5c2959efd8"
                + "dd1ac25109b0b98a53a801c9cdf70e185ae1a8d84273903729dfb76fb83bba546fe70c55841659a5"
                + "109a699b7fa532efe627bf90f6a0c45fcfa0e7c2022d589544476c464992151a3c59f957d3729ee4"
                + "a28f850590095105",
            "4d26105c7fe366fc56f43018042aa3ed8d66c03e5c4101ac35a8c78c514a3d92b0f083ab797f9c3e"
                + "dec8416e8b4cc79cc6493bf822a9722937895c7f68220089fcb53c28c44d15af4bb8d19b2b1492d3"
                + "ea9de33c62fab3dbb6632e972f505d5d0c010b3e2503dfcb23b249afb6c4e80441ed055889347d45"
                + "8c83b4c08b0219a3",
            "39884528decff68855816751d56cb9705e5d4c8c53f7cdbcf7164800a787dfd59d189db0357cfe11"
                + "cd34df21510011bdb35ecdb7fae1d69927f18a0db54c68a9b2aa47a9f45d461452824f7cfc46a629"
                + "01bb7305e1aa1bec33e7a670022e0e70be4381d74c29e0238d06d7b5b6bd97087a27d10d5ab063a3"
                + "119118780adb6a20"};

    /**
     * Indexed by testnum: entry 0 is the raw ciphertext and entry 1 the PKCS #1 one. Each is 512
     * hex digits, so 256 bytes, one block of the 2048-bit modulus.
     */
    private static final byte[][] cipherTexts = {ByteConverter.hexStringToByteArray(
            "623dc34fe7f52ce95f76c792c6f3a06076d592cb437ae1ad49cdec43b268e02e1bf316c502a35044"
                + "9a1903f0cdf9ab938eb071db2730bb26622625987d985138c67d158d4d989e53673118ddaf0e5c05"
                + "2e40816f5bbf9193a248eff3d846dd3afeee81b3c50c1e8bd1be787e658f5f2ba0b4cf148e99cc8e"
                + "5ea2a3f6be805b87016d876a5ce0c90dd5ed5c92605b7d1e1967810ec9e4f6a9359e76882eb6a061"
                + "eb8430a13594510128a630d5a2f3d2be163c4b15ba5bd3bdf54a7a549e19897bbcf4ff73290802ab"
                + "347a964c5c7aca2b38a6f7f23618e6949877b9b9cb5f14cf6fc9d5a77b393c2f8b6a8d973d06d345"
                + "fcb0dc6fe77b73a2555c4182388633fd"),
            ByteConverter.hexStringToByteArray(
            "44dac8c34c6ffd397ab93aa2bfcb6b3c17b457c6143f75f4e58c12ce703d635211aba5286900b94b"
                + "56f8ff1ef4e40d1a6feb3d0230c58b9a9eacb2c8b3c9166f05968559d458ffd466bc9ae86bfb6ed3"
                + "cab40213f601feb5f3beecadb8752d95d213dc523c904e4be32683563535e1d18f85b2685b4a75c2"
                + "045613fe9dc1d651f6498d27663a452f28ab8439c923cebde7dbcbb6844405631c5c60e4fd207966"
                + "6165cb9e9de1a4e1775ba647fdddea9ee697361bcd9104db3bfe2faa6e80e2fd678ef470a51f51fc"
                + "5de338f2b96256f04093ca76811ff9608e9b4a2fa8c4051e7fdbf8e54bbfe69e727ddabe5945b7b8"
                + "4e5bdd95f1c54975177d2ddefadf068d")};

    public RsaEncryptDecryptTest() {
        super(2);
    }

    /**
     * Decodes the hex to bytes and reads them into a BigNumber; the index follows the order given
     * in the comment on key.
     */
    private static BigNumber keyValue(int index) {
        return new BigNumber(ByteConverter.hexStringToByteArray(key[index]));
    }

    /**
     * The public exponent is fixed at 65537; only the modulus comes from the table.
     */
    static RSAPublicKey publicKey(AlgorithmTest test) {
        return test.cryptoModule.getKeyBuilder().newRSAPublicKey(keyValue(0), new BigNumber(65537));
    }

    /**
     * Arguments in order: modulus, public exponent, then table entries 1 to 6 from private
     * exponent to CRT coefficient, and a final null.
     */
    static RSAPrivateKey privateKey(AlgorithmTest test) {
        return test.cryptoModule.getKeyBuilder().newRSAPrivateKey(keyValue(0), new BigNumber(65537),
                keyValue(1), keyValue(2), keyValue(3), keyValue(4), keyValue(5), keyValue(6), null);
    }

    @Override
    public boolean test(int testnum) {
        // Case 0 is raw RSA; any other testnum takes the PKCS #1 path.
        final boolean raw = testnum == 0;
        // 256 bytes is the full modulus length of the 2048-bit key.
        final byte[] plainText = raw ? ByteArrays.sequentialBytes(256) : new byte[] {'a', 'b', 'c'};
        final byte[] cipherText = cipherTexts[testnum];
        final Cipher cipher = AlgorithmFactory.newAsymmetricCipher(raw ? "RSA/NoPad" : "RSA/PKCS1");
        // 256 bytes holds one modulus-sized result in either direction.
        final byte[] output = new byte[256];
        if (raw) {
            // Mode 1 with the public key encrypts; only the raw case checks this direction.
            cipher.init(1, publicKey(this), null, null);
            final int length = cipher.doFinal(plainText, 0, plainText.length, output, 0);
            if (!ByteArrays.equalsRange(cipherText, 0, cipherText.length, output, 0, length)) {
                return false;
            }
        }
        // Both cases end with private-key decryption in mode 2, with getRandom supplying the
        // random source.
        cipher.init(2, privateKey(this), null, getRandom());
        final int length = cipher.doFinal(cipherText, 0, cipherText.length, output, 0);
        // The cipher's key material is cleared before the comparison, while output still holds the
        // decrypted bytes.
        cipher.clearSensitiveData();
        // Compares the expected plaintext with the first length bytes decrypted: 256 sequential
        // bytes in case 0, or the 3 bytes of abc in case 1.
        return ByteArrays.equalsRange(plainText, 0, plainText.length, output, 0, length);
    }

    @Override
    public String getName() {
        return "RSA";
    }
}

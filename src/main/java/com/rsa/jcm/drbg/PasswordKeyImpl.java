package com.rsa.jcm.drbg;

import com.rsa.crypto.PasswordKey;

/**
 * A password key. Its key data is the password in UTF-8.
 */
public class PasswordKeyImpl extends SecretKeyImpl implements PasswordKey {
    private char[] password;

    public PasswordKeyImpl(EngineParams ep, char[] password) {
        super(ep, null, 0, 0);
        this.password = password.clone();
        keyBytes = KdfKeyDerivation.encode(password, "UTF-8");
    }

    /**
     * @return a copy of the password
     */
    @Override
    public char[] getPassword() {
        return password.clone();
    }

    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
        SensitiveDataClearer.clearChars(password);
    }

    @Override
    public Object clone() {
        PasswordKeyImpl copy = (PasswordKeyImpl) super.clone();
        copy.password = password.clone();
        return copy;
    }
}

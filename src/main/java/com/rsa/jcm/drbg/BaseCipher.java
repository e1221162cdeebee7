package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.JCMCloneable;

import java.io.Serializable;

/**
 * Base of the module's algorithm objects: each keeps the module that built it.
 */
public abstract class BaseCipher implements JCMCloneable, Serializable {
    /**
     * The module that built this object; null for objects built outside a module.
     */
    EngineParams engineParams;

    protected BaseCipher(EngineParams engineParams) {
        this.engineParams = engineParams;
    }

    public CryptoModule getCryptoModule() {
        return engineParams;
    }

    /**
     * A shallow copy; subclasses copy their own state.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}

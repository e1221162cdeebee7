package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

public abstract class AbstractBlindingEngine extends BaseCipher implements BlindingEngine
{
    BigNumber keyMaterial;
    Object keyObject;

    private BlindingLevel blindingMode = BlindingLevel.PERSISTENT_BLINDING;
    private SecureRandom random;
    private boolean randomOwned;

    AbstractBlindingEngine(EngineParams params)
    {
        super(params);
    }

    @Override
    public void setRandom(SecureRandom random)
    {
        // The caller keeps ownership, so clearSensitiveData leaves this source alone.
        setRandomOwned(random, false);
    }

    @Override
    public void setRandomOwned(SecureRandom random, boolean randomOwned)
    {
        this.random = random;
        this.randomOwned = randomOwned;
    }

    // Creates an internally owned random source, cleared along with this engine.
    @Override
    public void generateRandom()
    {
        random = AlgorithmFactory.newSecureRandom("CTRDRBG");
        randomOwned = true;
    }

    @Override
    public SecureRandom getRandom()
    {
        return random;
    }

    @Override
    public boolean isBlinded()
    {
        return (null != keyMaterial) && (null != keyObject);
    }

    @Override
    public boolean isReady()
    {
        try
        {
            // In persistent mode an existing blinding is reused as is; otherwise updateBlinding
            // decides whether the engine is ready.
            if(getBlindingLevel() == BlindingLevel.PERSISTENT_BLINDING && isBlinded())
            {
                blind();
                return true;
            }
            return updateBlinding();
        }
        catch (CryptoException e)
        {
            // A CryptoException is reported as not ready instead of being thrown.
            return false;
        }
    }

    @Override
    public void reset()
    {
        // The value is cleared before the reference is dropped.
        SensitiveDataClearer.clear(keyMaterial);
        keyMaterial = null;
        clearBlinding();
        keyObject = null;
    }

    @Override
    public void clearSensitiveData()
    {
        reset();
        // Only a source this engine owns is cleared, and dropped so the next draw makes a new
        // one; one supplied by the caller stays usable.
        if(randomOwned)
        {
            SensitiveDataClearer.clear(random);
            random = null;
        }
        randomOwned = false;
        // Restores the default level, matching a newly built engine.
        blindingMode = BlindingLevel.PERSISTENT_BLINDING;
    }

    @Override
    public BlindingLevel getBlindingLevel()
    {
        return blindingMode;
    }

    @Override
    public void setBlindingLevel(BlindingLevel mode)
    {
        blindingMode = mode;
    }

    @Override
    public BigNumber getModulus()
    {
        return keyMaterial;
    }

    @Override
    public Object getBlindingValue()
    {
        return keyObject;
    }

    @Override
    public void setKey(BigNumber modulus, Object privateKeyObject)
    {
        // Blinding tied to the previous key is cleared before the new key replaces it.
        clearBlinding();
        keyObject = privateKeyObject;
        SensitiveDataClearer.clear(keyMaterial);
        keyMaterial = modulus;
    }
}

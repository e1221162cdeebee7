/*
 * Holds the blinding state shared by blinding engines: a factor and a companion value, plus the
 * random source used with them. setBlinding replaces the pair, reset wipes it, and
 * clearSensitiveData also wipes an owned random source and restores persistent blinding. isReady
 * uses the blinding level to decide whether to reuse the current pair or refresh it.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

public abstract class AbstractBlindingEngine extends BaseCipher implements BlindingEngine
{
    /**
     * The engine counts as blinded only while both this factor and blindingValue are non-null.
     */
    BigNumber blindingFactor;
    Object blindingValue;

    private BlindingLevel blindingLevel = BlindingLevel.PERSISTENT_BLINDING;
    private SecureRandom random;
    /**
     * This is true after generateRandom or setRandomOwned(random, true), and only then does
     * clearSensitiveData clear the source.
     */
    private boolean randomOwned;

    AbstractBlindingEngine(EngineParams params)
    {
        super(params);
    }

    @Override
    public void setRandom(SecureRandom random)
    {
        // A caller-supplied source is marked as not owned, so clearing this engine leaves it
        // usable.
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
        return (null != blindingFactor) && (null != blindingValue);
    }

    @Override
    public boolean isReady()
    {
        try
        {
            // Under persistent blinding an existing pair is reused through blind(). Otherwise, or
            // when no pair exists yet, the result of updateBlinding() decides readiness.
            if(getBlindingLevel() == BlindingLevel.PERSISTENT_BLINDING && isBlinded())
            {
                blind();
                return true;
            }
            return updateBlinding();
        }
        catch (CryptoException e)
        {
            // A CryptoException from either step reports not ready rather than propagating.
            return false;
        }
    }

    @Override
    public void reset()
    {
        SensitiveDataClearer.clear(blindingFactor);
        blindingFactor = null;
        clearBlinding();
        blindingValue = null;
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
        blindingLevel = BlindingLevel.PERSISTENT_BLINDING;
    }

    @Override
    public BlindingLevel getBlindingLevel()
    {
        return blindingLevel;
    }

    @Override
    public void setBlindingLevel(BlindingLevel level)
    {
        blindingLevel = level;
    }

    @Override
    public BigNumber getBlindingFactor()
    {
        return blindingFactor;
    }

    @Override
    public Object getBlindingValue()
    {
        return blindingValue;
    }

    @Override
    public void setBlinding(BigNumber factor, Object value)
    {
        // The previous blinding is cleared before the new one replaces it.
        clearBlinding();
        blindingValue = value;
        SensitiveDataClearer.clear(blindingFactor);
        blindingFactor = factor;
    }
}

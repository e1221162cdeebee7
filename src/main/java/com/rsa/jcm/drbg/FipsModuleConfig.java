/*
 * Module configuration that passes its calls on to FipsMode, FipsRoleManager, EntropyManager,
 * Version and SelfTests. The role-PIN methods and the context factory that authenticates with a
 * PUK file work only when FIPS mode is on and the security level is 2, which checkSecurityLevel2
 * enforces. In exactly that case the plain context factory is refused. newCryptoModule checks the
 * given context only in FIPS mode and then returns a new EngineParams.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.util.Calendar;

public final class FipsModuleConfig implements ModuleConfig
{
    private static final String securityLevelMessage =
        "Invalid use of the FIPS140 security level APIs";
    private static final String invalidContextMessage =
        "Invalid FIPS140 context";

    public boolean isFIPS140Compliant()
    {
        return FipsMode.isEnabled();
    }

    public int getSecurityLevel()
    {
        return FipsRoleManager.getSecurityLevel();
    }

    public byte[][] initFIPS140RolePINs(File outDir)
    {
        checkSecurityLevel2();
        return FipsRoleManager.initFIPS140RolePINs(null, null, outDir);
    }

    public byte[][] initFIPS140RolePINs(Calendar currentTime, Calendar startTime,
        File outDir)
    {
        checkSecurityLevel2();
        return FipsRoleManager.initFIPS140RolePINs(currentTime, startTime, outDir);
    }

    public void setFIPS140RolePIN(byte[] role, int pinLen,
        byte[] pin, File outDir)
    {
        checkSecurityLevel2();
        FipsRoleManager.setFIPS140RolePIN(role, pinLen, pin,
            null, outDir);
    }

    public void setFIPS140RolePIN(byte[] role, int pinLen,
        byte[] pin, Calendar currentTime, File outDir)
    {
        checkSecurityLevel2();
        FipsRoleManager.setFIPS140RolePIN(role, pinLen, pin,
            currentTime, outDir);
    }

    public byte[] resetFIPS140RolePIN(byte[] pukfile,
        int pinLen, File outDir)
    {
        checkSecurityLevel2();
        return FipsRoleManager.resetFIPS140RolePIN(pukfile, pinLen, null, outDir);
    }

    public byte[] resetFIPS140RolePIN(byte[] pukFile, int pinLen,
        Calendar currentTime, File outDir)
    {
        checkSecurityLevel2();
        return FipsRoleManager.resetFIPS140RolePIN(
            pukFile, pinLen, currentTime, outDir);
    }

    public FIPS140Context getFIPS140Context(int role,
        int states)
    {
        // At security level 2 in FIPS mode, only the overload that authenticates with a PUK file
        // can build a context.
        if (isFIPS140Compliant() &&
            FipsRoleManager.getSecurityLevel() == 2)
            throw new CryptoException(securityLevelMessage);
        else
            return new FipsContext(role,
                states);
    }

    public FIPS140Context getFIPS140Context(int role,
        int states, byte[] pukFile, File storageDirectory)
    {
        checkSecurityLevel2();
        FipsContext context = new FipsContext(role,
            states);
        // The context is authenticated against the PUK file and storage directory before it is
        // returned.
        context.authenticate(pukFile, storageDirectory);
        return context;
    }

    public CryptoModule newCryptoModule(FIPS140Context context)
    {
        if (isFIPS140Compliant())
        {
            // In FIPS mode only a FipsContext is accepted, and at level 2 role 10 is refused.
            // Outside FIPS mode the context is not checked, so even null is accepted.
            if (context == null ||
                !(context instanceof FipsContext))
                throw new CryptoException(invalidContextMessage);
            if (FipsRoleManager.getSecurityLevel() == 2 &&
                context.getRole() == 10)
                throw new CryptoException(invalidContextMessage);
        }
        return new EngineParams();
    }

    public void setEntropySource(EntropySource newES)
    {
        EntropyManager.setEntropySource(newES);
    }

    public EntropySource getEntropySource()
    {
        return EntropyManager.getEntropySource();
    }

    /**
     * Passes only when FIPS mode is on and the level is 2; every other combination throws
     * CryptoException.
     */
    private void checkSecurityLevel2()
    {
        if (isFIPS140Compliant() &&
            getSecurityLevel() == 2)
            return;
        else
            throw new CryptoException(securityLevelMessage);
    }

    public double getVersionDouble()
    {
        return Version.getVersionDouble();
    }

    public String getVersionString()
    {
        return Version.getVersionString();
    }

    public String getVersionInfo()
    {
        return Version.getFullVersionInfo();
    }

    public void runSelfTests()
    {
        SelfTests.run();
    }
}

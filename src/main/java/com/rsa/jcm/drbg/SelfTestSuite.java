/*
 * Assembles the list of self tests to run: the algorithm known answer tests, the integrity check,
 * or both. All known answer tests share one EngineParams module created in the constructor.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelfTestSuite {

    private CryptoModule cryptoModule;
    private List<String> additionalAlgorithms;

    public SelfTestSuite() {

        this.cryptoModule = new EngineParams();
        this.additionalAlgorithms = ModuleConfig.getAdditionalAlgorithms();
    }

    /**
     * Creates fresh instances on each call, in a fixed order of 17 tests, and gives each the
     * suite's module, since their test methods call through it.
     */
    private List<AlgorithmTest> buildStandardTests() {

        final List<AlgorithmTest> tests = Arrays.asList(new EncryptDecryptTest(),
                new CcmTest(),
                new GcmTest(),
                new MacTest(),
                new EcdsaTest(),
                new RsaEncryptDecryptTest(),
                new RsaSignVerifyTest(),
                new RsaPrehashSignTest(),
                new HashTest(),
                new AuthTest(),
                new SeedKatTest(),
                new SeedMonteCarloTest(),
                new CtrKatTest(),
                new CtrMonteCarloTest(),
                new CtrDerivationTest(),
                new EddsaTest(),
                new CmacTest());

        for (final AlgorithmTest test : tests) {
            test.setCryptoModule(this.cryptoModule);
        }

        return tests;
    }

    /**
     * Known answer tests come first and the integrity test, when given, is added last. With kats
     * false and a null integrity request, the result is empty. Copying into an ArrayList gives
     * callers a growable list rather than the fixed-size one from Arrays.asList.
     */
    public List<SelfTest> getTests(final SelfTestRequest integrity, final boolean kats) {

        final List<SelfTest> retval = new ArrayList<>();
        if (kats) {
            retval.addAll(buildStandardTests());
        }
        if (integrity != null) {
            retval.add(integrity);
        }

        return retval;
    }

}

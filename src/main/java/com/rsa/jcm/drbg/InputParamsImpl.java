/*
 * Keeps parameter values in a map keyed by name. get returns null for a name that was never set,
 * and a later set replaces the earlier value.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

import java.util.HashMap;

/**
 * Algorithm parameters stored by name.
 */
public class InputParamsImpl extends BaseCipher implements AlgInputParams {
    private HashMap<String, Object> values = new HashMap<>();

    public InputParamsImpl(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public void set(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public Object clone() {
        InputParamsImpl copy = (InputParamsImpl) super.clone();
        // The map is copied so that a set on the clone leaves the original untouched, though the
        // value objects themselves are still shared.
        copy.values = new HashMap<>(values);
        return copy;
    }
}

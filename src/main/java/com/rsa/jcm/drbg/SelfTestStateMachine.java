package com.rsa.jcm.drbg;

/**
 * The SelfTestStateMachine class is responsible for controlling access to the
 * different Self Test states.
 */
public final class SelfTestStateMachine {

    private SelfTestState state = SelfTestState.NOT_INITIALIZED;

    /**
     * Disallowed moves throw and leave the state unchanged. Returns this so transitions can be
     * chained.
     */
    public synchronized SelfTestStateMachine transitionTo(final SelfTestState target) {

        if (state.canTransitionTo(target)) {
            state = target;
        } else {
            throw new SecurityException("Invalid state transition");
        }

        return this;
    }

    /**
     * Locked like transitionTo, so readers see its latest write.
     */
    private synchronized SelfTestState currentState() {
        return state;
    }

    public boolean isInState(final SelfTestState state) {
        return currentState() == state;
    }
}

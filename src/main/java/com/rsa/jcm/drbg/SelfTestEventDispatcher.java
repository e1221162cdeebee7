/*
 * Holds one process-wide listener and forwards each self test event to it. Until a listener is
 * set, or after it is set to null, every notify call does nothing.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SelfTestEventListener;

public final class SelfTestEventDispatcher {

    private static SelfTestEventListener listener;

    /**
     * Replaces any earlier listener, so at most one receives events.
     */
    public static void setListener(final SelfTestEventListener listener) {
        SelfTestEventDispatcher.listener = listener;
    }

    public static void notifyStarted(final SelfTestEventImpl event) {
        if (listener != null) {
            listener.started(event);
        }
    }

    public static void notifyFinished(final SelfTestEventImpl event) {
        if (listener != null) {
            listener.finished(event);
        }
    }

    public static void notifyPassed(final SelfTestEventImpl event) {
        if (listener != null) {
            listener.passed(event);
        }
    }

    public static void notifyFailed(final SelfTestEventImpl event) {
        if (listener != null) {
            listener.failed(event);
        }
    }
}

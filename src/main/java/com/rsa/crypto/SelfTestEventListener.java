package com.rsa.crypto;

/**
 * Told as each self test starts, passes or fails, and finishes.
 */
public interface SelfTestEventListener {
    void started(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);

    void finished(SelfTestEvent event);
}

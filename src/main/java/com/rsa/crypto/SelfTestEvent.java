package com.rsa.crypto;

public interface SelfTestEvent {
    /**
     * @return the case number, or -1 when the event has none
     */
    int getTestId();

    String getTestName();
}

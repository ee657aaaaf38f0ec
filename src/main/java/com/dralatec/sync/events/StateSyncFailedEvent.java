/*
 * Carries the cause of the failure and a readable message to bus subscribers; both are fixed when
 * the event is built.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * Posted on BusProvider when a state sync fails.
 */
public class StateSyncFailedEvent {
    private final StateSyncErrorCode mErrorCode;
    private final String mMessage;

    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public StateSyncErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}

/*
 * Each cause carries a fixed integer from 0 to 2, returned by getValue.
 */
package com.dralatec.sync;

/**
 * Why a state sync failed.
 */
public enum StateSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_STATE_ERROR(2);

    private final int mValue;

    StateSyncErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}

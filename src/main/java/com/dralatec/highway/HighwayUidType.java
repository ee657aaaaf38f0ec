/*
 * Marks whether a UID belongs to the device or to a social account.
 */
package com.dralatec.highway;

/**
 * The kind of UID the app connected with.
 */
public enum HighwayUidType {
    DEVICE_ONLY,
    SOCIAL
}

/*
 * Holds a public, mutable sync error code initialised to NONE; the other constants name failure
 * codes, but any non-null string can be assigned.
 */
package norravio.android.docscanner.service;

import android.support.annotation.NonNull;

/**
 * SyncFailedMsg for sync error
 */
public class SyncFailedMsg {

    public static final String NONE = "";
    public static final String STORAGE_SPACE_EXHAUSTED = "StorageSpaceExhausted";
    public static final String NO_NETWORK = "NoNetwork";
    public static final String TRAFFIC_RATE_EXHAUSTED = "TrafficRateExhausted";

    @NonNull
    public String errorCode = NONE;
}

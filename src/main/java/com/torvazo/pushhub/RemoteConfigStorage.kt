package com.torvazo.pushhub

/**
 * Caller-owned persistence boundary for the remote config state.
 */
public interface RemoteConfigStorage {
    /** Returns the stored state envelope, or null when none exists. */
    public fun read(): String?

    /** Persists the state envelope. */
    public fun write(value: String)

    /** Returns the stored trusted-keys JSON; null by default. */
    public fun readTrustedKeys(): String? = null

    /** Persists the trusted-keys JSON; does nothing by default. */
    public fun writeTrustedKeys(value: String?) = Unit

    /** Returns the stored refresh hint; 0 by default. */
    public fun readRefreshHint(): Long = 0L

    /** Persists the refresh hint; does nothing by default. */
    public fun writeRefreshHint(value: Long) = Unit
}

/*
 * Holds a remote key-value config with a downloaded copy and an active copy, local defaults and
 * optional signature checking against app-supplied keys. fetchResult downloads into the fetched
 * slot under a coroutine Mutex and applies throttling, etags and a stored refresh hint.
 * activateResult moves the fetched slot into the active slot after re-verifying it, then tells
 * listeners on the main executor. Every state change runs under one monitor, while reads go
 * through the @Volatile fields without locking. attach must be called before fetching succeeds; it
 * and resetForTesting bump a generation counter so a fetch that straddles them discards its
 * result.
 */
package com.torvazo.pushhub

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Clock, executor, dispatcher and logger are injectable so tests can control time and threading;
 * by default callbacks and listener notifications are posted to the Android main looper.
 */
class PushHubRemoteConfig(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val mainExecutor: Executor = MainThreadExecutor,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val log: (String) -> Unit = { RemoteConfigLog.warn(it) },
) {
    // Monitor that guards every read-modify-write of state, the keys, the verifier and storage.
    private val lock = Any()
    // Serialises whole fetches, so at most one download runs at a time and later callers wait,
    // then see the state it left behind.
    private val fetchLock = Mutex()
    private val listeners = CopyOnWriteArraySet<PushHubRemoteConfigListener>()
    // The SupervisorJob keeps one failed callback-style fetch from cancelling the others launched
    // on this scope.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    @Volatile private var state = RemoteConfigState.EMPTY
    @Volatile private var defaults: Map<String, Any> = emptyMap()
    @Volatile private var storage: RemoteConfigStorage? = null
    @Volatile private var fetcher: RemoteConfigFetcher? = null

    // The app's trusted signing keys and the verifier built from them.
    @Volatile private var trustedKeys: Map<String, String> = emptyMap()
    @Volatile private var signatureVerifier: RemoteConfigSignatureVerifier? = null

    // Set once the app called setTrustedSigningKeys() in this process: attach() then
    // writes those keys to storage instead of loading the stored ones.
    @Volatile private var keysSetInThisProcess = false
    // Bumped by attach and resetForTesting; a fetch compares the value it started with against the
    // current one before writing its result.
    @Volatile private var generation = 0

    @Volatile
    var minimumFetchIntervalSeconds: Long = 0L
        set(value) {
            // Zero means only the server's interval, if any, throttles fetches.
            require(value >= 0) { "The minimum fetch interval cannot be negative." }
            field = value
        }

    @Volatile
    var fetchTimeoutSeconds: Long = 10L
        set(value) {
            // Accepts 1 to 300 inclusive; 0 or 301 throws IllegalArgumentException and keeps the
            // old value.
            require(value in 1..300L) { "The fetch timeout must be between 1 and 300 seconds." }
            field = value
        }

    val activeVersion: Int get() = state.active.version
    // A time of 0 or less means no fetch has been recorded and is reported as null.
    val lastFetchTimeMillis: Long? get() = state.lastFetchTimeMillis.takeIf { it > 0 }

    // Replaces all defaults at once; a value that normalize turns into null is dropped, so that
    // key falls through to STATIC in getValue.
    fun setDefaults(defaults: Map<String, Any?>) {
        val normalized = LinkedHashMap<String, Any>()
        defaults.forEach { (key, value) ->
            RemoteConfigJson.normalize(value)?.let { normalized[key] = it }
        }
        this.defaults = normalized
    }

    fun setDefaults(json: String) = setDefaults(RemoteConfigJson.members(JSONObject(json)))

    fun setTrustedSigningKeys(keys: Map<String, String>) {
        // Build and validate the verifier first: a bad key can never reach storage.
        val verifier = RemoteConfigSignatureVerifier.create(keys)
        val snapshot = LinkedHashMap(keys)
        val changed = synchronized(lock) {
            val previous = trustedKeys
            trustedKeys = snapshot
            signatureVerifier = verifier
            keysSetInThisProcess = true
            // Before attach the keys only live in memory and nothing is reported; attach writes
            // them out later.
            val storage = storage ?: return
            val encoded = TrustedKeys.encode(snapshot)
            // If the keys match both the previous in-memory set and the stored encoding, nothing
            // is written or re-verified.
            if (previous == snapshot && encoded == storage.readTrustedKeys()) return
            storage.writeTrustedKeys(encoded)
            // Apply the new keys to the active config right away.
            enforceSignatureOnActive("the trusted signing keys changed")
        }
        // Only keys dropped because the active config failed the new keys are reported.
        if (changed.isNotEmpty()) notifyListeners(changed)
    }

    suspend fun fetchAndActivate(force: Boolean = false): Boolean {
        val fetched = fetchResult(force)
        // A failed download skips activation; a throttled fetch counts as success, so an earlier
        // pending download is still activated.
        if (fetched.isFailure) return false
        return activate()
    }

    fun fetchAndActivate(force: Boolean, callback: PushHubRemoteConfigCallback) {
        scope.launch {
            val completion = fetchResult(force).fold(
                onSuccess = { activateResult() },
                onFailure = { Result.failure(it) },
            )
            // Both success and failure are delivered on the main executor; a failure is reported
            // as false together with its exception.
            mainExecutor.execute { callback.onComplete(completion.getOrDefault(false), completion.exceptionOrNull()) }
        }
    }

    fun fetchAndActivate(callback: PushHubRemoteConfigCallback) = fetchAndActivate(force = false, callback)

    /** @return whether the config was downloaded successfully. */
    suspend fun fetch(force: Boolean = false): Boolean = fetchResult(force).isSuccess

    // Reports only the download outcome; nothing is activated.
    fun fetch(force: Boolean, callback: PushHubRemoteConfigCallback) {
        scope.launch {
            val fetched = fetchResult(force)
            mainExecutor.execute { callback.onComplete(fetched.isSuccess, fetched.exceptionOrNull()) }
        }
    }

    /** @return whether any value actually changed. */
    fun activate(): Boolean = activateResult().getOrDefault(false)

    private fun activateResult(): Result<Boolean> {
        val changed = synchronized(lock) {
            val current = state
            // With no pending download this succeeds with false and notifies no one.
            val fetched = current.fetched ?: return Result.success(false)
            // Re-verified against the trusted keys as they stand now, not as they stood
            // when this response was downloaded.
            val snapshot = signatureVerifier?.let { verifier ->
                try {
                    fetched.verified(verifier)
                } catch (cause: PushHubSignatureException) {
                    log("PushHub remote config: the fetched config was not activated. ${cause.message}")
                    // Drop the rejected copy and force the next fetch.
                    save(current.copy(fetched = null, forceNextFetch = true))
                    return Result.failure(cause)
                }
            } ?: fetched
            // Changed keys are computed before the active snapshot is replaced, since both old and
            // new values are needed.
            val changed = RemoteConfigJson.changedKeys(current.active.values, snapshot.values)
            save(current.copy(active = snapshot, fetched = null))
            // Runs while the lock is still held, so the stored hint is compared against the state
            // that was just saved.
            settleRefreshHint()
            changed
        }
        if (changed.isNotEmpty()) notifyListeners(changed)
        return Result.success(changed.isNotEmpty())
    }

    // Lookup order is active remote value, then default, then STATIC null: with active {a=1} and
    // defaults {a=0, b=2}, "a" gives 1 REMOTE, "b" gives 2 DEFAULT, and "c" gives null STATIC.
    fun getValue(key: String): PushHubRemoteConfigValue {
        val active = state.active.values[key]
        if (active != null) return PushHubRemoteConfigValue(active, PushHubRemoteConfigSource.REMOTE)
        val default = defaults[key]
        if (default != null) return PushHubRemoteConfigValue(default, PushHubRemoteConfigSource.DEFAULT)
        return PushHubRemoteConfigValue(null, PushHubRemoteConfigSource.STATIC)
    }

    fun getString(key: String) = getValue(key).asString()
    fun getBoolean(key: String) = getValue(key).asBoolean()
    fun getLong(key: String) = getValue(key).asLong()
    fun getDouble(key: String) = getValue(key).asDouble()
    fun getJson(key: String) = getValue(key).asJson()

    fun getAll(): Map<String, PushHubRemoteConfigValue> {
        // Default keys come first in insertion order, then remote-only keys; each is resolved
        // through getValue, so remote values win.
        val keys = LinkedHashSet(defaults.keys)
        keys.addAll(state.active.values.keys)
        return keys.associateWith(::getValue)
    }

    fun addOnUpdatedListener(listener: PushHubRemoteConfigListener) {
        listeners.add(listener)
    }

    fun removeOnUpdatedListener(listener: PushHubRemoteConfigListener) {
        listeners.remove(listener)
    }

    internal fun attach(storage: RemoteConfigStorage, fetcher: RemoteConfigFetcher) {
        synchronized(lock) {
            // Invalidates any fetch that is in flight, so it cannot write into the newly attached
            // storage.
            generation += 1
            this.storage = storage
            this.fetcher = fetcher

            // A missing, unreadable or unparsable stored state starts from EMPTY rather than
            // failing attach.
            state = runCatching { storage.read()?.let(RemoteConfigState::parse) }.getOrNull()
                ?: RemoteConfigState.EMPTY

            // Keys the app set in this process win over the stored ones and are written
            // back when they differ; otherwise the stored keys are loaded.
            val persisted = storage.readTrustedKeys()
            if (keysSetInThisProcess) {
                val encoded = TrustedKeys.encode(trustedKeys)
                if (encoded != persisted) storage.writeTrustedKeys(encoded)
            } else {
                loadPersistedKeys(persisted)
            }
            // The changed keys it returns are not sent to listeners here; only the log records the
            // drop.
            enforceSignatureOnActive("the stored config was loaded")
            settleRefreshHint()
        }
    }

    internal fun resetForTesting() {
        synchronized(lock) {
            // Bumping the generation here also makes a fetch that is still running fail instead of
            // writing its result.
            generation += 1
            storage = null
            fetcher = null
            state = RemoteConfigState.EMPTY
            defaults = emptyMap()
            trustedKeys = emptyMap()
            signatureVerifier = null
            keysSetInThisProcess = false
            listeners.clear()
            minimumFetchIntervalSeconds = 0L
            fetchTimeoutSeconds = 10L
        }
    }

    /**
     * Loads the trusted keys stored by an earlier process. With nothing stored, no
     * signature is checked; stored keys that cannot be read trust nothing until the app
     * sets its keys again.
     */
    private fun loadPersistedKeys(encoded: String?) {
        // Three outcomes: nothing stored gives no verifier; keys that decode and build a verifier
        // are used; keys that decode to null or fail to build give a verifier that rejects every
        // config.
        val keys = TrustedKeys.decode(encoded)
        val verifier = keys?.let { runCatching { RemoteConfigSignatureVerifier.create(it) } }
        trustedKeys = keys.orEmpty()
        signatureVerifier = when {
            encoded == null -> null
            verifier?.isSuccess == true -> verifier.getOrNull()
            else -> {
                log("PushHub remote config: the stored trusted signing keys are unreadable, so no config is trusted until the app sets its keys again.")
                RemoteConfigSignatureVerifier.trustingNothing()
            }
        }
    }

    /**
     * An active config that fails the signature check is dropped and the next fetch
     * forced, instead of merely being filtered at every read.
     */
    private fun enforceSignatureOnActive(event: String): Set<String> {
        // Without a verifier nothing is checked, and an empty active snapshot has nothing to
        // verify.
        val verifier = signatureVerifier ?: return emptySet()
        val current = state
        if (current.active.isEmpty) return emptySet()
        try {
            // A passing check only replaces the in-memory state; save is not called, so nothing is
            // written.
            state = current.copy(active = current.active.verified(verifier))
            return emptySet()
        } catch (cause: PushHubSignatureException) {
            // The downloaded but not yet activated copy stays: activate() re-verifies it.
            log("PushHub remote config: $event, but the active config failed the signature check and is not used; serving in-app defaults until the next fetch. ${cause.message}")
            save(current.copy(active = RemoteConfigSnapshot.EMPTY, forceNextFetch = true))
            // Compares the dropped values with an empty map, so every key that loses its remote
            // value is reported.
            return RemoteConfigJson.changedKeys(current.active.values, emptyMap())
        }
    }

    internal fun activeValuesJson(): String = RemoteConfigJson.toJsonObject(state.active.values).toString()

    /**
     * Records the refresh hint carried by a data message and, when the message asks for
     * it, fetches and activates the config.
     */
    internal suspend fun refreshFromMessage(data: Map<String, String>): Boolean {
        // The hint is recorded whether or not this message triggers a fetch.
        recordRefreshHint(PushHubDataMessages.refreshHint(data))
        if (!PushHubDataMessages.shouldFetchConfig(data, activeVersion)) return false
        // The activation result is ignored; true only means a forced fetch was attempted.
        fetchAndActivate(force = true)
        return true
    }

    private fun recordRefreshHint(hint: Long) {
        synchronized(lock) {
            val storage = storage ?: return
            // The stored hint only moves forward: with a stored hint of 5 and a known version of
            // 3, a hint of 4 is ignored and 6 is written. Nothing is recorded before attach.
            if (hint <= state.knownVersion || hint <= storage.readRefreshHint()) return
            storage.writeRefreshHint(hint)
        }
    }

    /**
     * Clears the stored refresh hint once the known version has reached it, or when
     * [answered] is the hint a fetch has just answered.
     */
    private fun settleRefreshHint(answered: Long? = null) {
        // Callers hold the lock; without storage there is nothing to clear.
        val storage = storage ?: return
        val hint = storage.readRefreshHint()
        if (hint <= 0) return
        // With a hint of 7, a known version of 7 clears it; with a known version of 6, it is
        // cleared only when answered is 7.
        if (hint <= state.knownVersion || hint == answered) storage.writeRefreshHint(0L)
    }

    private suspend fun fetchResult(force: Boolean): Result<Unit> = fetchLock.withLock {
        // Fetcher, state and generation are read together under the lock, so they belong to the
        // same configuration.
        val (fetcher, current, startedIn) = synchronized(lock) { Triple(fetcher, state, generation) }
        if (fetcher == null) {
            return@withLock Result.failure(IllegalStateException("Call PushHub.initialize or PushHub.configure first."))
        }
        val now = clock()
        val pendingRefresh = storage?.readRefreshHint() ?: 0L
        val refreshHintAheadOfActive = pendingRefresh > current.knownVersion
        // Throttling is skipped for a forced call, a forced next fetch, or a stored hint newer
        // than the known version. A throttled call returns success without downloading.
        if (!force && !current.forceNextFetch && !refreshHintAheadOfActive && isThrottled(current, now)) {
            return@withLock Result.success(Unit)
        }

        val verifier = signatureVerifier
        // The pending download's etag is only reused while it is signed by the current
        // trusted keys; otherwise the active etag is sent.
        val usablePending = current.fetched?.takeIf { verifier == null || it.isSignedFor(verifier) }
        // Sending the pending etag while its copy is still usable lets a not-modified reply keep
        // that copy.
        val etag = usablePending?.etag ?: current.active.etag

        val fetched = try {
            withContext(ioDispatcher) { fetchFromServer(fetcher, etag, this@PushHubRemoteConfig, verifier) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: PushHubSignatureException) {
            // A rejected download still answered: clear the forced fetch and the hint.
            synchronized(lock) {
                // Only the configuration this fetch started with is updated; after a re-attach the
                // rejection changes nothing.
                if (generation == startedIn) {
                    if (state.forceNextFetch) save(state.copy(forceNextFetch = false))
                    settleRefreshHint(if (refreshHintAheadOfActive) pendingRefresh else null)
                }
            }
            return@withLock Result.failure(cause)
        } catch (cause: Throwable) {
            // Network or parse failures leave the state untouched, so the throttle time is not
            // updated and the next call retries.
            return@withLock Result.failure(cause)
        }
        synchronized(lock) {
            // A concurrent PushHub.configure must not be overwritten by this fetch.
            if (generation != startedIn) {
                return@withLock Result.failure(IllegalStateException("PushHub was configured again during the fetch."))
            }
            val latest = state
            // A null result is the not-modified case; a pending copy whose etag was not sent is
            // discarded, because the reply was for the active etag.
            val finalState = if (fetched == null) {
                // Not modified: a pending download that was about to be reused is kept.
                latest.copy(
                    fetched = latest.fetched.takeIf { usablePending != null },
                    lastFetchTimeMillis = now,
                    forceNextFetch = false,
                )
            } else {
                // The raw bytes and signature are kept with the snapshot so activateResult can
                // verify it again against whatever keys are current.
                val (snapshot, raw) = fetched
                latest.copy(
                    fetched = RemoteConfigSnapshot(
                        snapshot.version,
                        snapshot.etag,
                        snapshot.values,
                        raw.bytes,
                        raw.signature,
                    ),
                    lastFetchTimeMillis = now,
                    serverMinimumFetchIntervalSeconds = snapshot.minimumFetchIntervalSeconds
                        ?: latest.serverMinimumFetchIntervalSeconds,
                    forceNextFetch = false,
                )
            }
            save(finalState)
            // A hint that was newer than the known version when the fetch began counts as answered
            // and is cleared.
            settleRefreshHint(if (refreshHintAheadOfActive) pendingRefresh else null)
        }
        Result.success(Unit)
    }

    private fun isThrottled(current: RemoteConfigState, now: Long): Boolean {
        // Never throttles before the first fetch or when the clock reads earlier than the last
        // fetch.
        if (current.lastFetchTimeMillis <= 0 || now < current.lastFetchTimeMillis) return false
        val interval = maxOf(current.serverMinimumFetchIntervalSeconds, minimumFetchIntervalSeconds)
        // The stricter interval wins: last fetch at 1,000,000 ms, server 60 s, client 30 s, now
        // 1,030,000 gives 30,000 < 60,000, so the call is throttled until 1,060,000.
        return now - current.lastFetchTimeMillis < interval * 1_000
    }

    // Write failures are ignored; the in-memory state stays current.
    private fun save(next: RemoteConfigState) {
        // Memory is updated before the write, so readers see the new state even if persisting it
        // fails.
        state = next
        runCatching {
            storage?.write(next.toJson())
        }
    }

    private fun notifyListeners(changed: Set<String>) {
        // A copy is posted, so callers cannot change the set after dispatch; iterating the
        // copy-on-write set lets listeners add or remove listeners during the callback.
        val changedKeys = changed.toSet()
        mainExecutor.execute { listeners.forEach { it.onUpdated(changedKeys) } }
    }

    private object MainThreadExecutor : Executor {
        /**
         * Lazy, so the main Looper is not looked up until something is first posted.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}

package com.torvazo.pushhub

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The public SDK entry point. */
object PushHub {
    const val VERSION = "0.1.0-beta.7"

    private lateinit var context: Context
    @Volatile
    private var sdkConfig: PushHubConfig? = null
    internal lateinit var store: SecureStore
    internal lateinit var api: PushHubApi
    internal lateinit var coordinator: PushHubInstallationCoordinator
    // App-lifetime scope for work that outlives its caller.
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val configureLock = Any()

    // True once the app called configure itself; false when the SDK was set up
    // for background work from bundled or persisted configuration.
    @Volatile
    private var configuredByApp = false

    /** Creates the secure store; tests can replace it. */
    internal var storeFactory: (Context) -> SecureStore = SecureStore.Companion::create

    val isConfigured: Boolean get() = sdkConfig != null

    // `@JvmOverloads` keeps Java callers able to omit the final provider argument.
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, provider: PushHubProviderAdapter? = null) {
        configure(context, PushHubBundleConfig.load(context), provider)
    }

    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        config: PushHubConfig,
        provider: PushHubProviderAdapter? = null,
    ) = synchronized(configureLock) {
        val current = sdkConfig
        when {
            current == null -> install(context, config, provider)
            sameConnectionAs(current, config) -> {
                // Same connection: keep the live store and API. A coordinator built for background
                // work is rebuilt only when the app brings its own provider; an app-configured
                // coordinator is never replaced.
                if (!configuredByApp && provider != null) installCoordinator(provider)
            }
            // The app already configured different settings; refuse to swap them.
            configuredByApp ->
                error("PushHub is already configured with a different configuration.")
            // Replaces a configuration installed for background work.
            else -> install(context, config, provider)
        }
        // Mark the app's own setup and persist it for later background work.
        configuredByApp = true
        // Persists the config now in effect, which is the earlier one when the connection matched,
        // so later background setup reuses what is actually live.
        PushHubPersistedConfiguration.write(this.context, sdkConfig ?: config)
    }

    /**
     * True once the process can run authenticated work: the live in-memory config,
     * or one set up from the bundled `pushhub.json` or, failing that, from the
     * persisted configuration.
     */
    internal fun configureForBackgroundWork(context: Context): Boolean {
        // Fast path without the lock; the check is repeated inside the lock so two threads don't
        // both install.
        if (isConfigured) return true
        return synchronized(configureLock) {
            if (!isConfigured) {
                val appContext = context.applicationContext
                // A bundled config that fails to load is treated like a missing one, and the
                // persisted config is tried next.
                val config = runCatching { PushHubBundleConfig.load(appContext) }.getOrNull()
                    ?: PushHubPersistedConfiguration.read(appContext)
                    ?: return@synchronized false
                // No provider here, so the coordinator falls back to the Firebase adapter until
                // the app configures its own.
                install(appContext, config, provider = null)
                // Background setup isn't the app's own configure call.
                configuredByApp = false
            }
            true
        }
    }

    // Shared by configure and the background setup.
    private fun install(
        context: Context,
        config: PushHubConfig,
        provider: PushHubProviderAdapter?,
    ) {
        // Holds the application context so the object never keeps an Activity alive.
        this.context = context.applicationContext
        store = storeFactory(this.context)
        api = PushHubApi(config)
        installCoordinator(provider)
        // Set after the store, API and coordinator exist, because isConfigured reads only this
        // field and callers then use those members.
        sdkConfig = config
        // Wire the remote config to its storage and fetcher.
        PushHub.config.attach(
            SharedPreferencesRemoteConfigStorage(
                this.context,
                // Cached remote config is scoped to the app id and publishable key.
                "${config.appId}|${config.publishableKey}",
            ),
            PushHubRemoteConfigFetcher,
        )
    }

    // Falls back to the Firebase provider when the app supplies none.
    private fun installCoordinator(provider: PushHubProviderAdapter?) {
        val appContext = context
        coordinator = PushHubInstallationCoordinator(
            api = api,
            store = store,
            provider = provider ?: FirebaseProviderAdapter(appContext),
            sdkVersion = VERSION,
            deviceContext = { PushHubDeviceContext.collect(appContext) },
        )
    }

    private fun sameConnectionAs(current: PushHubConfig, other: PushHubConfig) =
        current.appId == other.appId &&
            current.publishableKey == other.publishableKey &&
            current.endpoint.trimEnd('/') == other.endpoint.trimEnd('/')

    @JvmStatic
    val config: PushHubRemoteConfig = PushHubRemoteConfig()

    @JvmStatic
    suspend fun start(deviceToken: String? = null): String = withContext(Dispatchers.IO) {
        checkConfigured()
        // Pending work is flushed only after synchronize returns, so replays use the credential it
        // just stored.
        val id = coordinator.synchronize(deviceToken)
        flushPending()
        id
    }

    @JvmStatic
    suspend fun identify(userId: String, attributes: Map<String, Any?> = emptyMap()) {
        update(JSONObject().put("userId", userId).apply {
            if (attributes.isNotEmpty()) put("metadata", traits(attributes))
        })
    }

    @JvmStatic
    suspend fun unlinkUser() = update(JSONObject().put("unlinkUser", true))

    @JvmStatic
    suspend fun setConsent(consent: PushHubConsent) {
        update(JSONObject().put("consentStatus",
            consent.name.lowercase().replaceFirstChar(Char::uppercase)))

        // Remembered locally; remote config fetches honour it.
        store.consent = consent
    }

    @JvmStatic
    suspend fun track(
        name: String,
        properties: Map<String, String> = emptyMap(),
        idempotencyKey: String = UUID.randomUUID().toString(),
    ) = withContext(Dispatchers.IO) {
        // Throws before any network call when there is no installation id or credential yet, so
        // events from before start are neither sent nor queued.
        val (id, credential) = credentialPair()

        // Queueing is only for transient transport failures. An API response from the current
        // credential is complete, whether it rejects or accepts the event.
        try {
            api.event(id, credential, name, properties, idempotencyKey)
        } catch (error: PushHubException) {
            if (!error.isRetryable) throw error
            // The queued operation keeps the same idempotency key, so a replay of a send that did
            // reach the server can be recognised as a duplicate.
            store.enqueue(
                PendingOperation(
                    idempotencyKey,
                    "/sdk/installations/$id/events",
                    JSONObject().put("name", name)
                        .put("properties", JSONObject(properties)).toString(),
                ),
            )
            scheduleRetry()
        }
    }

    @JvmStatic
    suspend fun reportReceived(payload: Map<String, String>) = receipt(payload, "received")

    @JvmStatic
    suspend fun reportOpened(payload: Map<String, String>, actionId: String? = null) =
        receipt(payload, if (actionId == null) "opened" else "action", actionId)

    @JvmStatic
    fun diagnostics(): PushHubDiagnostics {
        val currentStore = if (this::store.isInitialized) store else null
        return PushHubDiagnostics(
            configured = isConfigured,
            installationId = currentStore?.installationId,
            sdkVersion = VERSION,
            queuedOperations = currentStore?.pending()?.size ?: 0,
            consent = currentStore?.consent ?: PushHubConsent.UNKNOWN,
            bundleVersion = sdkConfig?.bundleVersion,
            provider = sdkConfig?.provider,
            environment = sdkConfig?.environment,
            state = when {
                // The order matters: a stored credential wins over any recorded error, and a
                // scheduled retry is told apart from other failures.
                !isConfigured -> PushHubInstallationState.NOT_CONFIGURED
                // A saved credential means the installation was registered even if a
                // later transport attempt left retry work in progress.
                currentStore?.installationId != null && currentStore.credential != null ->
                    PushHubInstallationState.REGISTERED
                currentStore?.lastErrorCode == "NETWORK_RETRY_SCHEDULED" ->
                    PushHubInstallationState.RETRY_SCHEDULED
                currentStore?.lastErrorCode != null ->
                    PushHubInstallationState.FAILED
                else -> PushHubInstallationState.CONFIGURED
            },
            registeredAt = currentStore?.registeredAt,
            lastTokenRefreshAt = currentStore?.lastTokenRefreshAt,
            lastTokenRefreshStatus = currentStore?.lastTokenRefreshStatus,
            lastReceivedAt = currentStore?.lastReceivedAt,
            lastOpenedAt = currentStore?.lastOpenedAt,
            failureCode = currentStore?.lastErrorCode,
        )
    }

    @JvmStatic
    suspend fun reset() = withContext(Dispatchers.IO) {
        // Nothing was ever configured in this process, so there is nothing to deactivate or clear.
        if (!this@PushHub::store.isInitialized) return@withContext
        try {
            val id = store.installationId
            val credential = store.credential
            if (id != null && credential != null) api.deactivate(id, credential)
        } finally {
            // Local state is cleared even when deactivation fails or throws; the error still
            // reaches the caller.
            store.clear()
        }
    }

    @JvmStatic
    suspend fun flushPending() = withContext(Dispatchers.IO) {
        if (!isConfigured) return@withContext
        // Replaying queued operations needs a stored credential.
        if (store.credential == null) return@withContext

        // Operations replay in stored order. A retryable failure stops the pass so later
        // operations aren't tried while the network is down; any other failure drops that
        // operation.
        for (operation in store.pending()) {
            try {
                // The credential is read again for each operation instead of once before the loop.
                val credential = checkNotNull(store.credential)
                api.replay(credential, operation)
                store.removePending(operation.id)
            } catch (error: PushHubException) {
                if (error.isRetryable) break
                store.removePending(operation.id)
            }
        }
        // Reschedules only while work remains, including after an early break.
        if (store.pending().isNotEmpty()) scheduleRetry()
    }

    // Stores a refreshed device token and schedules a background installation sync.
    @JvmStatic
    fun scheduleTokenRefresh(context: Context, token: String) {
        // A fresh app process can receive this call before the app configures
        // PushHub; fall back to the bundled configuration then.
        if (!configureForBackgroundWork(context)) PushHub.initialize(context.applicationContext)
        // The token is stored before work is scheduled so the worker finds it.
        store.pendingDeviceToken = token
        // A separate unique name keeps token syncs from sharing the KEEP slot of the
        // pending-operations work.
        scheduleRetry("pushhub-installation-sync")
    }

    internal suspend fun synchronizePending() {
        withContext(Dispatchers.IO) {
            SynchronizePendingBlock()(this)
        }
    }

    // `@JvmOverloads` generates the Java overloads matching the Kotlin defaults.
    @JvmStatic
    @JvmOverloads
    fun handleDataMessage(
        context: Context,
        data: Map<String, String>,
        channelId: String = "pushhub",
        smallIcon: Int = android.R.drawable.stat_notify_chat,
    ) {
        // Configuration refresh data messages return before the visible-notification
        // handling path runs.
        if (PushHubDataMessages.isConfigRefresh(data)) {
            // The return keeps a refresh message from also being reported as received.
            handleConfigRefreshMessage(context, data)
            return
        }

        // A message can arrive before the app configures PushHub. Set up from the
        // bundled or persisted configuration, or stop when there is none.
        if (!runCatching { configureForBackgroundWork(context) }.getOrDefault(false)) return

        PushHubDataMessages.notification(data)?.let { (title, body) ->
            // Post only when the user allows notifications.
            if (hasNotificationPermission(context)) {
                createNotificationChannel(context, channelId)
                // Open the launcher activity, carrying the message's `pushhub_` keys as extras.
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply {
                        // Only `pushhub_` keys are copied, so other message data never reaches the
                        // launched activity's extras.
                        data.forEach { (key, value) ->
                            if (key.startsWith("pushhub_")) putExtra(key, value)
                        }
                    }
                val contentIntent = launchIntent?.let {
                    PendingIntent.getActivity(
                        context,
                        data.hashCode(),
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
                NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    // null only when the process has no resolvable launch activity.
                    .apply { contentIntent?.let(::setContentIntent) }
                    .build()
                    .let { notification ->
                        runCatching {
                            NotificationManagerCompat.from(context)
                                .notify(
                                    data["pushhub_notification_id"]?.hashCode() ?: title.hashCode(),
                                    notification,
                                )
                        }
                    }
            }
        }
        // Runs in a new scope, detached from the caller, so the receipt doesn't hold up the
        // message handler; its failures are dropped.
        CoroutineScope(Dispatchers.IO).launch { runCatching { reportReceived(data) } }
    }

    internal fun handleConfigRefresh(data: Map<String, String>) {
        // The SDK's long-lived scope, so the refresh can finish after the handler returns.
        val refresh = backgroundScope.launch { RefreshFromMessageBlock(data)(this) }
        // Off the main thread, wait for the refresh to finish; on the main thread,
        // don't block.
        if (Looper.myLooper() != Looper.getMainLooper()) runBlocking { RefreshTimeoutBlock(refresh)(this) }
    }

    /**
     * Handles a config refresh message. Without a configuration in this process,
     * a refresh hint is stored instead, so the next fetch after the SDK is set up
     * picks the new config up (see
     * `SharedPreferencesRemoteConfigStorage.recordRefreshHint`).
     */
    internal fun handleConfigRefreshMessage(context: Context, data: Map<String, String>) {
        if (runCatching { configureForBackgroundWork(context) }.getOrDefault(false)) {
            handleConfigRefresh(data)
        } else {
            // Hint storage is best-effort; a failure here only loses the hint.
            runCatching {
                SharedPreferencesRemoteConfigStorage.recordRefreshHint(
                    context.applicationContext,
                    data,
                )
            }
            log("A config refresh arrived, but PushHub has no configuration in this process " +
                "(no pushhub.json, and the app hasn't called PushHub.configure on this " +
                "device since 0.1.0-beta.7); the next fetch after it does picks the new " +
                "config up.")
        }
    }

    @JvmStatic
    fun createNotificationChannel(
        context: Context,
        id: String = "pushhub",
        name: String = "Updates",
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED)

    // Asks for POST_NOTIFICATIONS on Android 13 and later.
    @JvmStatic
    fun requestNotificationPermission(activity: Activity, requestCode: Int = 7319) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
        }
    }

    // Values JSONObject can't wrap are sent as their string form.
    internal fun traits(values: Map<String, Any?>): JSONObject =
        JSONObject().also { json ->
            values.forEach {
                json.put(
                    it.key,
                    it.value?.let { value -> JSONObject.wrap(value) ?: value.toString() } ?: JSONObject.NULL,
                )
            }
        }

    internal suspend fun update(payload: JSONObject) {
        withContext(Dispatchers.IO) {
            UpdateBlock(payload)(this)
        }
    }

    private suspend fun receipt(payload: Map<String, String>, event: String, actionId: String? = null) {
        withContext(Dispatchers.IO) {
            ReceiptBlock(payload, event, actionId)(this)
        }
    }

    // Runs [operation] with the stored installation id and credential.
    internal fun <T> credentials(operation: (String, String) -> T): T {
        // The message names start because the installation id comes from it; a missing credential
        // fails without a message.
        checkConfigured()
        return operation(
            requireNotNull(store.installationId) { "Call PushHub.start first." },
            requireNotNull(store.credential),
        )
    }

    internal fun credentialPair(): Pair<String, String> {
        checkConfigured()
        return requireNotNull(store.installationId) to requireNotNull(store.credential)
    }

    internal fun scheduleRetry(name: String = "pushhub-pending-operations") {
        val work = OneTimeWorkRequestBuilder<PushHubRetryWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.KEEP,
            work,
        )
    }

    // Reports a changed device context first, best-effort, then fetches the remote config.
    internal suspend fun fetchRemoteConfig(
        etag: String?,
        timeoutMillis: Int,
    ): RemoteConfigFetchResult {
        // No remote config fetch while consent is denied.
        check(store.consent != PushHubConsent.DENIED) {
            "Data processing consent is denied, so PushHub doesn't fetch remote config. " +
                "PushHub.setConsent(PushHubConsent.GRANTED) resumes it."
        }
        val id = store.installationId
        val credential = store.credential
        // Reads the id and credential once, so the fetch uses the same pair that was checked.
        check(id != null && credential != null) { "Call PushHub.start before fetching remote config." }
        try {
            // Catches CancellationException first and rethrows it so cancellation isn't swallowed
            // by the catch-all below.
            coordinator.reportContextIfChanged()
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            // A failed context report doesn't block the fetch.
        }
        return api.fetchConfig(id, credential, etag, timeoutMillis)
    }

    internal fun checkConfigured() =
        check(isConfigured) { "Call PushHub.initialize or PushHub.configure first." }

    private fun log(message: String) {
        // Log calls can throw in local JVM tests where android.util.Log isn't backed; failures are
        // ignored.
        runCatching { Log.w("PushHub", message) }
    }

    internal fun resetForTesting() {
        // The lock stops a concurrent configure from racing the reset. Store and API fields stay
        // set; only isConfigured goes false.
        synchronized(configureLock) {
            sdkConfig = null
            configuredByApp = false
        }
        config.resetForTesting()
    }
}

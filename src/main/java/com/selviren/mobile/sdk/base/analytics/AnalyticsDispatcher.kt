/*
 * Posts analytic events as JSON over HTTP to an endpoint read from config, filtering them by a
 * level. One instance lives in the companion: getOrCreateInstance creates it and getInstance reads
 * it. updateLevel stores a level there and also applies it to the live instance. logEvent checks
 * the level and launches postPayload on the IO dispatcher, inside a scope tied to one Job, so
 * cancel stops pending posts and drops the instance. The base URL is resolved lazily on the first
 * post, reading the config as it is at that moment.
 */
package com.selviren.mobile.sdk.base.analytics

import com.google.gson.Gson
import com.selviren.mobile.sdk.base.analytics.model.AnalyticEvent
import com.selviren.mobile.sdk.base.analytics.model.AnalyticPayload
import com.selviren.mobile.sdk.base.analytics.model.EventLevel
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.logging.logWarning
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import com.selviren.mobile.sdk.util.SdkContext
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.Level
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.toUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Sends analytic events to the analytics backend.
 */
internal class AnalyticsDispatcher private constructor(val dispatchers: Dispatchers, private val client: OkHttpClient) : CoroutineScope {

    companion object {

        /**
         * Volatile so that the unsynchronized first read in getOrCreateInstance sees an instance
         * published by another thread.
         */
        @Volatile private var instance: AnalyticsDispatcher? = null

        /**
         * A master switch checked together with the level filter in logEvent; while it is true,
         * only the level decides.
         */
        private const val ENABLED: Boolean = true

        // The level new instances start with
        private var minimumLevel: Level = Level.info

        /**
         * Kept in the companion, so the session id outlives cancel and the re-creation of the
         * instance.
         */
        private var sessionId: String? = null


        fun getInstance(): AnalyticsDispatcher {
            return instance ?: throw IllegalStateException("Analytic logger needs to be initialized first")
        }

        /**
         * Stored in the companion so that instances created later start at this level, and pushed
         * to the current instance if one exists.
         */
        fun updateLevel(level: Level) {
            minimumLevel = level

            instance?.level = this.minimumLevel
        }

        /**
         * Double-checked creation: the arguments are used only when no instance exists, and later
         * calls return the existing instance, ignoring the given dispatchers and client.
         */
        internal fun getOrCreateInstance(dispatchers: Dispatchers, client: OkHttpClient = OkHttpClient.Builder().build()): AnalyticsDispatcher {
            return instance ?: synchronized(this) {
                instance ?: AnalyticsDispatcher(dispatchers, client).also { instance = it }
            }
        }

        /**
         * Reuses the stored id if one is set, otherwise generates one and stores it, so repeated
         * calls return the same value.
         */
        fun getOrCreateSessionId(): String {
            val sessionId = sessionId ?: generateUuid()

            if (AnalyticsDispatcher.sessionId == null) {
                synchronized(this) {
                    AnalyticsDispatcher.sessionId = sessionId
                }
            }

            return sessionId
        }

        fun generateUuid(): String {
            return UUID.randomUUID().toString()
        }
    }

    internal val httpUrl: HttpUrl
        get() {
            return baseUrl
        }


    private var level: Level = minimumLevel

    /**
     * Lazy, so the config is read on the first post rather than at construction. A string that
     * does not parse makes the access throw, and because Kotlin's lazy caches no failure, the next
     * access tries again.
     */
    private val baseUrl by lazy {
        resolveBaseUrl().toHttpUrlOrNull() ?: throw IllegalStateException("Unparsable base url, make sure you are working with right url")
    }

    private val job = Job()
    /**
     * Every launch is a child of job, so cancel stops pending posts, and a launch after cancel
     * runs nothing.
     */
    override val coroutineContext: CoroutineContext = job + dispatchers.ioDispatcher
    private val gson = Gson()

    /**
     * Clearing instance makes getInstance throw and lets getOrCreateInstance build a fresh
     * dispatcher.
     */
    internal fun cancel() {
        job.cancel()
        instance = null
    }

    internal fun postPayload(event: AnalyticPayload) {
        // Any failure, including an unparsable base URL or a network error, is logged here and
        // never rethrown.
        try {
            // create HTTP request to post analytics
            val urlBuilder = httpUrl.newBuilder()
            // Appends the event's segment to the base path; for example, a base ending in /v1/x
            // with segment s posts to /v1/x/s.
            urlBuilder.addPathSegment(event.pathSegment)
            val jsonPayload = gson.toJson(event.data)
            val requestBody = RequestBody.create("application/json".toMediaType(), jsonPayload)

            // The call below blocks until the response arrives, which is why logEvent runs this
            // method on the IO dispatcher.
            val clientRequest = Request.Builder()
                .post(requestBody)
                .url(urlBuilder.build())
                .build()

            // send request
            val clientResponse = client.newCall(clientRequest).execute()

            if (clientResponse.isSuccessful) {
                logDebug("Analytics Dispatcher: Submitted ${level}: ${event.pathSegment}")
            } else {
                logWarning("${event.pathSegment} + failed: ${clientResponse.code}, ${clientResponse.message}")
            }
            // Closing releases the response body and its connection for both outcomes.
            clientResponse.close()
        } catch (ex: Throwable) {
            logError("Failed to post event with exception: ${ex.message}")
        }
    }

    /**
     * Posts the event in the background if its level passes the current level.
     * @return whether the event was dispatched
     */
    internal fun logEvent(analyticBuilder: AnalyticEvent): Boolean {
        // Example: at Level.info a Debug event gives false and is not sent, while Info and Error
        // events pass; at Level.error only Error events pass.
        val shouldLog = when (this.level) {
            Level.error -> {
                analyticBuilder.level == EventLevel.Error
            }
            Level.info -> {
                analyticBuilder.level == EventLevel.Info || analyticBuilder.level == EventLevel.Error
            }
            Level.all -> {
                true
            }
            Level.off -> {
                false
            }
        }

        if (ENABLED && shouldLog) {
            // Make sure we dispatch in the background
            launch(dispatchers.ioDispatcher) {
                try {
                    // toPayload runs inside the coroutine, so its cost and any exception it throws
                    // stay off the caller's thread.
                    val analyticPayload = analyticBuilder.toPayload()
                    postPayload(analyticPayload)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // True means the post was scheduled, not that it succeeded.
            return true
        }

        return false
    }

    private fun resolveBaseUrl(): String {
        try {
            val config = ConfigManager.requireInstance().config

            // SdkContext.playground selects the configured test endpoint, otherwise the production
            // one; a missing config value falls back to a built-in URL.
            val baseUrl = if (SdkContext.playground) {
                config?.configuration?.klarnaSdk?.analytics?.testEndpointUrl?.toUrl()?.toString()
                    ?: "https://events-staging.sdk.example/v1/in-app/inappsdk-android-2.0.16"
            } else {
                config?.configuration?.klarnaSdk?.analytics?.prodEndPointUrl?.toUrl()?.toString()
                    ?: "https://events.sdk.example/v1/in-app/inappsdk-android-2.0.16"
            }

            return baseUrl
        } catch (e: Throwable) {
            // Errors while reading the config are logged here rather than thrown to baseUrl.
            logError("Failed to get base url, exception: ${e.message}")
            return ""
        }
    }
}

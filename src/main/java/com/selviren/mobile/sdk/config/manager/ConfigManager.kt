package com.selviren.mobile.sdk.config.manager

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebView
import com.google.gson.Gson
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.base.analytics.AnalyticsDispatcher
import com.selviren.mobile.sdk.base.analytics.createDebugEvent
import com.selviren.mobile.sdk.base.analytics.createErrorEvent
import com.selviren.mobile.sdk.base.analytics.logAnalyticEvent
import com.selviren.mobile.sdk.dispatchers.DispatcherProvider
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import com.selviren.mobile.sdk.logging.logWarning
import com.selviren.mobile.sdk.logging.Logger
import com.selviren.mobile.sdk.util.SdkContext
import com.selviren.mobile.sdk.core.io.configuration.ConfigFile
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.toUrlString
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Class to manage the configuration file used while the component is loaded.
 * The configuration is loaded from a persisted json file, and updated in the background.
 */
internal class ConfigManager private constructor(
    private val client: OkHttpClient,
    private val coroutinesContextProvider: Dispatchers
) : CoroutineScope {

    private val job = Job()

    /**
     * Coroutines launched by loadAll are children of this job, although nothing shown cancels it.
     */
    override val coroutineContext: CoroutineContext = coroutinesContextProvider.ioDispatcher + job

    @Volatile private var _config: ConfigFile? = null
    val config: ConfigFile?
        get() {
            // A null _config triggers a synchronous disk read on each access until a load
            // succeeds, so a missing application or an unparsable file repeats the read attempt
            // every time.
            if (_config == null) {
                loadPersistedConfig()
            }
            return _config
        }

    var initScript: String? = null
        get() {
            // Like config, a failed load leaves the field null and the next access retries reading
            // from disk.
            if (field == null) {
                loadPersistedInitScript()
            }
            return field
        }
        private set

    /**
     * Appends the SDK path suffix to the analytics endpoint paths.
     *
     * @param config Config that requires dynamic suffixes.
     */
    private fun applyAnalyticsPathSuffix(config: ConfigFile) {
        val analyticsConfig = config.configuration.klarnaSdk.analytics
        val pathSuffix = SdkContext.pathSuffix()
        if (pathSuffix.isNotEmpty()) {
            // The suffix is appended to the existing path, e.g. "/v1/events" with suffix "abc"
            // becomes "/v1/events-abc". It is applied on every parse of a freshly deserialized
            // ConfigFile, so it is appended once per load rather than accumulating.
            analyticsConfig.testEndpointUrl.path = "${analyticsConfig.testEndpointUrl.path}-$pathSuffix"
            analyticsConfig.prodEndPointUrl.path = "${analyticsConfig.prodEndPointUrl.path}-$pathSuffix"
        }
    }

    /**
     * Loads config file persisted to the application filesystem.
     * If the file is not existent, first copies it from assets into the filesystem.
     */
    private fun loadPersistedConfig() {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return
        try {
            var configFile = File(applicationContext.filesDir, configFileName)
            // On first run the bundled asset seeds the filesystem copy; later background updates
            // overwrite the filesystem copy, never the asset.
            if (!configFile.exists()) {
                copyAssetToFile(configFileName, configFileName)
                configFile = File(applicationContext.filesDir, configFileName)
            }
            try {
                // Parse failures are caught here separately from file I/O failures below, so the
                // two are reported under different analytics event names; _config stays unchanged
                // on either failure.
                val config = Gson().fromJson(configFile.readText(), ConfigFile::class.java)
                applyLogLevel(config)
                applyAnalyticsPathSuffix(config)
                // _config is assigned only after the log level and path suffix are applied, so
                // readers never see a config without them.
                _config = config
                Logger.updateFromConfigFile()
                logAnalyticEvent(this, createDebugEvent(this, "loadedPersistedConfigSuccess"))
            } catch (exception: Throwable) {
                logError(this, "Failed to parse $configFileName")
                logAnalyticEvent(
                    this,
                    createErrorEvent(
                        origin = this,
                        name = "failedToParseConfig",
                        message = "Config manager failed to parse json ${exception.message}"
                    )
                )
            }
        } catch (exception: Throwable) {
            logError(this, "Failed to read config file, exception: ${exception.message}")
            logAnalyticEvent(
                this,
                createErrorEvent(
                    origin = this,
                    name = "failedToLoadPersistedConfig",
                    message = "Config could not be loaded from persistence, exception: ${exception.message}"
                )
            )
        }
    }

    private fun loadPersistedInitScript() {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return
        try {
            var initScriptFile = File(applicationContext.filesDir, wrapperInitScriptFileName)
            if (!initScriptFile.exists()) {
                copyAssetToFile(wrapperInitScriptFileName, wrapperInitScriptFileName)
                initScriptFile = File(applicationContext.filesDir, wrapperInitScriptFileName)
            }
            initScript = initScriptFile.readText()
            logAnalyticEvent(this, createDebugEvent(this, "loadedPersistedInitScriptSuccess"))
        } catch (exception: Throwable) {
            logError(this, "Failed to read init script, exception: ${exception.message}")
            logAnalyticEvent(
                this,
                createErrorEvent(
                    origin = this,
                    name = "failedToLoadPersistedInitScript",
                    message = "Init script could not be loaded from persistence, exception: ${exception.message}"
                )
            )
        }
    }

    /**
     * Enables web contents debugging if it is set in the config file.
     * Skipped on release builds.
     */
    private fun enableWebViewDebugging() {
        // Release builds never enable WebView debugging, whatever the config says.
        if (!SdkContext.isReleaseBuild()) {
            _config?.configuration?.klarnaSdk?.debugging?.android?.makeWebViewsDebuggable?.let { debugWebView ->
                if (debugWebView) {
                    logDebug(this, "Enabling WebView contents debugging.")
                    try {
                        WebView.setWebContentsDebuggingEnabled(debugWebView)
                    } catch (exception: Throwable) {
                        logError(this, "Failed to set web contents debugging enabled, exception: ${exception.message}")
                    }
                }
            }
        }
    }

    /**
     * Loads the persisted config and init script, and runs background jobs
     * to update them if newer versions are available online.
     */
    fun loadAll() {
        // Load persisted config file.
        loadPersistedConfig()
        // Load init script
        loadPersistedInitScript()
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext
        if (applicationContext != null) {
            // Launch background job to check for config updates.
            launch(coroutinesContextProvider.ioDispatcher) {
                try {
                    val configPreconditionsFile = File(applicationContext.filesDir, configPreconditionsFileName)
                    // A missing preconditions file means no conditional request was ever made, so
                    // both the bundled config and its preconditions are restored together to keep
                    // the pair consistent.
                    if (!configPreconditionsFile.exists()) {
                        // Copy config preconditions if not exists.
                        copyDefaultConfigFiles()
                    }
                    var configPreconditions: JSONObject? = null
                    try {
                        // readPreconditions catches its own errors and returns null, so this catch
                        // only runs for exceptions escaping it; a null result leads to an
                        // unconditional fetch.
                        configPreconditions = readPreconditions(configPreconditionsFile)
                    } catch (exception: Throwable) {
                        // Try to read text of failed file.
                        val failedJsonText = try {
                            configPreconditionsFile.readText()
                        } catch (exception: Throwable) {
                            logWarning(this, "Failed to read text from preconditions file")
                            "not-available"
                        }
                        // Log exception.
                        val message =
                            "Failed to read config preconditions file from file system. ${exception.message}. " +
                                "Contents: $failedJsonText"
                        logWarning(this, message)
                        logAnalyticEvent(
                            this,
                            createErrorEvent(
                                this,
                                "failedToReadConfigPreconditionsFile",
                                message
                            )
                        )
                        try {
                            // Try to read preconditions from asset instead.
                            configPreconditions = readAssetJson(configPreconditionsFileName)
                        } catch (exception: Throwable) {
                            // Log exception.
                            val message =
                                "Failed to read config preconditions file from assets. " +
                                    "${exception.message}."
                            logWarning(this, message)
                            logAnalyticEvent(
                                this,
                                createErrorEvent(
                                    this,
                                    "failedToReadConfigPreconditionsAsset",
                                    message
                                )
                            )
                        }
                    }
                    // Fetch config.
                    val configHttpResponse = fetchConfig(configPreconditions)
                    // Handle and save response.
                    handleConfigResponse(configHttpResponse)
                } catch (exception: Throwable) {
                    logError(this, "Failed to update config, exception: ${exception.message}")
                }
            }

            // Launch background job to check for init script update.
            launch(coroutinesContextProvider.ioDispatcher) {
                try {
                    val initPreconditionsFile = File(applicationContext.filesDir, initPreconditionsFileName)
                    // Restores the bundled init script together with its preconditions so the
                    // If-Modified-Since date matches the file on disk.
                    if (!initPreconditionsFile.exists()) {
                        // Copy init script preconditions if not exists.
                        copyDefaultInitScriptFiles()
                    }
                    var initPreconditions: JSONObject? = null
                    try {
                        initPreconditions = readPreconditions(initPreconditionsFile)
                    } catch (exception: Throwable) {
                        // Try to read text of failed file.
                        val failedJsonText = try {
                            initPreconditionsFile.readText()
                        } catch (exception: Throwable) {
                            logWarning(this, "Failed to read text from preconditions file")
                            "not-available"
                        }
                        // Log exception.
                        val message =
                            "Failed to read init script preconditions file from file system. ${exception.message}. " +
                                "Contents: $failedJsonText"
                        logWarning(this, message)
                        logAnalyticEvent(
                            this,
                            createErrorEvent(
                                this,
                                "failedToReadInitScriptPreconditionsFile",
                                message
                            )
                        )
                        try {
                            // Try to read preconditions from asset instead.
                            initPreconditions = readAssetJson(initPreconditionsFileName)
                        } catch (exception: Throwable) {
                            // Log exception.
                            val message =
                                "Failed to read init script preconditions file from assets. " +
                                    "${exception.message}."
                            logWarning(this, message)
                            logAnalyticEvent(
                                this,
                                createErrorEvent(
                                    this,
                                    "failedToReadInitScriptPreconditionsAsset",
                                    message
                                )
                            )
                        }
                    }
                    // Fetch init script.
                    val initHttpResponse = fetchInitScript(initPreconditions)
                    // Handle and save response.
                    handleInitScriptResponse(initHttpResponse)
                } catch (exception: Throwable) {
                    logError(this, "Failed to update init script, exception: ${exception.message}")
                }
            }
        }

        // Enable WebView debugging if enabled in config.
        enableWebViewDebugging()
    }

    /**
     * Sets current config to null to trigger loading again on next access.
     */
    fun clearConfig() {
        // The next read of config reparses the persisted file, picking up anything written since.
        _config = null
    }

    private fun applyLogLevel(config: ConfigFile) {
        config.configuration.klarnaSdk.analytics.level?.let {
            AnalyticsDispatcher.updateLevel(it)
        }
    }

    /**
     * Writes downloaded script to disk and updates preconditions file (if needed).
     *
     * @param assetText Content of asset to be written to disk.
     * @param lastModified Date/time the asset was last modified on the server. Optional
     *
     * @return True if successful, false otherwise.
     */
    private fun writeInitScript(assetText: String?, lastModified: String?): Boolean {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return false
        try {
            // A blank body is rejected so an empty response never overwrites the cached script.
            if (assetText.isNullOrBlank()) return false
            File(applicationContext.filesDir, wrapperInitScriptFileName).writeText(assetText)

            // With no Last-Modified header only the script is rewritten; the existing
            // preconditions file keeps its previous value.
            if (lastModified.isNullOrBlank()) {
                logDebug(this, "Wrapper init script updated to newest version.")
            } else {
                // The preconditions file is a one-key JSON object, e.g. {"Last-Modified":"<header
                // value>"}, which readPreconditions later parses to build the next conditional
                // request. The value is inserted unescaped, so a header containing a quote would
                // produce unparsable JSON and fall back to the asset preconditions.
                val preconditionsContents = """{"$lastModifiedHeader":"$lastModified"}"""
                File(applicationContext.filesDir, initPreconditionsFileName).writeText(preconditionsContents)
                logDebug(this, "Wrapper init script updated to version: $preconditionsContents")
            }
            logAnalyticEvent(this, createDebugEvent(this, "updateConfigSuccess"))
            // Reload the saved file.
            loadPersistedInitScript()
            return true
        } catch (exception: Throwable) {
            logError(this, "Failed to update wrapper init script, exception: ${exception.message}")
            logAnalyticEvent(
                this,
                createErrorEvent(
                    origin = this,
                    name = "failedToUpdateInitScript",
                    message = "Failed to update init script file, exception: ${exception.message}"
                )
            )
        }
        return false
    }

    /**
     * Copies the config preconditions and config assets to filesystem.
     */
    fun copyDefaultConfigFiles() {
        copyAssetToFile(configFileName, configFileName)
        copyAssetToFile(configPreconditionsFileName, configPreconditionsFileName)
    }

    /**
     * Copies a specific asset from the application bundle to the filesystem.
     *
     * @param assetName Name of the file within the assets folder.
     * @param fileName Name to save the file as in the filesystem.
     */
    private fun copyAssetToFile(assetName: String, fileName: String) {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return
        try {
            // The target is deleted first so a failed asset open leaves no stale file, and the
            // next exists() check triggers another copy attempt.
            applicationContext.deleteFile(fileName)
            applicationContext.assets.open(assetName, AssetManager.ACCESS_UNKNOWN).use { input ->
                applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                    // Both streams are closed, also when the copy fails.
                    input.copyTo(it)
                }
            }
        } catch (exception: Throwable) {
            logError(this, "Failed to copy from assets, exception: ${exception.message}")
        }
    }

    /*
     * Fetches the init script from the configured init script url, or from the default url.
     */
    internal fun fetchInitScript(jsonObject: JSONObject?): Response? {
        // Create request. Uses preconditions if present.
        val url = _config?.configuration?.klarnaSdk?.initialization?.initScriptUrl?.toUrlString()
            ?: "https://x.klarnacdn.net/mobile-sdk/wrapper-init-script/v0/script/v1/WrapperInitScript.js"
        return Request.Builder()
            .url(url)
            .get().apply { jsonObject?.let { header(ifModifiedSinceHeader, it.getString(lastModifiedHeader)) } }
            .build().executeRequest(wrapperInitScriptFileName)
    }

    /*
     * Copies the init script preconditions and init script assets to filesystem.
     */
    internal fun copyDefaultInitScriptFiles() {
        copyAssetToFile(wrapperInitScriptFileName, wrapperInitScriptFileName)
        copyAssetToFile(initPreconditionsFileName, initPreconditionsFileName)
    }

    /*
     * Fetches the config file from the file server.
     */
    internal fun fetchConfig(jsonObject: JSONObject?): Response? {
        // Create request. Uses preconditions if present.
        return Request.Builder()
            .url("https://x.klarnacdn.net/mobile-sdk/sdk-client-configuration/v0/configuration/v1/config.json")
            .get().apply { jsonObject?.let { header(ifModifiedSinceHeader, it.getString(lastModifiedHeader)) } }
            .build().executeRequest(configFileName)
    }

    /*
     * Handles the response from fetching the init script.
     * Writes response to file and updates preconditions file.
     */
    internal fun handleInitScriptResponse(response: Response?): Boolean {
        if (response?.isSuccessful == true) {
            logAnalyticEvent(this, createDebugEvent(this, "fetchInitScriptSuccess"))
        }
        // Update file if successful with HTTP code 200 (OK).
        when (response?.code) {
            // Only a 200 replaces the cached script; a 304 means the If-Modified-Since
            // precondition matched, and every other code or a null response leaves the persisted
            // copy untouched and returns false.
            200 -> return writeInitScript(response.body?.string(), response.header(lastModifiedHeader))
            304 -> logDebug(this, "Wrapper init script already up to date")
        }
        response?.close()
        return false
    }

    /*
     * Handles the response from fetching the config file.
     * Writes response to file and updates preconditions file.
     */
    internal fun handleConfigResponse(response: Response?): Boolean {
        if (response?.isSuccessful == true) {
            logAnalyticEvent(this, createDebugEvent(this, "fetchConfigSuccess"))
        }
        // Update file if successful with HTTP code 200 (OK).
        when (response?.code) {
            // Only a 200 replaces the cached config; a 304 means the stored Last-Modified still
            // matches the server, and any other code or a null response keeps the persisted file
            // and returns false.
            200 -> return saveConfig(response.body?.string(), response.header(lastModifiedHeader))
            304 -> logDebug(this, "Config already up to date")
        }
        response?.close()
        return false
    }

    /**
     * Writes downloaded config to disk and updates config preconditions file (if needed).
     *
     * @param assetText Content of asset to be written to disk.
     * @param lastModified Date/time the asset was last modified on the server. Optional
     *
     * @return True if successful, false otherwise.
     */
    fun saveConfig(assetText: String?, lastModified: String?): Boolean {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return false
        try {
            // A blank body is rejected before writing so an empty response never replaces a valid
            // persisted config.
            if (assetText.isNullOrBlank()) return false
            File(applicationContext.filesDir, configFileName).writeText(assetText)

            if (lastModified.isNullOrEmpty()) {
                logDebug(this, "Config updated to newest version.")
            } else {
                // Same one-key JSON shape as the init script preconditions; when the response has
                // no Last-Modified the old preconditions file is left as is, so the next request
                // reuses the older date.
                val preconditionsContents = """{"$lastModifiedHeader":"$lastModified"}"""
                File(applicationContext.filesDir, configPreconditionsFileName).writeText(preconditionsContents)
                logDebug(this, "Config updated to version: $preconditionsContents")
            }
            logAnalyticEvent(this, createDebugEvent(this, "updateConfigSuccess"))
            // Reload the saved file.
            loadPersistedConfig()
            return true
        } catch (exception: Throwable) {
            logError(this, "Failed to update config file, exception: ${exception.message}")
            logAnalyticEvent(
                this,
                createErrorEvent(
                    origin = this,
                    name = "failedToUpdateConfig",
                    message = "Failed to update config file, exception: ${exception.message}"
                )
            )
        }
        return false
    }

    /**
     * Reads the preconditions file and turns the content into a JSON object
     */
    internal fun readPreconditions(file: File): JSONObject? {
        var configPreconditions: JSONObject? = null
        try {
            val preconditionsJsonText = file.readText()
            configPreconditions = JSONObject(preconditionsJsonText)
        } catch (exception: Throwable) {
            logError(this, "Failed to read config preconditions file")
        }
        return configPreconditions
    }

    /**
     * Reads a json asset file and turns it into an object.
     */
    internal fun readAssetJson(fileName: String): JSONObject? {
        val applicationContext = KlarnaMobileSDKCommon.application?.applicationContext ?: return null
        // Unlike readPreconditions, this throws on a missing asset or bad JSON; callers rely on
        // that to log the asset-fallback failure.
        val preconditionsJsonText = applicationContext.assets.open(fileName, AssetManager.ACCESS_UNKNOWN)
            .bufferedReader().use { it.readText() }
        return JSONObject(preconditionsJsonText)
    }

    /**
     * Executes OkHttp request and logs potential errors
     *
     */
    private fun Request.executeRequest(requestName: String): Response? {
        var response: Response? = null
        try {
            // Network IOExceptions are reported with an event name chosen by requestName; any
            // other throwable is only logged locally. Either way null is returned, which the
            // response handlers treat as nothing to update.
            response = client.newCall(this).execute()
        } catch (exception: IOException) {
            if (requestName == configFileName) {
                logError(this@ConfigManager, "Failed to load config: ${exception.message}")
                logAnalyticEvent(
                    this@ConfigManager,
                    createErrorEvent(
                        origin = this@ConfigManager,
                        name = "failedToFetchConfig",
                        message = "Failed to fetch config, message: ${exception.message}"
                    )
                )
            } else if (requestName == wrapperInitScriptFileName) {
                logError(this@ConfigManager, "Failed to load Wrapper init script: ${exception.message}")
                logAnalyticEvent(
                    this@ConfigManager,
                    createErrorEvent(
                        origin = this@ConfigManager,
                        name = "failedToFetchInitScript",
                        message = "Failed to fetch wrapper init script, message: ${exception.message}"
                    )
                )
            }
        } catch (exception: Throwable) {
            logError(this@ConfigManager, "Failed to make call, exception: ${exception.message}")
        }
        return response
    }

    companion object {
        private var instance: ConfigManager? = null

        fun setInstance(configManager: ConfigManager?) {
            instance = configManager
        }

        fun getInstance(): ConfigManager? {
            return instance
        }

        /**
         * Throws when initialize has not run or setInstance(null) cleared the instance.
         */
        fun requireInstance(): ConfigManager {
            return getInstance() ?: throw IllegalStateException("Initialize config manager before accessing it")
        }

        fun initialize(
            client: OkHttpClient,
            coroutinesContextProvider: Dispatchers = DispatcherProvider()
        ) {
            // The first initialization wins; later calls with a different client are ignored with
            // only a warning, so the singleton keeps its original OkHttpClient and dispatchers.
            if (ConfigManager.getInstance() == null) {
                setInstance(ConfigManager(client, coroutinesContextProvider))
            } else {
                logWarning(this, "Tried to initialize config manager twice")
            }
        }

        const val configFileName = "config.json"
        const val configPreconditionsFileName = "config.preconditions"
        const val lastModifiedHeader = "Last-Modified"
        const val ifModifiedSinceHeader = "If-Modified-Since"
        const val initPreconditionsFileName = "init.preconditions"
        const val wrapperInitScriptFileName = "WrapperInitScript.js"
    }
}

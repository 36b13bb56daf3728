package com.selviren.mobile.sdk.base.manager

import android.content.Context
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.config.manager.ConfigManager.Companion.ifModifiedSinceHeader
import com.selviren.mobile.sdk.config.manager.ConfigManager.Companion.lastModifiedHeader
import com.selviren.mobile.sdk.core.io.configuration.sdk.endpoints.toUrl
import com.selviren.mobile.sdk.dispatchers.Dispatchers
import com.selviren.mobile.sdk.logging.logDebug
import com.selviren.mobile.sdk.logging.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Keeps the wrapper page that the payment view's web view loads. The bundled page is copied into
 * the app's files on first use; updateAssets fetches the config's wrapper-snippet-url in the
 * background with If-Modified-Since, saves a 200 answer with its Last-Modified and keeps the file
 * on 304, as the config manager does with its files.
 */
internal class AssetsController(
    dispatchers: Dispatchers,
    private val context: Context,
    private val client: OkHttpClient
) : CoroutineScope {

    /**
     * A plain Job, so an uncaught failure in a launch would cancel this scope for every later one.
     * updateAssets catches every Throwable, so that never happens here.
     */
    override val coroutineContext: CoroutineContext = dispatchers.ioDispatcher + Job()

    fun updateAssets() = launch {
        try {
            // With no config or no wrapper url, nothing is fetched and nothing is logged.
            val url = ConfigManager.getInstance()?.config?.configuration?.klarnaSdk?.payments?.wrapperSnippetUrl?.toUrl()
                ?: return@launch
            val preconditionsFile = File(context.filesDir, wrapperPreconditionsFileName)
            // optString gives "" when the key is missing, and an empty value sends no
            // If-Modified-Since. A preconditions file that isn't JSON throws, and the update is
            // logged as failed.
            val lastModified = if (preconditionsFile.exists()) JSONObject(preconditionsFile.readText()).optString(lastModifiedHeader) else ""
            val request = Request.Builder().url(url).get()
                .apply { if (lastModified.isNotEmpty()) header(ifModifiedSinceHeader, lastModified) }
                .build()
            // execute blocks, which is why this runs on the io dispatcher. use closes the response
            // on every path.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                when {
                    response.code == 304 -> logDebug(this@AssetsController, "Wrapper already up to date")
                    // A 200 with a blank body falls to the error branch, and the saved wrapper is
                    // kept.
                    response.code == 200 && !body.isNullOrBlank() -> {
                        File(context.filesDir, wrapperFileName).writeText(body)
                        // Without Last-Modified, the preconditions file keeps its earlier value
                        // while the wrapper is replaced.
                        response.header(lastModifiedHeader)?.let {
                            preconditionsFile.writeText(JSONObject().put(lastModifiedHeader, it).toString())
                        }
                        logDebug(this@AssetsController, "Wrapper updated")
                    }
                    else -> logError(this@AssetsController, "Failed to update wrapper, response code ${response.code}")
                }
            }
        } catch (exception: Throwable) {
            logError(this@AssetsController, "Failed to update wrapper, exception: ${exception.message}")
        }
    }

    companion object {
        const val wrapperFileName = "PaymentsWrapper.html"
        private const val wrapperPreconditionsFileName = "wrapper.preconditions"

        /**
         * The path of the wrapper page in the app's files, copied there from the assets on first
         * use; null if it can't be.
         */
        fun getWrapperPath(context: Context): String? {
            val file = File(context.filesDir, wrapperFileName)
            try {
                // Copied only when missing, so a wrapper saved by updateAssets is never replaced
                // by the bundled one.
                if (!file.exists()) {
                    context.assets.open(wrapperFileName).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            } catch (exception: Throwable) {
                logError(this, "Failed to copy wrapper from assets, exception: ${exception.message}")
                return null
            }
            return file.absolutePath
        }
    }
}

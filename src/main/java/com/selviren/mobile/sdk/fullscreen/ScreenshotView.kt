/*
 * Shows a still bitmap capture of another view in its place; ComponentState loads one from the
 * WebView before the WebView moves into the dialog, and clears it by passing null.
 */
package com.selviren.mobile.sdk.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.selviren.mobile.sdk.logging.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class ScreenshotView(context: Context) : ImageView(context) {

    init {
        scaleType = ScaleType.FIT_START
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Creates a screenshot and sets it to be the ImageView bitmap.
     * Clears the bitmap when the view is null.
     *
     * @param view The view to be snapshotted.
     */
    fun loadScreenshot(view: View?) {
        if (view == null) {
            setImageBitmap(null)
            return
        }
        // The capture runs later on the main thread, so the image appears only after
        // loadScreenshot has returned.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // This throws if the view has zero width or height, such as before layout, and the
                // catch only logs it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                launch(Dispatchers.Main) {
                    setImageBitmap(bitmap)
                    scrollY = view.scrollY
                }
            } catch (e: Throwable) {
                logError(this, "Failed to create and draw screenshot, exception: ${e.message}")
            }
        }
    }
}

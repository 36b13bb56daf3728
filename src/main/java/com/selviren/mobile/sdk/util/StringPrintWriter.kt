/*
 * A PrintWriter over an in-memory StringWriter; getContents flushes, then returns everything
 * written so far.
 */
package com.selviren.mobile.sdk.util

import java.io.PrintWriter
import java.io.StringWriter

internal class StringPrintWriter(initialCapacity: Int) : PrintWriter(StringWriter(initialCapacity)) {
    fun getContents(): String {
        flush()
        return (this.out as StringWriter).toString()
    }
}

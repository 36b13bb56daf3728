/*
 * Internal helpers that store a Pair into a mutable map and copy a collection into a JSONArray.
 */
package com.selviren.mobile.sdk.util

import org.json.JSONArray

internal fun <KEY, VALUE> MutableMap<KEY, VALUE>.put(pair: Pair<KEY, VALUE>) {
    this[pair.first] = pair.second
}

internal fun <T> Collection<T>.toJsonArray(): JSONArray {
    val array = JSONArray()

    forEach { item ->
        array.put(item)
    }

    return array
}

/*
 * Names a text entry and pairs it with its Localization list and its placeholder strings; Gson
 * fills both lists as ArrayLists.
 */
package com.selviren.mobile.sdk.core.io.configuration.sdk

import com.google.gson.annotations.SerializedName

internal data class TextItem(
    @SerializedName("name")
    val name: String,

    @SerializedName("localizations")
    val localizations: ArrayList<Localization>,

    @SerializedName("placeholders")
    val placeholders: ArrayList<String>
)

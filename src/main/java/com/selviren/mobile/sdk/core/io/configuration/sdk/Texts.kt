package com.selviren.mobile.sdk.core.io.configuration.sdk

/**
 * The texts of the config file, each a named [TextItem] with its localizations.
 */
internal typealias Texts = List<TextItem>

package com.selviren.mobile.sdk.core.io.configuration

import com.selviren.mobile.sdk.core.io.configuration.sdk.TextItem

internal class ConfigFileHelper {

    companion object {

        /**
         * Read text object in config file with given name and returns it. If it's not found returns null.
         */
        fun readTextObject(configFile: ConfigFile?, name: String): TextItem? {
            configFile?.configuration?.klarnaSdk?.texts?.let {
                // If two text items share a name, the first match wins.
                return configFile.configuration.klarnaSdk.texts.firstOrNull { it.name == name }
            }

            return null
        }

        /**
         * Tries to read localisation from text object with given locale and returns it.
         * If no localisation with given locale is found, try to read and return localisation with default locale.
         */
        fun readLocalizationValue(textItem: TextItem?, locale: String? = "default"): String? {
            if (textItem == null) {
                return null
            }

            val selectedLocalization = textItem.localizations.find { it.locale == locale }
            // An entry that matches but has a null value falls through to "default". For example,
            // locale "sv" with no "sv" value returns the "default" value. A null locale matches
            // only entries whose locale is null.
            if (selectedLocalization?.value != null) {
                return selectedLocalization.value
            }

            return textItem.localizations.find { it.locale == "default" }?.value
        }

        /**
         * If card scanning is enabled for this user.
         */
        fun isCardScanningEnabled(configFile: ConfigFile?): Boolean {
            // A missing part anywhere on the path counts as disabled.
            return configFile?.configuration?.klarnaSdk?.features?.cardScanning?.enabled
                ?: false
        }
    }
}

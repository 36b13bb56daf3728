package com.selviren.mobile.sdk.payload

/**
 * Payload describing an error.
 * @param errorName The class name of the error.
 * @param message A short description of the error.
 * @param isHandled Set to true if the error is handled.
 * @param isFatal Set to true if the error is fatal (otherwise potentially recoverable).
 * @param isPublic Set to true if the error generated in public facing code (user error).
 */
internal data class ErrorPayload(
    val errorName: String?,
    val message: String?,
    val isHandled: Boolean?,
    val isFatal: Boolean?,
    val isPublic: Boolean?
) : Payload {

    /**
     * This type string marks error entries; consumers key on this exact value.
     */
    override val name: String = "error"

    /**
     * Each flag is sent as "true" or "false" text; an unset flag stays null but its key remains in
     * the map.
     */
    override fun asMap(): Map<String, String?> = mutableMapOf(
        "name" to errorName,
        "message" to message,
        "isHandled" to isHandled?.toString(),
        "isFatal" to isFatal?.toString(),
        "isPublic" to isPublic?.toString()
    )

    companion object Factory {
        /**
         * Factory for [ErrorPayload].
         * @param name The class name of the error.
         * @param message A short description of the error.
         * @param isHandled Set to true if the error is handled.
         * @param isFatal Set to true if the error is fatal (otherwise potentially recoverable).
         * @param isPublic Set to true if the error generated in public facing code (user error).
         */
        fun create(
            name: String?,
            message: String?,
            isHandled: Boolean? = null,
            isFatal: Boolean? = null,
            isPublic: Boolean? = null
        ): ErrorPayload = ErrorPayload(
            errorName = name,
            message = message,
            isHandled = isHandled,
            isFatal = isFatal,
            isPublic = isPublic
        )
    }
}

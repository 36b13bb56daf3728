package com.selviren.mobile.sdk.constants

/**
 * All communication MessageKeys stored in the same place
 */
@Suppress("PropertyName")
internal object MessageKeys {

    /**
     * A string containing the absolute URL to the resource that's being requested.
     */
    private var URI = "uri"
    /**
     * Each value is the literal key in the message maps exchanged with the web side, so renaming a
     * string breaks matching on both ends. The backing vars are private and never reassigned here,
     * so the getters always return these literals.
     */
    val uri: String get() = URI

    /**
     * Kept as a separate key from uri. Messages that use one name are not found under the other.
     */
    private var URL = "url"
    val url: String get() = URL

    /**
     * A string containing the JSON values requested.
     */
    private var VALUE = "value"
    val value: String get() = VALUE

    /**
     * A string containing the protocol version.
     */
    private var VERSION = "version"
    val version: String get() = VERSION

    /**
     * A string defining which platform you're running on.
     */
    private var PLATFORM = "platform"
    val platform: String get() = PLATFORM

    /**
     * A string containing the HTML Code Snippet of the message.
     */
    private var SNIPPET = "snippet"
    val snippet: String get() = SNIPPET

    /**
     * The name of the app.
     */
    private var APP_NAME = "appName"
    val appName: String get() = APP_NAME

    /**
     * The version of the installed app.
     */
    private var APP_VERSION = "appVersion"
    val appVersion: String get() = APP_VERSION

    /**
     * Contains all relevant URL data
     */
    private var URL_DATA = "url_data"
    /**
     * Uses snake_case, unlike most keys here, so it cannot be derived from the property name.
     */
    val urlData: String get() = URL_DATA

    /**
     * Read through the blacklist getter like every other key, so callers never see the backing
     * field.
     */
    private var BLACKLIST = "blacklist"
    val blacklist: String get() = BLACKLIST

    /**
     * An optional URL to redirect to.
     */
    private var RETURN_URL = "returnURL"
    val returnUrl: String get() = RETURN_URL

    private var EXTERNAL = "external"
    val external: String get() = EXTERNAL

    /**
     * Used to identify the type of message being sent.
     */
    private var ACTION = "action"
    val action: String get() = ACTION

    /**
     * Arguments included in the message.
     */
    private var ARGS = "args"
    val args: String get() = ARGS

    /**
     * The HTML content you want to display.
     */
    private var BODY = "body"
    val body: String get() = BODY

    /**
     * The base URL used for path resolution.
     */
    private var BASE_URL = "baseUrl"
    val baseUrl: String get() = BASE_URL

    /**
     * A human-readable comment.
     */
    private var COMMENT = "comment"
    val comment: String get() = COMMENT

    /**
     * A URL for further information.
     */
    private var COMMENT_URL = "commentUrl"
    val commentUrl: String get() = COMMENT_URL

    /**
     * The two cookie keys differ in spelling style ("cookies" vs "cookie_data"), and both must
     * match the peer exactly.
     */
    private var COOKIES = "cookies"
    val cookies: String get() = COOKIES
    private var COOKIE_DATA = "cookie_data"
    val cookieData: String get() = COOKIE_DATA

    private var CLIENT = "client"
    val client: String get() = CLIENT

    /**
     * A string containing the sdk version.
     */
    private var CLIENT_VERSION = "clientVersion"
    val clientVersion: String get() = CLIENT_VERSION

    /**
     * Extra data connected to the message type if needed.
     */
    private var DATA = "data"
    val data: String get() = DATA

    /**
     * The domain to be matched against.
     */
    private var DOMAIN = "domain"
    val domain: String get() = DOMAIN

    private var EVENT = "event"
    val event: String get() = EVENT

    /**
     * A map of request headers to be added to the request.
     */
    private var HEADERS = "headers"
    val headers: String get() = HEADERS
    private var ID = "id"
    val id: String get() = ID

    /**
     * Used to identify the type of message being sent.
     */
    private var TYPE = "type"
    val type: String get() = TYPE

    /**
     * The maximum age of the cookie, specified in seconds.
     */
    private var MAX_AGE = "maxAge"
    val maxAge: String get() = MAX_AGE
    private var NAME = "name"
    val name: String get() = NAME

    /**
     * The path to match against.
     */
    private var PATH = "path"
    val path: String get() = PATH

    /**
     * The ports the client should try to connect to.
     */
    private var PORT_LIST = "portList"
    val portList: String get() = PORT_LIST

    /**
     * A string containing the absolute URL to the resource that's being requested.
     */
    private var REQUESTING_URL = "requestingURL"
    val requestingUrl: String get() = REQUESTING_URL
    private var SECURE = "secure"
    val secure: String get() = SECURE

    /**
     * A string containing the session identifier.
     */
    private var SESSION_ID = "sessionId"
    val sessionId: String get() = SESSION_ID

    /**
     * A string containing the status of the request.
     */
    private var STATUS = "status"
    val status: String get() = STATUS

    /**
     * Snake_case, like url_data and cookie_data.
     */
    private var STORAGE_SET = "storage_set"
    val storageSet: String get() = STORAGE_SET

    /**
     * Mutable only inside this object. No shown code reassigns it.
     */
    private var NULL_VALUE = "null"
    val nullValue: String get() = NULL_VALUE
}

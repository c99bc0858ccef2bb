package unnamed

/** The stored device: the access token that the service gave it. */
class PairingToken(@JvmField val token: String) {
    /** The base address of this device's own API. */
    fun apiBase(): String = ApiClient.baseUrl() + "/s/" + token

    /**
     * Equality and hash follow the token text alone, so a token read again from the store equals
     * the one already held.
     */
    override fun equals(other: Any?): Boolean = other is PairingToken && other.token == token

    /**
     * Kept in step with equals, so tokens can serve as map or set keys.
     */
    override fun hashCode(): Int = token.hashCode()
}

/** A pairing started with the bot: the code to show, the bot link and its lifetime in seconds. */
class PairingCode(@JvmField val expiresIn: Int, @JvmField val code: String, @JvmField val botUrl: String)

/** A published app release (`latest.json`). */
class UpdateInfo(
    @JvmField val version: String,
    @JvmField val build: Int,
    @JvmField val url: String,
    @JvmField val sha256: String
)

/** A status fetched by loadConfig; [changed] when a new config was downloaded and stored. */
class ConfigResult(@JvmField val info: AccountStatus, @JvmField val changed: Boolean)

/** One "key = value" line of a tunnel config. */
class ConfigEntry(@JvmField val key: String, @JvmField val value: String)

class ConfigFormatException(message: String) : Exception(message)

/** The service answered 404: the link or key is no longer valid. */
class LinkExpiredException(message: String) : java.io.IOException(message)

class UpdateException(message: String) : Exception(message)

package unnamed

import java.net.SocketException
import java.util.Locale
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object UiHelpers {
    /**
     * 43 characters of this alphabet carry 32 bytes, since 43 × 6 = 258 bits covers 256.
     */
    private val KEY = Regex("[A-Za-z0-9_-]{43}")

    /**
     * An access key (43 characters of base64url) or a link that ends in one: the device it gives,
     * or a Results.Failure that says what is wrong.
     */
    @JvmStatic
    fun parseAccessKey(input: String): Any {
        val text = input.trim()
        // The key alphabet has no '/', so any slash means the text is a link, not a key.
        val link = '/' in text
        // The query, fragment, trailing slash and a .json or .conf suffix are cut off, so
        // ".../s/<key>.conf?x=1#y" gives "<key>".
        val key = if (!link) text else text.substringBefore('?').substringBefore('#').trimEnd('/')
            .substringAfterLast('/').removeSuffix(".json").removeSuffix(".conf")
        return when {
            KEY.matches(key) -> PairingToken(key)
            // A link with no key in its last segment gets its own message, apart from a mistyped
            // key.
            link -> Results.Failure(IllegalArgumentException("В ссылке нет ключа доступа. Скопируйте её из бота целиком."))
            else -> Results.Failure(IllegalArgumentException("Ключ доступа — 43 символа: латинские буквы, цифры, «-» и «_»."))
        }
    }

    /** The message to show for [e]: the service's own, or one for a missing connection. */
    @JvmStatic
    fun errorMessage(e: Throwable): String = when (e) {
        is UnknownHostException, is SocketException, is SocketTimeoutException -> "Нет связи с сервисом. Проверьте интернет."
        else -> e.message ?: "Не удалось выполнить запрос. Попробуйте ещё раз."
    }

    @JvmStatic
    fun canvas(modifier: Modifier, draw: UnaryBlock, composer: Composer, changed: Int) =
        CanvasBox.render(ModifierOps.drawWith(modifier, draw), composer, changed)
}

object Formats {
    /**
     * Russian formatting puts a comma before the decimal, as in "5,0".
     */
    @JvmField val LOCALE: Locale = Locale.forLanguageTag("ru")

    /** Bytes in gigabytes (GiB): one decimal below 10, whole above, e.g. 156793124173 gives "146". */
    @JvmStatic
    fun formatGigabytes(bytes: Long): String {
        // One GiB is 2^30 bytes, so 5 × 2^30 bytes gives "5,0".
        val gigabytes = bytes / 1073741824.0
        return if (gigabytes < 10) String.format(LOCALE, "%.1f", gigabytes) else Math.round(gigabytes).toString()
    }
}

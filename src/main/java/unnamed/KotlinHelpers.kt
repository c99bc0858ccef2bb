package unnamed

import java.io.Closeable
import java.io.Reader
import java.nio.charset.Charset

/** Names under which the app calls the Kotlin standard library's I/O helpers. */
object Closeables {
    /** Closes [closeable] after [cause], keeping [cause] as the primary exception. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (e: Throwable) {
            cause.addSuppressed(e)
        }
    }
}

object Encodings {
    @JvmField
    val DEFAULT_CHARSET: Charset = Charsets.UTF_8
}

object Streams {
    @JvmStatic
    fun readText(reader: Reader): String = reader.readText()
}

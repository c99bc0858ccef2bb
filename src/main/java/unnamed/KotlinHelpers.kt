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

/** A result value: the value itself on success, a [Failure] on failure. */
object Results {
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

object ResultChecks {
    /** Throws the exception that a failed [result] carries. */
    @JvmStatic
    fun ensureSuccess(result: Any?) {
        if (result is Results.Failure) throw result.exception
    }
}

object SuspendMarker {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

class Checks(@JvmField val kind: Int) {
    companion object {
        @JvmStatic
        fun illegalState(message: String): Nothing = throw IllegalStateException(message)

        @JvmStatic
        fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
    }
}

object Equality {
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

object Dispatching {
    @JvmField
    val io: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO
}

typealias BackgroundDispatchers = kotlinx.coroutines.Dispatchers

object CoroutineHelpers {
    /** Runs the suspend [block] (a suspend lambda of one argument) in [context]. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> switchContext(context: kotlin.coroutines.CoroutineContext, block: Any): T =
        kotlinx.coroutines.withContext(context, block as suspend kotlinx.coroutines.CoroutineScope.() -> T)
}

object Strings {
    @JvmStatic
    fun concatInt(value: Int, prefix: String, suffix: String): String = prefix + value + suffix

    @JvmStatic
    fun concat3(first: String, second: String, third: String): String = first + second + third
}

object StringExt {
    @JvmStatic
    fun isBlank(text: String): Boolean = text.isBlank()

    @JvmStatic
    fun contains(text: String, part: String, ignoreCase: Boolean): Boolean = text.contains(part, ignoreCase)

    @JvmStatic
    fun trim(text: String): CharSequence = text.trim()
}

object CollectionExt {
    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)
}

object Padding {
    @JvmStatic
    fun repeat(count: Int, text: String): String = text.repeat(count)
}

object Indent {
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()
}

package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's state holder: one current value that the screens follow. A change is handed to every
 * observer on the thread that made it.
 */
open class ObservableValue<T>(initial: T) {
    @Volatile
    private var current: T = initial
    private val observers = CopyOnWriteArrayList<Runnable>()

    var value: T
        get() = current
        set(value) {
            setValue(null, value)
        }

    /** Sets [value] if the current one equals [expected]; a null [expected] sets it unconditionally. */
    fun setValue(expected: Any?, value: T): Boolean {
        // The compare and the set happen under one lock. Observers run after it is released.
        synchronized(this) {
            if (expected != null && current != expected) return false
            // An equal value notifies no one but still counts as success.
            if (current == value) return true
            current = value
        }
        observers.forEach { it.run() }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun clear(expected: Any?): Boolean = setValue(expected, null as T)

    fun observe(observer: Runnable) {
        // The same Runnable added twice is notified only once.
        observers.addIfAbsent(observer)
    }

    fun unobserve(observer: Runnable) {
        observers.remove(observer)
    }
}

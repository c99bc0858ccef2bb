package unnamed

/** A result value: the value itself on success, a [Failure] on failure. */
object Results {
    /**
     * Being its own type is what lets a failure be told apart from any success value.
     */
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

object ResultChecks {
    /** Throws the exception that a failed [result] carries. */
    @JvmStatic
    fun ensureSuccess(result: Any?) {
        // A success value, including null, passes without effect.
        if (result is Results.Failure) throw result.exception
    }
}

class Checks(@JvmField val kind: Int)

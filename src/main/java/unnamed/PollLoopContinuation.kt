/*
 * Produces a lazy sequence from a ValueSource: each step asks nextOrNull for a value, yields it
 * through the SequenceBuilder and suspends, and it ends with Unit once the source returns null.
 * create copies the source and stores the builder in coroutineScope, and invokeBinary runs the
 * first step of such a copy. On resume, runStep reads the builder back from that field and,
 * because last still holds the non-null value yielded before, pulls the next one.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class PollLoopContinuation(
    @JvmField val source: ValueSource,
    completion: Resumable?,
) : RestrictedSuspendBlock(completion), BinaryBlock {
    @JvmField
    var last: Any? = null

    @JvmField
    var started: Boolean = false

    @JvmField
    var coroutineScope: Any? = null

    override fun runStep(row: Any?): Any? {
        val started = this.started
        val builder: SequenceBuilder
        if (started) {
            if (!started) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            val previous = last
            builder = coroutineScope as SequenceBuilder
            ResultChecks.ensureSuccess(row)
            if (previous == null) {
                return Unit
            }
        } else {
            ResultChecks.ensureSuccess(row)
            builder = coroutineScope as SequenceBuilder
        }
        val next = source.nextOrNull()
        if (next != null) {
            coroutineScope = builder
            last = next
            this.started = true
            builder.yieldValue(next, this)
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    override fun invokeBinary(scope: Any?, value: Any?): Any? {
        val builder = scope as SequenceBuilder
        return (create(value as Resumable, builder) as PollLoopContinuation).runStep(Unit)
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        val copy = PollLoopContinuation(source, completion)
        copy.coroutineScope = value
        return copy
    }
}

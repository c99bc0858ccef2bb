/*
 * Runs a suspendable loop that reads items from an EventChannel and launches one ItemTask per item
 * in the given TaskScope, handing each task the ItemHandler and both StateCells. invokeBinary uses
 * create to make a fresh copy that holds the scope, then starts it with runStep. runStep keeps the
 * cursor, the scope and a started flag in fields, so a resume after hasNextAsync suspends
 * continues the same loop. Before each launch it polls the channel once more and uses any
 * successfully polled value instead of the one just received.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CollectLoopContinuation(
    @JvmField val channel: EventChannel,
    @JvmField val matrix: ItemHandler,
    @JvmField val firstState: StateCell,
    @JvmField val secondState: StateCell,
    completion: Resumable?,
) : SuspendBlock(2, completion), BinaryBlock {
    @JvmField
    var cursor: ChannelCursor? = null

    @JvmField
    var transformFn: Boolean = false

    @JvmField
    var coroutineScope: Any? = null

    override fun invokeBinary(
        scope: Any?,
        value: Any?
    ): Any? {
        val taskScope = scope as TaskScope
        return (create(value as Resumable, taskScope) as CollectLoopContinuation).runStep(Unit)
    }

    override fun create(
        completion: Resumable?,
        value: Any?
    ): Resumable {
        val copy = CollectLoopContinuation(channel, matrix, firstState, secondState, completion)
        copy.coroutineScope = value
        return copy
    }

    override fun runStep(result: Any?): Any? {
        var value = result
        val started = transformFn
        val channel = this.channel
        val row: ChannelCursor
        val scope: TaskScope
        if (started) {
            if (!started) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            row = this.cursor as ChannelCursor
            scope = coroutineScope as TaskScope
            ResultChecks.ensureSuccess(value)
        } else {
            ResultChecks.ensureSuccess(value)
            scope = coroutineScope as TaskScope
            // First run only: the iterator is created once and stored, so every resume reuses the
            // same cursor.
            row = channel.iterator()
            coroutineScope = scope
            cursor = row
            transformFn = true
            value = row.hasNextAsync(this)
            if (value === COROUTINE_SUSPENDED) {
                return value
            }
        }
        do {
            // A false answer from hasNextAsync ends both the loop and the coroutine with Unit.
            if (!(value as Boolean)) {
                return Unit
            }
            val received = row.nextValue()
            // Prefer the most recent buffered value over the one just received.
            var latest = channel.pollResult()
            if (latest is ReceiveFailure) {
                latest = null
            }
            val item = latest ?: received
            SharedFunctions.launchIn(scope, null, ItemTask(item, matrix, firstState, secondState, null, 1.toByte()), 3)
            // Fields are saved before hasNextAsync, because a suspension returns at once and the
            // resume re-enters runStep knowing only these fields.
            coroutineScope = scope
            cursor = row
            transformFn = true
            value = row.hasNextAsync(this)
        } while (value !== COROUTINE_SUSPENDED)
        return COROUTINE_SUSPENDED
    }
}

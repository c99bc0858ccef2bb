// Stand-in (see README, "Stand-ins"): declarations, with only the members called, of the library
// types that the app's library fragments use (the *Continuation files, ApiClient's window
// bounds, SharedConstants' window metrics and policies). No job runs through them.
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextSelection
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A suspended computation that can be resumed with a result (a value or a Results.Failure). */
interface Resumable {
    fun resumeWith(result: Any?)
}

/** A suspend lambda written as a state machine: [runStep] runs until it finishes or suspends. */
abstract class SuspendBlock(@JvmField val arity: Int, private val completion: Resumable?) : Resumable {
    abstract fun runStep(result: Any?): Any?

    open fun create(completion: Resumable?, value: Any?): Resumable =
        throw UnsupportedOperationException("create(value) has not been overridden")

    override fun resumeWith(result: Any?) {
        val outcome = try {
            runStep(result)
        } catch (e: Throwable) {
            Results.Failure(e)
        }
        // A thrown error reaches completion as Results.Failure, as in Kotlin's coroutines. Here
        // each completion is resumed by a nested call, not by the library's loop, so a long chain
        // deepens the stack.
        if (outcome !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

/** A suspend block that may only suspend through its own receiver (a sequence builder). */
abstract class RestrictedSuspendBlock(completion: Resumable?) : SuspendBlock(2, completion)

interface UnaryBlock {
    fun invokeUnary(arg: Any?): Any?
}

interface BinaryBlock {
    fun invokeBinary(scope: Any?, value: Any?): Any?
}

/** Collects the values a sequence body yields; the body goes on when [next] is resumed. */
class SequenceBuilder {
    @JvmField val values = ArrayList<Any?>()
    @JvmField var next: Resumable? = null

    fun yieldValue(value: Any?, continuation: Resumable) {
        values.add(value)
        next = continuation
    }
}

interface ValueSource {
    fun nextOrNull(): Any?
}

interface TaskScope : CoroutineScope

interface ChannelCursor {
    fun hasNextAsync(continuation: Resumable): Any?
    fun nextValue(): Any?
}

interface EventChannel {
    fun iterator(): ChannelCursor
    fun pollResult(): Any?
}

class ReceiveFailure

interface StateCell {
    fun setValue(value: Any?)
}

interface ItemHandler {
    fun handle(item: Any?, first: StateCell, second: StateCell)
}

/** Hands one received item to its handler. */
class ItemTask(
    private val item: Any?,
    private val handler: ItemHandler,
    private val first: StateCell,
    private val second: StateCell,
    continuation: Any?,
    kind: Byte
) {
    fun run() = handler.handle(item, first, second)
}

interface SelectionSession {
    var classified: Boolean
    val classificationHandler: Any?
    fun awaitReady(continuation: Resumable): Any?
    fun currentSelection(): Pair<Any?, Any?>?
}

/** A text range packed into a Long: start in the high half, end in the low half. */
class TextSpan(@JvmField val packed: Long) {
    companion object {
        @JvmStatic
        fun start(packed: Long): Int = (packed shr 32).toInt()

        @JvmStatic
        fun end(packed: Long): Int = (packed and 0xffffffffL).toInt()
    }
}

object SpanMath {
    @JvmStatic
    fun packSpan(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)
}

interface ClassifiedSelection

interface AsyncLock {
    fun lockAsync(continuation: Resumable): Any?
    fun unlock(owner: Any?)
}

interface TextClassificationHelper {
    val lock: AsyncLock
    val resultState: StateCell
    fun defaultLocales(): LocaleList
    fun classifyRange(text: CharSequence, range: Long, classifier: TextClassifier, continuation: Resumable): Any?
    fun classifySelection(text: String, range: Long, continuation: Resumable): Any?
    fun buildResult(text: CharSequence, range: Long, classification: TextClassification): ClassifiedSelection
}

object SelectionRequestCompat {
    @JvmStatic
    fun includeClassification(builder: TextSelection.Request.Builder): TextSelection.Request.Builder =
        builder.setIncludeTextClassification(true)
}

class HashStorage(@JvmField val metadata: LongArray, @JvmField val elements: Array<Any?>)

interface HashSetView {
    val storage: HashStorage
}

interface IteratorCursor {
    var index: Int
}

// ApiClient's and SharedConstants' window, density and policy roles.

interface WindowBoundsCalculator {
    fun computeCurrentBounds(activity: Activity): Rect

    fun boundsOf(activity: Activity): Rect = computeCurrentBounds(activity)
}

object ModernBounds {
    @JvmField
    val instance: WindowBoundsCalculator = ApiClient.CONFIGURATION_BOUNDS
}

object BoundsStrategies {
    @JvmField val api29: WindowBoundsCalculator = ApiClient.CUTOUT_BOUNDS
    @JvmField val api28: WindowBoundsCalculator = ApiClient.CUTOUT_BOUNDS
    @JvmField val legacy: WindowBoundsCalculator = ApiClient.LEGACY_BOUNDS
}

object BoundsLog {
    const val TAG = "WindowBounds"
}

interface Resettable {
    fun reset()
}

interface DensityInfo

class FixedDensity(@JvmField val density: Float, @JvmField val fontScale: Float) : DensityInfo

interface DensityHolder {
    fun densityInfo(): DensityInfo
    fun getLayoutDirection(): LayoutDir
}

interface DisplayInfoSource {
    fun displayDensity(context: Context): Float
}

interface EquivalencePolicy {
    fun equivalent(first: Any?, second: Any?): Boolean
}


interface CancelHandle {
    fun cancel()
}

interface SizeSource {
    fun packedSize(): Long
}

interface DensityReader {
    fun densityOf(context: Context): Float
}

class WindowBounds(@JvmField val bounds: Rect)

class WindowInfo(@JvmField val bounds: Rect, @JvmField val density: Float) {
    constructor(bounds: WindowBounds, density: Float) : this(bounds.bounds, density)
}

interface WindowMetricsSource {
    fun computeWindowMetrics(context: Context, densityReader: DensityReader): WindowInfo?
}

interface ScaleStrategy
interface SignatureLookup
interface UpdateInstaller
interface ScreenDensity

class BiasPoint(@JvmField val horizontal: Float, @JvmField val vertical: Float)
class HorizontalBias(@JvmField val bias: Float)
class VerticalBias(@JvmField val bias: Float)
class EdgeValues(@JvmField val start: Float, @JvmField val top: Float, @JvmField val end: Float, @JvmField val bottom: Float)
class TextTransform(@JvmField val kind: Int)
class SharedSpec(@JvmField val kind: Int)
class SharedHandler(@JvmField val kind: Int)
class IndexedChoice(@JvmField val index: Int)
class SharedObjects(@JvmField val kind: Int)
class SharedDefault
class GrowableBuffer(capacity: Int)
class ScratchPad

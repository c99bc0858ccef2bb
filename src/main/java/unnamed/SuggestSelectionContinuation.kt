/*
 * Asks a TextClassifier for a suggested selection around a packed start and end span, and returns
 * the suggested span as a TextSpan. On API 31 and above, when the suggestion carries a
 * classification, it builds a ClassifiedSelection and stores it in resultState while holding the
 * helper's AsyncLock. Otherwise it asks the helper to classify the new range through
 * classifyRange. label records where a resume continues: 1 after acquiring the lock, 2 after
 * classifyRange.
 */
package unnamed

import android.os.Build
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextSelection
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SuggestSelectionContinuation(
    @JvmField val rangeStart: Long,
    completion: Resumable?,
    @JvmField val helper: TextClassificationHelper,
    @JvmField val text: CharSequence,
) : SuspendBlock(2, completion), BinaryBlock {
    @JvmField
    var heldLock: AsyncLock? = null

    @JvmField
    var heldHelper: TextClassificationHelper? = null

    @JvmField
    var range: Long = 0L

    @JvmField
    var label: Byte = 0

    /**
     * Holds the TextClassifier passed to create at first, and later the built ClassifiedSelection
     * while the lock is awaited.
     */
    @JvmField
    var pending: Any? = null

    override fun runStep(result: Any?): Any? {
        val label = this.label
        val range: Long
        val helper: TextClassificationHelper
        val lock: AsyncLock
        val selectionResult: ClassifiedSelection
        if (label.toInt() == 0) {
            ResultChecks.ensureSuccess(result)
            val classifier = pending as TextClassifier
            val requested = rangeStart
            val start = TextSpan.start(requested)
            val end = TextSpan.end(requested)
            val text = this.text
            val builder = TextSelection.Request.Builder(text, start, end)
            helper = this.helper
            val localizedBuilder = builder.setDefaultLocales(helper.defaultLocales())
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.S) {
                SelectionRequestCompat.includeClassification(localizedBuilder)
            }
            val selection = classifier.suggestSelection(localizedBuilder.build())
            // The suggested start and end are packed into one Long, which is carried in range and
            // returned wrapped in a TextSpan.
            range = SpanMath.packSpan(selection.selectionStartIndex, selection.selectionEndIndex)
            val suspended = COROUTINE_SUSPENDED
            if (sdk < 31 || selection.textClassification == null) {
                this.range = range
                this.label = 2
                // The span is returned at once when classifyRange finishes without suspending;
                // otherwise the label-2 resume returns it.
                if (helper.classifyRange(this.text, range, classifier, this) !== suspended) {
                    return TextSpan(range)
                }
                return suspended
            }
            val textClassification = selection.textClassification!!
            selectionResult = helper.buildResult(text, range, textClassification)
            lock = helper.lock
            pending = selectionResult
            heldLock = lock
            heldHelper = helper
            this.range = range
            this.label = 1
            // The result, helper, lock and range are all saved before lockAsync, because the
            // label-1 resume rebuilds its locals only from these fields.
            if (lock.lockAsync(this) === suspended) {
                return suspended
            }
        } else {
            if (label.toInt() != 1) {
                if (label.toInt() == 2) {
                    range = this.range
                    ResultChecks.ensureSuccess(result)
                    return TextSpan(range)
                }
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            range = this.range
            helper = heldHelper as TextClassificationHelper
            lock = heldLock as AsyncLock
            selectionResult = pending as ClassifiedSelection
            ResultChecks.ensureSuccess(result)
        }
        // The lock is released in finally, so it is not left held if setValue throws.
        try {
            helper.resultState.setValue(selectionResult)
        } finally {
            lock.unlock(null)
        }
        return TextSpan(range)
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        val copy = SuggestSelectionContinuation(rangeStart, completion, helper, text)
        copy.pending = value
        return copy
    }

    override fun invokeBinary(
        scope: Any?,
        value: Any?
    ): Any? {
        val classifier = scope as TextClassifier
        return (create(value as Resumable, classifier) as SuggestSelectionContinuation).runStep(Unit)
    }

}

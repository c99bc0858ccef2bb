/*
 * Classifies the session's current selection once. It first waits on awaitReady. If there is a
 * selection and a classification handler, it passes the selection text and its packed span to
 * classifySelection. It then sets session.classified. The byte state records where a resume
 * continues: 1 after awaitReady and 2 after classifySelection.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ScheduleContinuation(@JvmField val session: SelectionSession, completion: Resumable?) : SuspendBlock(1, completion), UnaryBlock {
    @JvmField
    var state: Byte = 0

    override fun invokeUnary(completion: Any?): Any? {
        return ScheduleContinuation(session, completion as Resumable).runStep(Unit)
    }

    override fun runStep(result: Any?): Any? {
        val label = state
        val session = this.session
        val suspended = COROUTINE_SUSPENDED
        if (label.toInt() != 0) {
            if (label.toInt() != 1) {
                if (label.toInt() == 2) {
                    ResultChecks.ensureSuccess(result)
                    session.classified = true
                    return Unit
                }
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultChecks.ensureSuccess(result)
        } else {
            ResultChecks.ensureSuccess(result)
            state = 1
            if (session.awaitReady(this) === suspended) {
                return suspended
            }
        }
        val selection = session.currentSelection()
        if (selection != null) {
            val text = selection.first as String
            val range = (selection.second as TextSpan).packed
            val handler = session.classificationHandler
            if (handler != null) {
                state = 2
                val outcome = (handler as TextClassificationHelper).classifySelection(text, range, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
        }
        // Reached when there is no selection or no handler, or when both calls finished without
        // suspending. Together with the state-2 branch, this sets classified on every normal
        // completion.
        session.classified = true
        return Unit
    }
}

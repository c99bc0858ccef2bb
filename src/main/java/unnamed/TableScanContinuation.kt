/*
 * Yields every element of a HashSetView as a lazy sequence by walking its metadata words, where
 * each word covers a group of eight slots with one byte per slot. Before each yield it sets
 * cursor.index to the element's slot index and saves the group, the slot, the shifted word and the
 * group size in fields. The resume step shifts past the yielded slot, then continues in the same
 * group or moves on to the next one. The scan ends with Unit after lastGroup.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class TableScanContinuation(
    @JvmField val table: HashSetView,
    @JvmField val rangeStart: IteratorCursor,
    completion: Resumable?,
) : RestrictedSuspendBlock(completion), BinaryBlock {
    @JvmField
    var cursor: IteratorCursor? = null

    @JvmField
    var scannedSet: HashSetView? = null

    @JvmField
    var metadata: LongArray? = null

    @JvmField
    var lastGroup: Int = 0

    @JvmField
    var group: Int = 0

    @JvmField
    var groupSize: Int = 0

    @JvmField
    var slot: Int = 0

    @JvmField
    var word: Long = 0L

    @JvmField
    var started: Boolean = false

    @JvmField
    var scope: Any? = null

    override fun invokeBinary(
        scope: Any?,
        value: Any?
    ): Any? {
        val builder = scope as SequenceBuilder
        return (create(value as Resumable, builder) as TableScanContinuation).runStep(Unit)
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        val copy = TableScanContinuation(table, rangeStart, completion)
        copy.scope = value
        return copy
    }

    override fun runStep(result: Any?): Any? {
        val started = this.started
        var slot = 0
        var groupSize = 0
        var word = 0L
        var group = 0
        val lastGroup: Int
        val metadata: LongArray
        val scannedSet: HashSetView
        val cursor: IteratorCursor
        val builder: SequenceBuilder
        val scanGroups: Boolean
        if (started) {
            if (!started) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            slot = this.slot
            groupSize = this.groupSize
            word = this.word
            group = this.group
            lastGroup = this.lastGroup
            metadata = this.metadata as LongArray
            scannedSet = this.scannedSet as HashSetView
            cursor = this.cursor as IteratorCursor
            builder = this.scope as SequenceBuilder
            ResultChecks.ensureSuccess(result)
            var nextGroup = false
            // Move past the slot that was yielded last.
            while (true) {
                // The word is shifted along with the slot index, so its low byte always belongs to
                // the current slot.
                word = word shr 8
                if (++slot >= groupSize) {
                    // Only a full group that is not the last one moves on to the next group; in
                    // every other case the scan is over.
                    if (groupSize == 8 && group != lastGroup) {
                        group++
                        nextGroup = true
                        break
                    }
                    return Unit
                }
                if ((0xffL and word) < 128L) {
                    break
                }
            }
            scanGroups = nextGroup
        } else {
            ResultChecks.ensureSuccess(result)
            builder = this.scope as SequenceBuilder
            scannedSet = table
            metadata = scannedSet.storage.metadata
            // The final metadata word is not scanned, and lastGroup is the last group index. A
            // three-word array scans groups 0 and 1, while a one-word array gives -1 and an empty
            // sequence.
            lastGroup = metadata.size - 2
            if (lastGroup < 0) {
                return Unit
            }
            cursor = rangeStart
            group = 0
            scanGroups = true
        }
        if (scanGroups) {
            // A metadata byte below 0x80 marks an occupied slot.
            groups@ while (true) {
                word = metadata[group]
                // A word that fails this mask test is skipped whole. Otherwise its bytes are
                // checked one by one, starting with the lowest.
                if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                    slot = 0
                    // groupSize is 8 for groups before lastGroup and 7 for lastGroup itself,
                    // because (group - lastGroup).inv() ushr 31 is 1 only when group is at least
                    // lastGroup. For example, group 2 with lastGroup 2 gives 8 - 1 = 7.
                    groupSize = 8 - ((group - lastGroup).inv() ushr 31)
                    while (slot < groupSize) {
                        if ((0xffL and word) < 128L) {
                            break@groups
                        }
                        word = word shr 8
                        slot++
                    }
                    // Only lastGroup can be partial, so running off its end finishes the scan.
                    if (groupSize != 8) {
                        return Unit
                    }
                }
                if (group == lastGroup) {
                    return Unit
                }
                group++
            }
        }
        // Each group holds eight slots, so group 3, slot 5 maps to element index 29.
        val index = (group shl 3) + slot
        cursor.index = index
        val element = scannedSet.storage.elements[index]
        // Every local is stored before the yield, because the resume restores the whole scan
        // position from these fields.
        this.scope = builder
        this.cursor = cursor
        this.scannedSet = scannedSet
        this.metadata = metadata
        this.lastGroup = lastGroup
        this.group = group
        this.word = word
        this.groupSize = groupSize
        this.slot = slot
        this.started = true
        builder.yieldValue(element, this)
        return COROUTINE_SUSPENDED
    }
}

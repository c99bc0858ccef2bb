// Stand-in (see README, "Stand-ins"): the UI toolkit's layouts. A column or a row is a LinearLayout,
// a box a FrameLayout; arrangements give the space between children, alignments their gravity.
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

enum class LayoutDir { Ltr, Rtl }

interface HorizontalArrangement {
    fun spacing(): Float

    fun arrangeHorizontally(density: ScreenDensity, totalSize: Int, sizes: IntArray, layoutDirection: LayoutDir, outPositions: IntArray)
}

interface VerticalArrangement {
    fun spacing(): Float

    fun arrangeVertically(totalSize: Int, density: ScreenDensity, sizes: IntArray, outPositions: IntArray)
}

/** Children one after another from the start, [space] dp apart. */
open class SpacedArrangement(@JvmField val space: Float, alignment: Any?) : HorizontalArrangement, VerticalArrangement {
    override fun spacing(): Float = space

    /**
     * Children are placed back to back from the start (from the end in Rtl), and [space] is not
     * added between them, while the toolkit's spaced arrangement leaves that gap; the alignment
     * argument is ignored.
     */
    override fun arrangeHorizontally(density: ScreenDensity, totalSize: Int, sizes: IntArray, layoutDirection: LayoutDir, outPositions: IntArray) =
        Placement.placeStart(sizes, outPositions, layoutDirection == LayoutDir.Rtl, totalSize)

    override fun arrangeVertically(totalSize: Int, density: ScreenDensity, sizes: IntArray, outPositions: IntArray) =
        Placement.placeStart(sizes, outPositions, false, totalSize)
}

object Placement {
    @JvmStatic
    fun placeStart(sizes: IntArray, outPositions: IntArray, reverse: Boolean, totalSize: Int) {
        var position = 0
        for (i in sizes.indices) {
            outPositions[i] = if (reverse) totalSize - position - sizes[i] else position
            position += sizes[i]
        }
    }

    @JvmStatic
    fun placeCentered(totalSize: Int, sizes: IntArray, outPositions: IntArray, reverse: Boolean) {
        Placement.placeStart(sizes, outPositions, reverse, totalSize)
        val shift = (totalSize - sizes.sum()) / 2
        for (i in outPositions.indices) outPositions[i] += if (reverse) -shift else shift
    }
}

open class Alignment(@JvmField val gravity: Int)

class VerticalAlignment(gravity: Int) : Alignment(gravity)

open class UiConstants {
    companion object {
        @JvmField val SET_MEASURE_POLICY = NodeSetter { composer, policy -> composer.openNode(policy as LayoutPolicy) }
        @JvmField val SET_MODIFIER = NodeSetter { composer, modifier -> composer.modifyNode(modifier) }
        /**
         * These two setters do nothing, so a node gets neither its composition locals nor its key
         * hash, unlike the toolkit's setters, which store them on the node.
         */
        @JvmField val SET_LOCALS = NodeSetter { _, _ -> }
        @JvmField val SET_KEY_HASH = NodeSetter { _, _ -> }
        @JvmField val TOP = VerticalAlignment(Gravity.TOP)
        @JvmField val CENTER_VERTICALLY = VerticalAlignment(Gravity.CENTER_VERTICAL)
        @JvmField val CENTER = Alignment(Gravity.CENTER)
    }
}

class UiDefaults : UiConstants() {
    companion object {
        @JvmField val ROW_ALIGNMENT = CENTER_VERTICALLY
        @JvmField val DEFAULT_ROW_ALIGNMENT = TOP
        @JvmField val BOX_ALIGNMENT = Alignment(Gravity.TOP or Gravity.START)
        @JvmField val OUTER_BOX_ALIGNMENT = BOX_ALIGNMENT
    }
}

/** How a node lays out its children: 0 a column, 1 a row, 2 a box. */
open class LayoutPolicy(private val kind: Int, private val arrangement: Any?, private val alignment: Alignment?) {
    fun createView(context: Context): ViewGroup {
        val view = if (kind == 2) FrameLayout(context) else LinearLayout(context).apply {
            orientation = if (kind == 0) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        view.tag = this
        return view
    }

    fun spacingPx(view: ViewGroup): Int {
        val space = (arrangement as? SpacedArrangement)?.space ?: return 0
        return (space * view.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun childGravity(): Int = alignment?.gravity ?: Gravity.NO_GRAVITY
}

open class ColumnPolicy(arrangement: Any?) : LayoutPolicy(0, arrangement, null)
class ColumnLayoutPolicy(arrangement: Any?) : ColumnPolicy(arrangement)
open class RowPolicy(arrangement: Any?, alignment: Alignment?) : LayoutPolicy(1, arrangement, alignment)
class RowLayoutPolicy(arrangement: Any?, alignment: Alignment?) : RowPolicy(arrangement, alignment)
open class BoxPolicy(alignment: Alignment?) : LayoutPolicy(2, null, alignment)
class BoxLayoutPolicy(alignment: Alignment?) : BoxPolicy(alignment)

object ColumnLayout {
    @JvmStatic
    fun measurePolicy(arrangement: VerticalArrangement, composer: Composer, changed: Int): ColumnPolicy = ColumnPolicy(arrangement)

    @JvmStatic
    fun columnPolicy(arrangement: VerticalArrangement, composer: Composer, changed: Int): ColumnLayoutPolicy = ColumnLayoutPolicy(arrangement)
}

object RowLayout {
    @JvmStatic
    fun measurePolicy(arrangement: HorizontalArrangement, alignment: VerticalAlignment, composer: Composer, changed: Int): RowPolicy =
        RowPolicy(arrangement, alignment)

    @JvmStatic
    fun rowPolicy(arrangement: HorizontalArrangement, alignment: VerticalAlignment, composer: Composer, changed: Int): RowLayoutPolicy =
        RowLayoutPolicy(arrangement, alignment)
}

object BoxLayout {
    /**
     * propagateMinConstraints is ignored here; in the toolkit it passes the box's minimum size on
     * to its children.
     */
    @JvmStatic
    fun measurePolicy(alignment: Alignment, propagateMinConstraints: Boolean): BoxPolicy = BoxPolicy(alignment)

    @JvmStatic
    fun boxPolicy(alignment: Alignment, propagateMinConstraints: Boolean): BoxLayoutPolicy = BoxLayoutPolicy(alignment)
}

object Arrangements {
    @JvmField val COLUMN_DEFAULT: VerticalArrangement = SpacedArrangement(0f, null)
    @JvmField val ROW_DEFAULT: HorizontalArrangement = SpacedArrangement(0f, null)
}

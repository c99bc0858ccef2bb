// Stand-in (see README, "Stand-ins"): the UI toolkit's modifiers. A modifier is a list of elements
// that the composer applies to the android view it emits: padding, size, weight, click, drawing.
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

interface Modifier {
    val elements: List<Modifier>

    fun then(other: Modifier): LayoutModifier = ModifierChain(elements + other.elements)

    /** Applies each element to [view], which the composer has already added to its parent. */
    fun applyTo(view: View, composer: Composer) {
        for (element in elements) {
            val params = view.layoutParams
            when (element) {
                is PaddingModifier -> view.setPadding(
                    view.paddingLeft + composer.dp(element.start), view.paddingTop + composer.dp(element.top),
                    view.paddingRight + composer.dp(element.end), view.paddingBottom + composer.dp(element.bottom)
                )
                is FillModifier -> {
                    if (element.width) params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    if (element.height) params.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                is HeightModifier -> params.height = composer.dp(element.height)
                is WeightModifier -> if (params is LinearLayout.LayoutParams) {
                    // A weighted child makes its row (or column) take all the room it is given.
                    val parent = view.parent as LinearLayout
                    // [fill] is ignored here. The toolkit's weight with fill false lets the child
                    // be smaller than its share.
                    params.weight = element.weight
                    if (parent.orientation == LinearLayout.VERTICAL) {
                        params.height = 0
                        parent.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        params.width = 0
                        parent.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }
                is ClickModifier -> view.setOnClickListener { element.onClick.invoke() }
                is DrawModifier -> (view as? CanvasView)?.drawer = element.draw
            }
            view.layoutParams = params
        }
    }
}

interface LayoutModifier : Modifier


/** A modifier of one element; the element classes below are such modifiers. */
abstract class ModifierElement : LayoutModifier {
    override val elements: List<Modifier> get() = listOf(this)
}

class ModifierChain(override val elements: List<Modifier>) : LayoutModifier

object EmptyModifier : LayoutModifier {
    override val elements: List<Modifier> = emptyList()
    val instance: EmptyModifier get() = this
}

/** The empty modifier under the name Modifier's companion has. */
object ModifierCompanion : LayoutModifier {
    override val elements: List<Modifier> = emptyList()
}

class PaddingModifier(val start: Float, val top: Float, val end: Float, val bottom: Float) : ModifierElement()

class FillModifier(@JvmField val width: Boolean, @JvmField val height: Boolean) : ModifierElement()

class HeightModifier(val height: Float) : ModifierElement()

class WeightModifier(@JvmField val weight: Float, @JvmField val fill: Boolean) : ModifierElement()

class ClickModifier(val onClick: Callback) : ModifierElement()

class DrawModifier(val draw: UnaryBlock) : ModifierElement()

/** An element the views here have nothing to show for (a callback, a border, a background). */
class InertModifier(val value: Any?) : ModifierElement()

class PaddingInsets(@JvmField val start: Float, @JvmField val top: Float, @JvmField val end: Float, @JvmField val bottom: Float)

object Sizes {
    @JvmField val full = FillModifier(true, true)
}

object SizeModifiers {
    @JvmField val FILL_MAX_WIDTH = FillModifier(true, false)
    @JvmField val FILL = FILL_MAX_WIDTH
    @JvmField val FILL_MAX_SIZE = FillModifier(true, true)

    @JvmStatic
    fun filled(): Modifier = FILL_MAX_SIZE

    @JvmStatic
    fun height(modifier: Modifier, height: Float): LayoutModifier = modifier.then(HeightModifier(height))

    @JvmStatic
    fun withSize(modifier: Modifier, size: Modifier): LayoutModifier = modifier.then(size)
}

object RootModifiers {
    @JvmStatic
    fun root(): Modifier = SizeModifiers.FILL_MAX_SIZE
}

object ModifierOps {
    @JvmStatic
    fun drawWith(modifier: Modifier, draw: UnaryBlock): LayoutModifier = modifier.then(DrawModifier(draw))
}

object ClickableModifiers {
    /**
     * [enabled] and [label] are dropped, so the view reacts to clicks even when enabled is false,
     * unlike the toolkit's clickable.
     */
    @JvmStatic
    fun clickable(modifier: Modifier, enabled: Boolean, label: String?, onClick: Callback, defaults: Int): LayoutModifier =
        modifier.then(ClickModifier(onClick))
}

open class ModifierFactory {
    companion object {
        /** A modifier that hands [callback] what it follows (a scroll position); no view here scrolls by it. */
        @JvmStatic
        fun withCallback(modifier: Modifier, callback: OneArgFunction): Modifier = modifier.then(InertModifier(callback))
    }
}

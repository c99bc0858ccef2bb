// Stand-in (see README, "Stand-ins"): the UI toolkit's canvas, a view that hands its android Canvas
// to a draw block, and the draw blocks and restart action of SharedConstants.drawImage.
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

/** What a draw block is handed: the canvas and the size of the area to draw in. */
class DrawArea(@JvmField val canvas: Canvas, @JvmField val width: Float, @JvmField val height: Float)

class CanvasView(context: Context) : View(context) {
    var drawer: UnaryBlock? = null

    override fun onDraw(canvas: Canvas) {
        drawer?.invokeUnary(DrawArea(canvas, width.toFloat(), height.toFloat()))
    }
}

object CanvasBox {
    /**
     * Puts fill-max-width ahead of the modifier given, whereas Compose's Canvas takes its size
     * from the modifier alone.
     */
    @JvmStatic
    fun render(modifier: Modifier, composer: Composer, changed: Int) =
        composer.emit(CanvasView(composer.context), SizeModifiers.FILL_MAX_WIDTH.then(modifier))
}

/** Draws [drawable] over the whole canvas. */
class DrawableAction(private val drawable: Drawable, kind: Byte) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any? {
        val area = arg as DrawArea
        drawable.setBounds(0, 0, area.width.toInt(), area.height.toInt())
        drawable.draw(area.canvas)
        return Unit
    }
}

/** Runs SharedConstants.drawImage again with the same drawable and flags. */
class RestartAction(kind: Byte, private val changed: Int, private val owner: SharedConstants, private val drawable: Drawable) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        owner.drawImage(drawable, first as Composer, ChangedFlags.update(changed))
        return Unit
    }
}

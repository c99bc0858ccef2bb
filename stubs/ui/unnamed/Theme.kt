// Stand-in (see README, "Stand-ins"): the UI toolkit's theme. Colours are ARGB values in a Long
// (0 meaning "unspecified"); the colour scheme and typography are composition locals.
package unnamed

/** The theme's colours. */
open class ColorPalette(
    @JvmField val primary: Long,
    @JvmField val onSurface: Long,
    @JvmField val onSurfaceVariant: Long,
    @JvmField val outline: Long,
    @JvmField val error: Long,
    @JvmField val surfaceContainerHigh: Long,
    @JvmField val surfaceDim: Long
) {
    @JvmField var cachedToggleColors: ToggleColors? = null
    @JvmField var cachedFieldColors: FieldColors? = null

    /** The colour of a named role ("primary", "error", "onSurface"...). */
    fun role(name: String): Long = when (name) {
        "primary" -> primary
        "onSurfaceVariant" -> onSurfaceVariant
        "outline" -> outline
        "error" -> error
        "surfaceContainerHigh" -> surfaceContainerHigh
        "surfaceDim" -> surfaceDim
        else -> onSurface
    }
}

/** The colour scheme under the names the settings sections read. */
class ColorScheme(
    primary: Long, onSurface: Long, onSurfaceVariant: Long, outline: Long, error: Long,
    surfaceContainerHigh: Long, surfaceDim: Long
) : ColorPalette(primary, onSurface, onSurfaceVariant, outline, error, surfaceContainerHigh, surfaceDim) {
    @JvmField val mutedColor = onSurfaceVariant
    @JvmField val errorColor = error
}


open class TextAppearance(@JvmField val size: Float, @JvmField val bold: Boolean)

class TextStyle(size: Float, bold: Boolean) : TextAppearance(size, bold)

open class TypographySet(
    @JvmField val headlineSmall: TextAppearance,
    @JvmField val titleMedium: TextAppearance,
    @JvmField val bodyMedium: TextAppearance,
    @JvmField val bodySmall: TextAppearance
)

class Typography(
    @JvmField val headingStyle: TextStyle,
    @JvmField val bodyStyle: TextStyle,
    @JvmField val captionStyle: TextStyle
) : TypographySet(TextStyle(24f, false), headingStyle, bodyStyle, captionStyle)

class ThemeShapes(@JvmField val corner: Float)

class FontWeight(@JvmField val bold: Boolean)

object FontWeights {
    @JvmField val BOLD = FontWeight(true)
}

object ColorSchemeLocal {
    @JvmField val LOCAL = LocalKey { ThemeComposable.LIGHT_COLORS }
    @JvmField val KEY = LOCAL
}

object TypographyLocal {
    @JvmField val LOCAL = LocalKey { ThemeComposable.TYPOGRAPHY }
    @JvmField val KEY = LOCAL
}

object AndroidLocals {
    /**
     * The default is taken from the lambda's argument, while the toolkit's context local throws
     * when nothing provides it.
     */
    @JvmField val LOCAL_CONTEXT = LocalKey { it?.context }
}

object ColorUtils {
    @JvmStatic
    fun fromArgb(argb: Long): Long = argb and 0xffffffffL
}

object ColorOps {
    @JvmStatic
    fun withAlpha(alpha: Float, color: Long): Long = ((alpha * 255 + 0.5f).toLong() shl 24) or (color and 0xffffffL)
}

object ThemeComposable {
    @JvmField val LIGHT_COLORS = ColorScheme(
        0xff1565c0, 0xff1b1b1f, 0xff5f6368, 0xff9e9e9e, 0xffc62828, 0xfff1f3f6, 0xffe3e6ea
    )
    @JvmField val TYPOGRAPHY = Typography(TextStyle(16f, true), TextStyle(14f, false), TextStyle(12f, false))
    @JvmField val SHAPES = ThemeShapes(12f)

    /** Renders [content] with [colors] and [typography] as the theme's locals. */
    @JvmStatic
    fun theme(colors: ColorScheme, shapes: ThemeShapes, typography: Typography, content: ComposableContent, composer: Composer, changed: Int) {
        // Only the colours and typography are provided and [shapes] is ignored, whereas the
        // toolkit's theme also provides its shapes as a local.
        composer.provide(ColorSchemeLocal.LOCAL, colors) {
            composer.provide(TypographyLocal.LOCAL, typography) { content.render(composer, 0) }
        }
    }
}

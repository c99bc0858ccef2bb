// Stand-in (see README, "Stand-ins"): declarations, with only the members called, of the text field
// and toggle theming that ApiClient's library fragments use. No screen here runs through them.
package unnamed

/**
 * Declares the colour, size, motion, token and field-colour types that text field and toggle
 * theming uses, mostly as plain holders whose bodies do little. The animate calls, rememberUpdated
 * and collectFocused each return a new state that already holds the target, the given value or
 * false. MotionSchemes gives a fixed 150 or 350 ms. rememberLambda returns its slot unchanged. Box
 * and Decoration have empty bodies, so they emit nothing. The token constants are role names,
 * which ThemeColorResolver.resolve passes to ColorPalette.role.
 */
class ColorValue(@JvmField val value: Long) {
    companion object {
        @JvmField val TRANSPARENT = 0L

        @JvmStatic
        fun withAlpha(alpha: Float, color: Long): Long = ColorOps.withAlpha(alpha, color)
    }
}

class DpValue(@JvmField val value: Float)

enum class MotionSpeed { FastEffects, FastSpatial }

class AnimSpec(@JvmField val durationMillis: Int)

object MotionSchemes {
    @JvmStatic
    fun spec(speed: MotionSpeed): AnimSpec = AnimSpec(if (speed == MotionSpeed.FastEffects) 150 else 350)
}

/** Animated values are their targets here. */
object ColorAnimation {
    @JvmStatic
    fun animate(target: Long, spec: AnimSpec): State<ColorValue> = MutableValue(ColorValue(target))
}

object DpAnimation {
    @JvmStatic
    fun animate(target: Float, spec: AnimSpec): State<DpValue> = MutableValue(DpValue(target))
}

object StateHelpers {
    @JvmStatic
    fun <T> rememberUpdated(value: T): State<T> = MutableValue(value)
}

interface InteractionState

object FocusObserver {
    @JvmStatic
    fun collectFocused(source: InteractionState): State<Boolean> = MutableValue(false)
}

interface OutlineShape

class SolidPaint(@JvmField val color: Long)

class BorderSpec(@JvmField val width: Float, @JvmField val paint: SolidPaint)

class IndicatorBorder(width: Float, paint: SolidPaint, shape: OutlineShape) : ModifierElement()

class ColorSource(val color: () -> ColorValue)

class CapturedBlock(val shape: OutlineShape, val source: ColorSource, kind: Byte)

object LayoutBox {
    @JvmStatic
    fun Box(modifier: Modifier) {
    }
}

class SelectionColors

object SelectionLocals {
    @JvmField val LocalSelection = LocalKey { null }
}

object ThemeColorResolver {
    @JvmField val LocalThemeColors = ColorSchemeLocal.LOCAL

    @JvmStatic
    fun resolve(colors: ColorPalette, role: String): Long = colors.role(role)
}

object ToggleTokens {
    const val IconColor = "onSurface"
    const val ContainerColor = "primary"
    const val DisabledContainerColor = "onSurface"
    const val OutlineColor = "outline"
    const val DisabledOutlineColor = "onSurface"
}

class ToggleColors(
    val checkedIconColor: Long, val checkedBorderColor: Long, val checkedBoxColor: Long,
    val uncheckedBorderColor: Long, val disabledCheckedBoxColor: Long, val disabledUncheckedBorderColor: Long,
    val disabledIndeterminateBoxColor: Long, val checkedIndicatorColor: Long, val uncheckedIndicatorColor: Long,
    val disabledCheckedIndicatorColor: Long, val disabledUncheckedIndicatorColor: Long, val disabledIndicatorColor: Long
)

object FieldTokens {
    const val FocusedInputText = "onSurface"
    const val InputText = "onSurface"
    const val DisabledInputText = "onSurface"
    const val ErrorInputText = "onSurface"
    const val Caret = "primary"
    const val ErrorCaret = "error"
    const val FocusedIndicator = "primary"
    const val Indicator = "onSurfaceVariant"
    const val DisabledIndicator = "onSurface"
    const val ErrorIndicator = "error"
    const val FocusedLeadingIcon = "onSurfaceVariant"
    const val LeadingIcon = "onSurfaceVariant"
    const val DisabledLeadingIcon = "onSurface"
    const val ErrorLeadingIcon = "onSurfaceVariant"
    const val FocusedTrailingIcon = "onSurfaceVariant"
    const val TrailingIcon = "onSurfaceVariant"
    const val DisabledTrailingIcon = "onSurface"
    const val ErrorTrailingIcon = "error"
    const val FocusedLabel = "primary"
    const val Label = "onSurfaceVariant"
    const val DisabledLabel = "onSurface"
    const val ErrorLabel = "error"
    const val Placeholder = "onSurfaceVariant"
    const val FocusedSupportingText = "onSurfaceVariant"
    const val SupportingText = "onSurfaceVariant"
    const val DisabledSupportingText = "onSurface"
    const val ErrorSupportingText = "error"
    const val InputPrefix = "onSurfaceVariant"
    const val InputSuffix = "onSurfaceVariant"

    @JvmStatic
    fun drawBehindModifier(modifier: Modifier, block: CapturedBlock): Modifier = modifier.then(InertModifier(block))
}

class FieldColors(
    val focusedTextColor: Long, val unfocusedTextColor: Long, val disabledTextColor: Long, val errorTextColor: Long,
    val focusedContainerColor: Long, val unfocusedContainerColor: Long, val disabledContainerColor: Long,
    val errorContainerColor: Long, val cursorColor: Long, val errorCursorColor: Long, val selectionColors: SelectionColors?,
    val focusedIndicatorColor: Long, val unfocusedIndicatorColor: Long, val disabledIndicatorColor: Long,
    val errorIndicatorColor: Long, val focusedLeadingIconColor: Long, val unfocusedLeadingIconColor: Long,
    val disabledLeadingIconColor: Long, val errorLeadingIconColor: Long, val focusedTrailingIconColor: Long,
    val unfocusedTrailingIconColor: Long, val disabledTrailingIconColor: Long, val errorTrailingIconColor: Long,
    val focusedLabelColor: Long, val unfocusedLabelColor: Long, val disabledLabelColor: Long, val errorLabelColor: Long,
    val focusedPlaceholderColor: Long, val unfocusedPlaceholderColor: Long, val disabledPlaceholderColor: Long,
    val errorPlaceholderColor: Long, val focusedSupportingTextColor: Long, val unfocusedSupportingTextColor: Long,
    val disabledSupportingTextColor: Long, val errorSupportingTextColor: Long, val focusedPrefixColor: Long,
    val unfocusedPrefixColor: Long, val disabledPrefixColor: Long, val errorPrefixColor: Long,
    val focusedSuffixColor: Long, val unfocusedSuffixColor: Long, val disabledSuffixColor: Long, val errorSuffixColor: Long
)

interface ComposableSlot

class SlotWrapper(val slot: ComposableSlot, kind: Byte) : ComposableSlot

object ComposableLambdas {
    @JvmStatic
    fun rememberLambda(key: Int, slot: ComposableSlot): ComposableSlot = slot
}

class PaddingSpec(val start: Float, val top: Float, val end: Float, val bottom: Float)

class AnnotatedValue(@JvmField val text: String)

class OffsetMap {
    companion object {
        @JvmField val IDENTITY = OffsetMap()
    }
}

class TransformedValue(@JvmField val text: AnnotatedValue, @JvmField val offsetMap: OffsetMap)

class FieldDecorState

object FieldDecorations {
    @JvmStatic
    fun Decoration(
        text: String, innerContent: ComposableSlot, state: FieldDecorState, label: ComposableSlot?,
        placeholder: ComposableSlot, singleLine: Boolean, enabled: Boolean, isError: Boolean,
        interactionSource: InteractionState, contentPadding: PaddingSpec, colors: FieldColors, container: ComposableContent
    ) {
    }
}

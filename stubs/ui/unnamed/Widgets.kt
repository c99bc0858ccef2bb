// Stand-in (see README, "Stand-ins"): the UI toolkit's widgets, each an android.widget view
// (TextView, Button, EditText, Switch, RadioButton, ProgressBar, ScrollView, LinearLayout).
package unnamed

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Space
import android.widget.Switch
import android.widget.TextView

private fun Long.argb(): Int = toInt()

private fun Composer.palette(): ColorPalette = consume(ColorSchemeLocal.LOCAL) as ColorPalette

private fun Composer.column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

/** A filled background with rounded corners of [radius] dp. */
private fun Composer.background(color: Long, radius: Float) = GradientDrawable().apply {
    setColor(color.argb())
    cornerRadius = dp(radius).toFloat()
}

open class Texts {
    companion object {
        @JvmStatic
        fun text(
            text: String, modifier: Modifier?, color: Long, fontSize: Long, fontWeight: FontWeight?, fontFamily: Any?,
            letterSpacing: Long, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int,
            style: TextAppearance?, composer: Composer, changed: Int, defaults: Int
        ) {
            // Only the text, style, weight and colour reach the TextView; fontSize, letter
            // spacing, line height, overflow, maxLines, minLines and fontFamily are ignored,
            // though the toolkit's text applies each of them.
            val view = TextView(composer.context)
            view.text = text
            val appearance = style ?: (composer.consume(TypographyLocal.LOCAL) as TypographySet).bodyMedium
            view.textSize = appearance.size
            if (fontWeight?.bold == true || appearance.bold) view.setTypeface(view.typeface, Typeface.BOLD)
            view.setTextColor((if (color != 0L) color else composer.palette().onSurface).argb())
            composer.emit(view, modifier)
        }
    }
}

class TextComposable : Texts()

/** Content that shows one text, such as a field's label. */
class TextContent(private val text: String) : ComposableContent {
    override fun invoke(first: Any?, second: Any?): Any? {
        Texts.text(text, null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, first as Composer, 0, 0)
        return Unit
    }
}

class CardColors(@JvmField val containerColor: Long)

object Shapes {
    @JvmStatic
    fun rounded(radius: Float): ThemeShapes = ThemeShapes(radius)
}

object Cards {
    @JvmStatic
    fun card(modifier: Modifier?, shape: ThemeShapes?, colors: CardColors, border: Any?, content: ComposableContent, composer: Composer, changed: Int, defaults: Int) {
        val card = composer.column()
        card.background = composer.background(colors.containerColor, shape?.corner ?: 12f)
        composer.nest(card, SizeModifiers.FILL_MAX_WIDTH.then(modifier ?: EmptyModifier)) { content.render(composer, 0) }
    }
}

object Surfaces {
    @JvmStatic
    fun surface(modifier: Modifier, shape: ThemeShapes?, color: Long, contentColor: Long, elevation: Float, content: ComposableContent, composer: Composer, changed: Int, defaults: Int) {
        // contentColor and elevation are ignored, so no default colour is set for the content and
        // no shadow is drawn, unlike the toolkit's surface.
        val surface = FrameLayout(composer.context)
        surface.background = composer.background(color, shape?.corner ?: 0f)
        composer.nest(surface, modifier) { content.render(composer, 0) }
    }
}

class AnimatedFloat(initial: Float) {
    @Volatile var value: Float = initial

    /** Animations end at once here: the value becomes its target. */
    suspend fun animateTo(target: Float, spec: AnimSpec?) {
        value = target
    }
}

object Widgets {
    @JvmStatic
    fun cardColors(color: Long, composer: Composer, changed: Int): CardColors = CardColors(color)

    @JvmStatic
    fun animatable(initial: Float): AnimatedFloat = AnimatedFloat(initial)

    @JvmStatic
    fun backButton(changed: Int, onBack: Callback, composer: Composer, modifier: Any?, colors: Any?, icon: Any?, enabled: Boolean) =
        ComposeUtils.button(onBack, null, true, null, null, null, TextContent("← Назад"), composer, 0, 0)
}

object ColorAnimations {
    /**
     * The state holds the target at once and the spec is ignored, whereas the toolkit's animated
     * colour passes through the colours in between over time.
     */
    @JvmStatic
    fun animateColor(target: Long, spec: AnimSpec, composer: Composer, changed: Int, defaults: Int): ObservableValue<Long> = MutableValue(target)
}

object ComposeCore {
    @JvmField val AUTO_SAVER: Any = Any()

    @JvmStatic
    fun composableLambda(key: Int, lambda: TwoArgFunction, composer: Composer): ComposableContent = ComposedContent(key, true, lambda)

    @JvmStatic
    fun clickable(modifier: Modifier, enabled: Boolean, label: String?, onClick: Callback, defaults: Int): LayoutModifier =
        ClickableModifiers.clickable(modifier, enabled, label, onClick, defaults)

    /** A back handler; a disabled one intercepts nothing, and none is enabled in this app. */
    @JvmStatic
    fun backHandler(enabled: Boolean, onBack: Callback, composer: Composer, changed: Int) {
    }
}

object SaveableState {
    @JvmStatic
    fun rememberSaveable(inputs: Array<Any?>, saver: Any?, init: Callback, composer: Composer, changed: Int): Any? {
        // inputs and saver are ignored and the value lives only in the composer's slot, whereas
        // the toolkit's rememberSaveable saves it across activity recreation and runs init again
        // when an input changes.
        var value = composer.rememberedValue()
        if (value === ComposerMarkers.EMPTY) {
            value = init.invoke()
            composer.updateRememberedValue(value)
        }
        return value
    }
}

object FlowStates {
    /** The flow's current value as a state; a change of the flow composes the screen again. */
    @JvmStatic
    fun <T> collectAsState(flow: ObservableValue<T>, composer: Composer): MutableValue<T> {
        composer.collect(flow)
        return MutableValue(flow.value)
    }
}

/** A lazy list's content scope: items are composed at once, one after another. */
class LazyScope(private val composer: Composer) {
    fun item(key: Any?, content: ComposableContent) {
        composer.startGroup(key?.hashCode() ?: 0)
        content.render(composer, 0)
        composer.endGroup(false)
    }
}

object ComposeBasics {
    @JvmStatic
    fun spacer(composer: Composer, modifier: Modifier) = composer.emit(Space(composer.context), modifier)

    @JvmStatic
    fun lazyColumn(
        changed: Int, defaults: Int, modifier: Modifier?, arrangement: SpacedArrangement?, alignment: Any?, state: Any?,
        content: UnaryBlock, composer: Composer, flingBehavior: Any?, overscroll: Any?, contentPadding: PaddingInsets, reverse: Boolean
    ) {
        // state, fling behaviour, overscroll, alignment and reverse are ignored; every item goes
        // into a column inside a ScrollView, whereas the toolkit's lazy column composes only the
        // items in view.
        val scroll = ScrollView(composer.context)
        val list = ColumnPolicy(arrangement).createView(composer.context)
        list.setPadding(composer.dp(contentPadding.start), composer.dp(contentPadding.top), composer.dp(contentPadding.end), composer.dp(contentPadding.bottom))
        scroll.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        composer.emit(scroll, SizeModifiers.FILL_MAX_SIZE.then(modifier ?: EmptyModifier))
        composer.nestIn(list) { content.invokeUnary(LazyScope(composer)) }
    }
}

object ProgressIndicators {
    @JvmStatic
    fun linear(progress: Callback, modifier: Modifier, color: Long, trackColor: Long, strokeCap: Int, gap: Float, stop: Any?, composer: Composer, changed: Int) {
        val bar = ProgressBar(composer.context, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 1000
        // The progress lambda is read once here, and trackColor, strokeCap and gap are ignored;
        // the toolkit reads progress while drawing and paints the track in trackColor.
        bar.progress = ((progress.invoke() as Number).toFloat() * 1000).toInt()
        bar.progressTintList = ColorStateList.valueOf((if (color != 0L) color else composer.palette().primary).argb())
        composer.emit(bar, modifier)
    }

    @JvmStatic
    fun circular(modifier: Modifier?, color: Long, width: Float, trackColor: Long, strokeCap: Int, gap: Float, composer: Composer, changed: Int, defaults: Int) =
        composer.emit(ProgressBar(composer.context), modifier)
}

object ToggleSwitch {
    /** A switch; its enabled argument is taken only when bit 16 of [defaults] is clear. */
    @JvmStatic
    fun toggle(checked: Boolean, onCheckedChange: OneArgFunction, modifier: Modifier?, enabled: Boolean, colors: Any?, composer: Composer, changed: Int, defaults: Int) {
        val view = Switch(composer.context)
        view.isChecked = checked
        view.isEnabled = enabled || defaults and 16 != 0
        view.setOnCheckedChangeListener { _, isChecked -> onCheckedChange.invokeUnary(isChecked) }
        composer.emit(view, modifier)
    }
}

object RadioChoice {
    @JvmStatic
    fun choice(selected: Boolean, onClick: NoArgFunction, modifier: Modifier?, enabled: Boolean, colors: Any?, composer: Composer, changed: Int) {
        val view = RadioButton(composer.context)
        view.isChecked = selected
        view.isEnabled = enabled
        view.setOnClickListener { onClick.invoke() }
        composer.emit(view, modifier)
    }
}

object DividerComposable {
    @JvmStatic
    fun divider(modifier: Modifier?, thickness: Float, color: Long, composer: Composer, changed: Int) {
        val line = View(composer.context)
        line.setBackgroundColor((if (color != 0L) color else composer.palette().outline).argb())
        composer.emit(line, SizeModifiers.FILL_MAX_WIDTH.then(HeightModifier(if (thickness > 0) thickness else 1f)).then(modifier ?: EmptyModifier))
    }
}

object ComposeWidgets {
    @JvmStatic
    fun <T> mutableStateOf(value: T): MutableValue<T> = MutableValue(value)

    /** A text field: its label above an EditText whose edits go to [onValueChange]. */
    @JvmStatic
    fun textField(
        value: String, onValueChange: UnaryBlock, modifier: Modifier?, readOnly: Boolean, textStyle: Any?, label: ComposableContent?,
        placeholder: ComposableContent?, isError: Boolean, leadingIcon: Any?, trailingIcon: Any?, supportingText: ComposableContent?,
        singleLine: Boolean, maxLines: Int, minLines: Int, keyboardOptions: Any?, colors: Any?, composer: Composer,
        changed: Int, changed1: Int, defaults: Int
    ) {
        composer.nest(composer.column(), modifier) {
            label?.render(composer, 0)
            // placeholder, icons, textStyle, maxLines, minLines and keyboard options are ignored,
            // though the toolkit's text field uses each of them.
            val field = EditText(composer.context)
            field.setText(value)
            field.isSingleLine = singleLine
            field.isEnabled = !readOnly
            if (isError) field.backgroundTintList = ColorStateList.valueOf(composer.palette().error.argb())
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (s.toString() != value) onValueChange.invokeUnary(s.toString())
                }
            })
            composer.emit(field, SizeModifiers.FILL_MAX_WIDTH)
            supportingText?.render(composer, 0)
        }
    }
}

/** A pressable item of a list or a dialog. */
interface ItemState
interface ItemScope
interface TabList {
    val titles: List<String>
}
interface TabSelection {
    var selected: Int
}

/** A bottom bar that is given an action (scroll back) to offer. */
interface ActionContent {
    fun render(action: NoArgFunction, composer: Composer, changed: Int)
}

/** Hands what it receives to [state]. */
class StateConsumer(private val state: State<Any?>, kind: Byte) : OneArgFunction {
    override fun invokeUnary(arg: Any?): Any? {
        state.value = arg
        return Unit
    }
}

object SharedComposables {
    @JvmStatic
    fun tabRow(tabs: TabList, modifier: Modifier, selection: TabSelection, indicator: SharedConstants, composer: Composer, changed: Int) {
        // The indicator argument is ignored and each tab is a RadioButton whose click only sets
        // selection.selected, whereas the toolkit's tab row draws an indicator under the selected
        // tab.
        val row = LinearLayout(composer.context)
        composer.nest(row, modifier) {
            tabs.titles.forEachIndexed { index, title ->
                val tab = RadioButton(composer.context)
                tab.text = title
                tab.isChecked = index == selection.selected
                tab.setOnClickListener { selection.selected = index }
                composer.emit(tab, null)
            }
        }
    }

    @JvmStatic
    fun clickableItem(onClick: NoArgFunction, modifier: Modifier, state: ItemState, scope: ItemScope, composer: Composer, changed: Int) =
        composer.emit(FrameLayout(composer.context), modifier.then(ClickModifier(onClick)))
}

open class ComposeUtils {
    companion object {
        /** The label of the app list's search field. */
        @JvmField val appSearchLabel: ComposableContent = TextContent("Поиск по названию")

        @JvmStatic
        fun materializeModifier(composer: Composer, modifier: Modifier): LayoutModifier = modifier.then(EmptyModifier)

        @JvmStatic
        fun padding(modifier: Modifier, all: Float): LayoutModifier = modifier.then(PaddingModifier(all, all, all, all))

        @JvmStatic
        fun paddingSides(modifier: Modifier, start: Float, top: Float, end: Float, defaults: Int): LayoutModifier =
            modifier.then(PaddingModifier(start, top, end, 0f))

        @JvmStatic
        fun paddingSymmetric(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int): LayoutModifier =
            modifier.then(PaddingModifier(horizontal, vertical, horizontal, vertical))

        @JvmStatic
        fun launchedEffect(block: EffectBlock, composer: Composer, key: Any?) = Effects.launched(block, composer, key)

        /** A button; [content] gives its words. [enabled] is taken only when bit 4 of [defaults] is clear. */
        @JvmStatic
        fun button(
            onClick: Callback, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: Any?, border: Any?,
            content: ComposableContent, composer: Composer, changed: Int, defaults: Int
        ) {
            val view = Button(composer.context)
            view.isAllCaps = false
            view.text = composer.captureText { content.render(composer, 0) }
            view.isEnabled = enabled || defaults and 4 != 0
            view.setOnClickListener { onClick.invoke() }
            composer.emit(view, modifier)
        }
    }
}

/** ComposeUtils under the names the settings sections use. */
class ModifierUtils : ComposeUtils() {
    companion object {
        /** The page that explains the YouTube modes. */
        @JvmField val MODES_HELP: String = ApiClient.baseUrl() + "/help/modes"

        @JvmStatic
        fun materialize(composer: Composer, modifier: Modifier): LayoutModifier = materializeModifier(composer, modifier)

        @JvmStatic
        fun paddingAll(modifier: Modifier, all: Float): LayoutModifier = padding(modifier, all)

        @JvmStatic
        fun paddingSymmetric(modifier: Modifier, horizontal: Float, vertical: Float): LayoutModifier =
            paddingSymmetric(modifier, horizontal, vertical, 0)

        @JvmStatic
        fun paddingWithDefaults(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int): LayoutModifier =
            paddingSymmetric(modifier, horizontal, vertical, defaults)
    }
}

object LayoutDefaults {
    @JvmField val DEFAULT_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    @JvmField val HORIZONTAL_START: HorizontalArrangement = SpacedArrangement(0f, null)
    @JvmField val VERTICAL_TOP: VerticalArrangement = SpacedArrangement(0f, null)

    @JvmStatic
    fun tween(durationMillis: Int, easing: Any?, defaults: Int): AnimSpec = AnimSpec(durationMillis)
}

class LayoutLambda(kind: Byte) {
    companion object {
        @JvmStatic
        fun noWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
    }
}

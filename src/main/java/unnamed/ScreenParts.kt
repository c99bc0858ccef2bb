package unnamed

import android.graphics.Paint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

// The small lambdas and restart blocks that the screens (TrafficStatsKt, SettingsContentLambda) build.

private fun update(changed: Int) = ChangedFlags.update(changed)

/** TrafficStatsKt's composables run again with the same arguments (kinds 11 titledText, 12 expandableSection). */
class TwoArgRestart(private val kind: Byte, private val changed: Int, private val first: String, private val second: Any) : TwoArgFunction {
    // The first argument is the Composer; the second is not used.
    override fun invoke(first: Any?, second: Any?): Any? {
        val composer = first as Composer
        // Kind 11 reads the second value as a String; every other kind reads it as content for
        // expandableSection.
        if (kind.toInt() == 11) TrafficStatsKt.titledText(this.first, this.second as String, composer, update(changed))
        else TrafficStatsKt.expandableSection(this.first, this.second as ComposableContent, composer, update(changed))
        return Unit
    }
}

class TrafficInfoRestart(private val status: AccountStatus, private val changed: Int) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.trafficInfo(status, first as Composer, update(changed))
        return Unit
    }
}

class ViewModelRestart(private val vm: TunnelViewModel, private val changed: Int) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.addressField(vm, first as Composer, update(changed))
        return Unit
    }
}

/** Kind 0 appSelector, 1 settingsRow. */
class ViewModelCallbackRestart(private val vm: TunnelViewModel, private val callback: Callback, private val changed: Int, private val kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        if (kind.toInt() == 0) TrafficStatsKt.appSelector(vm, callback, first as Composer, update(changed))
        else TrafficStatsKt.settingsRow(vm, callback, first as Composer, update(changed))
        return Unit
    }
}

class TwoCallbackRestart(
    private val vm: TunnelViewModel, private val onOpenSettings: Callback, private val onOpenApps: Callback,
    private val changed: Int, kind: Byte
) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.connectionStatus(vm, onOpenSettings, onOpenApps, first as Composer, update(changed))
        return Unit
    }
}

class HeaderRestart(private val changed: Int) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.headerGraphic(first as Composer, update(changed))
        return Unit
    }
}

class ContentRestart(private val content: ComposableContent, private val changed: Int, kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.iconButton(content, first as Composer, update(changed))
        return Unit
    }
}

class StyledTextRestart(private val text: String, private val color: Long, private val onClick: Callback, private val changed: Int, private val defaults: Int) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        TrafficStatsKt.styledText(text, color, onClick, first as Composer, update(changed), defaults)
        return Unit
    }
}

internal fun Composer.caption(text: String, color: Long = 0L) {
    val typography = consume(TypographyLocal.LOCAL) as TypographySet
    Texts.text(text, null, color, 0L, null, null, 0L, 0L, 0, false, 0, 0, typography.bodySmall, this, 0, 0)
}

internal fun Composer.body(text: String, modifier: Modifier? = null, style: TextAppearance? = null) =
    Texts.text(text, modifier, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, style, this, 0, 0)

/** A titled card's body: the label small, the value below it. */
class TextPairLambda(private val label: String, private val value: String, kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        val composer = first as Composer
        // A column with 16 of padding: the label above, the value below.
        composer.nest(ColumnPolicy(null).createView(composer.context), ComposeUtils.padding(EmptyModifier, 16f)) {
            composer.caption(label, (composer.consume(ColorSchemeLocal.LOCAL) as ColorPalette).onSurfaceVariant)
            composer.body(value)
        }
        return Unit
    }
}

/** An expandable section's header: its title and an arrow that says whether it is open. */
class TitleStateLambda(private val title: String, private val expanded: State<Boolean>, kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        (first as Composer).body(title + if (expanded.value) "  ▲" else "  ▼")
        return Unit
    }
}

/** An icon button card's content. */
class ContentLambda(private val content: ComposableContent, kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        content.render(first as Composer, 0)
        return Unit
    }
}

/** The share of the traffic limit used, from 0 to 1. */
class TwoValueLambda(private val status: AccountStatus, private val limit: Long, kind: Byte) : NoArgFunction {
    /**
     * A limit of zero or below shows a full bar. For example, 3 GB used of 10 GB gives 0.3, and 12
     * GB of 10 GB is clamped to 1.
     */
    override fun invoke(): Any = if (limit <= 0) 1f else (status.usedBytes.toFloat() / limit).coerceIn(0f, 1f)
}

/** The initial value of an expandable section: closed. */
class InitialValueLambda(kind: Byte) : NoArgFunction {
    override fun invoke(): Any = ComposeWidgets.mutableStateOf(false)
}

/** Opens or closes a section. */
class ToggleLambda(private val expanded: State<Boolean>, kind: Byte) : NoArgFunction {
    override fun invoke(): Any {
        expanded.value = !expanded.value
        return Unit
    }
}

/** Flips a Boolean state: kind 7 closes the app list, 8 opens it. */
class StateToggle(private val state: State<Any?>, kind: Byte) : NoArgFunction {
    override fun invoke(): Any {
        // Only true turns into false; false, null or any other value becomes true.
        state.value = state.value != true
        return Unit
    }
}

/** Sets a state to the value it is given (a text field's edits). */
class StateLambda(private val state: State<Any?>, kind: Byte) : OneArgFunction {
    override fun invokeUnary(arg: Any?): Any {
        state.value = arg
        return Unit
    }
}

/** The view model's setters as a switch's callback: kind 2 setAdBlocking, 3 setKeepConnected. */
class BoundMethodReference(
    arity: Int, private val receiver: TunnelViewModel, owner: Class<*>, name: String, signature: String, flags: Int, private val kind: Byte
) : FunctionHandle, OneArgFunction {
    override fun invokeUnary(arg: Any?): Any {
        // Kind 2 calls setAdBlocking; every other kind calls setKeepConnected.
        if (kind.toInt() == 2) receiver.setAdBlocking(arg as Boolean) else receiver.setKeepConnected(arg as Boolean)
        return Unit
    }
}

/** The view model's actions: 0 Android VPN settings, 1 connect, 2 disconnect, 3 YouTube "ru", 4 "foreign", 5 pairing, 6 update. */
class ViewModelAction(private val vm: TunnelViewModel, private val kind: Byte) : NoArgFunction {
    override fun invoke(): Any {
        // Kinds 6 and above all start installUpdate.
        when (kind.toInt()) {
            0 -> vm.openVpnSettings()
            1 -> vm.connect()
            2 -> vm.disconnect()
            3 -> vm.refresh("ru")
            4 -> vm.refresh("foreign")
            5 -> vm.startTask()
            else -> vm.installUpdate()
        }
        return Unit
    }
}

/** Opens [url] through the view model's openUrl. */
class OpenLink(private val vm: TunnelViewModel, private val url: String) : NoArgFunction {
    override fun invoke(): Any {
        vm.openUrl(url)
        return Unit
    }
}

/** An installed app that may go past the tunnel. */
class AppEntry(@JvmField val label: String, @JvmField val packageName: String)

/** Apps already let past the tunnel first, then by name. */
class AppOrderComparator(private val excluded: State<Set<String>>, kind: Byte) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = a as AppEntry
        val second = b as AppEntry
        // false sorts before true, so comparing second against first puts excluded apps first. For
        // example, excluded A against included B gives false.compareTo(true) = -1, so A comes
        // first.
        val byChoice = (second.packageName in excluded.value).compareTo(first.packageName in excluded.value)
        // Ties are broken by label, ignoring case.
        return if (byChoice != 0) byChoice else first.label.compareTo(second.label, ignoreCase = true)
    }
}

/** Loads the installed apps (all but this one) into [apps]. */
class CoroutineLambda(private val vm: TunnelViewModel, private val apps: ObservableValue<Any?>, continuation: Continuation<*>?, kind: Byte) : EffectBlock {
    override suspend fun run(scope: CoroutineScope) {
        val pm = vm.application.packageManager
        // The package manager query runs on the IO dispatcher. The value is set only after it
        // returns.
        apps.value = withContext(Dispatchers.IO) {
            // This app's own package is left out of the list.
            pm.getInstalledApplications(0).filter { it.packageName != vm.application.packageName }
                .map { AppEntry(pm.getApplicationLabel(it).toString(), it.packageName) }
        }
    }
}

/** The app list: a switch for each app, on when it goes past the tunnel. */
class ThreeValueLambda(private val apps: List<*>, private val vm: TunnelViewModel, private val excluded: State<Set<String>>, kind: Byte) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any {
        val scope = arg as LazyScope
        for (item in apps) {
            val app = item as AppEntry
            // The package name is each row's key.
            scope.item(app.packageName, object : ComposableContent {
                override fun invoke(first: Any?, second: Any?): Any? {
                    val composer = first as Composer
                    val row = RowPolicy(Arrangements.ROW_DEFAULT, UiConstants.CENTER_VERTICALLY).createView(composer.context)
                    composer.nest(row, ComposeUtils.paddingSymmetric(SizeModifiers.FILL_MAX_WIDTH, 16f, 4f, 0)) {
                        composer.body(app.label, WeightModifier(1f, true))
                        ToggleSwitch.toggle(app.packageName in excluded.value, object : OneArgFunction {
                            override fun invokeUnary(arg: Any?): Any? = vm.setExcluded(app.packageName, arg as Boolean)
                        }, null, true, null, composer, 0, 0)
                    }
                    return Unit
                }
            })
        }
        return Unit
    }
}

/** The header's mark: a solid circle in the theme's text colour. */
class ColorLambda(private val color: Long, kind: Byte) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any {
        val area = arg as DrawArea
        // The circle is centred at (radius, radius), against the left edge. Height 24 gives centre
        // (12, 12) and a drawn radius of 9.6.
        val radius = area.height / 2f
        // toInt keeps the low 32 bits of the Long, where the ARGB colour sits.
        area.canvas.drawCircle(radius, radius, radius * 0.8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = this@ColorLambda.color.toInt() })
        return Unit
    }
}

/** Pulses the status mark once when the tunnel connects, and remembers the state it saw. */
class StatusAnimationEffect(
    private val connected: Boolean, private val pulse: AnimatedFloat, private val wasConnected: State<Any?>, continuation: Continuation<*>?
) : EffectBlock {
    override suspend fun run(scope: CoroutineScope) {
        // Only a stored false pulses; any other stored value, such as null, gives no pulse.
        if (connected && wasConnected.value == false) {
            // The mark grows to 1.3, then returns to 1, one step after the other.
            pulse.animateTo(1.3f, null)
            pulse.animateTo(1f, null)
        }
        // Stored after any pulse, so the next run compares against this phase.
        wasConnected.value = connected
    }
}

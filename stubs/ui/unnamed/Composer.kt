// Stand-in (see README, "Stand-ins") for the Compose-shaped UI runtime that the screens drive: the
// composer with its groups, remembered values and node emission, states, locals and effects. It
// builds plain android.widget views inside ComposeHostView and runs the root content again, on the
// main looper, whenever a state or flow that the screen read changes. No skipping, no animation.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

interface TwoArgFunction {
    fun invoke(first: Any?, second: Any?): Any?
}

/** A composable body: invoked with the composer and its change flags. */
interface ComposableContent : TwoArgFunction {
    fun render(composer: Composer, changed: Int) {
        invoke(composer, changed)
    }
}

interface Callback {
    fun invoke(): Any?
}

interface NoArgFunction : Callback

interface OneArgFunction : UnaryBlock

/** A function reference bound to its receiver. */
interface FunctionHandle

/** The block that would run a group again; this stand-in recomposes from the root instead. */
class RestartScope {
    @JvmField var block: TwoArgFunction? = null
}

class EmptyMarker

open class ComposerMarkers {
    companion object {
        /** What rememberedValue() gives where nothing is remembered yet. */
        @JvmField val EMPTY = EmptyMarker()
    }
}

class SlotDefaults : ComposerMarkers()

object RememberSentinel {
    @JvmField val empty = ComposerMarkers.EMPTY
}

/** A remembered value that is told when the composition drops it. */
interface Forgettable {
    fun forget()
}

open class LocalValueMap

class LocalsMap : LocalValueMap()

/** A composition local: [consume] gives the innermost provided value, else its default. */
class LocalKey(private val default: (Composer?) -> Any?) {
    fun defaultValue(composer: Composer?): Any? = default(composer)

    val current: Any?
        get() = Composer.active?.consume(this) ?: default(null)
}

/** The state family: a readable value, a settable one, and the remembered state (an ObservableValue). */
interface ReadableState<T> {
    val value: T
}

interface State<T> : ReadableState<T> {
    override var value: T
}

class MutableValue<T>(initial: T) : ObservableValue<T>(initial), State<T>

/** A coroutine body that LaunchedEffect runs. */
interface EffectBlock {
    suspend fun run(scope: CoroutineScope)
}

/** Sets a value on the node being emitted (the layout, the modifier; locals and key hash are kept by nobody here). */
class NodeSetter(private val apply: (Composer, Any?) -> Unit) {
    fun set(composer: Composer, value: Any?) = apply(composer, value)
}

object NodeUpdater {
    @JvmStatic
    fun set(setter: NodeSetter, composer: Composer, value: Any?) = setter.set(composer, value)

    @JvmStatic
    fun updateKeyHash(composer: Composer) {
    }

    @JvmStatic
    fun syncKeyHash(composer: Composer) {
    }
}

class Composer(@JvmField val host: ComposeHostView) {
    @JvmField var inserting = true
    @JvmField var compoundKeyHash = 0L

    private class Group(val path: String) {
        var slot = 0
        val children = HashMap<Int, Int>()
    }

    private val groups = arrayListOf(Group(""))
    private val nodes = ArrayList<ViewGroup>()
    private var pendingNode = false
    private var lastSlot = ""
    private val provided = ArrayList<Pair<LocalKey, Any?>>()
    internal val visited = HashSet<String>()
    internal val collected = HashSet<ObservableValue<*>>()

    val context: Context get() = host.context

    fun startGroup(key: Int) {
        val parent = groups.last()
        val n = parent.children.merge(key, 1, Int::plus)!!
        val path = parent.path + "/" + key + "." + n
        groups.add(Group(path))
        compoundKeyHash = path.hashCode().toLong()
    }

    fun startRestartGroup(key: Int) = startGroup(key)

    fun startReplaceGroup(key: Int) = startGroup(key)

    fun endGroup(node: Boolean) {
        groups.removeAt(groups.lastIndex)
        if (node) nodes.removeAt(nodes.lastIndex)
    }

    fun end(node: Boolean) = endGroup(node)

    fun endRestartGroup(): RestartScope {
        endGroup(false)
        return RestartScope()
    }

    fun startNode() {
        startGroup(NODE)
        pendingNode = true
    }

    fun startReusableNode() = startNode()

    /**
     * Has an empty body here, whereas Compose builds the node from a factory; this stub makes the
     * view in openNode.
     */
    fun createNode() {
    }

    fun useNode() {
    }

    fun reuseNode() {
    }

    fun skipToGroupEnd() {
    }

    fun startDefaults() {
    }

    fun endDefaults() {
    }

    fun getDefaultsInvalid(): Boolean = false

    /**
     * These three are always true here, so every group runs again; in Compose a group whose inputs
     * did not change may be skipped.
     */
    fun shouldExecute(forced: Int, changed: Boolean): Boolean = true

    fun shouldCompose(forced: Int, changed: Boolean): Boolean = true

    fun shouldRun(forced: Int, changed: Boolean): Boolean = true

    /**
     * Always true here, so every value counts as changed; Compose gives true only when the value
     * differs from the one it stored.
     */
    fun changed(value: Any?): Boolean = true

    fun changedInstance(value: Any?): Boolean = true

    fun changedLong(value: Long): Boolean = true

    fun changedBoolean(value: Boolean): Boolean = true

    fun rememberedValue(): Any? {
        val group = groups.last()
        lastSlot = group.path + ":" + group.slot++
        visited.add(lastSlot)
        return if (host.slots.containsKey(lastSlot)) host.slots[lastSlot] else ComposerMarkers.EMPTY
    }

    fun updateRememberedValue(value: Any?) {
        host.slots[lastSlot] = value
    }

    /**
     * Gives a fresh empty map on each call, where Compose gives the locals provided at this point.
     */
    fun currentCompositionLocalMap(): LocalValueMap = LocalsMap()

    fun currentLocals(): LocalsMap = LocalsMap()

    fun consume(key: LocalKey): Any? {
        for (i in provided.indices.reversed()) if (provided[i].first === key) return provided[i].second
        return key.defaultValue(this)
    }

    /** Runs [block] with [key] giving [value]. */
    fun provide(key: LocalKey, value: Any?, block: () -> Unit) {
        provided.add(key to value)
        try {
            block()
        } finally {
            provided.removeAt(provided.lastIndex)
        }
    }

    /** Follows [flow]: a change of it composes the screen again. */
    fun collect(flow: ObservableValue<*>) {
        collected.add(flow)
    }

    /** The node that a pending startNode opens, made by its layout policy. */
    internal fun openNode(policy: LayoutPolicy) {
        if (!pendingNode) return
        pendingNode = false
        val view = policy.createView(context)
        emit(view, if (policy is ColumnPolicy) SizeModifiers.FILL_MAX_WIDTH else null)
        nodes.add(view)
    }

    /** Applies [modifier] to the node being emitted. */
    internal fun modifyNode(modifier: Any?) {
        (modifier as? Modifier)?.applyTo(nodes.last(), this)
    }

    /** Adds [view] to the current node, laid out as [modifier] says. */
    fun emit(view: View, modifier: Modifier?) {
        val parent = nodes.lastOrNull() ?: host.tree!!
        val params: ViewGroup.LayoutParams = when (parent) {
            is LinearLayout -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val space = (parent.tag as? LayoutPolicy)?.spacingPx(parent) ?: 0
                if (parent.childCount > 0 && parent.orientation == LinearLayout.VERTICAL) topMargin = space
                if (parent.childCount > 0 && parent.orientation == LinearLayout.HORIZONTAL) marginStart = space
                (parent.tag as? LayoutPolicy)?.let { gravity = it.childGravity() }
            }
            is FrameLayout -> FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                (parent.tag as? LayoutPolicy)?.childGravity() ?: 0)
            else -> ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        parent.addView(view, params)
        modifier?.applyTo(view, this)
    }

    /** Emits [container] and renders [content] inside it. */
    fun nest(container: ViewGroup, modifier: Modifier?, content: () -> Unit) {
        emit(container, modifier)
        nestIn(container, content)
    }

    /** Renders [content] inside [container]. */
    fun nestIn(container: ViewGroup, content: () -> Unit) {
        startGroup(NODE)
        nodes.add(container)
        try {
            content()
        } finally {
            endGroup(true)
        }
    }

    /** Renders [content] aside and gives the words it shows. */
    fun captureText(content: () -> Unit): String {
        val box = LinearLayout(context)
        nestIn(box, content)
        fun texts(view: View): List<CharSequence> =
            if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull((view as? TextView)?.text)
        return texts(box).joinToString(" ")
    }

    fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val NODE = 125

        /** The composer of the composition running now, for locals read outside a composer call. */
        @JvmField var active: Composer? = null
    }
}

/** The view that hosts a composition: it composes its content when attached and after each change. */
class ComposeHostView(context: Context) : FrameLayout(context) {
    internal val slots = HashMap<String, Any?>()
    internal var tree: FrameLayout? = null
    private var content: ComposableContent? = null
    private val observed = HashSet<ObservableValue<*>>()
    private val handler = Handler(Looper.getMainLooper())
    private var scheduled = false
    private val recompose = Runnable {
        scheduled = false
        if (isAttachedToWindow) compose()
    }
    private val onChange = Runnable {
        if (!scheduled) {
            scheduled = true
            handler.post(recompose)
        }
    }

    /** The scope that effects run in, on the main thread. */
    val effectScope: CoroutineScope = MainScope()

    fun setParentCompositionContext(parent: Any?) {
    }

    fun setContent(content: ComposableContent) {
        this.content = content
        if (isAttachedToWindow) compose()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        compose()
    }

    override fun onDetachedFromWindow() {
        observed.forEach { it.unobserve(onChange) }
        observed.clear()
        slots.values.forEach { (it as? Forgettable)?.forget() }
        slots.clear()
        super.onDetachedFromWindow()
    }

    /** Composes the content from the root into a fresh view tree. */
    fun compose() {
        val body = content ?: return
        val composer = Composer(this)
        val root = FrameLayout(context)
        tree = root
        val previous = Composer.active
        Composer.active = composer
        try {
            body.render(composer, 1)
        } finally {
            Composer.active = previous
        }
        removeAllViews()
        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dropped = slots.keys.filter { it !in composer.visited }
        dropped.forEach { (slots.remove(it) as? Forgettable)?.forget() }
        val now = HashSet<ObservableValue<*>>(composer.collected)
        slots.values.filterIsInstanceTo(now)
        (observed - now).forEach { it.unobserve(onChange) }
        (now - observed).forEach { it.observe(onChange) }
        observed.clear()
        observed.addAll(now)
    }
}

/** The root content that MainActivity hands to ComposeHostView. */
class ComposedContent(@JvmField val key: Int, @JvmField val tracked: Boolean, private val block: TwoArgFunction) : ComposableContent {
    override fun invoke(first: Any?, second: Any?): Any? = block.invoke(first, second)
}

/** A running LaunchedEffect: restarted when its key changes, cancelled when it leaves the composition. */
private class EffectHolder(val key: Any?, val job: Job) : Forgettable {
    override fun forget() = job.cancel()
}

object Effects {
    @JvmStatic
    fun launched(block: EffectBlock, composer: Composer, key: Any?) {
        val holder = composer.rememberedValue() as? EffectHolder
        if (holder != null && holder.key == key) return
        holder?.forget()
        val scope = composer.host.effectScope
        composer.updateRememberedValue(EffectHolder(key, scope.launch { block.run(this) }))
    }
}

object ChangedFlags {
    @JvmStatic
    fun update(flags: Int): Int = flags or 1
}


/** The layout node type's companion, which emission touches to load it. */
object LayoutNodeCompanion

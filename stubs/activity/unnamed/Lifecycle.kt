// Stand-in (see README, "Stand-ins"): the activity base, lifecycle states and view-model store that MainActivity reaches into.
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

interface LifecycleObserver { fun onStateChanged(state: LifecycleState) }

class LifecycleTracker {
    @JvmField var state: LifecycleState = LifecycleState.INITIALIZED
    private val observers = ArrayList<LifecycleObserver>()

    /**
     * A new observer gets one call with the current state; androidx's LifecycleRegistry instead
     * steps it through each state up to the current one.
     */
    fun addObserver(observer: LifecycleObserver) { observers.add(observer); observer.onStateChanged(state) }

    fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }

    fun moveTo(newState: LifecycleState) {
        if (newState == state) return
        state = newState
        for (observer in observers.toList()) observer.onStateChanged(newState)
    }
}

class LifecycleContainer(@JvmField val lifecycle: LifecycleTracker) {
    @JvmField val observers: MutableList<LifecycleObserver> = ArrayList()
}

/** Base of the app's view models; [scope] lives until the owning store is cleared. */
open class AppViewModel(@JvmField val application: Application) {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    open fun onCleared() {}

    /** Called by the store: onCleared, then the scope is cancelled. */
    fun clear() { onCleared(); scope.cancel() }
}

/** The default factory: the view model's (Application) constructor. */
open class ViewModelFactory(private val application: Application) {
    /**
     * Only the (Application) constructor is tried; androidx's default factory also builds a view
     * model that has just a no-argument constructor.
     */
    open fun create(modelClass: Class<*>, extras: Any?): Any =
        modelClass.getConstructor(Application::class.java).newInstance(application)
}

abstract class BaseActivity : Activity() {
    @JvmField val resultRegistry = ResultRegistry(this)
    @JvmField val requestCounter = AtomicInteger()
    @JvmField val lifecycleTracker = LifecycleTracker()
    private var store: HashMap<String, Any>? = null

    /** View models by key; kept across configuration changes, cleared when the activity really ends. */
    val viewModelStore: MutableMap<String, Any>
        get() = store ?: run {
            checkNotNull(application) { "Activity not attached yet: no view models before onCreate." }
            @Suppress("UNCHECKED_CAST")
            ((lastNonConfigurationInstance as? HashMap<String, Any>) ?: HashMap()).also { store = it }
        }

    val defaultViewModelFactory: ViewModelFactory by lazy { ViewModelFactory(application) }

    open val defaultViewModelCreationExtras: Any? get() = intent?.extras

    override fun onRetainNonConfigurationInstance(): Any? = store ?: lastNonConfigurationInstance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelStore // takes the retained store now: the platform forgets it after onResume
        lifecycleTracker.moveTo(LifecycleState.CREATED)
    }

    override fun onStart() { super.onStart(); lifecycleTracker.moveTo(LifecycleState.STARTED) }
    override fun onResume() { super.onResume(); lifecycleTracker.moveTo(LifecycleState.RESUMED) }
    override fun onPause() { lifecycleTracker.moveTo(LifecycleState.STARTED); super.onPause() }
    override fun onStop() { lifecycleTracker.moveTo(LifecycleState.CREATED); super.onStop() }

    override fun onDestroy() {
        lifecycleTracker.moveTo(LifecycleState.DESTROYED)
        if (!isChangingConfigurations) store?.let { s ->
            s.values.forEach { (it as? AppViewModel)?.clear() }
            s.clear()
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
}

/** Producers for LazyViewModel: kind 0 the default factory, 1 the view-model store, 2 the creation extras. */
class OwnerProvider(private val activity: BaseActivity, private val kind: Byte) : Callback {
    override fun invoke(): Any? = when (kind.toInt()) {
        0 -> activity.defaultViewModelFactory
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}

/** `by viewModels()`: the view model is taken from (or created into) the store under its class name. */
class LazyViewModel(
    private val kclass: KClass<*>,
    private val storeProducer: Callback,
    private val factoryProducer: Callback,
    private val extrasProducer: Callback,
) : Lazy<Any> {
    private var cached: Any? = null

    override val value: Any
        get() = cached ?: run {
            @Suppress("UNCHECKED_CAST")
            val store = storeProducer.invoke() as MutableMap<String, Any>
            val key = kclass.java.name
            store[key] ?: (factoryProducer.invoke() as ViewModelFactory)
                .create(kclass.java, extrasProducer.invoke()).also { store[key] = it }
        }.also { cached = it }

    override fun isInitialized() = cached != null
}

// Stand-in (see README, "Stand-ins"): the activity-result registry, its launchers and the random request codes.
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.random.Random

interface ResultContract {
    fun createIntent(context: Context, input: Any?): Intent
    fun parseResult(resultCode: Int, intent: Intent?): Any?
}

interface ResultCallback { fun onActivityResult(result: Any?) }

/** Request codes by key; a result goes to the key's callback while it is started, or waits for that. */
class ResultRegistry(private val activity: Activity) {
    @JvmField val keysByCode: MutableMap<Int, String> = HashMap()
    @JvmField val codesByKey = LinkedHashMap<String, Int>()
    @JvmField val containers = LinkedHashMap<String, LifecycleContainer>()
    private val active = HashMap<String, Pair<ResultCallback, ResultContract>>()
    private val pending = HashMap<String, Pair<Int, Intent?>>()

    fun launch(key: String, contract: ResultContract, input: Any?) {
        val code = checkNotNull(codesByKey[key]) { "Launching the unregistered key $key" }
        activity.startActivityForResult(contract.createIntent(activity, input), code)
    }

    /**
     * A result for any registered code goes to an active callback; androidx delivers only to a key
     * it has launched and keeps others as pending.
     */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = keysByCode[requestCode] ?: return false
        val target = active[key]
        if (target != null) target.first.onActivityResult(target.second.parseResult(resultCode, data))
        else pending[key] = resultCode to data
        return true
    }

    fun activate(key: String, callback: ResultCallback, contract: ResultContract) {
        active[key] = callback to contract
        pending.remove(key)?.let { (code, data) -> callback.onActivityResult(contract.parseResult(code, data)) }
    }

    fun deactivate(key: String) { active.remove(key) }

    fun unregister(key: String) {
        codesByKey.remove(key)?.let { keysByCode.remove(it) }
        active.remove(key)
        pending.remove(key)
        containers.remove(key)?.let { c -> c.observers.forEach { c.lifecycle.removeObserver(it) }; c.observers.clear() }
    }
}

/** Activates the key's callback while the lifecycle is started; drops the key when destroyed. */
class LifecycleRegistration(
    private val registry: ResultRegistry,
    private val key: String,
    private val callback: ResultCallback,
    private val contract: ResultContract,
) : LifecycleObserver {
    override fun onStateChanged(state: LifecycleState) = when {
        state == LifecycleState.DESTROYED -> registry.unregister(key)
        state >= LifecycleState.STARTED -> registry.activate(key, callback, contract)
        else -> registry.deactivate(key)
    }
}

class ResultLauncher(private val registry: ResultRegistry, private val key: String, private val contract: ResultContract) {
    fun launch(input: Any?) = registry.launch(key, contract, input)
}

/** Seed: a random request code in [0x10000, 0x7fff0000 + 0x10000). */
class IdState(private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? = Random.nextInt(0x7fff0000) + 0x10000
}

/** Step: a fresh draw, whatever the previous code. */
class IdStep(private val seed: IdState, private val kind: Byte) : (Any?) -> Any? {
    override fun invoke(previous: Any?): Any? = seed()
}

/** generateSequence(seed, next): the seed's value, then next(previous), until null. */
class GeneratedSequence(seed: () -> Any?, next: (Any?) -> Any?) : Sequence<Any?> by generateSequence<Any>(seed, next)

class OnceSequence(sequence: Sequence<Any?>) : Sequence<Any?> by sequence.constrainOnce()

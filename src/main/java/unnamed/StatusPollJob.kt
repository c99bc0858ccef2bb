package unnamed

import kotlinx.coroutines.delay

/**
 * Polls every two seconds until cancelled; config fetches stop after twenty successful decrements
 * of the attempt budget.
 */
internal class StatusPollJob(private val viewModel: TunnelViewModel) {

    suspend fun run() {
        val busy = viewModel.busy
        val store = viewModel.store
        val config = viewModel.config
        viewModel.doRefresh()
        // Only this many config fetches are made; the loop itself keeps ticking afterwards
        var attempts = 20
        // The loop never exits by itself; it ends only when the coroutine running it is cancelled.
        while (true) {
            val device = store.value
            // Captured before the fetch so a result started under an older epoch can be recognised
            // and dropped.
            val startEpoch = viewModel.epoch
            if (attempts > 0) {
                if (config.value?.adBlocking?.applying == true || config.value?.youtube?.applying == true) {
                    if (device != null && !busy.value) {
                        // The budget is spent when a fetch is tried, whether or not it succeeds.
                        attempts--
                        runCatching { ApiClient.DEFAULT.fetchConfigJson(device) }.onSuccess { fresh ->
                            // Drop the result if the device, epoch or busy state changed meanwhile
                            if (viewModel.active && store.value == device && startEpoch == viewModel.epoch && !busy.value) {
                                config.value = fresh
                            }
                        }
                    }
                }
            }
            delay(2000L)
        }
    }
}

package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/** The view model's own work: 0 pairing through the bot, 1 the start-up work, 2 applying a parsed device. */
class ViewModelTask(
    private val vm: TunnelViewModel,
    private val device: PairingToken?,
    continuation: Continuation<*>?,
    private val kind: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind.toInt()) {
            // Kind 2 falls to the else branch and needs a non-null device.
            0 -> pair()
            1 -> vm.checkForUpdate()
            else -> {
                vm.obBusy.value = true
                try {
                    vm.applyDeviceCode(device!!)
                } finally {
                    vm.obBusy.value = false
                }
            }
        }
    }

    /** Creates a pairing for this device, shows it, and asks every 2 s until the bot confirms it. */
    private suspend fun pair() {
        vm.obError.value = null
        vm.obBusy.value = true
        try {
            val pairing = ApiClient.DEFAULT.createPairing(vm.deviceName)
            vm.pendingDecision.value = pairing
            // expiresIn is in seconds, so 300 gives a deadline 300000 ms ahead.
            val deadline = System.currentTimeMillis() + pairing.expiresIn * 1000L
            while (System.currentTimeMillis() < deadline) {
                // Null means the bot has not confirmed yet.
                val token = ApiClient.DEFAULT.pairDevice(pairing.code)
                if (token != null) {
                    vm.applyDeviceCode(token)
                    return
                }
                // delay can be cancelled, so leaving the screen stops the polling here.
                delay(2000L)
            }
            // Once expired, the old code is hidden and a new one must be requested.
            vm.pendingDecision.value = null
            vm.obError.value = "Код устарел. Получите новый."
        } catch (e: CancellationException) {
            // Rethrown so that cancelling does not show up as an error from the Exception branch
            // below.
            throw e
        } catch (e: Exception) {
            vm.obError.value = UiHelpers.errorMessage(e)
        } finally {
            vm.obBusy.value = false
        }
    }
}

/**
 * Sends a setting of the device to the service (a YouTube mode, or the ad blocking switch when [input]
 * is a Boolean), then shows the status that follows; a failure is shown under that control.
 */
class SettingChangeTask(
    private val vm: TunnelViewModel,
    private val device: PairingToken,
    private val input: Any,
    private val epoch: Int,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The input's type picks both the call and the control under which a failure is shown.
        val control = if (input is Boolean) "ad" else "youtube"
        vm.busy.value = true
        vm.serviceMessage.value = null
        try {
            if (input is Boolean) ApiClient.DEFAULT.setAdBlocking(device, input)
            else ApiClient.DEFAULT.setYoutubeMode(device, input as String)
            val status = ApiClient.DEFAULT.fetchConfigJson(device)
            // A status is dropped if the stored device or the epoch changed while the request ran.
            if (vm.store.value == device && vm.epoch == epoch) vm.config.value = status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The pair is the control's name and the text shown under it.
            vm.serviceMessage.value = control to UiHelpers.errorMessage(e)
        } finally {
            vm.busy.value = false
        }
    }
}

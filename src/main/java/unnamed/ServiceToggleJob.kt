package unnamed

internal class ServiceToggleJob(private val service: mo1, private val variant: Byte) {

    suspend fun run() {
        // Zero selects A; every other value selects B.
        if (variant.toInt() == 0) service.e.A.d()
        else service.e.B.d()
    }
}

package unnamed

internal class ConfigSyncJob(
    private val scope: kn,
    private val target: pu0,
    private val handler: g00,
    private val context: nm
) {

    /**
     * Hands every dependency straight to rb1.g; this class adds no logic.
     */
    suspend fun run(input: ta1) {
        rb1.g(
            input,
            scope,
            target,
            handler,
            context
        )
    }
}

package unnamed

internal class RetryBackoffJob(private val source: n21) {

    suspend fun run(velocity: qk1): qk1 {
        val available = velocity.a
        // Reads a field of the value passed into source.f.l before source.a sees it.
        val afterPre = qk1.d(available, source.f.l(available).a)
        val left = source.a(afterPre).a
        val postConsumed = source.f.k(qk1.d(afterPre, left), left).a
        // Returns available minus what source.a and source.f.k left unused.
        return qk1(qk1.d(available, qk1.d(left, postConsumed)))
    }
}

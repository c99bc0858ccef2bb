package unnamed

import java.time.OffsetDateTime

/** The account status of one device, as the service reports it (`/s/<token>.json`). */
class AccountStatus(
    @JvmField val kind: String,
    @JvmField val running: Boolean,
    @JvmField val expiresAt: OffsetDateTime?,
    @JvmField val resetAt: OffsetDateTime?,
    @JvmField val planName: String,
    @JvmField val speedLimit: Int?,
    @JvmField val usedBytes: Long,
    @JvmField val trafficLimit: Long?,
    @JvmField val limitExceeded: Boolean,
    @JvmField val throttleMbit: Int,
    @JvmField val deviceName: String,
    @JvmField val revoked: Boolean,
    @JvmField val configSha256: String?,
    @JvmField val accountUrl: String,
    @JvmField val botUrl: String,
    @JvmField val adBlocking: AdBlockingState?,
    @JvmField val youtube: YoutubeMode?
)

/** Ad blocking on the device's node; [applying] while the service has not applied a change yet. */
class AdBlockingState(
    @JvmField val supported: Boolean,
    @JvmField val enabled: Boolean,
    @JvmField val applied: Boolean,
    @JvmField val applying: Boolean
)

/** YouTube mode ("ru" or "foreign"); [available] when the node supports the choice. */
class YoutubeMode(
    @JvmField val mode: String,
    @JvmField val available: Boolean,
    @JvmField val applied: Boolean,
    @JvmField val applying: Boolean
)

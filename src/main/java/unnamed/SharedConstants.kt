/*
 * Gathers several small behaviours in one class: an equality policy, centered row and column
 * arrangements, a window-metrics reader, a size scaler, a signature lookup, an activity-result
 * contract, a drawable image drawn through the Composer, and an update installer. The byte kind
 * changes only equivalent, maxSizeOf and toString; the other methods ignore it. The companion
 * holds shared instances with fixed kinds and a parser that turns an account status JSON document
 * into an AccountStatus. installUpdate is a suspending state machine whose resume point is stored
 * in the label of an InstallUpdateContinuation.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import java.io.File
import java.time.OffsetDateTime
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SharedConstants(@JvmField val kind: Byte) : EquivalencePolicy,
    WindowMetricsSource,
    ScaleStrategy,
    SignatureLookup,
    HorizontalArrangement,
    VerticalArrangement,
    UpdateInstaller,
    ResultContract {

    /**
     * The no-argument form uses kind 20. That kind matches no named branch, so it compares with
     * equals, scales through the default branch of maxSizeOf and prints the default toString.
     */
    constructor() : this(20.toByte()) {
        GrowableBuffer(16)
        ScratchPad()
    }

    /** Kind 14, the contract of MainActivity's pickConfig: starts the intent it is given. */
    override fun createIntent(context: Context, input: Any?): Intent = input as Intent

    /** The returned intent (an empty one when there is none) if the result is OK, else null. */
    override fun parseResult(resultCode: Int, intent: Intent?): Any? =
        if (resultCode == Activity.RESULT_OK) intent ?: Intent() else null

    /**
     * No gap is reported between the items the arrangements below place.
     */
    override fun spacing(): Float {
        return 0.0f
    }

    override fun arrangeHorizontally(
        density: ScreenDensity,
        totalSize: Int,
        sizes: IntArray,
        layoutDirection: LayoutDir,
        outPositions: IntArray
    ) {
        // The two calls differ only in the last flag: false for Ltr and true for any other
        // direction.
        if (layoutDirection == LayoutDir.Ltr) {
            Placement.placeCentered(totalSize, sizes, outPositions, false)
        } else {
            Placement.placeCentered(totalSize, sizes, outPositions, true)
        }
    }

    /**
     * Kind 0 compares by identity and every other kind compares with equals. So two distinct but
     * equal objects count as equivalent except under kind 0.
     */
    override fun equivalent(a: Any?, b: Any?): Boolean {
        return when (kind.toInt()) {
            0 -> a === b
            else -> a == b
        }
    }

    @Suppress("DEPRECATION")
    override fun computeWindowMetrics(context: Context, densityReader: DensityReader): WindowInfo? {
        // Unwrap to the nearest Activity or InputMethodService; fall back to the given context.
        var current: Context = context
        // Each pass peels one ContextWrapper layer through baseContext. If a non-wrapper turns up
        // anywhere in the chain, current goes back to the original context. A null base stops the
        // walk at the last wrapper.
        while (true) {
            if (current !is ContextWrapper) {
                current = context
                break
            }

            if (current is Activity || current is InputMethodService)
                break

            current = current.baseContext ?: break
        }

        if (current is Activity) {
            val sdk = Build.VERSION.SDK_INT
            // The bounds strategy is picked by API level: R and above, then Q, then P, then older.
            // On API 29, for example, the api29 strategy measures the activity.
            val bounds = (if (sdk >= Build.VERSION_CODES.R) ModernBounds.instance
            else if (sdk >= Build.VERSION_CODES.Q) BoundsStrategies.api29
            else if (sdk >= Build.VERSION_CODES.P) BoundsStrategies.api28
            else BoundsStrategies.legacy).boundsOf(current)
            val windowBounds = WindowBounds(bounds)
            val density = densityReader.densityOf(current)
            return WindowInfo(windowBounds, density)
        }
        // Only an Activity, InputMethodService or Application can be measured; anything else is
        // rejected.
        if (current !is InputMethodService && current !is Application) {
            throw IllegalArgumentException("Must provide a UiContext or Application Context")
        }

        // An InputMethodService or Application gets the real size of the default display, read
        // through the original context rather than the unwrapped one, starting at the origin.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        val windowRect = Rect(0, 0, point.x, point.y)

        val density = densityReader.densityOf(context)
        return WindowInfo(windowRect, density)
    }

    /**
     * Columns ignore layout direction and always pass false.
     */
    override fun arrangeVertically(totalSize: Int, density: ScreenDensity, sizes: IntArray, outPositions: IntArray) {
        Placement.placeCentered(totalSize, sizes, outPositions, false)
    }

    /**
     * Works as a restartable composer group. The dirty bits combine whether the drawable changed
     * with changedFlags, and the body is skipped through skipToGroupEnd when shouldRun declines.
     */
    fun drawImage(drawable: Drawable, composer: Composer, changedFlags: Int) {
        composer.startGroup(257732500)
        val dirty = (if (composer.changed(drawable)) 4 else 2) or changedFlags
        if (composer.shouldRun(dirty and 1, (dirty and 3) != 2)) {
            val modifier = SizeModifiers.withSize(EmptyModifier.instance, Sizes.full)
            val drawableChanged = composer.changed(drawable)
            var action = composer.rememberedValue()
            // The DrawableAction is remembered across compositions and rebuilt only when the
            // drawable changes or nothing has been remembered yet.
            if (drawableChanged || action === RememberSentinel.empty) {
                action = DrawableAction(drawable, 16.toByte())
                composer.updateRememberedValue(action)
            }
            CanvasBox.render(ModifierOps.drawWith(modifier, action as UnaryBlock), composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
        // When a restart scope exists, it receives a RestartAction holding this object, the flags
        // and the drawable.
        val scope = composer.endRestartGroup()
        if (scope != null) {
            scope.block = RestartAction(14.toByte(), changedFlags, this, drawable)
        }
    }

    /**
     * Each size packs two Float bit patterns into one Long, one in the high 32 bits and one in the
     * low 32. The result packs the same scale factor into both halves.
     */
    fun maxSizeOf(srcSize: Long, dstSize: Long): Long {
        when (kind.toInt()) {
            25 -> {
                val scaleFactor: Float = SharedFunctions.fitScale(srcSize, dstSize)
                return (java.lang.Float.floatToRawIntBits(scaleFactor).toLong() and 4294967295L
                        or (java.lang.Float.floatToRawIntBits(scaleFactor)
                        .toLong() shl 32))
            }
            else -> {
                // Outside kind 25, a source that already fits in both dimensions is not scaled: a
                // fixed factor is returned without calling fitScale. For example, a 100x50 source
                // in a 200x200 target takes this branch, while a 400x50 source goes to fitScale.
                if (java.lang.Float.intBitsToFloat((srcSize shr 32).toInt()) <= java.lang.Float.intBitsToFloat(
                        (dstSize shr 32).toInt()
                    ) && java.lang.Float.intBitsToFloat((srcSize and 4294967295L).toInt()) <= java.lang.Float.intBitsToFloat(
                        (dstSize and 4294967295L).toInt()
                    )
                ) {
                    return 1065353216L and 4294967295L or (java.lang.Float.floatToRawIntBits(
                        1f
                    )
                        .toLong() shl 32)
                }
                val scaleFactor: Float = SharedFunctions.fitScale(srcSize, dstSize)
                return (java.lang.Float.floatToRawIntBits(scaleFactor).toLong() and 4294967295L
                        or (java.lang.Float.floatToRawIntBits(scaleFactor)
                        .toLong() shl 32))
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed; the
     * deprecated GET_SIGNATURES flag is the reason for the suppression.
     */
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    /**
     * Asks for the install permission if it is missing, then runs the download step and
     * the install step on the IO dispatcher.
     */
    @Throws(UpdateException::class)
    fun installUpdate(context: Context, release: UpdateInfo, caller: SuspendCaller): Any? {
        // The caller is reused only when it is this function's own continuation with the sign bit
        // of its label set. Clearing that bit makes label name the resume point again; any other
        // caller is wrapped in a fresh continuation.
        val continuation: InstallUpdateContinuation =
            if (caller is InstallUpdateContinuation && (caller.label and Int.MIN_VALUE) != 0) {
                caller.label -= Int.MIN_VALUE
                caller
            } else {
                InstallUpdateContinuation(this, caller)
            }
        var result = continuation.result
        val label = continuation.label
        val suspended = COROUTINE_SUSPENDED
        var appContext = context
        // Label 0 is the first call, 1 resumes after the download step with its result, and 2
        // resumes after the install step.
        if (label != 0) {
            if (label != 1) {
                if (label == 2) {
                    ResultChecks.ensureSuccess(result)
                    return Unit
                }
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            appContext = continuation.context as Context
            ResultChecks.ensureSuccess(result)
        } else {
            ResultChecks.ensureSuccess(result)
            // Without install permission, the settings screen for this package opens in a new task
            // and the call fails with UpdateException, so the user must start the update again
            // after granting it.
            if (!appContext.packageManager.canRequestPackageInstalls()) {
                // Take user to the special settings screen
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + appContext.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)

                throw UpdateException(
                    "Разрешите Brightway устанавливать обновления и нажмите «Обновить» ещё раз."
                )
            }
            // The context is saved before suspending because the label-1 resume restores it from
            // the continuation.
            continuation.context = appContext
            continuation.label = 1
            result = SharedFunctions.withContextOn(
                Dispatchers.IO,
                UpdateStep(appContext, release, null, 2.toByte()),
                continuation
            )
            if (result === suspended) {
                return suspended
            }
        }

        // The step built with 2 must produce a File; that File is handed to the step built with 3.
        val file = result as File
        val installStep = UpdateStep(appContext, file, null, 3.toByte())
        // The context is not needed after the last suspension, so it is cleared.
        continuation.context = null
        continuation.label = 2
        if (SharedFunctions.withContextOn(Dispatchers.IO, installStep, continuation) === suspended) {
            return suspended
        }
        return Unit
    }

    override fun toString(): String {

        // Only kinds 0, 5, 19, 23 and 24 have fixed names; every other kind falls back to the
        // default toString.
        return when (kind.toInt()) {
            0 -> {
                "ReferentialEqualityPolicy"
            }

            5 -> {
                "StructuralEqualityPolicy"
            }

            19 -> {
                "Arrangement#Center"
            }

            23 -> {
                "Empty"
            }

            24 -> {
                "CompositionErrorContext"
            }

            else -> {
                return super.toString()
            }
        }
    }

    companion object {
        /**
         * These are shared instances with fixed kinds. Kinds 0 and 5 are the referential and
         * structural equality policies used by equivalent.
         */
        @JvmField
        val referentialEqualityPolicy = SharedConstants(0)

        @JvmField
        val instanceKind1 = SharedConstants(1)

        @JvmField
        val instanceKind2 = SharedConstants(2)

        @JvmField
        val instanceKind3 = SharedConstants(3)

        @JvmField
        val sharedObjectsKind0 = SharedObjects(0)

        @JvmField
        val sharedObjectsKind1 = SharedObjects(1)

        @JvmField
        val sharedObjectsKind2 = SharedObjects(2)

        @JvmField
        val sharedObjectsKind3 = SharedObjects(3)

        @JvmField
        val structuralEqualityPolicy = SharedConstants(5)

        @JvmField
        val instanceKind6 = SharedConstants(6)

        @JvmField
        val checksKind23 = Checks(23)

        @JvmField
        val checksKind24 = Checks(24)

        @JvmField
        val consumeMessage = SharedConstants(8)

        @JvmField
        val instanceKind9 = SharedConstants(9)

        @JvmField
        val checksKind28 = Checks(28)

        @JvmField
        val compose = SharedConstants(11)

        @JvmField
        val sharedDefault = SharedDefault()

        /**
         * Parses an account status JSON document into an [AccountStatus].
         *
         * @param text the JSON document
         * @return populated [AccountStatus] object
         */
        @JvmStatic
        fun parseAccountStatus(text: String): AccountStatus {
            // plan, traffic, device and links are required, and getJSONObject throws JSONException
            // if any of them is missing. youtube and ad_blocking are optional and become null when
            // absent, but inside them every field is required.
            val root = JSONObject(text)
            val plan = root.getJSONObject("plan")
            val traffic = root.getJSONObject("traffic")
            val device = root.getJSONObject("device")
            val links = root.getJSONObject("links")
            val youtube = root.optJSONObject("youtube")?.let {
                YoutubeMode(
                    it.getString("mode"),
                    it.getBoolean("supported"),
                    it.getBoolean("applied"),
                    it.getBoolean("pending")
                )
            }
            val adBlocking = root.optJSONObject("ad_blocking")?.let {
                AdBlockingState(
                    it.getBoolean("supported"),
                    it.getBoolean("enabled"),
                    it.getBoolean("applied"),
                    it.getBoolean("pending")
                )
            }

            // isNull is true both for a missing key and for an explicit JSON null, so expires_at,
            // period_ends_at, mbit and limit become null in either case. A present config object
            // must contain sha256.
            return AccountStatus(
                root.getString("status"),
                root.getBoolean("running"),
                if (root.isNull("expires_at")) null else OffsetDateTime.parse(root.getString("expires_at")),
                if (root.isNull("period_ends_at")) null else OffsetDateTime.parse(root.getString("period_ends_at")),
                plan.getString("title"),
                if (plan.isNull("mbit")) null else plan.getInt("mbit"),
                traffic.getLong("used"),
                if (traffic.isNull("limit")) null else traffic.getLong("limit"),
                traffic.getBoolean("exhausted"),
                traffic.getInt("throttle_mbit"),
                device.getString("label"),
                device.getBoolean("revoked"),
                root.optJSONObject("config")?.getString("sha256"),
                links.getString("me"),
                links.getString("bot"),
                adBlocking,
                youtube
            )
        }
    }
}

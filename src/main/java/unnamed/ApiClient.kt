/*
 * Combines three kinds of code in one class, selected partly by the byte mode: window-bounds
 * calculation, Compose text-field decoration, and calls to a pairing and configuration service.
 * computeCurrentBounds and toString branch on mode, while the other interface overrides return the
 * same constant for every instance. Each network method builds a URL from baseUrl() or
 * token.apiBase() and sends it through requestJson, which runs the request on Dispatchers.IO and
 * returns the body as a string. loadConfig chains fetchConfigJson, a hash comparison against
 * stored files, a download and a section check before it writes anything. The companion object
 * holds the shared instances and builds theme colors once, caching them on the current
 * ColorPalette.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.DisplayCutout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.util.Locale

/**
 * Mode is read only by computeCurrentBounds (2, 3, anything else) and toString (26); within this
 * class every other mode value behaves like mode 0.
 */
class ApiClient(@JvmField val mode: Byte) : WindowBoundsCalculator, Resettable, DensityHolder, EquivalencePolicy,
    CancelHandle, SizeSource, DisplayInfoSource {

    /**
     * Does nothing for any mode; cancel below is the same.
     */
    override fun reset() {
    }

    override fun densityInfo(): DensityInfo {
        // Returns the same shared FixedDensity(1.0f, 1.0f) for every instance; the real screen
        // density comes from displayDensity instead.
        return UNIT_DENSITY
    }

    override fun equivalent(first: Any?, second: Any?): Boolean {
        // Returns false for every pair, including a value compared with itself and two nulls.
        return false
    }

    override fun cancel() {
    }

    override fun packedSize(): Long {
        // Two packed Float.NaN halves: an unspecified value.
        return 9205357640488583168L
    }

    /**
     * Returns a new Rect on each call, so callers may change it freely. Mode 2 starts from the
     * display rect size. Mode 3 reads the hidden window configuration by reflection and then
     * corrects for the navigation bar and the display cutout. Any other mode reads the
     * configuration's getBounds and falls back to the mode 3 calculation when reflection fails.
     */
    override fun computeCurrentBounds(activity: Activity): Rect {
        // Stays 0 when the system dimension is missing, so the edge checks below compare the
        // unmodified rect with the real size.
        var navigationBarHeight = 0
        when (mode.toInt()) {
            2 -> {
                val rect = Rect()
                val defaultDisplay = activity.windowManager.defaultDisplay
                // Starts from the display rect size, which is later compared with the real size to
                // detect a navigation bar left out of it.
                defaultDisplay.getRectSize(rect)
                // In multi-window mode the rect is returned as read, with no navigation-bar
                // correction.
                if (!activity.isInMultiWindowMode) {
                    val point = Point()
                    defaultDisplay.getRealSize(point)
                    val resources = activity.resources
                    // getIdentifier returns 0 when the resource is not found, so the height is
                    // only read for a positive id.
                    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (identifier > 0) {
                        navigationBarHeight = resources.getDimensionPixelSize(identifier)
                    }
                    // The bottom edge is tried first. With rect bottom 2280, a 120-pixel bar and a
                    // real height of 2400, bottom becomes 2400. Otherwise the right edge is tried
                    // the same way: right 2280 + 120 equal to a real width of 2400 sets right to
                    // 2400. If neither sum matches, the rect is left as it was.
                    val bottom = rect.bottom + navigationBarHeight
                    if (bottom == point.y) {
                        rect.bottom = bottom
                    } else {
                        val right = rect.right + navigationBarHeight
                        if (right == point.x) {
                            rect.right = right
                        }
                    }
                }
                return rect
            }
            3 -> {
                val rect = Rect()
                val configuration = activity.resources.configuration
                try {
                    // Reads the hidden windowConfiguration field of the Configuration by
                    // reflection. In multi-window mode its getBounds is used, otherwise
                    // getAppBounds.
                    val declaredField = Configuration::class.java.getDeclaredField("windowConfiguration")
                    declaredField.isAccessible = true
                    val windowConfiguration = declaredField.get(configuration)
                    if (activity.isInMultiWindowMode) {
                        val bounds = windowConfiguration.javaClass.getDeclaredMethod("getBounds").invoke(windowConfiguration)
                        rect.set(bounds as Rect)
                    } else {
                        val bounds = windowConfiguration.javaClass.getDeclaredMethod("getAppBounds").invoke(windowConfiguration)
                        rect.set(bounds as Rect)
                    }
                } catch (e: Exception) {
                    // Only the four reflection failures are logged and replaced by the display
                    // rect size. Any other exception, such as a failed cast of the result to Rect,
                    // propagates to the caller.
                    if (e !is NoSuchFieldException && e !is NoSuchMethodException && e !is IllegalAccessException &&
                        e !is InvocationTargetException
                    ) {
                        throw e
                    }
                    Log.w(BoundsLog.TAG, e)
                    activity.windowManager.defaultDisplay.getRectSize(rect)
                }

                val defaultDisplay = activity.windowManager.defaultDisplay
                val point = Point()
                // The real size is read after the bounds, however they were obtained, because both
                // the navigation-bar and cutout checks compare against it.
                defaultDisplay.getRealSize(point)
                if (!activity.isInMultiWindowMode) {
                    val resources = activity.resources
                    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    val dimensionPixelSize: Int
                    if (identifier > 0) {
                        dimensionPixelSize = resources.getDimensionPixelSize(identifier)
                    } else {
                        dimensionPixelSize = 0
                    }
                    // Uses the same bottom-then-right check as mode 2, with one more case. When
                    // neither edge matches and the left edge equals the bar height, left is reset
                    // to 0; for example, left 120 with a 120-pixel bar becomes 0.
                    val bottom = rect.bottom + dimensionPixelSize
                    if (bottom == point.y) {
                        rect.bottom = bottom
                    } else {
                        val right = rect.right + dimensionPixelSize
                        if (right == point.x) {
                            rect.right = right
                        } else if (rect.left == dimensionPixelSize) {
                            rect.left = 0
                        }
                    }
                }

                // The cutout is only looked up outside multi-window mode, when the rect is still
                // narrower or shorter than the real size. A rect that already fills the screen is
                // returned as is.
                if ((rect.width() < point.x || rect.height() < point.y) && !activity.isInMultiWindowMode) {
                    var cutout: DisplayCutout? = null
                    try {
                        // Builds an empty DisplayInfo through its no-argument constructor, has the
                        // display fill it through the hidden getDisplayInfo, then reads its
                        // displayCutout field. Anything that is not a DisplayCutout, null
                        // included, leaves cutout null.
                        val constructor = Class.forName("android.view.DisplayInfo").getConstructor()
                        constructor.isAccessible = true
                        val displayInfo = constructor.newInstance()
                        val getDisplayInfo = defaultDisplay.javaClass.getDeclaredMethod("getDisplayInfo", displayInfo.javaClass)
                        getDisplayInfo.isAccessible = true
                        getDisplayInfo.invoke(defaultDisplay, displayInfo)
                        val cutoutField = displayInfo.javaClass.getDeclaredField("displayCutout")
                        cutoutField.isAccessible = true
                        val value = cutoutField.get(displayInfo)
                        if (value is DisplayCutout) {
                            cutout = value
                        }
                    } catch (e: Exception) {
                        // Follows the same policy as above, with two more reflection failures
                        // accepted. After a logged failure, cutout stays null and the rect keeps
                        // its navigation-bar correction.
                        if (e !is ClassNotFoundException && e !is NoSuchMethodException && e !is NoSuchFieldException &&
                            e !is IllegalAccessException && e !is InvocationTargetException && e !is InstantiationException
                        ) {
                            throw e
                        }
                        Log.w(BoundsLog.TAG, e)
                    }

                    // Each edge is checked on its own: an edge whose distance from the screen edge
                    // equals that side's cutout inset is pushed out to the screen edge. For
                    // example, top 80 with safeInsetTop 80 becomes 0, and right 1000 on a
                    // 1080-wide screen with safeInsetRight 80 becomes 1080.
                    if (cutout != null) {
                        if (rect.left == cutout.safeInsetLeft) {
                            rect.left = 0
                        }
                        if (point.x - rect.right == cutout.safeInsetRight) {
                            rect.right = cutout.safeInsetRight + rect.right
                        }
                        if (rect.top == cutout.safeInsetTop) {
                            rect.top = 0
                        }
                        if (point.y - rect.bottom == cutout.safeInsetBottom) {
                            rect.bottom = cutout.safeInsetBottom + rect.bottom
                        }
                    }
                }
                return rect
            }
            else -> {
                // Used by mode 0, mode 4 and every mode other than 2 and 3. It takes the
                // configuration's getBounds both in and out of multi-window mode, applies no
                // navigation-bar or cutout correction, and copies the result into a new Rect.
                val configuration = activity.resources.configuration
                var rect: Rect
                try {
                    val declaredField = Configuration::class.java.getDeclaredField("windowConfiguration")
                    declaredField.isAccessible = true
                    val windowConfiguration = declaredField.get(configuration)
                    val bounds = windowConfiguration.javaClass.getDeclaredMethod("getBounds").invoke(windowConfiguration)
                    rect = Rect(bounds as Rect)
                } catch (e: Exception) {
                    if (e !is NoSuchFieldException && e !is NoSuchMethodException && e !is IllegalAccessException &&
                        e !is InvocationTargetException
                    ) {
                        throw e
                    }
                    Log.w(BoundsLog.TAG, e)
                    // Falls back to the mode 3 path, which repeats the reflection and, if that
                    // fails too, starts from the display rect size.
                    rect = CUTOUT_BOUNDS.computeCurrentBounds(activity)
                }
                return rect
            }
        }
    }

    override fun displayDensity(context: Context): Float {
        // Reads the density from the context's display metrics, unlike densityInfo, which returns
        // a fixed unit density.
        return context.resources.displayMetrics.density
    }

    /**
     * Draws a field container whose border and fill follow the field state. Colors are picked with
     * priority disabled, then error, then focused, then unfocused, so an enabled field that is
     * both focused and in error uses the error colors.
     */
    @Composable
    fun IndicatorContainer(
        enabled: Boolean,
        isError: Boolean,
        interactionSource: InteractionState,
        modifier: Modifier = EmptyModifier,
        colors: FieldColors,
        shape: OutlineShape,
        focusedThickness: Float = 2.0f,
        unfocusedThickness: Float = 1.0f
    ) {
        // Focus is collected from the interaction source and drives both the indicator color and
        // the border thickness.
        val focused = FocusObserver.collectFocused(interactionSource).value
        val indicatorColor = if (!enabled) {
            colors.disabledIndicatorColor
        } else if (isError) {
            colors.errorIndicatorColor
        } else if (focused) {
            colors.focusedIndicatorColor
        } else {
            colors.unfocusedIndicatorColor
        }
        val colorSpec = MotionSchemes.spec(MotionSpeed.FastEffects)
        // When the field is disabled, color and thickness are not animated. rememberUpdated holds
        // the disabled indicator color and unfocusedThickness, so a disabled field never shows
        // focusedThickness.
        val animatedColor = if (enabled) {
            ColorAnimation.animate(indicatorColor, colorSpec)
        } else {
            StateHelpers.rememberUpdated(ColorValue(indicatorColor))
        }
        val thicknessSpec = MotionSchemes.spec(MotionSpeed.FastSpatial)
        val animatedThickness = if (enabled) {
            DpAnimation.animate(if (focused) focusedThickness else unfocusedThickness, thicknessSpec)
        } else {
            StateHelpers.rememberUpdated(DpValue(unfocusedThickness))
        }
        val thickness = animatedThickness.value.value
        val color = animatedColor.value.value
        // The border is rebuilt from the thickness and color values read on this composition.
        val border = StateHelpers.rememberUpdated(BorderSpec(thickness, SolidPaint(color)))
        // The container fill is animated in every state, disabled included, with the same
        // fast-effects spec as the indicator color.
        val containerColor = ColorAnimation.animate(
            if (!enabled) {
                colors.disabledContainerColor
            } else if (isError) {
                colors.errorContainerColor
            } else if (focused) {
                colors.focusedContainerColor
            } else {
                colors.unfocusedContainerColor
            },
            MotionSchemes.spec(MotionSpeed.FastEffects)
        )
        val borderValue = border.value
        val bordered = modifier.then(IndicatorBorder(borderValue.width, borderValue.paint, shape))
        // Passes a reference to the animated state's value property rather than the color read
        // now.
        val containerSource = ColorSource(containerColor::value)
        LayoutBox.Box(FieldTokens.drawBehindModifier(bordered, CapturedBlock(shape, containerSource, 28.toByte())))
    }

    override fun getLayoutDirection(): LayoutDir {
        // Every instance reports left-to-right layout, whatever its mode.
        return LayoutDirectionLtr
    }

    /**
     * Wraps the inner content with label, placeholder and container through
     * FieldDecorations.Decoration.
     */
    @Composable
    fun DecoratedField(
        text: String,
        innerContent: ComposableSlot,
        enabled: Boolean,
        singleLine: Boolean,
        transformation: TextTransform,
        interactionSource: InteractionState,
        isError: Boolean,
        label: ComposableSlot?,
        placeholder: ComposableSlot,
        colors: FieldColors,
        contentPadding: PaddingSpec = PaddingSpec(16.0f, 16.0f, 16.0f, 16.0f),
        container: ComposableContent
    ) {
        // The transformation only keys the cached value here.
        val transformed = remember(text, transformation) {
            // The cached value always wraps the raw text with the identity offset map, so
            // shownText equals text and offsets map one to one.
            TransformedValue(AnnotatedValue(text), OffsetMap.IDENTITY)
        }
        val shownText = transformed.text.text
        val decorState = FieldDecorState()
        // A null label passes null on, so no label slot is set up; otherwise the label is wrapped
        // in a remembered lambda.
        val labelSlot = if (label == null) {
            null
        } else {
            ComposableLambdas.rememberLambda(-1459717586, SlotWrapper(label, 1.toByte()))
        }
        FieldDecorations.Decoration(
            shownText,
            innerContent,
            decorState,
            labelSlot,
            placeholder,
            singleLine,
            enabled,
            isError,
            interactionSource,
            contentPadding,
            colors,
            container
        )
    }

    /**
     * Posts to the token's API base with no body and with cache set. The response is discarded,
     * and any failure propagates, unlike in notifyRelease.
     */
    suspend fun appConnected(token: PairingToken) {
        requestJson(token.apiBase() + "/app-connected", "POST", cache = true)
    }

    /**
     * Expects version, build, url and sha256 in the JSON. Any failure, whether in the request, the
     * JSON text or a missing or mistyped key, yields null instead of an exception.
     */
    suspend fun fetchUpdateInfo(): UpdateInfo? {
        return try {
            val json = JSONObject(
                requestJson(baseUrl() + "/app/android/latest.json", cache = false)
            )
            UpdateInfo(
                json.getString("version"),
                json.getInt("build"),
                json.getString("url"),
                json.getString("sha256")
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns a token only when status is exactly "ready" and token is present and not JSON null;
     * any other status gives null. A missing status key or a failed request throws instead.
     */
    suspend fun pairDevice(code: String): PairingToken? {
        val json = JSONObject(
            requestJson(baseUrl() + "/app/pair/" + code, cache = false)
        )
        if (json.getString("status") == "ready" && !json.isNull("token")) {
            return PairingToken(json.getString("token"))
        }
        return null
    }

    /**
     * Sends {"name": name, "app": "android"} and requires code, bot_url and expires_in in the
     * reply; any missing key throws JSONException. PairingCode takes expiresIn as its first
     * argument.
     */
    suspend fun createPairing(name: String): PairingCode {
        val payload = JSONObject().put("name", name).put("app", "android").toString()
        val json = JSONObject(
            requestJson(baseUrl() + "/app/pair", "POST", payload)
        )
        val code = json.getString("code")
        val botUrl = json.getString("bot_url")
        val expiresIn = json.getInt("expires_in")
        return PairingCode(expiresIn, code, botUrl)
    }

    /**
     * Posts with no body to the token's API base.
     */
    suspend fun notifyRelease(token: PairingToken) {
        try {
            requestJson(token.apiBase() + "/app-release", "POST")
        } catch (e: Throwable) {
            // The release notice is best-effort; failures are ignored.
        }
    }

    /**
     * Returns ConfigResult with true only when a new config was downloaded, checked and stored.
     * Without a configSha256 in the status, it returns false at once and downloads nothing. With a
     * hash equal to the stored config.sha256 and an existing meridian.conf, it also returns false.
     */
    suspend fun loadConfig(storage: ConfigStore, token: PairingToken): ConfigResult {
        val info = DEFAULT.fetchConfigJson(token)
        val sha256 = info.configSha256 ?: return ConfigResult(info, false)
        // Both files are required: a matching hash with no stored config still triggers a new
        // download.
        if (sha256 == storage.readFile("config.sha256") && storage.readFile("meridian.conf") != null) {
            return ConfigResult(info, false)
        }
        // The status and config requests both go through DEFAULT, so the receiver's mode makes no
        // difference here. The config is requested with cache set, the status without it.
        val config = DEFAULT.requestJson(baseUrl() + "/s/" + token.token + ".conf", cache = true)

        // Check that the config has an [Interface] section and at least one [Peer] section before storing it.
        val interfaceEntries = ArrayList<ConfigEntry>()
        val peers = ArrayList<MutableList<ConfigEntry>>()
        var section = ""
        var hasInterface = false
        // The parse only validates: the collected entries are not used afterwards, and the raw
        // text is what gets stored.
        config.lines().forEachIndexed { index, rawLine ->
            val lineNumber = index + 1
            var line = rawLine
            // Everything from the first '#' is dropped, so "[Peer] # main" is read as "[Peer]",
            // and a '#' inside a value cuts the value short.
            val commentStart = line.indexOf('#')
            if (commentStart != -1) {
                line = line.substring(0, commentStart)
            }
            val trimmed = line.trim()
            if (trimmed.length != 0) {
                // Headers are compared case-insensitively with Locale.ROOT, so "[PEER]" counts.
                // Any other bracketed line, "[Peer] x" included, opens an ignored "other" section
                // whose lines must still contain '='.
                if (trimmed.startsWith("[")) {
                    val header = trimmed.lowercase(Locale.ROOT)
                    if (header == "[interface]") {
                        section = "interface"
                        hasInterface = true
                    } else if (header == "[peer]") {
                        // Each [Peer] header opens its own list before section becomes "peer", so
                        // peers.last() below always has a list.
                        peers.add(ArrayList())
                        section = "peer"
                    } else {
                        section = "other"
                    }
                } else {
                    // A non-header line without '=' fails with its 1-based line number in the
                    // message.
                    val separator = trimmed.indexOf('=')
                    if (separator < 0) {
                        throw ConfigFormatException(
                            "\u0441\u0442\u0440\u043e\u043a\u0430 " + lineNumber +
                                " \u043d\u0435 \u043f\u043e\u0445\u043e\u0436\u0430 \u043d\u0430 \u00ab\u043a\u043b\u044e\u0447 = \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435\u00bb"
                        )
                    }
                    // Splits at the first '=', so "PublicKey = abc=" gives key "PublicKey" and
                    // value "abc=".
                    val key = trimmed.substring(0, separator).trim()
                    val value = trimmed.substring(separator + 1).trim()
                    val entry = ConfigEntry(key, value)
                    // A key line before any header is rejected; lines in "other" sections are
                    // accepted and dropped.
                    when (section) {
                        "interface" -> interfaceEntries.add(entry)
                        "peer" -> peers.last().add(entry)
                        "" -> throw ConfigFormatException(
                            "\u0441\u0442\u0440\u043e\u043a\u0430 " + lineNumber +
                                " \u0432\u043d\u0435 \u0441\u0435\u043a\u0446\u0438\u0438"
                        )
                    }
                }
            }
        }
        // These checks count sections, not entries: "[Interface]" followed by "[Peer]" with no
        // keys passes both.
        if (!hasInterface) {
            throw ConfigFormatException("\u043d\u0435\u0442 \u0441\u0435\u043a\u0446\u0438\u0438 [Interface]")
        }
        if (peers.isEmpty()) {
            throw ConfigFormatException("\u043d\u0435\u0442 \u0441\u0435\u043a\u0446\u0438\u0438 [Peer]")
        }

        // The config is written before its hash. If the first write throws, the stored hash still
        // describes the older state, and the next call downloads again.
        storage.write("meridian.conf", config)
        storage.write("config.sha256", sha256)
        return ConfigResult(info, true)
    }

    /**
     * Sends {"enabled": true|false} with PUT; failures propagate to the caller.
     */
    suspend fun setAdBlocking(token: PairingToken, enabled: Boolean) {
        requestJson(
            token.apiBase() + "/ad-blocking",
            "PUT",
            JSONObject().put("enabled", enabled).toString()
        )
    }

    /**
     * Sends the mode string unchanged as {"mode": ...} with PUT; failures propagate.
     */
    suspend fun setYoutubeMode(token: PairingToken, youtubeMode: String) {
        requestJson(
            token.apiBase() + "/youtube",
            "PUT",
            JSONObject().put("mode", youtubeMode).toString()
        )
    }

    suspend fun fetchConfigJson(token: PairingToken): AccountStatus {
        // Built from baseUrl() rather than token.apiBase(), with cache off, and parsed by
        // SharedConstants.parseAccountStatus.
        val url = baseUrl() + "/s/" + token.token + ".json"
        return SharedConstants.parseAccountStatus(requestJson(url, cache = false))
    }

    /**
     * Every network call in this class funnels into this method; the defaults are GET, no body and
     * cache off. withContext moves the request onto Dispatchers.IO and suspends the caller until
     * the body string comes back or an exception is thrown.
     */
    suspend fun requestJson(
        url: String,
        method: String = "GET",
        body: String? = null,
        cache: Boolean = false
    ): String {
        // The lambda object is cast to the suspend block type that withContext expects.
        @Suppress("UNCHECKED_CAST")
        return withContext(
            Dispatchers.IO,
            RequestSuspendLambda(url, method, cache, body, null) as suspend CoroutineScope.() -> String
        )
    }

    override fun toString(): String {
        // Only mode 26, the NEVER_EQUAL_POLICY instance, gets a readable name; other modes use the
        // default Object text.
        return when (mode.toInt()) {
            26 -> "NeverEqualPolicy"
            else -> super.toString()
        }
    }

    companion object {
        /** The service's base address: the system property meridian.api, else the production host. */
        @JvmStatic
        fun baseUrl(): String = System.getProperty("meridian.api", "https://sub.app-host.example")

        /**
         * Mode 0 falls to the general branch of computeCurrentBounds; loadConfig uses this
         * instance for its requests.
         */
        @JvmField
        val DEFAULT: ApiClient = ApiClient(0)

        /**
         * The nine BiasPoint constants cover each pairing of -1, 0 and 1 for the two arguments,
         * e.g. TOP_START (-1, -1) and BOTTOM_END (1, 1).
         */
        @JvmField
        val TOP_START: BiasPoint = BiasPoint(-1.0f, -1.0f)

        @JvmField
        val TOP_CENTER: BiasPoint = BiasPoint(0.0f, -1.0f)

        @JvmField
        val TOP_END: BiasPoint = BiasPoint(1.0f, -1.0f)

        @JvmField
        val CENTER_START: BiasPoint = BiasPoint(-1.0f, 0.0f)

        @JvmField
        val CENTER: BiasPoint = BiasPoint(0.0f, 0.0f)

        @JvmField
        val CENTER_END: BiasPoint = BiasPoint(1.0f, 0.0f)

        @JvmField
        val BOTTOM_START: BiasPoint = BiasPoint(-1.0f, 1.0f)

        @JvmField
        val BOTTOM_CENTER: BiasPoint = BiasPoint(0.0f, 1.0f)

        @JvmField
        val BOTTOM_END: BiasPoint = BiasPoint(1.0f, 1.0f)

        /**
         * Three horizontal biases are kept, at -1, 0 and 1; only the -1 vertical bias is kept as a
         * field.
         */
        @JvmField
        val HORIZONTAL_START: HorizontalBias = HorizontalBias(-1.0f)

        @JvmField
        val HORIZONTAL_CENTER: HorizontalBias = HorizontalBias(0.0f)

        @JvmField
        val HORIZONTAL_END: HorizontalBias = HorizontalBias(1.0f)

        @JvmField
        val VERTICAL_TOP: VerticalBias = VerticalBias(-1.0f)

        init {
            // Created but not kept.
            VerticalBias(0.0f)
        }

        /**
         * Mode 2 instance, which runs the display-size branch of computeCurrentBounds.
         */
        @JvmField
        val LEGACY_BOUNDS: ApiClient = ApiClient(2)

        /**
         * Mode 3 instance, also used by the general bounds branch as its fallback when reflection
         * fails.
         */
        @JvmField
        val CUTOUT_BOUNDS: ApiClient = ApiClient(3)

        /**
         * Mode 4 has no branch of its own and uses the general getBounds path.
         */
        @JvmField
        val CONFIGURATION_BOUNDS: ApiClient = ApiClient(4)

        @JvmField
        val TEXT_TRANSFORM_2: TextTransform = TextTransform(2)

        /**
         * Like every mode other than 2, 3 and 26, this instance behaves as DEFAULT within this
         * class.
         */
        @JvmField
        val MODE_7: ApiClient = ApiClient(7)

        @JvmField
        val SPEC_10: SharedSpec = SharedSpec(10)

        @JvmField
        val SPEC_11: SharedSpec = SharedSpec(11)

        @JvmField
        val SPEC_12: SharedSpec = SharedSpec(12)

        @JvmField
        val SPEC_13: SharedSpec = SharedSpec(13)

        @JvmField
        val HANDLER_24: SharedHandler = SharedHandler(24)

        @JvmField
        val MODE_8: ApiClient = ApiClient(8)

        @JvmField
        val CHOICE_0: IndexedChoice = IndexedChoice(0)

        @JvmField
        val CHOICE_1: IndexedChoice = IndexedChoice(1)

        @JvmField
        val CHOICE_2: IndexedChoice = IndexedChoice(2)

        @JvmField
        val MODE_10: ApiClient = ApiClient(10)

        @JvmField
        val MODE_11: ApiClient = ApiClient(11)

        @JvmField
        val MODE_12: ApiClient = ApiClient(12)

        @JvmField
        val MODE_13: ApiClient = ApiClient(13)

        @JvmField
        val MODE_14: ApiClient = ApiClient(14)

        @JvmField
        val MODE_15: ApiClient = ApiClient(15)

        /**
         * Returned by getLayoutDirection for every instance.
         */
        @JvmField
        val LayoutDirectionLtr: LayoutDir = LayoutDir.Ltr

        /**
         * Returned by densityInfo for every instance.
         */
        @JvmField
        val UNIT_DENSITY: FixedDensity = FixedDensity(1.0f, 1.0f)

        @JvmField
        val MODE_16: ApiClient = ApiClient(16)

        @JvmField
        val MODE_17: ApiClient = ApiClient(17)

        /**
         * All four edges are NaN.
         */
        @JvmField
        val UNSPECIFIED_EDGES: EdgeValues = EdgeValues(Float.NaN, Float.NaN, Float.NaN, Float.NaN)

        @JvmField
        val MODE_19: ApiClient = ApiClient(19)

        @JvmField
        val MODE_20: ApiClient = ApiClient(20)

        @JvmField
        val MODE_21: ApiClient = ApiClient(21)

        @JvmField
        val MODE_22: ApiClient = ApiClient(22)

        @JvmField
        val MODE_23: ApiClient = ApiClient(23)

        @JvmField
        val MODE_24: ApiClient = ApiClient(24)

        @JvmField
        val MODE_25: ApiClient = ApiClient(25)

        /**
         * Its toString returns "NeverEqualPolicy"; equivalent returns false here, as it does for
         * any mode.
         */
        @JvmField
        val NEVER_EQUAL_POLICY: ApiClient = ApiClient(26)

        @JvmField
        val MODE_27: ApiClient = ApiClient(27)

        @JvmField
        val MODE_28: ApiClient = ApiClient(28)

        @JvmField
        val MODE_29: ApiClient = ApiClient(29)

        /**
         * Builds the toggle colors once per palette and stores them in cachedToggleColors; later
         * calls for the same palette return that object unchanged. The current theme colors must
         * be a ColorPalette, or the cast throws.
         */
        @JvmStatic
        @Composable
        fun defaultColorScheme(): ToggleColors {
            val colors = ThemeColorResolver.LocalThemeColors.current as ColorPalette
            val cached = colors.cachedToggleColors
            if (cached == null) {
                val transparent = ColorValue.TRANSPARENT
                val container = ToggleTokens.ContainerColor
                val disabledContainer = ToggleTokens.DisabledContainerColor
                // Three of the twelve slots are transparent, and five apply 0.38 alpha to a
                // resolved disabled token.
                val created = ToggleColors(
                    ThemeColorResolver.resolve(colors, ToggleTokens.IconColor),
                    transparent,
                    ThemeColorResolver.resolve(colors, container),
                    transparent,
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledContainer)),
                    transparent,
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledContainer)),
                    ThemeColorResolver.resolve(colors, container),
                    ThemeColorResolver.resolve(colors, ToggleTokens.OutlineColor),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledContainer)),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, ToggleTokens.DisabledOutlineColor)),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledContainer))
                )
                colors.cachedToggleColors = created
                return created
            }
            return cached
        }

        /**
         * Returns the FieldColors cached on the palette, after checking them against the selection
         * colors of the current composition.
         */
        @JvmStatic
        @Composable
        fun defaultTypography(): FieldColors {
            val colors = ThemeColorResolver.LocalThemeColors.current as ColorPalette
            var cached = colors.cachedFieldColors
            if (cached != null) {
                val current = cached.selectionColors
                // When the cached selection colors differ from the composition's, a copy with the
                // new selection is stored back, so the palette keeps the last selection seen. Two
                // compositions with different selection colors rebuild the copy each time they
                // alternate.
                val local = SelectionLocals.LocalSelection.current as SelectionColors?
                if (current != local) {
                    // Same colors with the selection colors of the current composition.
                    cached = FieldColors(
                        cached.focusedTextColor,
                        cached.unfocusedTextColor,
                        cached.disabledTextColor,
                        cached.errorTextColor,
                        cached.focusedContainerColor,
                        cached.unfocusedContainerColor,
                        cached.disabledContainerColor,
                        cached.errorContainerColor,
                        cached.cursorColor,
                        cached.errorCursorColor,
                        local,
                        cached.focusedIndicatorColor,
                        cached.unfocusedIndicatorColor,
                        cached.disabledIndicatorColor,
                        cached.errorIndicatorColor,
                        cached.focusedLeadingIconColor,
                        cached.unfocusedLeadingIconColor,
                        cached.disabledLeadingIconColor,
                        cached.errorLeadingIconColor,
                        cached.focusedTrailingIconColor,
                        cached.unfocusedTrailingIconColor,
                        cached.disabledTrailingIconColor,
                        cached.errorTrailingIconColor,
                        cached.focusedLabelColor,
                        cached.unfocusedLabelColor,
                        cached.disabledLabelColor,
                        cached.errorLabelColor,
                        cached.focusedPlaceholderColor,
                        cached.unfocusedPlaceholderColor,
                        cached.disabledPlaceholderColor,
                        cached.errorPlaceholderColor,
                        cached.focusedSupportingTextColor,
                        cached.unfocusedSupportingTextColor,
                        cached.disabledSupportingTextColor,
                        cached.errorSupportingTextColor,
                        cached.focusedPrefixColor,
                        cached.unfocusedPrefixColor,
                        cached.disabledPrefixColor,
                        cached.errorPrefixColor,
                        cached.focusedSuffixColor,
                        cached.unfocusedSuffixColor,
                        cached.disabledSuffixColor,
                        cached.errorSuffixColor
                    )
                    colors.cachedFieldColors = cached
                }
            }
            // True only when the palette has no cached value, since the rebuild above never
            // produces null.
            if (cached == null) {
                val transparent = ColorValue.TRANSPARENT
                val disabledInputText = FieldTokens.DisabledInputText
                val placeholder = FieldTokens.Placeholder
                val prefix = FieldTokens.InputPrefix
                val suffix = FieldTokens.InputSuffix
                // All four container colors are transparent. Disabled colors take 0.38 alpha,
                // except the disabled indicator, which takes 0.12. Placeholder uses one token for
                // focused, unfocused and error, and the disabled input-text token when disabled;
                // prefix and suffix each use one token for all four states.
                val created = FieldColors(
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedInputText),
                    ThemeColorResolver.resolve(colors, FieldTokens.InputText),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledInputText)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorInputText),
                    transparent,
                    transparent,
                    transparent,
                    transparent,
                    ThemeColorResolver.resolve(colors, FieldTokens.Caret),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorCaret),
                    SelectionLocals.LocalSelection.current as SelectionColors?,
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedIndicator),
                    ThemeColorResolver.resolve(colors, FieldTokens.Indicator),
                    ColorValue.withAlpha(0.12f, ThemeColorResolver.resolve(colors, FieldTokens.DisabledIndicator)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorIndicator),
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedLeadingIcon),
                    ThemeColorResolver.resolve(colors, FieldTokens.LeadingIcon),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, FieldTokens.DisabledLeadingIcon)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorLeadingIcon),
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedTrailingIcon),
                    ThemeColorResolver.resolve(colors, FieldTokens.TrailingIcon),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, FieldTokens.DisabledTrailingIcon)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorTrailingIcon),
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedLabel),
                    ThemeColorResolver.resolve(colors, FieldTokens.Label),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, FieldTokens.DisabledLabel)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorLabel),
                    ThemeColorResolver.resolve(colors, placeholder),
                    ThemeColorResolver.resolve(colors, placeholder),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, disabledInputText)),
                    ThemeColorResolver.resolve(colors, placeholder),
                    ThemeColorResolver.resolve(colors, FieldTokens.FocusedSupportingText),
                    ThemeColorResolver.resolve(colors, FieldTokens.SupportingText),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, FieldTokens.DisabledSupportingText)),
                    ThemeColorResolver.resolve(colors, FieldTokens.ErrorSupportingText),
                    ThemeColorResolver.resolve(colors, prefix),
                    ThemeColorResolver.resolve(colors, prefix),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, prefix)),
                    ThemeColorResolver.resolve(colors, prefix),
                    ThemeColorResolver.resolve(colors, suffix),
                    ThemeColorResolver.resolve(colors, suffix),
                    ColorValue.withAlpha(0.38f, ThemeColorResolver.resolve(colors, suffix)),
                    ThemeColorResolver.resolve(colors, suffix)
                )
                // Stored so that later calls reuse it until the selection colors change.
                colors.cachedFieldColors = created
                return created
            }
            return cached
        }
    }
}

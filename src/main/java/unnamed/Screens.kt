/*
 * Builds the app's screens as composable callbacks: ContentFactory wraps the main screen in the
 * theme, ImportListContent fills a lazy list for a device without a key, and ConnectionListContent
 * fills one with the connection, update, account and settings cards. Each list item is a
 * ComposableContent made by content(), and button taps reach TunnelViewModel through NoArgFunction
 * objects such as action() or ViewModelAction. ActivityResultHandler and VpnConsentEffect share
 * MainActivity's pickConfig launcher. Both the VPN permission request and the key file picker come
 * back through it, and they are told apart by whether vm.vpnRequest is set.
 */
package unnamed

import android.content.Intent
import android.graphics.Paint
import com.zalratec.meridian.MainActivity
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

// The screens' own parts: the root, the pairing / access key screen and the status screen.

private fun content(body: (Composer) -> Unit) = object : ComposableContent {
    // Only the first argument, the composer, is used; the second is ignored.
    override fun invoke(first: Any?, second: Any?): Any? {
        body(first as Composer)
        return Unit
    }
}

private fun action(body: () -> Unit) = object : NoArgFunction {
    override fun invoke(): Any? {
        body()
        return Unit
    }
}

private fun Composer.palette() = consume(ColorSchemeLocal.LOCAL) as ColorPalette

private fun Composer.typography() = consume(TypographyLocal.LOCAL) as TypographySet

/**
 * Always fills the width; enabled defaults to true, so callers pass it only to make the button
 * depend on state.
 */
private fun Composer.button(label: String, enabled: Boolean = true, onClick: Callback) =
    ComposeUtils.button(onClick, SizeModifiers.FILL_MAX_WIDTH, enabled, null, null, null, TextContent(label), this, 0, 0)

/**
 * Draws nothing for null, so callers can pass a nullable error state without checking it; any
 * other value is shown through toString in the palette's error colour.
 */
private fun Composer.error(text: Any?) {
    if (text != null) caption(text.toString(), palette().error)
}

/** A card whose body is a padded column. */
private fun Composer.card(body: (Composer) -> Unit) = Cards.card(
    null, null, CardColors(palette().surfaceDim), null,
    content { c -> c.nest(ColumnPolicy(SpacedArrangement(8f, null)).createView(c.context), ComposeUtils.padding(SizeModifiers.FILL_MAX_WIDTH, 16f)) { body(c) } },
    this, 0, 0
)

/** The root: the theme around the main screen (kind 0), and the main screen itself (kind 1). */
class ContentFactory(private val activity: MainActivity, private val kind: Byte) : TwoArgFunction {
    override fun invoke(first: Any?, second: Any?): Any? {
        val composer = first as Composer
        // Kind 0 draws the theme, and the theme's content is a new ContentFactory of kind 1, so
        // this class runs twice: once outside the theme and once inside it. Kind 1 gives
        // settingsRow ViewModelAction kind 0, which opens the Android VPN settings.
        if (kind.toInt() == 0) {
            ThemeComposable.theme(
                ThemeComposable.LIGHT_COLORS, ThemeComposable.SHAPES, ThemeComposable.TYPOGRAPHY,
                ComposeCore.composableLambda(0, ContentFactory(activity, 1), composer), composer, 0
            )
        } else {
            val vm = activity.viewModel
            TrafficStatsKt.settingsRow(vm, ViewModelAction(vm, 0), composer, 0)
        }
        return Unit
    }
}

/** Hands pickConfig's result on: the answer to a VPN permission request, or a picked file's key. */
class ActivityResultHandler(private val activity: MainActivity) : ResultCallback {
    override fun onActivityResult(result: Any?) {
        val vm = activity.viewModel
        // While a VPN consent request is pending, any result is its answer, and a non-null result
        // counts as consent; only otherwise is the result read as a picked file.
        if (vm.vpnRequest.value != null) {
            vm.onVpnConsent(result != null)
            return
        }
        // A result that is not an Intent, or that carries no URI, is dropped without a message.
        val uri = (result as? Intent)?.data ?: return
        // Any failure to read, including a null stream hitting !!, becomes null and is shown as
        // the read error; readable text is trimmed before it is submitted.
        val text = runCatching { activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() } }.getOrNull()
        if (text == null) vm.connectError.value = "Не удалось прочитать файл." else vm.submitRequest(text.trim())
    }
}

/** The screen for a device without a key: pairing through the bot, a key typed or pasted, a key file. */
class ImportListContent(
    private val importing: State<Boolean>, private val vm: TunnelViewModel, private val errorMessage: String?,
    private val input: State<String>, private val context: android.content.Context, private val pairingError: State<Any?>,
    private val pairing: State<Any?>, private val submitError: State<String?>
) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any {
        val scope = arg as LazyScope
        scope.item("header", content { c ->
            TrafficStatsKt.headerGraphic(c, 0)
            c.body("Подключите это устройство", style = c.typography().titleMedium)
        })
        scope.item("bot", content { c ->
            c.card {
                c.body("Через бота", style = c.typography().titleMedium)
                val pending = pairing.value
                // The pairing state holds either a PairingCode or a bare link String. The link
                // comes from the code's botUrl or from the string itself; with neither, the
                // start-pairing button is shown instead (ViewModelAction 5), disabled while an
                // import runs.
                val link = (pending as? PairingCode)?.botUrl ?: pending as? String
                if (pending is PairingCode) c.body("Код: " + pending.code)
                if (link != null) {
                    c.caption(link)
                    c.button("Открыть бота", onClick = OpenLink(vm, link))
                    c.caption("Ждём подтверждения в боте…")
                } else {
                    c.button("Получить ключ в боте", !importing.value, ViewModelAction(vm, 5))
                }
                c.error(pairingError.value)
            }
        })
        scope.item("key", content { c ->
            c.card {
                val text = input.value
                // Edits go into input through StateLambda; a non-null errorMessage marks the field
                // as an error and is also shown below it.
                ComposeWidgets.textField(
                    text, StateLambda(input as State<Any?>, 3), SizeModifiers.FILL_MAX_WIDTH, false, null,
                    TextContent("Ключ доступа или ссылка"), null, errorMessage != null, null, null, null, true, 1, 1, null, null, c, 0, 0, 0
                )
                c.error(errorMessage)
                // Connect is enabled only for non-blank text with no validation error and no
                // import running; the text read in this pass is trimmed and submitted.
                val ready = text.isNotBlank() && errorMessage == null && !importing.value
                c.button("Подключить", ready, action { vm.submitRequest(text.trim()) })
                // The picker accepts any openable document type; its result reaches
                // ActivityResultHandler through pickConfig.
                c.button("Выбрать файл с ключом", !importing.value, action {
                    (context as MainActivity).pickConfig.launch(
                        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    )
                })
                c.error(submitError.value)
            }
        })
        return Unit
    }
}

/** Asks for the VPN permission through pickConfig's launcher. */
private class VpnConsentEffect(private val activity: MainActivity, private val request: Intent) : EffectBlock {
    /**
     * Uses the same launcher as the file picker, so the answer lands in ActivityResultHandler's
     * vpnRequest branch.
     */
    override suspend fun run(scope: CoroutineScope) = activity.pickConfig.launch(request)
}

/** The status mark: a solid circle in [color], scaled by the pulse. */
private class StatusDot(private val color: Long, private val scale: Float) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any {
        val area = arg as DrawArea
        // The radius is half the height and the centre is at (r, r), so the dot sits at the left
        // edge of a wider area. Example: a height of 24 gives r = 12, so the drawn radius is 7.2
        // at scale 1 and 9.36 at a pulse of 1.3.
        val r = area.height / 2f
        area.canvas.drawCircle(r, r, r * 0.6f * scale, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@StatusDot.color.toInt() })
        return Unit
    }
}

/** The status screen: the connection, the update offer, the account and the settings sections. */
class ConnectionListContent(
    private val pulse: AnimatedFloat, private val info: ConnectionInfo, private val onOpenSettings: Callback,
    private val vm: TunnelViewModel, private val statusColor: ObservableValue<Long>, private val keepConnected: State<Boolean>,
    private val update: State<UpdateInfo?>, private val refreshedAt: State<Long?>, private val account: State<AccountStatus?>,
    private val accountError: State<String?>, private val busy: State<Boolean>, private val onOpenApps: Callback,
    exitOnDrop: State<Boolean>, private val excludedApps: State<Set<String>>, private val vpnRequest: State<Any?>,
    private val serviceMessage: State<Any?>, device: State<PairingToken?>, private val connectError: State<String?>,
    private val updateMessage: State<String?>, tunnel: State<ConnectionInfo>
) : UnaryBlock {
    override fun invokeUnary(arg: Any?): Any {
        val scope = arg as LazyScope
        scope.item("header", content { c -> TrafficStatsKt.headerGraphic(c, 0) })
        scope.item("connection", content(::connection))
        // The update card is added only when there is a release or an update message; the ad and
        // YouTube cards are added only when the account status carries those sections.
        val release = update.value
        if (release != null || updateMessage.value != null) scope.item("update", content { c ->
            if (release != null) {
                TrafficStatsKt.titledText("Доступно обновление", "Версия " + release.version, c, 0)
                c.button("Обновить", onClick = ViewModelAction(vm, 6))
            }
            c.error(updateMessage.value)
        })
        scope.item("account", content(::account))
        scope.item("settings", content { c ->
            TrafficStatsKt.expandableSection("Настройки", ComposeCore.composableLambda(0,
                SettingsContentLambda(vm, onOpenApps, keepConnected, excludedApps, 0.toByte()), c), c, 0)
        })
        val status = account.value
        // The message is a Pair: its first element names the card ("ad" or "youtube") and its
        // second is the text. Each card takes the text only when the pair names that card, so a
        // message appears in at most one card.
        val message = serviceMessage.value as? Pair<*, *>
        status?.adBlocking?.let { adBlocking ->
            scope.item("ad", content { c ->
                val error = MutableValue(message?.takeIf { it.first == "ad" }?.second)
                Cards.card(null, null, CardColors(c.palette().surfaceDim), null,
                    ComposeCore.composableLambda(0, SettingsContentLambda(vm, adBlocking, busy, error, 5.toByte()), c), c, 0, 0)
            })
        }
        status?.youtube?.let { youtube ->
            scope.item("youtube", content { c ->
                val error = MutableValue(message?.takeIf { it.first == "youtube" }?.second)
                Cards.card(null, null, CardColors(c.palette().surfaceDim), null,
                    ComposeCore.composableLambda(0, SettingsContentLambda(vm, youtube, busy, error, 6.toByte()), c), c, 0, 0)
            })
        }
        return Unit
    }

    private fun connection(c: Composer) = c.card {
        val row = RowPolicy(Arrangements.ROW_DEFAULT, UiConstants.CENTER_VERTICALLY).createView(c.context)
        c.nest(row, SizeModifiers.FILL_MAX_WIDTH) {
            UiHelpers.canvas(SizeModifiers.height(EmptyModifier, 24f).then(WeightModifier(0.15f, true)), StatusDot(statusColor.value, pulse.value), c, 0)
            val text = when (info.phase) {
                ConnectionState.IDLE -> "Отключено"
                ConnectionState.CONNECTING -> "Подключение…"
                // since is a start time in milliseconds, so the elapsed time is now minus since;
                // with no since, only the word is shown.
                ConnectionState.CONNECTED -> "Подключено" + (info.since?.let { " · " + duration(System.currentTimeMillis() - it) } ?: "")
                ConnectionState.ERROR -> "Ошибка"
            }
            c.body(text, WeightModifier(1f, true), c.typography().titleMedium)
        }
        c.error(info.error)
        // Only in the error phase is there a link to the Android VPN settings through
        // onOpenSettings.
        if (info.phase == ConnectionState.ERROR) TrafficStatsKt.styledText("Настройки VPN Android", 0L, onOpenSettings, c, 6, 2)
        c.error(connectError.value)
        // CONNECTING counts as running, so a tunnel that is still connecting can be cancelled. The
        // button is enabled when an account is loaded or the tunnel is running: connecting needs
        // the account, and disconnecting is always possible.
        val running = info.phase == ConnectionState.CONNECTED || info.phase == ConnectionState.CONNECTING
        c.button(if (running) "Отключить" else "Подключить", account.value != null || running, ViewModelAction(vm, if (running) 2 else 1))
        val request = vpnRequest.value as? Intent
        // The request Intent is also the effect's key, so the consent launch is tied to that
        // particular request.
        if (request != null) ComposeUtils.launchedEffect(VpnConsentEffect(c.context as MainActivity, request), c, request)
    }

    private fun account(c: Composer) {
        val status = account.value
        // With a status, the traffic card and two link buttons are shown; with no status and no
        // error, a spinner is shown. The error line is drawn in every case.
        if (status != null) {
            Cards.card(null, null, CardColors(c.palette().surfaceDim), null,
                ComposeCore.composableLambda(0, TrafficInfoRestart(status, 0), c), c, 0, 0)
            TrafficStatsKt.actionButton("Личный кабинет", status.accountUrl, c, 6)
            TrafficStatsKt.actionButton("Написать в бот", status.botUrl, c, 6)
        } else if (accountError.value == null) {
            ProgressIndicators.circular(null, 0L, 0f, 0L, 0, 0f, c, 0, 0)
        }
        c.error(accountError.value)
        // refreshedAt is epoch milliseconds, formatted as a short time in Formats.LOCALE.
        refreshedAt.value?.let { c.caption("Обновлено в " + DateFormat.getTimeInstance(DateFormat.SHORT, Formats.LOCALE).format(Date(it))) }
    }

    private fun duration(millis: Long): String {
        // Minutes are floored. Under an hour only the minutes are shown; otherwise hours and the
        // remainder, e.g. 3 725 000 ms gives 62 minutes, shown as "1 ч 2 мин".
        val minutes = millis / 60_000
        return if (minutes < 60) "$minutes мин" else "${minutes / 60} ч ${minutes % 60} мин"
    }
}

/*
 * Builds the account, connection, app-exclusion and settings screens out of composer calls. Every
 * function except actionButton, which delegates to styledText, follows the same steps. It opens a
 * restart group with a fixed key and folds the composer's change reports for its parameters into a
 * dirty mask. It then either emits content or skips to the group end, and finally hands the scope
 * from endRestartGroup a block that captures its arguments. Layout nodes are emitted by hand with
 * startReusableNode, createNode or useNode and the NodeUpdater setters, and each node must be
 * closed by end(true) in nesting order, while optional branches open replace groups closed by
 * end(false). State comes from TunnelViewModel flows collected through FlowStates and from values
 * kept in remembered slots, which are created on the first pass and, for some, rebuilt when their
 * inputs report a change.
 */
package unnamed;

import android.content.Context;
import com.zalratec.meridian.MainActivity;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members: two constants and the screen functions, none of which keep state of
 * their own between calls.
 */
public abstract class TrafficStatsKt {
    public static final int ZERO = 0;
    /**
     * Shared accent color: titledText uses it at alpha 0.14 as a card background, and
     * connectionStatus uses it as the status color when the phase ordinal is 1.
     */
    public static final long CARD_COLOR = ColorUtils.fromArgb(4292905502L);

    /**
     * Shows label and value inside one card tinted with CARD_COLOR at alpha 0.14; the pair itself
     * is laid out by TextPairLambda, so this method only decides whether the card is emitted
     * again.
     */
    public static final void titledText(String label, String value, Composer composer, int i) {
        composer.startRestartGroup(-674360374);
        // Packs each parameter's change report into its own slot: label uses 4 for changed and 2
        // for unchanged, value uses 32 and 16, and i adds the caller's bits. Example: both
        // unchanged with i zero gives 2 | 16 = 18.
        int dirty = (composer.changed(label) ? 4 : 2) | i | (composer.changed(value) ? 32 : 16);
        // Masking with 19 keeps bit 1 and the unchanged flags of both slots, so the second
        // argument is false only when the masked value is 18 as traced above; with i zero, a
        // changed label yields 16 instead, which forces the body.
        if (composer.shouldExecute(dirty & 1, (dirty & 19) != 18)) {
            Cards.card(null, null, Widgets.cardColors(ColorOps.withAlpha(0.14f, CARD_COLOR), composer, 24582), null,
                    ComposeCore.composableLambda(1802204860, new TextPairLambda(label, value, (byte) 1), composer),
                    composer, 196608, 27);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new TwoArgRestart((byte) 11, i, label, value);
        }
    }

    /**
     * Renders one account status: a title row with plan name, optional trial badge and speed
     * limit, then either a progress bar with used-of-limit text or a single unlimited usage line,
     * then a column of reset, access and device captions.
     */
    public static final void trafficInfo(AccountStatus me, Composer composer, int i) {
        composer.startRestartGroup(832300395);
        // Only me is tracked: its slot reads 4 when changedInstance reports a new instance and 2
        // otherwise, and the mask 3 against 2 lets the body be skipped when me is unchanged and
        // bit 1 is clear.
        int dirty = i | (composer.changedInstance(me) ? 4 : 2);
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            EmptyModifier modifier = EmptyModifier.INSTANCE;
            LayoutModifier paddedModifier = ComposeUtils.padding(modifier, 16.0f);
            // The outer column spaces its children 8 apart, and paddedModifier adds padding of 16
            // around it.
            ColumnPolicy columnPolicy = ColumnLayout.measurePolicy(
                    new SpacedArrangement(8.0f, new LayoutLambda((byte) 0)), composer, 6);
            // Key hash, locals and the materialized modifier are captured before the node opens
            // and written into it by the setters that follow startReusableNode.
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap locals = composer.currentCompositionLocalMap();
            LayoutModifier columnModifier = ComposeUtils.materializeModifier(composer, paddedModifier);
            // emit the outer column node
            composer.startReusableNode();
            // inserting chooses createNode; otherwise the existing node is taken with useNode, and
            // the setters below run in both cases.
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            // These setters are fetched once here and reused for the row and dates nodes further
            // down, so all three nodes receive measure policy, locals, key hash and modifier in
            // the same order.
            NodeSetter setMeasurePolicy = UiConstants.SET_MEASURE_POLICY;
            NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
            NodeSetter setLocals = UiConstants.SET_LOCALS;
            NodeUpdater.set(setLocals, composer, locals);
            Integer boxedKeyHash = keyHash;
            NodeSetter setKeyHash = UiConstants.SET_KEY_HASH;
            NodeUpdater.set(setKeyHash, composer, boxedKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeSetter setModifier = UiConstants.SET_MODIFIER;
            NodeUpdater.set(setModifier, composer, columnModifier);
            VerticalAlignment centerVertically = UiConstants.CENTER_VERTICALLY;
            // The title row starts its children at the horizontal start and centers them
            // vertically.
            RowPolicy rowPolicy = RowLayout.measurePolicy(LayoutDefaults.HORIZONTAL_START, centerVertically, composer, 48);
            int rowKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap rowLocals = composer.currentCompositionLocalMap();
            LayoutModifier rowModifier = ComposeUtils.materializeModifier(composer, modifier);
            // emit the title row node
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            NodeUpdater.set(setMeasurePolicy, composer, rowPolicy);
            NodeUpdater.set(setLocals, composer, rowLocals);
            NodeUpdater.set(setKeyHash, composer, rowKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeUpdater.set(setModifier, composer, rowModifier);
            // These fields are read while the row is open but used again after it closes, by the
            // usage text and the dates column.
            String planName = me.planName;
            OffsetDateTime expiresAt = me.expiresAt;
            long usedBytes = me.usedBytes;
            LocalKey typographyLocal = TypographyLocal.LOCAL;
            TextAppearance headlineStyle = ((TypographySet) composer.consume(typographyLocal)).headlineSmall;
            Texts.text(planName, null, 0L, 0L, FontWeights.BOLD, null, 0L, 0L, 0, false, 0, 0, headlineStyle, composer,
                    1572864, 131006);
            // equals is called on kind, so kind must be non-null; only the exact, case-sensitive
            // value "trial" shows the badge.
            if (me.kind.equals("trial")) {
                composer.startReplaceGroup(1484737006);
                LayoutModifier badgePadding = ComposeUtils.paddingSides(modifier, 8.0f, 0.0f, 0.0f, 14);
                TextAppearance badgeStyle = ((TypographySet) composer.consume(typographyLocal)).bodySmall;
                Texts.text("пробный", badgePadding,
                        ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).onSurfaceVariant, 0L, null, null, 0L,
                        0L, 0, false, 0, 0, badgeStyle, composer, 54, 131064);
                composer.end(false);
            } else {
                // The empty branch still opens and closes its own replace group with a different
                // key, so both cases keep matching start and end calls.
                composer.startReplaceGroup(1484907537);
                composer.end(false);
            }
            // A weight of 1.0 takes the row's leftover width, which pushes the speed text to the
            // far end of the row.
            ComposeBasics.spacer(composer, new WeightModifier(1.0f, true));
            // intValue truncates: a speedLimit of 100.7 gives "до 100 Мбит/с", while a null limit
            // selects the no-limit text.
            Number speedLimit = me.speedLimit;
            String speedText = speedLimit != null ? "до " + speedLimit.intValue() + " Мбит/с"
                    : "Без лимита скорости";
            TextAppearance bodyStyle = ((TypographySet) composer.consume(typographyLocal)).bodyMedium;
            LocalKey colorSchemeLocal = ColorSchemeLocal.LOCAL;
            Texts.text(speedText, null, ((ColorPalette) composer.consume(colorSchemeLocal)).onSurfaceVariant, 0L, null,
                    null, 0L, 0L, 0, false, 0, 0, bodyStyle, composer, 0, 131066);
            // Closes the title row node; the two end(true) calls at the bottom close the dates
            // column and then the outer column, the reverse of the order they were opened.
            composer.end(true);
            Long trafficLimit = me.trafficLimit;
            // trafficLimit alone chooses between the bar view and the unlimited usage line; a
            // limit of zero still takes the bar branch.
            if (trafficLimit != null) {
                composer.startReplaceGroup(279462102);
                // (dirty & 0xe) == 4 reuses the change already recorded for me at the top, and
                // changedInstance is asked again only when that slot does not read 4.
                boolean statusChanged = (dirty & 0xe) == 4 || composer.changedInstance(me);
                // Joined with | rather than ||, so changed(trafficLimit) runs on every pass
                // regardless of statusChanged.
                boolean invalid = composer.changed(trafficLimit) | statusChanged;
                Object progress = composer.rememberedValue();
                // The progress provider is built on the first pass and replaced when me or the
                // limit reports a change; otherwise the remembered instance goes to the bar.
                if (invalid || progress == ComposerMarkers.EMPTY) {
                    progress = new TwoValueLambda(me, trafficLimit, (byte) 20);
                    composer.updateRememberedValue(progress);
                }
                Callback progressProvider = (Callback) progress;
                FillModifier fillWidth = SizeModifiers.FILL_MAX_WIDTH;
                long barColor;
                // An exceeded limit paints the bar in the theme's error color, otherwise in
                // primary; each branch opens its own replace group, closed by the single
                // end(false) after the if.
                if (me.limitExceeded) {
                    composer.startReplaceGroup(1671590522);
                    barColor = ((ColorPalette) composer.consume(colorSchemeLocal)).error;
                } else {
                    composer.startReplaceGroup(1671591708);
                    barColor = ((ColorPalette) composer.consume(colorSchemeLocal)).primary;
                }
                composer.end(false);
                // The bar receives the progress as a callback, the remembered provider, rather
                // than as a plain number.
                ProgressIndicators.linear(progressProvider, fillWidth, barColor, 0L, 0, 0.0f, null, composer, 48);
                // Both amounts go through formatGigabytes, so the line reads the used amount,
                // "из", the limit and "ГБ", with whatever rounding that helper applies.
                String usedText = Formats.formatGigabytes(usedBytes);
                String limitText = Formats.formatGigabytes(trafficLimit);
                Texts.text(new StringBuilder(usedText).append(" из ").append(limitText).append(" ГБ").toString(),
                        null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0,
                        ((TypographySet) composer.consume(typographyLocal)).titleMedium, composer, 0, 131070);
                composer.end(false);
            } else {
                composer.startReplaceGroup(279892754);
                // Unlimited accounts get one line with the used amount and no bar, in the text's
                // default style since no TextAppearance is passed.
                Texts.text("Израсходовано " + Formats.formatGigabytes(usedBytes) + " ГБ, без ограничения",
                        null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262142);
                composer.end(false);
            }
            ColumnPolicy datesPolicy = ColumnLayout.measurePolicy(LayoutDefaults.VERTICAL_TOP, composer, 0);
            int datesKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap datesLocals = composer.currentCompositionLocalMap();
            LayoutModifier datesModifier = ComposeUtils.materializeModifier(composer, modifier);
            // emit the dates column node
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            NodeUpdater.set(setMeasurePolicy, composer, datesPolicy);
            NodeUpdater.set(setLocals, composer, datesLocals);
            NodeUpdater.set(setKeyHash, composer, datesKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeUpdater.set(setModifier, composer, datesModifier);
            // Caption style and color are read once and shared by the reset, access and device
            // lines.
            TextAppearance captionStyle = ((TypographySet) composer.consume(typographyLocal)).bodySmall;
            long captionColor = ((ColorPalette) composer.consume(colorSchemeLocal)).onSurfaceVariant;
            // Example: a resetAt three days before expiresAt is shown; equal instants make
            // compareTo return 0 and hide it; a null expiresAt shows any non-null resetAt.
            OffsetDateTime resetAt = me.resetAt;
            // the reset date is only worth showing when it comes before the end of access
            if (resetAt != null && (expiresAt == null || resetAt.compareTo(expiresAt) < 0)) {
                composer.startReplaceGroup(264038520);
                // The instant is moved to the device's default zone before formatting with "d
                // MMMM" in Formats.LOCALE, so the shown day can differ from the day in the stored
                // offset; a late-evening time at UTC can land on the next day in a zone ahead of
                // UTC.
                String resetDate = resetAt.atZoneSameInstant(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("d MMMM", Formats.LOCALE));
                Texts.text("Объём обновится ".concat(resetDate), null, captionColor, 0L, null, null, 0L, 0L, 0, false,
                        0, 0, captionStyle, composer, 0, 131066);
                composer.end(false);
            } else {
                composer.startReplaceGroup(264124483);
                composer.end(false);
            }
            String accessText;
            // A null expiresAt selects the fixed no-expiry text instead of a formatted date.
            if (expiresAt != null) {
                String expiryDate = expiresAt.atZoneSameInstant(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("d MMMM", Formats.LOCALE));
                accessText = "Доступ до ".concat(expiryDate);
            } else {
                accessText = "Доступ бессрочный";
            }
            Texts.text(accessText, null, captionColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, captionStyle, composer, 0,
                    131066);
            // concat throws on a null argument, so deviceName must be non-null here.
            Texts.text("Устройство: ".concat(me.deviceName), null, captionColor, 0L, null, null, 0L, 0L, 0, false, 0, 0,
                    captionStyle, composer, 0, 131066);
            composer.end(true);
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new TrafficInfoRestart(me, i);
        }
    }

    /**
     * Lets the user pick apps excluded from the tunnel. It loads the app list into apps, filters
     * it by the search query and orders it with a comparator that sees the excluded set, then
     * hands the result to a lazy column whose items ThreeValueLambda builds.
     */
    public static final void appSelector(TunnelViewModel tunnelViewModel, Callback onBack, Composer composer, int i) {
        composer.startRestartGroup(332171709);
        int dirty = i | (composer.changedInstance(tunnelViewModel) ? 4 : 2);
        if (composer.shouldExecute(dirty & 1, (dirty & 19) != 18)) {
            // excluded tracks tunnelViewModel.excludedApps and feeds both the sort order and the
            // rebuild check of the list content.
            MutableValue excluded = FlowStates.collectAsState(tunnelViewModel.excludedApps, composer);
            Object rememberedApps = composer.rememberedValue();
            EmptyMarker empty = ComposerMarkers.EMPTY;
            if (rememberedApps == empty) {
                // apps starts as null, the loading state tested further down; the loader below
                // receives this state.
                rememberedApps = ComposeWidgets.mutableStateOf(null);
                composer.updateRememberedValue(rememberedApps);
            }
            ObservableValue apps = (MutableValue) rememberedApps;
            Object rememberedQuery = composer.rememberedValue();
            if (rememberedQuery == empty) {
                // query starts empty, so before any typing every app passes the filter.
                rememberedQuery = ComposeWidgets.mutableStateOf("");
                composer.updateRememberedValue(rememberedQuery);
            }
            MutableValue query = (MutableValue) rememberedQuery;
            int viewModelBits = dirty & 0xe;
            // Evaluates to 1 when the view model slot reads 4 or changedInstance reports a new
            // view model; the loader is rebuilt in that case and on the first pass.
            int viewModelChanged = viewModelBits != 4 && !composer.changedInstance(tunnelViewModel) ? 0 : 1;
            Object loader = composer.rememberedValue();
            if (viewModelChanged != 0 || loader == empty) {
                loader = new CoroutineLambda(tunnelViewModel, apps, null, (byte) 9);
                composer.updateRememberedValue(loader);
            }
            ComposeUtils.launchedEffect((EffectBlock) loader, composer, Unit.INSTANCE);
            // onBack goes both to the back handler and to the header's back button, so either
            // route calls the same callback.
            ComposeCore.backHandler(false, onBack, composer, 48);
            ColumnPolicy columnPolicy = ColumnLayout.measurePolicy(LayoutDefaults.VERTICAL_TOP, composer, 0);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap locals = composer.currentCompositionLocalMap();
            EmptyModifier modifier = EmptyModifier.INSTANCE;
            LayoutModifier columnModifier = ComposeUtils.materializeModifier(composer, modifier);
            // emit the screen column node
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            NodeSetter setMeasurePolicy = UiConstants.SET_MEASURE_POLICY;
            NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
            NodeSetter setLocals = UiConstants.SET_LOCALS;
            NodeUpdater.set(setLocals, composer, locals);
            Integer boxedKeyHash = keyHash;
            NodeSetter setKeyHash = UiConstants.SET_KEY_HASH;
            NodeUpdater.set(setKeyHash, composer, boxedKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeSetter setModifier = UiConstants.SET_MODIFIER;
            NodeUpdater.set(setModifier, composer, columnModifier);
            VerticalAlignment top = UiConstants.TOP;
            LayoutModifier headerPadding = ComposeUtils.padding(modifier, 8.0f);
            RowPolicy rowPolicy = RowLayout.measurePolicy(LayoutDefaults.HORIZONTAL_START, top, composer, 48);
            int rowKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap rowLocals = composer.currentCompositionLocalMap();
            LayoutModifier rowModifier = ComposeUtils.materializeModifier(composer, headerPadding);
            // emit the header row node
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            NodeUpdater.set(setMeasurePolicy, composer, rowPolicy);
            NodeUpdater.set(setLocals, composer, rowLocals);
            NodeUpdater.set(setKeyHash, composer, rowKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeUpdater.set(setModifier, composer, rowModifier);
            Widgets.backButton(1572870, onBack, composer, null, null, null, false);
            LocalKey typographyLocal = TypographyLocal.LOCAL;
            Texts.text("Приложения мимо туннеля", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0,
                    ((TypographySet) composer.consume(typographyLocal)).titleMedium, composer, 6, 131070);
            composer.end(true);
            LayoutModifier hintPadding = ComposeUtils.paddingSymmetric(modifier, 16.0f, 0.0f, 2);
            TextAppearance hintStyle = ((TypographySet) composer.consume(typographyLocal)).bodySmall;
            Texts.text("По умолчанию настраивать нечего: российские сети уже идут напрямую. Отмечайте программу, только если она всё равно жалуется на VPN, — и напишите нам в бот, это значит, что в списке сетей чего-то не хватает.",
                    hintPadding, ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).onSurfaceVariant, 0L, null,
                    null, 0L, 0L, 0, false, 0, 0, hintStyle, composer, 48, 131064);
            // The field shows the current query, and StateLambda writes edits back into it; the
            // setter is created once because query stays the same state object.
            String queryText = (String) query.getValue();
            Object rememberedSetter = composer.rememberedValue();
            if (rememberedSetter == empty) {
                rememberedSetter = new StateLambda(query, (byte) 3);
                composer.updateRememberedValue(rememberedSetter);
            }
            UnaryBlock onQueryChange = (UnaryBlock) rememberedSetter;
            FillModifier fillWidth = SizeModifiers.FILL_MAX_WIDTH;
            LayoutModifier fieldPadding = ComposeUtils.padding(fillWidth, 16.0f);
            ComposeWidgets.textField(queryText, onQueryChange, fieldPadding, false, null, ComposeUtils.appSearchLabel,
                    null, false, null, null, null, true, 0, 0, null, null, composer, 1573296, 12582912, 8257464);
            // A null list shows a circular progress indicator in a centered box padded 32; a
            // loaded list, even an empty one, takes the lazy column branch.
            Iterable appList = (List) apps.getValue();
            if (appList == null) {
                composer.startReplaceGroup(1270228019);
                LayoutModifier loaderPadding = ComposeUtils.padding(fillWidth, 32.0f);
                BoxPolicy boxPolicy = BoxLayout.measurePolicy(UiConstants.CENTER, false);
                int boxKeyHash = Long.hashCode(composer.compoundKeyHash);
                LocalValueMap boxLocals = composer.currentCompositionLocalMap();
                LayoutModifier boxModifier = ComposeUtils.materializeModifier(composer, loaderPadding);
                // emit the loading box node
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode();
                } else {
                    composer.useNode();
                }
                NodeUpdater.set(setMeasurePolicy, composer, boxPolicy);
                NodeUpdater.set(setLocals, composer, boxLocals);
                NodeUpdater.set(setKeyHash, composer, boxKeyHash);
                NodeUpdater.updateKeyHash(composer);
                NodeUpdater.set(setModifier, composer, boxModifier);
                ProgressIndicators.circular(null, 0L, 0.0f, 0L, 0, 0.0f, composer, 0, 63);
                composer.end(true);
                // end(true) closes the box node first, then end(false) closes the loading replace
                // group.
                composer.end(false);
            } else {
                composer.startReplaceGroup(1270398147);
                ArrayList filtered = new ArrayList<>();
                // An app stays when the query is blank or its label contains the query ignoring
                // case. Example: query "map" keeps a label "Maps", and a query of only spaces
                // counts as blank and keeps every app.
                for (Object item : appList) {
                    AppEntry app = (AppEntry) item;
                    if (!StringsKt.isBlank((String) query.getValue())
                            && !StringsKt.contains(app.label, (String) query.getValue(), true)) {
                        continue;
                    }
                    filtered.add(item);
                }
                // sortedWith returns a new list and leaves filtered as it is; the order comes from
                // AppOrderComparator, which is given the excluded state.
                List sorted = CollectionsKt.sortedWith(filtered, new AppOrderComparator(excluded, (byte) 0));
                PaddingInsets contentPadding = new PaddingInsets(0.0f, 0.0f, 0.0f, 16.0f);
                // The list content is rebuilt when the sorted list instance, the excluded state or
                // the view model reports a change; all three checks run on every pass because they
                // are joined with |.
                boolean invalid = composer.changedInstance(sorted) | composer.changed(excluded)
                        | (viewModelBits == 4 || composer.changedInstance(tunnelViewModel));
                Object content = composer.rememberedValue();
                if (invalid || content == empty) {
                    content = new ThreeValueLambda(sorted, tunnelViewModel, excluded, (byte) 11);
                    composer.updateRememberedValue(content);
                }
                ComposeBasics.lazyColumn(384, 507, null, null, null, null, (UnaryBlock) content, composer, null, null,
                        contentPadding, false);
                composer.end(false);
            }
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new ViewModelCallbackRestart(tunnelViewModel, onBack, i, (byte) 0);
        }
    }

    /**
     * Draws a canvas 44 high with a draw block made from the theme's onSurface color; the block is
     * remade only when changedLong reports a new color, and only i's bits decide skipping.
     */
    public static final void headerGraphic(Composer composer, int i) {
        composer.startRestartGroup(901423076);
        if (composer.shouldExecute(i & 1, (i & 3) != 2)) {
            long color = ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).onSurface;
            LayoutModifier modifier = SizeModifiers.height(EmptyModifier.INSTANCE, 44.0f);
            boolean colorChanged = composer.changedLong(color);
            Object draw = composer.rememberedValue();
            if (colorChanged || draw == ComposerMarkers.EMPTY) {
                draw = new ColorLambda(color, (byte) 4);
                composer.updateRememberedValue(draw);
            }
            UiHelpers.canvas(modifier, (UnaryBlock) draw, composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new HeaderRestart(i);
        }
    }

    /**
     * Shows a full-width button carrying the title and the expansion state; pressing it runs
     * ToggleLambda, and content renders below only while expanded holds true.
     */
    public static final void expandableSection(String title, ComposableContent content, Composer composer, int i) {
        composer.startRestartGroup(-1795596774);
        if (composer.shouldExecute(i & 1, (i & 19) != 18)) {
            Object[] inputs = new Object[0];
            Object rememberedInitial = composer.rememberedValue();
            EmptyMarker empty = ComposerMarkers.EMPTY;
            if (rememberedInitial == empty) {
                rememberedInitial = new InitialValueLambda((byte) 2);
                composer.updateRememberedValue(rememberedInitial);
            }
            Callback initialValue = (Callback) rememberedInitial;
            // No inputs are passed, and the initial value comes from InitialValueLambda, which is
            // created once and reused on later passes.
            MutableValue expanded = (MutableValue) SaveableState.rememberSaveable(Arrays.copyOf(inputs, 0),
                    ComposeCore.AUTO_SAVER, initialValue, composer, 3456);
            FillModifier fillWidth = SizeModifiers.FILL_MAX_WIDTH;
            ColumnPolicy columnPolicy = ColumnLayout.measurePolicy(LayoutDefaults.VERTICAL_TOP, composer, 0);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValueMap locals = composer.currentCompositionLocalMap();
            LayoutModifier columnModifier = ComposeUtils.materializeModifier(composer, fillWidth);
            // emit the section column node
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode();
            } else {
                composer.useNode();
            }
            NodeUpdater.set(UiConstants.SET_MEASURE_POLICY, composer, columnPolicy);
            NodeUpdater.set(UiConstants.SET_LOCALS, composer, locals);
            Integer boxedKeyHash = keyHash;
            NodeUpdater.set(UiConstants.SET_KEY_HASH, composer, boxedKeyHash);
            NodeUpdater.updateKeyHash(composer);
            NodeUpdater.set(UiConstants.SET_MODIFIER, composer, columnModifier);
            // The toggle is rebuilt only when the expanded state object itself reports a change,
            // not when its value flips.
            boolean expandedChanged = composer.changed(expanded);
            Object toggle = composer.rememberedValue();
            if (expandedChanged || toggle == empty) {
                toggle = new ToggleLambda(expanded, (byte) 6);
                composer.updateRememberedValue(toggle);
            }
            ComposeUtils.button((Callback) toggle, fillWidth, false, null, null, null,
                    ComposeCore.composableLambda(-667830003, new TitleStateLambda(title, expanded, (byte) 2), composer),
                    composer, 805306416, 508);
            // The cast unboxes the stored value, so expanded must hold a non-null Boolean; the two
            // branches open replace groups with different keys and share the end(false) below.
            if ((Boolean) expanded.getValue()) {
                composer.startReplaceGroup(-711313095);
                content.render(composer, 6);
            } else {
                composer.startReplaceGroup(-575860814);
            }
            composer.end(false);
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new TwoArgRestart((byte) 12, i, title, content);
        }
    }

    /**
     * Import screen: collects the busy, pending-decision and two error flows, keeps the typed text
     * in input, checks it with parseAccessKey, and passes all of this to ImportListContent inside
     * a lazy column.
     */
    public static final void addressField(TunnelViewModel tunnelViewModel, Composer composer, int i) {
        composer.startRestartGroup(-1134287435);
        int dirty = (composer.changedInstance(tunnelViewModel) ? 4 : 2) | i;
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            // pairing and pairingError come from pendingDecision and obError, while submitError
            // reads the same connectError flow that connectionStatus collects.
            MutableValue importing = FlowStates.collectAsState(tunnelViewModel.obBusy, composer);
            MutableValue pairing = FlowStates.collectAsState(tunnelViewModel.pendingDecision, composer);
            MutableValue submitError = FlowStates.collectAsState(tunnelViewModel.connectError, composer);
            MutableValue pairingError = FlowStates.collectAsState(tunnelViewModel.obError, composer);
            Object rememberedInput = composer.rememberedValue();
            EmptyMarker empty = ComposerMarkers.EMPTY;
            if (rememberedInput == empty) {
                rememberedInput = ComposeWidgets.mutableStateOf("");
                composer.updateRememberedValue(rememberedInput);
            }
            MutableValue input = (MutableValue) rememberedInput;
            Context context = (Context) composer.consume(AndroidLocals.LOCAL_CONTEXT);
            // Validation works on the trimmed text, so surrounding spaces neither count toward the
            // length nor make a short key look long enough.
            String trimmed = StringsKt.trim((String) input.getValue()).toString();
            int length = trimmed.length();
            String errorMessage = null;
            // only validate once the input looks like a full key or a link
            if (length >= 43 || StringsKt.contains(trimmed, "/", false)) {
                // Example: a 20-character input without "/" skips parsing and shows no error,
                // while a 43-character input or any input containing "/" is parsed; a failure's
                // message becomes errorMessage, which stays null if the exception carries no
                // message.
                Throwable error = Results.exceptionOrNull(UiHelpers.parseAccessKey(trimmed));
                if (error != null) {
                    errorMessage = error.getMessage();
                }
            }
            PaddingInsets contentPadding = new PaddingInsets(16.0f, 16.0f, 16.0f, 16.0f);
            SpacedArrangement spacing = new SpacedArrangement(12.0f, new LayoutLambda((byte) 0));
            // ImportListContent is rebuilt when any collected state, the view model, the error
            // message or the context reports a change; input needs no check because it is created
            // once and stays the same object.
            boolean invalid = composer.changed(importing)
                    | ((dirty & 0xe) == 4 || composer.changedInstance(tunnelViewModel)) | composer.changed(errorMessage)
                    | composer.changedInstance(context) | composer.changed(pairingError) | composer.changed(pairing)
                    | composer.changed(submitError);
            Object content = composer.rememberedValue();
            if (invalid || content == empty) {
                ImportListContent listContent = new ImportListContent(importing, tunnelViewModel, errorMessage, input,
                        context, pairingError, pairing, submitError);
                composer.updateRememberedValue(listContent);
                content = listContent;
            }
            ComposeBasics.lazyColumn(24960, 491, null, spacing, null, null, (UnaryBlock) content, composer, null, null,
                    contentPadding, false);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new ViewModelRestart(tunnelViewModel, i);
        }
    }

    /**
     * Main connection screen: resolves the current connection info, feeds a pulse effect from the
     * connected flag, maps the phase to an animated status color, and builds ConnectionListContent
     * from twenty values for a lazy column.
     */
    public static final void connectionStatus(TunnelViewModel tunnelViewModel, Callback onOpenSettings,
            Callback onOpenApps, Composer composer, int i) {
        composer.startRestartGroup(-2113664444);
        // onOpenSettings takes the 32/16 slot; with mask 0x93 the second argument is false only
        // when the masked value reads 146, which is 2 + 16 + 128 with bit 1 clear.
        int dirty = i | (composer.changedInstance(tunnelViewModel) ? 4 : 2)
                | (composer.changedInstance(onOpenSettings) ? 32 : 16);
        if (composer.shouldExecute(dirty & 1, (dirty & 0x93) != 146)) {
            MutableValue vpnRequest = FlowStates.collectAsState(tunnelViewModel.vpnRequest, composer);
            MutableValue serviceMessage = FlowStates.collectAsState(tunnelViewModel.serviceMessage, composer);
            MutableValue accountStatus = FlowStates.collectAsState(tunnelViewModel.config, composer);
            MutableValue busy = FlowStates.collectAsState(tunnelViewModel.busy, composer);
            MutableValue accountError = FlowStates.collectAsState(tunnelViewModel.refreshError, composer);
            MutableValue refreshedAt = FlowStates.collectAsState(tunnelViewModel.lastRefreshAt, composer);
            ObservableValue connectionState = FlowStates.collectAsState(tunnelViewModel.tunnelState, composer);
            ConnectionInfo info = (ConnectionInfo) FlowStates
                    .collectAsState(tunnelViewModel.uiMessage, composer).getValue();
            // a pending transition takes precedence over the settled state
            if (info == null) {
                info = (ConnectionInfo) connectionState.getValue();
            }
            // connected is true only for phase CONNECTED and becomes the key of the pulse effect
            // below.
            boolean connected;
            if (info.phase == ConnectionState.CONNECTED) {
                connected = true;
            } else {
                connected = false;
            }
            Object rememberedPulse = composer.rememberedValue();
            EmptyMarker empty = ComposerMarkers.EMPTY;
            if (rememberedPulse == empty) {
                // pulse starts at 1.0 and is created once; the same instance goes to the effect
                // and to the list content.
                rememberedPulse = Widgets.animatable(1.0f);
                composer.updateRememberedValue(rememberedPulse);
            }
            AnimatedFloat pulse = (AnimatedFloat) rememberedPulse;
            Object rememberedConnected = composer.rememberedValue();
            if (rememberedConnected == empty) {
                // wasConnected is seeded with connected from the first pass only; later passes
                // reuse the state and do not reset it.
                rememberedConnected = ComposeWidgets.mutableStateOf(connected);
                composer.updateRememberedValue(rememberedConnected);
            }
            MutableValue wasConnected = (MutableValue) rememberedConnected;
            Boolean connectedKey = connected;
            // The effect is rebuilt when connected flips or pulse is a new instance, and
            // launchedEffect is keyed on connectedKey, the boxed connected value.
            boolean effectInvalid = composer.changedBoolean(connected) | composer.changedInstance(pulse);
            Object effect = composer.rememberedValue();
            if (effectInvalid || effect == empty) {
                effect = new StatusAnimationEffect(connected, pulse, wasConnected, null);
                composer.updateRememberedValue(effect);
            }
            ComposeUtils.launchedEffect((EffectBlock) effect, composer, connectedKey);
            // The phase ordinal picks the status color: 0 uses the theme outline, 1 CARD_COLOR, 2
            // a fixed ARGB value and 3 the theme error color. Any other ordinal closes its group,
            // calls noWhenBranchMatched and returns.
            int ordinal = info.phase.ordinal();
            long statusColor;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            composer.startReplaceGroup(1785554551);
                            composer.end(false);
                            LayoutLambda.noWhenBranchMatched();
                            return;
                        }
                        composer.startReplaceGroup(1785562082);
                        statusColor = ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).error;
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(1785555982);
                        composer.end(false);
                        statusColor = ColorUtils.fromArgb(4281648985L);
                    }
                } else {
                    composer.startReplaceGroup(1785557699);
                    composer.end(false);
                    statusColor = TrafficStatsKt.CARD_COLOR;
                }
            } else {
                composer.startReplaceGroup(1785559972);
                statusColor = ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).outline;
                composer.end(false);
            }
            // statusColor goes through animateColor with a tween(200) spec, and the resulting
            // state, not the raw color, is what the list content receives.
            ObservableValue animatedColor = ColorAnimations.animateColor(statusColor,
                    LayoutDefaults.tween(200, null, 6), composer, 432, 8);
            // These states are collected only to be passed into ConnectionListContent and its
            // rebuild check below.
            MutableValue device = FlowStates.collectAsState(tunnelViewModel.store, composer);
            MutableValue connectError = FlowStates.collectAsState(tunnelViewModel.connectError, composer);
            MutableValue tunnel = FlowStates.collectAsState(tunnelViewModel.tunnelState, composer);
            MutableValue keepConnected = FlowStates.collectAsState(tunnelViewModel.keepConnected, composer);
            MutableValue exitOnDrop = FlowStates.collectAsState(tunnelViewModel.exitOnDrop, composer);
            MutableValue excludedApps = FlowStates.collectAsState(tunnelViewModel.excludedApps, composer);
            MutableValue update = FlowStates.collectAsState(tunnelViewModel.updateInfo, composer);
            MutableValue updateMessage = FlowStates.collectAsState(UpdateStatus.flow, composer);
            PaddingInsets contentPadding = new PaddingInsets(16.0f, 16.0f, 16.0f, 16.0f);
            SpacedArrangement spacing = new SpacedArrangement(12.0f, new LayoutLambda((byte) 0));
            // (dirty & 0x70) == 32 marks a changed onOpenSettings; every other term asks the
            // composer, and | makes each check run on every pass, so the content is rebuilt when
            // any single one reports a change.
            boolean contentInvalid = (dirty & 0x70) == 32
                    | (composer.changedInstance(pulse) | composer.changed(animatedColor) | composer.changedInstance(info))
                    | ((dirty & 0xe) == 4 || composer.changedInstance(tunnelViewModel)) | composer.changed(keepConnected)
                    | composer.changed(update) | composer.changed(refreshedAt)
                    | composer.changed(accountStatus) | composer.changed(accountError)
                    | composer.changed(busy) | composer.changed(exitOnDrop) | composer.changed(excludedApps)
                    | composer.changed(vpnRequest) | composer.changed(serviceMessage) | composer.changed(device)
                    | composer.changed(connectError) | composer.changed(updateMessage)
                    | composer.changed(tunnel);
            Object content = composer.rememberedValue();
            if (contentInvalid || content == empty) {
                content = new ConnectionListContent(pulse, info, onOpenSettings, tunnelViewModel, animatedColor,
                        keepConnected, update, refreshedAt, accountStatus, accountError, busy,
                        onOpenApps, exitOnDrop, excludedApps, vpnRequest, serviceMessage, device, connectError,
                        updateMessage, tunnel);
                composer.updateRememberedValue(content);
            }
            ComposeBasics.lazyColumn(24960, 491, null, spacing, null, null, (UnaryBlock) content, composer, null, null,
                    contentPadding, false);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new TwoCallbackRestart(tunnelViewModel, onOpenSettings, onOpenApps, i, (byte) 3);
        }
    }

    /**
     * Fills the available size with a surface in the theme's surfaceContainerHigh color and places
     * SettingsContentLambda inside. That lambda receives the view model, the settings callback,
     * the collected store and a boolean expandedLine.
     */
    public static final void settingsRow(TunnelViewModel tunnelViewModel, Callback onOpenSettings, Composer composer, int i) {
        composer.startRestartGroup(1776452651);
        int dirty = (composer.changedInstance(tunnelViewModel) ? 4 : 2) | i
                | (composer.changedInstance(onOpenSettings) ? 32 : 16);
        // onOpenSettings is tracked by bits 32 and 16, so mask 19 with result 18 lets the body skip
        // when both parameters are unchanged.
        if (composer.shouldExecute(dirty & 1, (dirty & 19) != 18)) {
            MutableValue device = FlowStates.collectAsState(tunnelViewModel.store, composer);
            Object remembered = composer.rememberedValue();
            if (remembered == ComposerMarkers.EMPTY) {
                // expandedLine starts false and lives in a remembered slot, not in
                // rememberSaveable as expandableSection's state does.
                remembered = ComposeWidgets.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(remembered);
            }
            MutableValue expandedLine = (MutableValue) remembered;
            Surfaces.surface(SizeModifiers.FILL_MAX_SIZE, null,
                    ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).surfaceContainerHigh, 0L, 0.0f,
                    ComposeCore.composableLambda(-1754068176,
                            new SettingsContentLambda(tunnelViewModel, onOpenSettings, device, expandedLine, (byte) 7),
                            composer),
                    composer, 12582918, 122);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new ViewModelCallbackRestart(tunnelViewModel, onOpenSettings, i, (byte) 1);
        }
    }

    /**
     * Wraps content in a card with 20 rounded corners and the theme's surfaceDim color; the skip
     * check looks only at i's bits, since content is never compared.
     */
    public static final void iconButton(ComposableContent content, Composer composer, int i) {
        composer.startRestartGroup(385240094);
        if (composer.shouldExecute(i & 1, (i & 3) != 2)) {
            Cards.card(null, Shapes.rounded(20.0f),
                    Widgets.cardColors(((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).surfaceDim, composer,
                            24576),
                    null, ComposeCore.composableLambda(-450481776, new ContentLambda(content, (byte) 5), composer),
                    composer, 196608, 25);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new ContentRestart(content, i, (byte) 1);
        }
    }

    /**
     * Full-width clickable text padded 16 whose color may be defaulted: bit 2 of defaults marks
     * color as not supplied, and the theme's primary color then replaces it.
     */
    public static final void styledText(String text, long color, Callback onClick, Composer composer, int i,
            int defaults) {
        composer.startRestartGroup(-398935752);
        int colorBits;
        // A defaulted color is never compared, so its slot reads 16; a supplied color reads 32
        // only when changedLong reports a difference.
        if ((defaults & 2) == 0 && composer.changedLong(color)) {
            colorBits = 32;
        } else {
            colorBits = 16;
        }
        // onClick takes the 256/128 slot; text has no slot of its own, so only bits already in i
        // speak for it.
        int dirty = i | colorBits | (composer.changedInstance(onClick) ? 256 : 128);
        if (composer.shouldExecute(dirty & 1, (dirty & 0x93) != 146)) {
            composer.startDefaults();
            // With bit 1 of i set and the defaults still valid, the defaults block is skipped and
            // only the color slot of a defaulted color is cleared; otherwise a defaulted color is
            // resolved from the theme.
            if ((i & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
                if ((defaults & 2) != 0) {
                    dirty &= ~0x70;
                }
            } else if ((defaults & 2) != 0) {
                // the color defaults to the theme's primary color
                color = ((ColorPalette) composer.consume(ColorSchemeLocal.LOCAL)).primary;
                // Clearing 0x70 drops the color's change bits, so no color change flag is
                // forwarded to the text call.
                dirty &= ~0x70;
            }
            composer.endDefaults();
            // The final mask, 6 | dirty << 3 & 0x380, parses as 6 | ((dirty << 3) & 0x380) and
            // moves the color slot up three bits. Example: a colorBits of 32 becomes 256 and
            // passes the mask, while onClick's 256 shifts to 2048 and is dropped.
            Texts.text(text,
                    ComposeUtils.padding(ComposeCore.clickable(SizeModifiers.FILL_MAX_WIDTH, false, null, onClick, 15),
                            16.0f),
                    color, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6 | dirty << 3 & 0x380, 262136);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new StyledTextRestart(text, color, onClick, i, defaults);
        }
    }

    /** A text button that opens [url]. */
    public static final void actionButton(String label, String url, Composer composer, int i) {
        // The cast needs the composition's context to be a MainActivity; any other context throws
        // ClassCastException before anything is emitted.
        MainActivity activity = (MainActivity) composer.consume(AndroidLocals.LOCAL_CONTEXT);
        // Color 0L together with defaults 2 marks the color as not supplied, so styledText may
        // substitute the theme's primary color; OpenLink receives the activity's view model and
        // url as the click action.
        styledText(label, 0L, new OpenLink(activity.getViewModel(), url), composer, i, 2);
    }
}

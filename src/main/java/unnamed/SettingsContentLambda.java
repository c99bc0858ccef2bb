/*
 * Holds four captured objects and a byte kind. On invoke(composer, changedFlags) it casts those
 * objects according to kind, emits one of several settings UI pieces and returns Unit. Kinds 0, 5
 * and 6, and any kind without its own case, build node trees directly. For each node, the policy,
 * key hash, locals and modifier are gathered before startNode and written once the node is created
 * or reused, and the node is closed by endGroup(true) in reverse nesting order. Kind 1 wraps
 * supplied content in a box with a scroll callback and a bottom bar. Kinds 2 to 4 forward the four
 * objects to shared composables.
 */
package unnamed;

import java.util.Set;

import kotlin.Unit;

public final class SettingsContentLambda implements TwoArgFunction {
    /**
     * Selects the branch in invoke: 0 through 6 have their own cases, and every other value falls
     * to the default branch.
     */
    public final byte kind;
    /**
     * The runtime types of these four values depend on kind. Storing the wrong type for the chosen
     * kind makes invoke fail with ClassCastException at the cast.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Always produces kind 3 and ignores the int. The first parameter lands in field second and
     * the Modifier in field first, which is how case 3 casts them.
     */
    public SettingsContentLambda(NoArgFunction second, Modifier first, ItemState third, ItemScope fourth, int unused) {
        kind = 3;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Puts the view model in field first and the first parameter in field second. This is the
     * layout that kinds 0, 5, 6 and the default branch cast from, with field second holding a
     * function, an AdBlockingState or a YoutubeMode depending on kind.
     */
    public SettingsContentLambda(Object second, TunnelViewModel first, ReadableState third, ReadableState fourth, byte kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fills the fields in argument order, the layout that kinds 1, 2 and 4 cast from.
     */
    public SettingsContentLambda(Object first, Object second, Object third, Object fourth, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Behaves like the previous constructor; the extra int is ignored and only gives the
     * constructor a different signature.
     */
    public SettingsContentLambda(Object first, Object second, Object third, Object fourth, int unused, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * In the branches that test the flags, shouldCompose receives the low bit and whether the low
     * two bits differ from 2. For example, changed 2 passes (0, false) and changed 3 passes (1,
     * true). When shouldCompose returns false, the branch only calls skipToGroupEnd.
     */
    @Override
    public final Object invoke(Object firstArg, Object secondArg) {
        switch (kind) {
            case 0: {
                TunnelViewModel vm = (TunnelViewModel) first;
                NoArgFunction onOpenTunnelApps = (NoArgFunction) second;
                ReadableState keepConnected = (ReadableState) third;
                ReadableState excludedApps = (ReadableState) fourth;
                Composer composer = (Composer) firstArg;
                int changed = (Integer) secondArg;
                // Kind 0 builds a column holding a keep-connected row, a hint text, a link
                // labelled "Android VPN settings", a divider and a clickable excluded-apps row.
                if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
                    // All four node inputs are gathered before startNode and written in a fixed
                    // order after the node exists; every node in this class follows the same
                    // pattern.
                    ColumnLayoutPolicy columnPolicy = ColumnLayout.columnPolicy(Arrangements.COLUMN_DEFAULT, composer, 0);
                    // Long.hashCode folds the 64-bit compound key into an int by XOR of its two
                    // halves. For example, 0x100000002 becomes 3.
                    int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier = composer.currentLocals();
                    Modifier modifier = ModifierUtils.materialize(composer, ModifierCompanion.INSTANCE);
                    LayoutNodeCompanion.INSTANCE.getClass();
                    composer.startNode();
                    // While inserting, a new node is created; otherwise the node already in this
                    // slot is reused, and the setters below apply to whichever node is current.
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter setMeasurePolicy = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
                    NodeSetter setLocals = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(setLocals, composer, applier);
                    Integer hash = compositeKeyHash;
                    NodeSetter hashSetter = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(hashSetter, composer, hash);
                    // The key hash is synced right after it is set and before the modifier is
                    // written, in the same order for every node below.
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter modifierSetter = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(modifierSetter, composer, modifier);
                    FillModifier modifierRow = SizeModifiers.FILL;
                    // The keep-connected row uses the FILL modifier with symmetric padding of 16
                    // and 8.
                    Modifier modifier2 = ModifierUtils.paddingSymmetric(modifierRow, 16.0f, 8.0f);
                    VerticalAlignment key = UiDefaults.ROW_ALIGNMENT;
                    HorizontalArrangement localProvider = Arrangements.ROW_DEFAULT;
                    // This row's startNode is closed by the endGroup(true) right after the switch,
                    // so the hint text that follows is a sibling of the row inside the column.
                    RowLayoutPolicy rowPolicy = RowLayout.rowPolicy(localProvider, key, composer, 48);
                    int compositeKeyHash2 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier2 = composer.currentLocals();
                    Modifier modifier3 = ModifierUtils.materialize(composer, modifier2);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeUpdater.set(setMeasurePolicy, composer, rowPolicy);
                    NodeUpdater.set(setLocals, composer, applier2);
                    NodeUpdater.set(hashSetter, composer, compositeKeyHash2);
                    NodeUpdater.syncKeyHash(composer);
                    NodeUpdater.set(modifierSetter, composer, modifier3);
                    // The label "Keep connected" gets weight 1.0 with fill true, and the switch
                    // follows it in the row.
                    TextComposable.text("Держать подключённым", new WeightModifier(1.0f, true), 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262140);
                    boolean isKeepConnected = ((Boolean) keepConnected.getValue()).booleanValue();
                    // The setter is rebuilt when vm differs from the last composition or the slot
                    // is still empty, so the switch keeps calling the current vm. Otherwise the
                    // remembered reference is reused.
                    boolean vmChanged = composer.changed(vm);
                    Object keepConnectedSetter = composer.rememberedValue();
                    if (vmChanged || keepConnectedSetter == SlotDefaults.EMPTY) {
                        // A bound reference to vm's setKeepConnected, whose descriptor takes one
                        // boolean and returns void.
                        keepConnectedSetter = new BoundMethodReference(1, vm, TunnelViewModel.class, "setKeepConnected", "setKeepConnected(Z)V", 0, (byte) 3);
                        composer.updateRememberedValue(keepConnectedSetter);
                    }
                    // The switch shows the state's current value and receives the remembered
                    // setter, cast through FunctionHandle to OneArgFunction.
                    ToggleSwitch.toggle(isKeepConnected, (OneArgFunction) ((FunctionHandle) keepConnectedSetter), null, false, null, composer, 0, 124);
                    composer.endGroup(true);
                    // The hint text below the row uses the caption style and the scheme's muted
                    // colour. It says the tunnel comes up on its own after a reboot and recommends
                    // the Android always-on VPN setting.
                    Modifier labelModifier = ModifierUtils.paddingWithDefaults(ModifierCompanion.INSTANCE, 16.0f, 0.0f, 2);
                    TextStyle textStyle = ((Typography) composer.consume(TypographyLocal.KEY)).captionStyle;
                    TextComposable.text("Туннель поднимется сам после перезагрузки. Надёжнее всего — включить для Meridian «Постоянную VPN» в настройках Android.", labelModifier, ((ColorScheme) composer.consume(ColorSchemeLocal.KEY)).mutedColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, textStyle, composer, 48, 131064);
                    boolean vmChanged2 = composer.changed(vm);
                    Object openSettingsAction = composer.rememberedValue();
                    // Follows the same rebuild-on-vm-change rule as the switch setter, here for
                    // the action behind the settings link.
                    if (vmChanged2 || openSettingsAction == SlotDefaults.EMPTY) {
                        openSettingsAction = new ViewModelAction(vm, (byte) 0);
                        composer.updateRememberedValue(openSettingsAction);
                    }
                    TrafficStatsKt.styledText("Настройки VPN Android", 0L, (NoArgFunction) openSettingsAction, composer, 6, 2);
                    DividerComposable.divider(null, 0.0f, 0L, composer, 0);
                    // The whole apps row is clickable and calls onOpenTunnelApps; padding of 16 is
                    // added after clickable in the chain.
                    Modifier modifier4 = ModifierUtils.paddingAll(ClickableModifiers.clickable(modifierRow, false, null, onOpenTunnelApps, 15), 16.0f);
                    // This row uses DEFAULT_ROW_ALIGNMENT and flags 0, unlike the keep-connected
                    // row's ROW_ALIGNMENT and 48.
                    RowLayoutPolicy appsRowPolicy = RowLayout.rowPolicy(localProvider, UiDefaults.DEFAULT_ROW_ALIGNMENT, composer, 0);
                    int compositeKeyHash3 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier3 = composer.currentLocals();
                    Modifier modifier5 = ModifierUtils.materialize(composer, modifier4);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeUpdater.set(setMeasurePolicy, composer, appsRowPolicy);
                    NodeUpdater.set(setLocals, composer, applier3);
                    NodeUpdater.set(hashSetter, composer, compositeKeyHash3);
                    NodeUpdater.syncKeyHash(composer);
                    NodeUpdater.set(modifierSetter, composer, modifier5);
                    TextComposable.text("Приложения мимо туннеля", new WeightModifier(1.0f, true), 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262140);
                    // Shows "нет" ("none") for an empty excluded-apps set and its size otherwise;
                    // for example, three apps give "3". The state is read twice, once for the
                    // check and once for the size.
                    String countText = ((Set) excludedApps.getValue()).isEmpty() ? "нет" : String.valueOf(((Set) excludedApps.getValue()).size());
                    TextComposable.text(countText, null, ((ColorScheme) composer.consume(ColorSchemeLocal.KEY)).mutedColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262138);
                    // Closes the apps row; the next endGroup closes the column opened at the start
                    // of kind 0.
                    composer.endGroup(true);
                    composer.endGroup(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Modifier modifier = (Modifier) first;
                State scrollState = (State) second;
                ComposableContent content = (ComposableContent) third;
                ActionContent bottomBar = (ActionContent) fourth;
                Composer composer = (Composer) firstArg;
                int changed = (Integer) secondArg;
                // Kind 1 puts the content into a box whose modifier carries a callback built from
                // scrollState, then renders the bottom bar inside the same box.
                if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
                    // The callback is remembered without checking scrollState, so it is created on
                    // first composition only and reused afterwards.
                    Object existing = composer.rememberedValue();
                    if (existing == SlotDefaults.EMPTY) {
                        existing = new StateConsumer(scrollState, (byte) 1);
                        composer.updateRememberedValue(existing);
                    }
                    Modifier scrolling = ModifierFactory.withCallback(modifier, (OneArgFunction) existing);
                    // The box policy is built from BOX_ALIGNMENT with its flag set to true.
                    BoxLayoutPolicy boxPolicy = BoxLayout.boxPolicy(UiDefaults.BOX_ALIGNMENT, true);
                    int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier = composer.currentLocals();
                    Modifier modifier2 = ModifierUtils.materialize(composer, scrolling);
                    LayoutNodeCompanion.INSTANCE.getClass();
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter setMeasurePolicy = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(setMeasurePolicy, composer, boxPolicy);
                    NodeSetter setLocals = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(setLocals, composer, applier);
                    Integer keyHash = compositeKeyHash;
                    NodeSetter setKeyHash = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(setKeyHash, composer, keyHash);
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter setModifier = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(setModifier, composer, modifier2);
                    // content runs inside the box with changed 0 and before the bottom bar, so the
                    // bar is emitted after it.
                    content.invoke(composer, 0);
                    // A StateToggle over scrollState is remembered the same way and handed to the
                    // bottom bar as its action; the bar gets flags 6.
                    Object existing2 = composer.rememberedValue();
                    if (existing2 == SlotDefaults.EMPTY) {
                        existing2 = new StateToggle(scrollState, (byte) 1);
                        composer.updateRememberedValue(existing2);
                    }
                    bottomBar.render((NoArgFunction) existing2, composer, 6);
                    // Closes the box, the only node this branch opens.
                    composer.endGroup(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                // Kind 2 casts the fields as a tab list, modifier, selection and shared constants,
                // and forwards them in that order.
                TabList tabs = (TabList) first;
                Modifier tabsModifier = (Modifier) second;
                TabSelection selectedTabIndex = (TabSelection) third;
                SharedConstants tabPosition = (SharedConstants) fourth;
                Composer composer = (Composer) firstArg;
                ((Integer) secondArg).getClass();
                SharedComposables.tabRow(tabs, tabsModifier, selectedTabIndex, tabPosition, composer, ChangedFlags.update(441));
                return Unit.INSTANCE;
            }
            case 3: {
                // Kind 3 reads the function from field second and the Modifier from field first,
                // matching the swapped constructor.
                NoArgFunction onSuggestClick = (NoArgFunction) second;
                Modifier modifier = (Modifier) first;
                ItemState state = (ItemState) third;
                ItemScope animatedVisibilityScope = (ItemScope) fourth;
                Composer composer = (Composer) firstArg;
                ((Integer) secondArg).getClass();
                SharedComposables.clickableItem(onSuggestClick, modifier, state, animatedVisibilityScope, composer, ChangedFlags.update(1));
                return Unit.INSTANCE;
            }
            case 4: {
                ColorScheme settings = (ColorScheme) first;
                ThemeShapes onNoButtons = (ThemeShapes) second;
                Typography txt = (Typography) third;
                ComposableContent threeRowsContent = (ComposableContent) fourth;
                Composer composer = (Composer) firstArg;
                ((Integer) secondArg).getClass();
                ThemeComposable.theme(settings, onNoButtons, txt, threeRowsContent, composer, ChangedFlags.update(3073));
                return Unit.INSTANCE;
            }
            case 5: {
                AdBlockingState adBlocking = (AdBlockingState) second;
                TunnelViewModel vm = (TunnelViewModel) first;
                ReadableState adBlockingBusy = (ReadableState) third;
                ReadableState adBlockingMessage = (ReadableState) fourth;
                Composer composer = (Composer) firstArg;
                int changed = (Integer) secondArg;
                // Kind 5 builds a column padded by 16 with an ad-blocking row, a status line, an
                // optional unsupported-node notice and an optional error text.
                if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
                    Modifier modifier = ModifierUtils.paddingAll(ModifierCompanion.INSTANCE, 16.0f);
                    ColumnLayoutPolicy columnPolicy = ColumnLayout.columnPolicy(Arrangements.COLUMN_DEFAULT, composer, 0);
                    int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier = composer.currentLocals();
                    Modifier modifier2 = ModifierUtils.materialize(composer, modifier);
                    LayoutNodeCompanion.INSTANCE.getClass();
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter setMeasurePolicy = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
                    NodeSetter setLocals = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(setLocals, composer, applier);
                    Integer keyHash = compositeKeyHash;
                    NodeSetter setKeyHash = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(setKeyHash, composer, keyHash);
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter setModifier = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(setModifier, composer, modifier2);
                    VerticalAlignment key = UiDefaults.ROW_ALIGNMENT;
                    // The row uses the plain Modifier companion and is closed right after the
                    // switch, before the status line.
                    RowLayoutPolicy rowPolicy = RowLayout.rowPolicy(Arrangements.ROW_DEFAULT, key, composer, 48);
                    int compositeKeyHash2 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier2 = composer.currentLocals();
                    Modifier modifier3 = ModifierUtils.materialize(composer, ModifierCompanion.INSTANCE);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeUpdater.set(setMeasurePolicy, composer, rowPolicy);
                    NodeUpdater.set(setLocals, composer, applier2);
                    NodeUpdater.set(setKeyHash, composer, compositeKeyHash2);
                    NodeUpdater.syncKeyHash(composer);
                    NodeUpdater.set(setModifier, composer, modifier3);
                    // The label "Block ads" gets weight 1.0 with fill true, ahead of the switch.
                    TextComposable.text("Блокировать рекламу", new WeightModifier(1.0f, true), 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262140);
                    // The switch shows enabled, while supported only feeds the usability check.
                    // For example, busy false, supported false and enabled true leave the switch
                    // usable; with enabled false it is disabled. Busy true disables it in every
                    // case.
                    boolean isEnabled = adBlocking.enabled;
                    boolean isEditable = adBlocking.supported;
                    // The setter is rebuilt when vm changes or the slot is empty; it binds vm's
                    // setAdBlocking, which takes one boolean.
                    boolean vmChanged = composer.changed(vm);
                    Object adBlockingSetter = composer.rememberedValue();
                    if (vmChanged || adBlockingSetter == SlotDefaults.EMPTY) {
                        adBlockingSetter = new BoundMethodReference(1, vm, TunnelViewModel.class, "setAdBlocking", "setAdBlocking(Z)V", 0, (byte) 2);
                        composer.updateRememberedValue(adBlockingSetter);
                    }
                    // Switch stays usable while blocking is on, so it can still be turned off on an unsupported node
                    ToggleSwitch.toggle(isEnabled, (OneArgFunction) ((FunctionHandle) adBlockingSetter), null, !((Boolean) adBlockingBusy.getValue()).booleanValue() && (isEditable || adBlocking.enabled), null, composer, 0, 108);
                    composer.endGroup(true);
                    // While applying, the status asks the user to refresh the state in a few
                    // seconds. Otherwise it says the setting covers this device through the app
                    // and affects new connections.
                    String status = adBlocking.applying ? "Применяется… Обновите состояние через несколько секунд." : "Для этого устройства через Meridian. Изменение действует для новых соединений.";
                    TextStyle statusTextStyle = ((Typography) composer.consume(TypographyLocal.KEY)).captionStyle;
                    TextComposable.text(status, null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, statusTextStyle, composer, 0, 131070);
                    // Each branch opens a group with its own key, and the endGroup(false) below
                    // closes either one, so the composer can tell whether the notice ("the node
                    // does not support blocking yet") was emitted.
                    if (!isEditable) {
                        composer.startGroup(-687411422);
                        TextComposable.text("Узел пока не поддерживает блокировку.", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
                    } else {
                        composer.startGroup(165125645);
                    }
                    composer.endGroup(false);
                    // A null message leaves an empty group; any other string is shown in the
                    // scheme's error colour, each outcome under its own group key.
                    String errorText = (String) adBlockingMessage.getValue();
                    if (errorText == null) {
                        composer.startGroup(165157171);
                    } else {
                        composer.startGroup(165157172);
                        TextComposable.text(errorText, null, ((ColorScheme) composer.consume(ColorSchemeLocal.KEY)).errorColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262138);
                    }
                    composer.endGroup(false);
                    // Closes the column; the row was already closed, so every startNode here has
                    // its matching endGroup(true).
                    composer.endGroup(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 6: {
                YoutubeMode mode = (YoutubeMode) second;
                TunnelViewModel vm = (TunnelViewModel) first;
                ReadableState youtubeBusy = (ReadableState) third;
                ReadableState youtubeMessage = (ReadableState) fourth;
                Composer composer = (Composer) firstArg;
                int changed = (Integer) secondArg;
                // Kind 6 builds a column padded by 16. It holds a "YouTube" heading in the heading
                // style, two radio rows, a help button and optional applying, unavailable and
                // error texts.
                if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
                    Modifier modifier = ModifierUtils.paddingAll(ModifierCompanion.INSTANCE, 16.0f);
                    ColumnLayoutPolicy columnPolicy = ColumnLayout.columnPolicy(Arrangements.COLUMN_DEFAULT, composer, 0);
                    int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier = composer.currentLocals();
                    Modifier modifier2 = ModifierUtils.materialize(composer, modifier);
                    LayoutNodeCompanion.INSTANCE.getClass();
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter setMeasurePolicy = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
                    NodeSetter setLocals = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(setLocals, composer, applier);
                    Integer keyHash = compositeKeyHash;
                    NodeSetter setKeyHash = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(setKeyHash, composer, keyHash);
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter setModifier = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(setModifier, composer, modifier2);
                    TextStyle textStyle = ((Typography) composer.consume(TypographyLocal.KEY)).headingStyle;
                    TextComposable.text("YouTube", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, textStyle, composer, 6, 131070);
                    VerticalAlignment key = UiDefaults.ROW_ALIGNMENT;
                    HorizontalArrangement localProvider = Arrangements.ROW_DEFAULT;
                    RowLayoutPolicy ruRowPolicy = RowLayout.rowPolicy(localProvider, key, composer, 48);
                    int compositeKeyHash2 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier2 = composer.currentLocals();
                    Modifier modifier3 = ModifierUtils.materialize(composer, ModifierCompanion.INSTANCE);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeUpdater.set(setMeasurePolicy, composer, ruRowPolicy);
                    NodeUpdater.set(setLocals, composer, applier2);
                    NodeUpdater.set(setKeyHash, composer, compositeKeyHash2);
                    NodeUpdater.syncKeyHash(composer);
                    NodeUpdater.set(setModifier, composer, modifier3);
                    // Selection is an exact string match on mode.mode: "ru" selects this row,
                    // "foreign" selects the next, and any other value selects neither.
                    boolean ruSelected = mode.mode.equals("ru");
                    // The action with code 3 is rebuilt when vm changes or the slot is empty.
                    boolean vmChanged = composer.changed(vm);
                    Object selectRuAction = composer.rememberedValue();
                    if (vmChanged || selectRuAction == SlotDefaults.EMPTY) {
                        selectRuAction = new ViewModelAction(vm, (byte) 3);
                        composer.updateRememberedValue(selectRuAction);
                    }
                    // The radio button is disabled while youtubeBusy is true; its label reads
                    // "Without ads".
                    RadioChoice.choice(ruSelected, (NoArgFunction) selectRuAction, null, !((Boolean) youtubeBusy.getValue()).booleanValue(), null, composer, 0);
                    TextComposable.text("Без рекламы", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
                    composer.endGroup(true);
                    // The second row reuses the same arrangement and alignment. Its label reads
                    // "Through another country", and its action is built with code 4 under the
                    // same rebuild rule.
                    RowLayoutPolicy foreignRowPolicy = RowLayout.rowPolicy(localProvider, key, composer, 48);
                    int compositeKeyHash3 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap applier3 = composer.currentLocals();
                    Modifier modifier4 = ModifierUtils.materialize(composer, ModifierCompanion.INSTANCE);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeUpdater.set(setMeasurePolicy, composer, foreignRowPolicy);
                    NodeUpdater.set(setLocals, composer, applier3);
                    NodeUpdater.set(setKeyHash, composer, compositeKeyHash3);
                    NodeUpdater.syncKeyHash(composer);
                    NodeUpdater.set(setModifier, composer, modifier4);
                    boolean foreignSelected = mode.mode.equals("foreign");
                    boolean vmChanged2 = composer.changed(vm);
                    Object selectForeignAction = composer.rememberedValue();
                    if (vmChanged2 || selectForeignAction == SlotDefaults.EMPTY) {
                        selectForeignAction = new ViewModelAction(vm, (byte) 4);
                        composer.updateRememberedValue(selectForeignAction);
                    }
                    RadioChoice.choice(foreignSelected, (NoArgFunction) selectForeignAction, null, !((Boolean) youtubeBusy.getValue()).booleanValue(), null, composer, 0);
                    TextComposable.text("Через другую страну", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
                    composer.endGroup(true);
                    // A button labelled "How the modes work", given the MODES_HELP value and flags
                    // 54.
                    TrafficStatsKt.actionButton("Как работают режимы", ModifierUtils.MODES_HELP, composer, 54);
                    // "Applying…" appears only while mode.applying is true; each branch keeps its
                    // own group key, closed by the following endGroup(false).
                    if (mode.applying) {
                        composer.startGroup(-1629836376);
                        TextComposable.text("Применяется…", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
                    } else {
                        composer.startGroup(1014699118);
                    }
                    composer.endGroup(false);
                    // When mode.available is false, a notice says the node is unavailable or
                    // cannot choose a mode yet.
                    if (!mode.available) {
                        composer.startGroup(-1629834286);
                        TextComposable.text("Узел недоступен или пока не поддерживает выбор режима.", null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262142);
                    } else {
                        composer.startGroup(1014804270);
                    }
                    composer.endGroup(false);
                    // As in kind 5, a null message leaves an empty group; any other string is
                    // shown in the error colour.
                    String errorText = (String) youtubeMessage.getValue();
                    if (errorText == null) {
                        composer.startGroup(1014840756);
                    } else {
                        composer.startGroup(1014840757);
                        TextComposable.text(errorText, null, ((ColorScheme) composer.consume(ColorSchemeLocal.KEY)).errorColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262138);
                    }
                    composer.endGroup(false);
                    // Closes the column; both radio rows were closed after their labels.
                    composer.endGroup(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Any kind not handled above lands here. It builds two nested boxes, the outer one
            // from RootModifiers.root and the inner one filled, holding one of three screens
            // chosen from the devices and expanded states.
            default: {
                TunnelViewModel vm = (TunnelViewModel) first;
                NoArgFunction onOpenSettings = (NoArgFunction) second;
                ReadableState devices = (ReadableState) third;
                State expanded = (State) fourth;
                Composer composer = (Composer) firstArg;
                int changed = (Integer) secondArg;
                if (composer.shouldCompose(changed & 1, (changed & 3) != 2)) {
                    Modifier columnModifier = RootModifiers.root();
                    BoxLayoutPolicy outerBoxPolicy = BoxLayout.boxPolicy(UiDefaults.OUTER_BOX_ALIGNMENT, false);
                    int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap columnInstance = composer.currentLocals();
                    Modifier columnFillModifier = ModifierUtils.materialize(composer, columnModifier);
                    LayoutNodeCompanion.INSTANCE.getClass();
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter columnSetArrangement = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(columnSetArrangement, composer, outerBoxPolicy);
                    NodeSetter columnSetInstance = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(columnSetInstance, composer, columnInstance);
                    Integer keyHashCompanion = compositeKeyHash;
                    NodeSetter columnSetKeyHash = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(columnSetKeyHash, composer, keyHashCompanion);
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter columnSetModifierCompanion = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(columnSetModifierCompanion, composer, columnFillModifier);
                    Modifier rowModifier = SizeModifiers.filled();
                    BoxLayoutPolicy innerBoxPolicy = BoxLayout.boxPolicy(UiDefaults.BOX_ALIGNMENT, false);
                    int compositeKeyHash2 = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap rowInstance = composer.currentLocals();
                    Modifier rowFillModifier = ModifierUtils.materialize(composer, rowModifier);
                    composer.startNode();
                    if (composer.inserting) {
                        composer.createNode();
                    } else {
                        composer.reuseNode();
                    }
                    NodeSetter rowSetArrangement = UiDefaults.SET_MEASURE_POLICY;
                    NodeUpdater.set(rowSetArrangement, composer, innerBoxPolicy);
                    NodeSetter rowSetInstance = UiDefaults.SET_LOCALS;
                    NodeUpdater.set(rowSetInstance, composer, rowInstance);
                    Integer keyHashCompanion2 = compositeKeyHash2;
                    NodeSetter rowSetKeyHash = UiDefaults.SET_KEY_HASH;
                    NodeUpdater.set(rowSetKeyHash, composer, keyHashCompanion2);
                    NodeUpdater.syncKeyHash(composer);
                    NodeSetter rowSetModifierCompanion = UiDefaults.SET_MODIFIER;
                    NodeUpdater.set(rowSetModifierCompanion, composer, rowFillModifier);
                    // Without a pairing token the address field is shown. With a token, expanded
                    // true shows the app selector and false shows the connection status; for
                    // example, a present token with expanded false leads to connectionStatus.
                    PairingToken device = (PairingToken) devices.getValue();
                    if (device == null) {
                        composer.startGroup(-1510905495);
                        TrafficStatsKt.addressField(vm, composer, 8);
                        composer.endGroup(false);
                    } else if (((Boolean) expanded.getValue()).booleanValue()) {
                        composer.startGroup(-1510904130);
                        // A StateToggle over expanded with code 7 is built only when the slot is
                        // empty and reused afterwards.
                        Object collapseAction = composer.rememberedValue();
                        if (collapseAction == SlotDefaults.EMPTY) {
                            collapseAction = new StateToggle(expanded, (byte) 7);
                            composer.updateRememberedValue(collapseAction);
                        }
                        TrafficStatsKt.appSelector(vm, (NoArgFunction) collapseAction, composer, 56);
                        composer.endGroup(false);
                    } else {
                        composer.startGroup(-1510902112);
                        // A StateToggle over expanded with code 8 is remembered the same way, in
                        // this branch's own group.
                        Object expandAction = composer.rememberedValue();
                        if (expandAction == SlotDefaults.EMPTY) {
                            expandAction = new StateToggle(expanded, (byte) 8);
                            composer.updateRememberedValue(expandAction);
                        }
                        // connectionStatus receives vm, onOpenSettings and the remembered toggle,
                        // with flags 392.
                        TrafficStatsKt.connectionStatus(vm, onOpenSettings, (NoArgFunction) expandAction, composer, 392);
                        composer.endGroup(false);
                    }
                    // Closes the inner box, then the outer box, matching the two startNode calls
                    // of this branch.
                    composer.endGroup(true);
                    composer.endGroup(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}

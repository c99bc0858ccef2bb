/*
 * Hosts the app's single screen. The constructor sets up a lazily created TunnelViewModel and
 * registers the pickConfig result launcher with the activity's result registry. onCreate applies
 * edge-to-edge bar styling, optionally fills the view model with demo data taken from intent
 * extras, and installs the composed content. onStart and onStop switch the view model's active
 * flag, so it is active only while the activity is started.
 */
package com.zalratec.meridian;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import unnamed.AccountStatus;
import unnamed.ActivityResultHandler;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.ComposeHostView;
import unnamed.ComposedContent;
import unnamed.ConnectionInfo;
import unnamed.ConnectionState;
import unnamed.ContentFactory;
import unnamed.DarkModeDetector;
import unnamed.EdgeImpl;
import unnamed.EdgeImpl28;
import unnamed.EdgeImpl29;
import unnamed.EdgeImpl30;
import unnamed.EdgeImpl35;
import unnamed.EdgeToEdgeSupport;
import unnamed.GeneratedSequence;
import unnamed.IdState;
import unnamed.IdStep;
import unnamed.LayoutDefaults;
import unnamed.LazyViewModel;
import unnamed.LifecycleContainer;
import unnamed.LifecycleRegistration;
import unnamed.LifecycleState;
import unnamed.LifecycleTracker;
import unnamed.ObservableValue;
import unnamed.OnceSequence;
import unnamed.OwnerProvider;
import unnamed.PairingToken;
import unnamed.ProbeView;
import unnamed.ResultLauncher;
import unnamed.ResultRegistry;
import unnamed.SetupRunnable;
import unnamed.SharedConstants;
import unnamed.TunnelViewModel;
import unnamed.ViewTreeLifecycleOwners;
import unnamed.ViewTreeSavedStateOwners;
import unnamed.ViewTreeViewModelStoreOwners;

public final class MainActivity extends BaseActivity {
    /**
     * Built with three OwnerProvider instances that differ only by their byte argument; the model
     * is created on the first getValue call.
     */
    public final LazyViewModel viewModelLazy;
    public final ResultLauncher pickConfig;

    public MainActivity() {
        OwnerProvider factoryProducer = new OwnerProvider(this, (byte) 0);
        viewModelLazy = new LazyViewModel(
                Reflection.getOrCreateKotlinClass(TunnelViewModel.class),
                new OwnerProvider(this, (byte) 1),
                factoryProducer,
                new OwnerProvider(this, (byte) 2));

        // Регистрация запуска за результатом: допустима только до состояния STARTED.
        SharedConstants contract = new SharedConstants((byte) 14);
        ActivityResultHandler callback = new ActivityResultHandler(this);
        ResultRegistry registry = this.resultRegistry;
        Map keysByCode = registry.keysByCode;
        LinkedHashMap codesByKey = registry.codesByKey;
        // The key gets a fresh counter value on each construction, for example "activity_rq#0" for
        // the first one.
        String key = "activity_rq#" + this.requestCounter.getAndIncrement();
        LinkedHashMap containers = registry.containers;
        LifecycleTracker lifecycle = this.lifecycleTracker;
        // The comparison is true for STARTED and every later state, so registration is allowed
        // only while the lifecycle is still before STARTED.
        if (lifecycle.state.compareTo(LifecycleState.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.state
                    + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message);
        }
        // A request code is assigned only when this key has none yet, and it is stored in both
        // directions so it can be looked up by key and by code.
        if (codesByKey.get(key) == null) {
            // Подбираем свободный код запроса из генерируемой последовательности.
            IdState seed = new IdState((byte) 0);
            GeneratedSequence ids = new GeneratedSequence(seed, new IdStep(seed, (byte) 10));
            Iterator iterator = new OnceSequence(ids).iterator();
            Number number;
            // Numbers are drawn until one is not already used as a code. If the sequence runs out
            // first, NoSuchElementException is thrown.
            do {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Sequence contains no element matching the predicate.");
                }
                number = (Number) iterator.next();
            } while (keysByCode.containsKey(number.intValue()));
            int code = number.intValue();
            keysByCode.put(code, key);
            codesByKey.put(key, code);
        }
        // An existing container for the key is reused; otherwise a new one is wrapped around this
        // activity's lifecycle tracker.
        LifecycleContainer container = (LifecycleContainer) containers.get(key);
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        // The registration is added both as a lifecycle observer and to the container's own list,
        // and the container is stored under the key again.
        LifecycleRegistration registration = new LifecycleRegistration(registry, key, callback, contract);
        container.lifecycle.addObserver(registration);
        container.observers.add(registration);
        containers.put(key, container);
        // pickConfig launches through the same registry, key and contract that the callback was
        // registered with.
        pickConfig = new ResultLauncher(registry, key, contract);
    }

    public final TunnelViewModel getViewModel() {
        // The first call creates the model through viewModelLazy; later calls return the same
        // instance.
        return (TunnelViewModel) this.viewModelLazy.getValue();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The status bar style uses 0 for both its colours, while the navigation bar uses the
        // LIGHT and DARK constants from EdgeToEdgeSupport.
        BarStyle statusBarStyle = new BarStyle(0, 0, new DarkModeDetector((byte) 1));
        BarStyle navigationBarStyle = new BarStyle(EdgeToEdgeSupport.LIGHT, EdgeToEdgeSupport.DARK, new DarkModeDetector((byte) 1));
        View decorView = getWindow().getDecorView();
        EdgeImpl impl = EdgeToEdgeSupport.impl;
        // The implementation is chosen once from the SDK level and cached in a static field, so
        // later activities reuse it. For example, API 30 to 34 gets EdgeImpl30, and anything below
        // P gets the base EdgeImpl.
        if (impl == null) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                impl = new EdgeImpl35();
            } else if (sdk >= Build.VERSION_CODES.R) {
                impl = new EdgeImpl30();
            } else if (sdk >= Build.VERSION_CODES.Q) {
                impl = new EdgeImpl29();
            } else if (sdk >= Build.VERSION_CODES.P) {
                impl = new EdgeImpl28();
            } else {
                impl = new EdgeImpl();
            }
            EdgeToEdgeSupport.impl = impl;
        }
        SetupRunnable setupRunnable = new SetupRunnable(impl, statusBarStyle, navigationBarStyle, this, decorView);
        ViewGroup group = (ViewGroup) decorView;
        // Скрытый вид с тегом реализации добавляется, только если его среди детей ещё нет.
        int i = 0;
        // The loop scans the decor view's children. If one of them is already tagged with an
        // EdgeImpl, it stops without adding anything; otherwise, after the last child, it adds one
        // probe view that carries setupRunnable.
        while (true) {
            if (i >= group.getChildCount()) {
                Context context = group.getContext();
                View probeView = new ProbeView(setupRunnable, context);
                probeView.setTag(impl);
                // The probe takes no layout space and never draws.
                probeView.setVisibility(View.GONE);
                probeView.setWillNotDraw(true);
                group.addView(probeView);
                break;
            }
            View child = group.getChildAt(i);
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof EdgeImpl) {
                break;
            }
            i++;
        }
        // The setup runs here once directly, in addition to being handed to the probe view.
        setupRunnable.run();
        Window window = getWindow();
        impl.configure(window);
        // Демо-режим: заполняем модель показательными данными.
        if (getIntent().getBooleanExtra("demo", false)) {
            TunnelViewModel viewModel = getViewModel();
            boolean signedOut = getIntent().getBooleanExtra("signedOut", false);
            String variant = getIntent().getStringExtra("variant");
            ObservableValue store = viewModel.store;
            viewModel.paused = true;
            // TextUtils.equals accepts null, so a missing "variant" extra counts as neither
            // "pairing" nor "exhausted".
            if (!signedOut && !android.text.TextUtils.equals("pairing", variant)) {
                boolean exhausted = android.text.TextUtils.equals("exhausted", variant);
                // The pairing token is the letter x repeated 43 times.
                store.setValue(null, new PairingToken(StringsKt.repeat("x", 43)));
                // The "exhausted" variant changes two values in the JSON: the used traffic is set
                // equal to the limit, and the exhausted field is set to true.
                AccountStatus status = SharedConstants.parseAccountStatus(StringsKt.trimIndent(
                        "\n            {\"version\": 1, \"status\": \"active\", \"running\": true,\n             \"expires_at\": \"2026-12-15T23:59:59+00:00\", \"period_ends_at\": \"2026-10-05T22:32:20.718038+00:00\",\n             \"plan\": {\"title\": \"PRO\", \"gb\": 300, \"slots\": 7, \"mbit\": 100},\n             \"traffic\": {\"used\": "
                        + (exhausted ? 536870912000L : 156793124173L) + ", \"limit\": 536870912000, \"exhausted\": " + exhausted
                        + ", \"throttle_mbit\": 2},\n             \"device\": {\"label\": \"Pixel 9\", \"revoked\": false, \"retires_at\": null},\n             \"config\": {\"sha256\": \"x\", \"name\": \"meridian\"},\n             \"links\": {\"me\": \"https://sub.example/me\", \"bot\": \"https://t.me/bot\"}}\n            "));
                viewModel.config.setValue(null, status);
                viewModel.lastRefreshAt.setValue(null, Long.valueOf(System.currentTimeMillis()));
                // The start time lies 2,820,000 ms (47 minutes) before now, so the demo shows a
                // session that is already running.
                Long connectedSince = System.currentTimeMillis() - 2820000L;
                viewModel.uiMessage.setValue(null, new ConnectionInfo(ConnectionState.CONNECTED, connectedSince, null, 0L, 0L, null, 60));
            } else {
                // A signed-out demo or the "pairing" variant empties the store. Only "pairing"
                // also sets a pending decision.
                store.clear(null);
                if (android.text.TextUtils.equals("pairing", variant)) {
                    viewModel.pendingDecision.setValue(null, "https://t.me/bot");
                }
            }
        }
        ComposedContent composedContent = new ComposedContent(1416917104, true, new ContentFactory(this, (byte) 0));
        ViewGroup.LayoutParams layoutParams = LayoutDefaults.DEFAULT_PARAMS;
        // If the content frame has no children, getChildAt returns null, the instanceof check
        // fails, and a new host view is created.
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeHostView existing = childAt instanceof ComposeHostView ? (ComposeHostView) childAt : null;
        // An existing host only gets its content replaced. The early return skips the owner tags
        // and setContentView, because both were already done when that host was first installed.
        if (existing != null) {
            existing.setParentCompositionContext(null);
            existing.setContent(composedContent);
            return;
        }
        ComposeHostView composeView = new ComposeHostView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(composedContent);
        // Each owner tag is set on the decor view only if a lookup there finds none, so owners
        // that are already present are kept.
        if (ViewTreeLifecycleOwners.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewTreeViewModelStoreOwners.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (ViewTreeSavedStateOwners.get(decorView) == null) {
            decorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(composeView, layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The model becomes active after the superclass start; onStop reverses this in the
        // opposite order.
        getViewModel().setActive(true);
    }

    @Override
    public void onStop() {
        getViewModel().setActive(false);
        super.onStop();
    }
}

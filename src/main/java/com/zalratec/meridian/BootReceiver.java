/*
 * Decides on a broadcast whether to restart the tunnel, using the "meridian" preferences and the
 * config file kept in the app's files directory, and when it should, passes the CONNECT action to
 * ServiceLauncher. Any failure is rethrown unchanged through sneakyThrow.
 */
package com.zalratec.meridian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.ServiceLauncher;

// После перезагрузки или обновления самого приложения поднимаем туннель, если включён keepConnected
// или после обновления выставлен reconnectAfterUpdate (этот флаг сразу сбрасывается). Нужны сохранённый
// непустой конфиг и уже выданное разрешение на VPN.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            File appDir = new File(context.getFilesDir(), "meridian");
            appDir.mkdirs();
            SharedPreferences prefs = context.getSharedPreferences("meridian", Context.MODE_PRIVATE);
            // Both the package-replaced action and the stored flag are required. For example, a
            // boot broadcast with the flag set gives false here and leaves the flag in place for a
            // later update.
            boolean afterUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    && prefs.getBoolean("reconnectAfterUpdate", false);
            // The flag is cleared synchronously before any other check, so it acts once even if
            // the config turns out to be missing.
            if (afterUpdate) prefs.edit().putBoolean("reconnectAfterUpdate", false).commit();
            if (!prefs.getBoolean("keepConnected", false) && !afterUpdate) return;
            File conf = new File(appDir, "meridian.conf");
            String saved = null;
            if (conf.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(conf), Charsets.UTF_8);
                String text;
                // The reader is closed on both the failure and the success path.
                try {
                    text = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                reader.close();
                // Trimming makes a file that holds only whitespace count as empty below.
                saved = StringsKt.trim((CharSequence) text).toString();
            }
            if (saved == null || saved.isEmpty()) return;
            // VpnService.prepare returns null only when VPN consent has already been granted;
            // otherwise nothing is started.
            if (VpnService.prepare(context) == null) ServiceLauncher.start(context, "com.zalratec.meridian.CONNECT");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Пробрасывает исключение дальше без объявления в сигнатуре.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

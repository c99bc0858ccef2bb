/*
 * Handles the status broadcast from a package install. When the system asks for user action, it
 * opens the confirmation screen that the broadcast carries; on success it does nothing. On failure
 * it logs the status, clears reconnectAfterUpdate so BootReceiver will not reconnect on a later
 * package replacement, and publishes a message through UpdateStatus.flow.
 */
package com.zalratec.meridian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;

import unnamed.ObservableValue;
import unnamed.UpdateStatus;

// Результат тихой установки обновления: при запросе подтверждения открываем системный диалог,
// при успехе ничего не делаем, при отказе сбрасываем reconnectAfterUpdate и показываем причину.
public final class Updater$InstallResult extends BroadcastReceiver {
    private static final String TAG = "MeridianUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean success;
        // A missing status extra defaults to STATUS_FAILURE, so it goes down the failure path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The receiver's context is not an activity, so the confirmation must start in a new
            // task. If no intent is attached, nothing happens.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        success = status == PackageInstaller.STATUS_SUCCESS;
        if (success) {
            return;
        }
        Log.w(TAG, "не установилось: " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        new File(context.getFilesDir(), "meridian").mkdirs();
        context.getSharedPreferences("meridian", Context.MODE_PRIVATE).edit().putBoolean("reconnectAfterUpdate", false).commit();
        ObservableValue updateStatus = UpdateStatus.flow;
        StringBuilder sb = new StringBuilder();
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        sb.append("Обновление не установилось");
        // The suffix ": " and the message are appended only when the broadcast carries a status
        // message; otherwise the text ends after the fixed phrase.
        sb.append(statusMessage != null ? ": ".concat(statusMessage) : "");
        updateStatus.setValue(null, sb.toString());
    }
}

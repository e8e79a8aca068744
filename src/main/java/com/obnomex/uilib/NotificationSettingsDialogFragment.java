/*
 * Asks the user about app notifications with three buttons: the positive one opens the system
 * notification settings for this app on Android 8.0 and later, the negative one stores a shown
 * flag, and the neutral one stores the current time as a remind timestamp. Both values go to a
 * private SharedPreferences file opened in the constructor through App.get(), so the preferences
 * exist before the fragment is attached.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;

import de.tortano.epaper.android.uni.R;

import java.util.Date;
import java.util.Objects;

public class NotificationSettingsDialogFragment extends DialogFragment {
    public static final int baseRequestCode = 0;
    private final SharedPreferences prefs;

    public NotificationSettingsDialogFragment() {
        NotificationManagerCompat.from(App.get());

        prefs = App.get().getSharedPreferences("sp_store_push_permission_dialog_store", Context.MODE_PRIVATE);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notificationPolicyDialogTitle)
                .setMessage(R.string.notificationPolicyDialogMessage)
                .setPositiveButton(R.string.notificationPolicyDialogBtnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings.ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist
                        // from API 26, so on older versions the button only closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Activity activity = NotificationSettingsDialogFragment.this.getActivity();
                                // A detached fragment has no activity; requireNonNull then throws,
                                // and the catch below prints that exception just as it does for a
                                // failed startActivity.
                                Objects.requireNonNull(activity);
                                NotificationSettingsDialogFragment.this.startActivity(intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.notificationPolicyDialogBtnNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes asynchronously; nothing here clears the flag again.
                        NotificationSettingsDialogFragment.this.prefs.edit().putBoolean("sp_param_was_shown", true).apply();

                    }
                })
                .setNeutralButton(R.string.notificationPolicyDialogBtnRemind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NotificationSettingsDialogFragment.saveRemindTime(NotificationSettingsDialogFragment.this, new Date().getTime());
                    }
                })
                .create();
    }

    /**
     * Stores the remind time in milliseconds since the epoch, as Date.getTime() returns it.
     */
    static void saveRemindTime(NotificationSettingsDialogFragment fragment, long timeMillis) {
        fragment.prefs.edit().putLong("sp_param_remind_ts", timeMillis).apply();
    }
}

/*
 * Shows a prompt after the device time zone was changed for a Wi-Fi network, so the user can open
 * Date & Time settings, keep the new zone, or revert it and stop that network from driving future
 * updates. onCreate reads the network name and both zone ids from the launching intent, shows the
 * dialog and registers a receiver that can close it. Each button click ends in a dismiss, and the
 * dismiss listener finishes the activity. onDestroy then clears the persisted time zone info and
 * unregisters the receiver.
 */
package com.amazon.kindleautomatictimezone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.TimeZone;

public class AtzUserPreferenceDialogActivity extends Activity {
  private static final String TAG = "AtzUserPreferenceDialog";

  /**
   * Broadcast action that closes the dialog without any user choice.
   */
  static String ACTION_DISMISS_ATZ_DIALOG = "atz.action.DISMISS_AIZ_DIALOG";

  private String ssid = null;

  private String deviceOldTimeZoneId = null;

  private String deviceNewTimeZoneId = null;

  private AlertDialog alertDialog = null;

  BroadcastReceiver dismissDialogCmdReceiver = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    ssid = intent
        .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID);
    deviceOldTimeZoneId = intent
        .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_OLD_TIME_ZONE);
    deviceNewTimeZoneId = intent
        .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_NEW_TIME_ZONE);
    // The content string's format arguments are filled by position: new zone name first, network
    // name second, old zone name third.
    Object[] placeHolderValues = {
        TimeZone.getTimeZone(deviceNewTimeZoneId).getDisplayName(),
        ssid,
        TimeZone.getTimeZone(deviceOldTimeZoneId).getDisplayName() };
    String dialogContent = getString(R.string.user_preference_content,
        placeHolderValues);

    // Platform dialog theme resource id
    alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 268894414))
        .setTitle(R.string.user_preference_title)
        .setMessage(dialogContent)
        // Positive: btn_pos will be set so it leads to go to Date&Time Dialog
        .setPositiveButton(R.string.user_preference_button_settings, atzDialogOnClickListener)
        //Neutral: btn_neu accepts the time zone update without IgnoreWifi command
        .setNeutralButton(R.string.user_preference_button_ok, atzDialogOnClickListener)
        // Negative: btn_neg refuses time zone update and enables IgnoreWifi command
        .setNegativeButton(R.string.user_preference_button_decline, atzDialogOnClickListener)
        .setOnDismissListener(atzDialogOnDismissListener).create();
    // Only outside touches are blocked here, so tapping beside the dialog cannot close it.
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.show();
    // Setting up the dismiss broadcast
    dismissDialogCmdReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Dismissing ATZ-Dialog. Reason: " + intent.getAction());
        alertDialog.dismiss();
      }
    };
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
    intentFilter.addAction(ACTION_DISMISS_ATZ_DIALOG);
    // Registered on every create and unregistered in onDestroy, so each activity instance holds
    // exactly one registration.
    registerReceiver(dismissDialogCmdReceiver, intentFilter);

  }

  private final DialogInterface.OnClickListener atzDialogOnClickListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int clickedButton) {
      switch (clickedButton) {
      case AlertDialog.BUTTON_POSITIVE:
        startDateTimeSettingsActivity();
        break;
      case AlertDialog.BUTTON_NEGATIVE:
        revertTimeZoneAndBlockSsid();
        break;
      // The neutral button lands here: the new zone is kept and nothing else changes.
      default:
        break;
      }
      // Runs for every button, so every click leads to the dismiss listener and finishing the
      // activity.
      alertDialog.dismiss();
    }
  };
  private final DialogInterface.OnDismissListener atzDialogOnDismissListener = new DialogInterface.OnDismissListener() {

    @Override
    public void onDismiss(DialogInterface dialog) {
      closeActivity();
    }
  };

  @Override
  protected void onDestroy() {
    // Runs whatever the user chose, including when a broadcast closed the dialog.
    AutomaticTimeZoneUtil.clearPersistedTimezoneInfo();
    unregisterReceiver(dismissDialogCmdReceiver);
    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  /**
   * Reverts time zone back to last known time zone and ignores the SSID for
   * future time zone detection.
   */
  void revertTimeZoneAndBlockSsid() {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Restores the previous zone for the whole device, not just this app.
    alarmManager.setTimeZone(deviceOldTimeZoneId);
    // Done after the revert so the same network does not switch the zone again.
    TimeZoneCacheUtil.blockSsidFromTimeZoneDetection(ssid);

    // The network name is passed through maskPii before it reaches the log.
    Log.i(TAG, String.format("Device time zone is reverted to %s. Wi-Fi network \"%s\" is ignored for future time zone update.",
        TimeZone.getTimeZone(deviceOldTimeZoneId).getDisplayName(), AutomaticTimeZoneUtil.maskPii(ssid)));
  }

  private void closeActivity() {
    this.finish();
  }

  private void startDateTimeSettingsActivity() {
    try {
      startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
    } catch (ActivityNotFoundException anfe) {
      Log.e(TAG, "Could not start Date & Time Settings activity", anfe);
    }
  }
}

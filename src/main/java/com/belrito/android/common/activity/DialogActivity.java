package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.ucaas.beta.R;

import app.log.Logger2;

/**
 * Shows an alert over whatever is on screen (action {@link #ACTION_SHOW_ALERT_DIALOG}): the dialog type
 * ({@link #EXTRA_DIALOG_TYPE}) is "EMERGENCY_DIALOG" (an emergency number can't be called with VoIP) or
 * "WIFI_DIALOG" (an emergency call is placed over Wi-Fi). The activity ends with the dialog.
 */
public class DialogActivity extends AppCompatActivity {

	public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
	public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

	private static final String TAG = Logger2.uiTagFor(DialogActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String type = intent.getStringExtra(EXTRA_DIALOG_TYPE);
		if (!ACTION_SHOW_ALERT_DIALOG.equals(intent.getAction()) || type == null) {
			finish();
			return;
		}
		int messageId;
		if ("EMERGENCY_DIALOG".equals(type)) {
			messageId = R.string.voip_unavailable_emergency_number;
		} else if ("WIFI_DIALOG".equals(type)) {
			messageId = R.string.emergency_call_over_wifi;
		} else {
			Logger2.error(TAG, "Unknown dialog type " + type);
			finish();
			return;
		}
		CallDialog dialog = new CallDialog.Builder(this)
				.setMessage(messageId)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}

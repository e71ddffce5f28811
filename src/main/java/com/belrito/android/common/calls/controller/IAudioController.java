/*
 * Contract for per-call audio routing between handset, speaker and Bluetooth, with setup and
 * release steps that take optional speakerphone and Bluetooth listeners.
 */
package com.belrito.android.common.calls.controller;

import app.bluetooth.BluetoothEventListener;

import androidx.annotation.Nullable;

public interface IAudioController {

	public interface SpeakerphoneListener {
		public void onSpeakerPhoneSwitched(boolean isOn);

		public void onHeadSetStateChange(boolean isOn);
	}

	/**
	 * Either listener may be null; release takes the same pair of listener types.
	 */
	void prepareForCall(@Nullable SpeakerphoneListener listener,
			@Nullable BluetoothEventListener bluetoothListener);

	void release(@Nullable SpeakerphoneListener listener,
			@Nullable BluetoothEventListener bluetoothListener);

	void audioThroughHandset();

	void audioThroughSpeaker();

	void audioThroughBluetooth();

	boolean getSpeakerOn();

	boolean isBluetoothDeviceAvailable();

	boolean isAudioThroughBluetooth();
}

package com.belrito.android.common.activity;

/**
 * An entry of a call menu: its label, the call option or action it stands for, and whether it is a video call.
 */
public class CallMenuItem {

	private final String label;
	private final int callOption;
	private final boolean video;

	public CallMenuItem(String label, int callOption) {
		this(label, callOption, false);
	}

	public CallMenuItem(String label, int callOption, boolean video) {
		this.label = label;
		this.callOption = callOption;
		this.video = video;
	}

	public String getLabel() {
		return label;
	}

	public int getCallOption() {
		return callOption;
	}

	public boolean isVideo() {
		return video;
	}
}

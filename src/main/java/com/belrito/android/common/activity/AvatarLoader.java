package com.belrito.android.common.activity;

import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Shows the avatar of the remote party of a call, through the app's image callbacks of the call controller.
 */
public class AvatarLoader {

	/** Shows the default avatar until the call is known. */
	public void attach(ImageView avatarView) {
		CallController.getInstance().displayDefaultImage(avatarView);
	}

	public void load(Call call, ImageView avatarView) {
		CallController controller = CallController.getInstance();
		if (call == null || call.isConference()) {
			controller.displayDefaultImage(avatarView);
		} else {
			controller.displayImage(call.getDisplayName(), call.getDisplayNumber(), call.getAlternativeNumbers(),
					avatarView);
		}
	}
}

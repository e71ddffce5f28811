/*
 * Starts sign-in and hands the app to the home screen once login proceeds. startLogin chooses the
 * path: the pre-login screen for an access code, an SCF sign-on through LoginManager when branding
 * supplies an SSO URL, or the plain LoginManager login. login runs an SCF step first when SCF is
 * enabled. launchLogin then prepares app state, sets the shared loggingIn flag and replaces the
 * current activity with the home screen. showProgress and dismissProgress show and remove the
 * update-password dialog by its tag.
 */
package org.belrito.iris.util;

import app.log.Logger2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;
import app.debug.LogManager;
import app.call.session.LifecycleListener;
import app.call.session.LoginManager;
import app.chat.callback.ScfModuleManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;

public class LoginHelper
{
	/**
	 * Set to true by launchLogin before the home screen starts.
	 */
	public static AtomicBoolean loggingIn = new AtomicBoolean(false);

	public static void start(Activity activity)
	{
		startLogin(activity, false);
	}

	public static void login(Activity activity, String launchBwkSConfig)
	{
		if(Utils.isScfEnabled())
		{
			final Activity f_activity = activity;
			final String f_token = launchBwkSConfig;
			ScfModuleManager manager = ScfModuleManager.getInstance();
			// onStart clears the stored SCF email and sends the user to the home screen with the
			// logout action, ending this activity. onStop carries on with the normal launch, using
			// the same token.
			manager.login(new LifecycleListener() {
				@Override
				public void onStart() {
					Logger2.debug("LoginHelper", "SCF onLoginFailed");
					Utils.setScfEmail(null);
					Utils.dismissDialog();

					Intent intent = new Intent(f_activity, HomeScreenActivity.class);
					intent.setAction("action_logout");
					f_activity.startActivity(intent);
					f_activity.finish();
				}

				@Override
				public void onStop() {
					launchLogin(f_activity, f_token);
				}
			});
		}
		else
		{
			launchLogin(activity, launchBwkSConfig);
		}
	}

	private static void applyUserName(Activity activity)
	{
		String uName = PreferenceUtil.getStringPref("uName", null);
		((IrisApp)activity.getApplicationContext()).exportVcards(uName);
	}

	/**
	 * The calling module, logged-in state, vCard export and logging are all set up before the home
	 * screen starts. finish runs last, so this activity is replaced rather than kept on the back
	 * stack.
	 */
	private static void launchLogin(Activity activity, String launchBwkSConfig)
	{
		loggingIn.set(true);
		CallingModuleManager.getInstance().reinitialize();
		((IrisApp)activity.getApplication()).setUserLoggedIn(true);
		applyUserName(activity);
		LogManager.getOrCreate(activity).configureLogging();

		Utils.dismissDialog();

		Intent intent = new Intent(activity, HomeScreenActivity.class);
		intent.putExtra("launch_login", true);
		intent.putExtra("launch_bwks", launchBwkSConfig);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void startLogin(Activity activity, boolean autoLogin)
	{
		String spCode = PreferenceUtil.getStringPref("SP_CODE", null);

		// With no stored SP_CODE, UCaaS mode must collect the access code first.
		if(TextUtils.isEmpty(spCode) && Utils.isUcaasMode())
		{
			Intent intent = new Intent(activity, PreLoginActivity.class);
			activity.startActivity(intent);
		}
		else
		{
			DynamicBrandingResponse dynamicBranding = DynamicBranding.getBrandingResponse();

			// Branding is loaded on demand and then read again; it may still be null, and a null
			// value rules out the SSO path.
			if(dynamicBranding == null)
			{
				Utils.loadDynamicBranding();
				dynamicBranding = DynamicBranding.getBrandingResponse();
			}

			boolean wxtMessagingEnabled = Utils.getContext().getResources().getBoolean(R.bool.enableWXTMessaging);
			// SCF sign-on needs all three: UCaaS mode, an SSO URL from branding, and the
			// enableWXTMessaging resource set to true.
			if(Utils.isUcaasMode() && dynamicBranding != null && !TextUtils.isEmpty(dynamicBranding.getSsoUrl()) && wxtMessagingEnabled)
			{
				Utils.setScfConfigured(true);
				LoginManager.getInstance().startScfLogin(activity, dynamicBranding.getSsoUrl(), spCode, autoLogin);
			}
			else if(Utils.isUcaasMode())
			{
				// UCaaS without SSO: the code is already stored, so the pre-login screen skips
				// asking for it.
				Intent intent = new Intent(activity, PreLoginActivity.class);
				intent.setAction("action_skip_code");
				activity.startActivity(intent);
			}
			else
			{
				Utils.setScfConfigured(false);
				LoginManager.getInstance().startLogin(activity);
			}
		}
	}

	public static void startWithAccessCode(Activity activity)
	{
		// When the built-in accessCode resource is non-empty, it is stored as SP_CODE so the
		// pre-login screen can skip code entry.
		String spCode = Utils.getContext().getResources().getString(R.string.accessCode);
		Intent intent = new Intent(activity, PreLoginActivity.class);
		if(TextUtils.isEmpty(spCode))
		{
			activity.startActivity(intent);
		}
		else
		{
			PreferenceUtil.putStringPref("SP_CODE", spCode);
			intent.setAction("action_skip_code");
			activity.startActivity(intent);
		}
	}

	/**
	 * Shows the update-password dialog flagged as expired, under UpdatePasswordFragment.TAG so
	 * that dismissProgress can find it.
	 */
	public static void showProgress(BaseIrisActivity baseIrisActivity)
	{
		UpdatePasswordFragment fragment = new UpdatePasswordFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(UpdatePasswordFragment.PWD_EXPIRED_KEY, true);
		fragment.setArguments(bundle);
		baseIrisActivity.getDialogManager().showDialogWithTag(fragment, UpdatePasswordFragment.TAG);
	}

	public static void dismissProgress(BaseIrisActivity baseIrisActivity)
	{
		FragmentManager fragmentManager = baseIrisActivity.getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(UpdatePasswordFragment.TAG);
		// Does nothing when no dialog fragment with that tag is present.
		if (fragment instanceof BaseDialogFragment)
		{
			(((BaseDialogFragment) fragment)).dismiss();
		}
	}
}

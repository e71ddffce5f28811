/*
 * Requests Android runtime permissions through Dexter and, when some are refused, explains the
 * refusal with a dialog or snackbar that can open the app's system settings page. Each public
 * request method picks a permission set and builds a DialogPermissionListener, or a
 * SnackbarPermissionListener for contacts. The listener carries a numeric id, a message, button
 * texts and callbacks, and is passed to Dexter's check. Dexter delivers the outcome to the
 * listener's onPermissionsChecked, which uses the id to decide whether to run the caller's
 * runnable at once, filter the denied list, or show the prepared dialog. Message text comes from
 * buildPermissionMessage and buildDeniedMessage, which map permission names to localized group
 * names through getPermissionGroupName.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.belrito.ucaas.beta.R;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.log.Logger2;
import org.belrito.iris.util.Utils;

/**
 * Holds only static helpers and two nested listener types; the class keeps no state of its own
 * between calls.
 */
public class PermissionManager {
    private static final String TAG = "ConnectionPermissionManager";

    /**
     * Asks for every permission the manifest requests, minus those getManifestPermissions drops,
     * under listener id 1. For id 1, onPermissionsChecked runs grantRunnable on every outcome and
     * returns before the dialog step.
     */
    public static void requestManifestPermissions(Activity activity, final Runnable grantRunnable) {
        {
            // A null activity returns at once, without requesting anything and without running
            // grantRunnable.
            if (activity == null)
                return;

            // Empty when the package info could not be read, since getManifestPermissions then
            // returns a zero-length array.
            String permissions[] = getManifestPermissions(activity);
            // The message names the groups of the whole filtered list, not only the permissions
            // that end up denied.
            DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                    .create(activity)
                    .setPermissionId(1)
                    .setTitle(activity.getString(R.string.permission_error_title))
                    .setMessage(buildPermissionMessage(permissions))
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.settings)
                    .setIcon(R.mipmap.ic_launcher)
                    .setDeniedRunnable(grantRunnable)
                    .setClickListener((dialog, which) -> {
                        // The OK button only closes the dialog; no caller callback runs from it.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (activity != null) {
                                // Opens this package's application details screen in system
                                // settings, where permissions can be switched on by hand.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        }
                    })
                    .build();



            // Dexter requests the permissions and reports the combined result to
            // dialogPermissionListener.onPermissionsChecked.
            Dexter.withActivity(activity)
                    .withPermissions(permissions)
                    .withListener(dialogPermissionListener).check();
        }
    }


    /**
     * Offers to open the background-data exemption screen when the device is on a mobile network
     * and this app's background data is restricted. The check needs getRestrictBackgroundStatus
     * from API 24 (N), so on older devices nothing happens.
     */
    public static void checkUnrestrictedDataAccess(final Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // If currently on mobile
            NetworkState.getInstance();
            // Null when no network is connected; in that case no dialog is shown.
            NetworkInfo connectedNetwork = NetworkState.getConnectedNetworkInfo(Utils.getContext());
            if (null != connectedNetwork && connectedNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                Logger2.debug(TAG, "Connected to mobile network");

                if (isBackgroundRestricted(Utils.getContext())) {

                    // The dialog has no title; only the positive button acts, and cancel just
                    // closes it.
                    Utils.showConfirmDialog(activity, null,
                            activity.getResources().getString(R.string.unrestricted_data_message),
                            activity.getResources().getString(R.string.ok),
                            activity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Targets this package's entry on the screen that exempts
                                        // apps from background data restrictions.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                                Uri.parse("package:" + Utils.getContext().getPackageName()));
                                        // The activity is started from Utils.getContext rather
                                        // than from the activity, and FLAG_ACTIVITY_NEW_TASK lets
                                        // that start work even when the context is not an
                                        // Activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Utils.getContext().startActivity(intent);
                                    }
                                }
                            });




                }
            }
        }
    }

    /**
     * Delegates to requestPermissions with RECORD_AUDIO alone, so it follows the listener id 2
     * flow.
     */
    public static void requestAudioPermission(Activity activity, final Runnable grantRunnable){
        PermissionManager.requestPermissions(activity,
                new String[]{
                        Manifest.permission.RECORD_AUDIO
                },grantRunnable);
    }

    /**
     * Same flow as requestAudioPermission, but with RECORD_AUDIO and CAMERA together. The dialog
     * message then lists both groups, for example "<audio>,<camera>".
     */
    public static void requestAudioAndCameraPermission(Activity activity, final Runnable grantRunnable){
        PermissionManager.requestPermissions(activity,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                },grantRunnable);
    }

    /**
     * Shared path for the audio and camera requests, under listener id 2, which has no special
     * case in onPermissionsChecked. A denial shows the dialog when a mapped group is left to
     * report. deniedRunnable runs when everything is granted or nothing is left to show.
     */
    private static void requestPermissions(Activity activity, String permissions[],
                                   final Runnable deniedRunnable){
        if(activity == null)
            return;

        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(2)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(permissions))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(deniedRunnable)
                .setClickListener((dialog, which) -> {
                    // The OK button only closes the dialog; deniedRunnable is not run on this
                    // path.
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        dialog.dismiss();
                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(activity != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        // The same array that built the message is requested, so the dialog lists exactly the
        // groups asked for.
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(dialogPermissionListener).check();


    }

    /**
     * Reads the permissions this package requests from its manifest and removes those this class
     * does not ask for at runtime. The result is returned as a new array.
     */
    private static String[] getManifestPermissions(final Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            int flags = PackageManager.GET_PERMISSIONS;
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in at all.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            String[] permissions = packageInfo.requestedPermissions;

            // If the manifest requests nothing, requestedPermissions is null and Arrays.asList
            // throws, which the catch turns into an empty array.
            List<String> filteredPermissionList = Arrays.asList(permissions);

            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before any
            // remove calls, which would otherwise throw.
            List<String> permissionList = new ArrayList<>(filteredPermissionList);

            // remove(Object) drops only the first matching entry and does nothing when the name is
            // not in the list.
            permissionList.remove("android.permission.SYSTEM_ALERT_WINDOW");
            permissionList.remove("android.permission.CHANGE_NETWORK_STATE");
            permissionList.remove("android.permission.FOREGROUND_SERVICE");
            permissionList.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
            permissionList.remove("android.permission.USE_FULL_SCREEN_INTENT");


            // READ_PHONE_NUMBERS only exists from API 26 (O), so it is dropped on older devices.
            if(Build.VERSION.SDK_INT < 26)
                permissionList.remove("android.permission.READ_PHONE_NUMBERS");

            //This disables on turn off geo location
            if(activity.getResources().getBoolean(R.bool.disableGeoLocation)){
                permissionList.remove("android.permission.ACCESS_COARSE_LOCATION");
                permissionList.remove("android.permission.ACCESS_FINE_LOCATION");
            }


            // The returned array keeps the manifest order of the remaining entries.
            return permissionList.toArray(new String[permissionList.size()]);
        } catch (Exception e) {
            Logger2.error(TAG,"Failed to get permissions");
            return new String[0];
        }
    }

    // Manifest permissions without overlay, location, contacts, camera and audio
    private static String[] getCorePermissions(final Activity activity) {
        // Uses the same read-copy-remove steps as getManifestPermissions, but drops location
        // regardless of the disableGeoLocation flag. It also drops media location, contacts,
        // account, camera and audio, so the caller gets only what is left.
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            int flags = PackageManager.GET_PERMISSIONS;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            String[] permissions = packageInfo.requestedPermissions;

            List<String> requestedPermissionList = Arrays.asList(permissions);

            List<String> permissionList = new ArrayList<>(requestedPermissionList);

            permissionList.remove("android.permission.SYSTEM_ALERT_WINDOW");
            permissionList.remove("android.permission.CHANGE_NETWORK_STATE");
            permissionList.remove("android.permission.FOREGROUND_SERVICE");
            permissionList.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
            permissionList.remove("android.permission.USE_FULL_SCREEN_INTENT");
            permissionList.remove("android.permission.ACCESS_COARSE_LOCATION");
            permissionList.remove("android.permission.ACCESS_FINE_LOCATION");
            permissionList.remove("android.permission.ACCESS_MEDIA_LOCATION");
            permissionList.remove("android.permission.READ_CONTACTS");
            permissionList.remove("android.permission.WRITE_CONTACTS");
            permissionList.remove("android.permission.GET_ACCOUNTS");
            permissionList.remove("android.permission.CAMERA");
            permissionList.remove("android.permission.RECORD_AUDIO");

            // READ_PHONE_NUMBERS only exists from API 26, so it is dropped below that level, as in
            // getManifestPermissions.
            if(Build.VERSION.SDK_INT < 26)
                permissionList.remove("android.permission.READ_PHONE_NUMBERS");

            return permissionList.toArray(new String[permissionList.size()]);
        } catch (Exception e) {
            Logger2.error(TAG,"Failed to get permissions");
            return new String[0];
        }
    }

    /**
     * Requests the core permission set under listener id 9. If anything is refused but
     * READ_PHONE_STATE is granted, onPermissionsChecked runs grantRunnable directly. Without
     * READ_PHONE_STATE, the dialog appears with the calls-group message, and the button chosen
     * decides between denyRunnable and grantRunnable.
     */
    public static void requestCorePermissions(Activity activity, final Runnable grantRunnable,
                                              final Runnable denyRunnable) {
        if (activity == null)
            return;

        String permissions[] = getCorePermissions(activity);

        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(9)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        // READ_PHONE_STATE decides the outcome here. Without it, denyRunnable runs
                        // instead of grantRunnable, if one was given.
                        if (!hasPhoneStatePermission(activity) && denyRunnable != null) {
                            denyRunnable.run();
                            return;
                        }
                        // grantRunnable is called without a null check, so callers must pass a
                        // non-null one whenever this dialog can appear.
                        grantRunnable.run();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            // denyRunnable runs before the settings screen opens, so the caller is
                            // told of the refusal as the user leaves the app.
                            if (!hasPhoneStatePermission(activity) && denyRunnable != null)
                                denyRunnable.run();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(dialogPermissionListener).check();
    }


    /**
     * Requests read and write external storage under listener id 7, which has no special case in
     * onPermissionsChecked. The OK button only closes the dialog; the settings button runs
     * denyRunnable and then opens the app details screen.
     */
    public static void requestStoragePermission(Activity activity, final Runnable grantRunnable,
                                            final Runnable denyRunnable) {
        if (activity == null)
            return;


        String storagePermission[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(7)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(storagePermission))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (denyRunnable != null)
                            denyRunnable.run();

                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(storagePermission)
                .withListener(dialogPermissionListener).check();



    }

    /**
     * Same storage request as requestStoragePermission but under id 5. Both dialog buttons run
     * denyRunnable, so every refusal that reaches the dialog ends in denyRunnable.
     */
    public static void requestStoragePermissionStrict(Activity activity, final Runnable grantRunnable,
                                            final Runnable denyRunnable){

        if(activity == null)
            return;


        String storagePermission[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(5)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(storagePermission))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // denyRunnable runs before the dialog is dismissed, so the caller sees the
                        // refusal even when the user just taps OK.
                        if(denyRunnable != null)
                        {
                            denyRunnable.run();
                        }
                        dialog.dismiss();
                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(denyRunnable != null)
                        {
                            denyRunnable.run();
                        }

                        if(activity != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(storagePermission)
                .withListener(dialogPermissionListener).check();




    }

    /**
     * Asks for SYSTEM_ALERT_WINDOW under listener id 3. Id 3 skips the denied-list filtering in
     * onPermissionsChecked, which would otherwise remove this very permission, so a refusal
     * reaches the dialog. Both buttons run denyRunnable.
     */
    public static void requestOverlayPermission(Activity activity, final Runnable grantRunnable,
                                             final Runnable denyRunnable){

        if(activity == null)
            return;


        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(3)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(Manifest.permission.SYSTEM_ALERT_WINDOW))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        if(denyRunnable != null)
                        {
                            denyRunnable.run();
                        }
                        dialog.dismiss();

                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(denyRunnable != null)
                        {
                            denyRunnable.run();
                        }

                        if(activity != null)
                        {
                            // From API 23 (M) the overlay grant has its own settings screen; older
                            // releases fall back to the app details page.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                // startActivityForResult with request code 1020 returns the user's
                                // return to this activity's onActivityResult under that code.
                                activity.startActivityForResult(intent, 1020);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, 1020);
                            }
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .withListener(dialogPermissionListener).check();




    }

    /**
     * Requests coarse and fine location under listener id 8. When the disableGeoLocation resource
     * flag is set, it returns before any request and runs no callback.
     */
    public static void requestLocationPermission(Activity activity, final Runnable grantRunnable){
        if(activity == null)
            return;

        //This disables on turn off geo location
        if(activity.getResources().getBoolean(R.bool.disableGeoLocation)){
            return;
        }

        // Both precision levels are requested together; getPermissionGroupName maps both to one
        // location group, so the message names it once.
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(8)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(permissions))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        dialog.dismiss();
                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(activity != null)
                        {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(dialogPermissionListener).check();




    }
    /**
     * Requests CALL_PHONE alone under listener id 4, which has no special case. The OK button only
     * closes the dialog; the settings button opens the app details page.
     */
    public static void requestCallPermission(Activity activity, final Runnable grantRunnable){
        if(activity == null)
            return;


        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(4)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(Manifest.permission.CALL_PHONE))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        dialog.dismiss();
                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(activity != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CALL_PHONE)
                .withListener(dialogPermissionListener).check();




    }

    /**
     * Requests CAMERA alone under listener id 6. It has the same button handling and callback flow
     * as requestCallPermission.
     */
    public static void requestCameraPermission(Activity activity, final Runnable grantRunnable){

        if(activity == null)
            return;


        DialogPermissionListener dialogPermissionListener = DialogPermissionListener.DialogPermissionBuilder
                .create(activity)
                .setPermissionId(6)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(PermissionManager.buildPermissionMessage(Manifest.permission.CAMERA))
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setDeniedRunnable(grantRunnable)
                .setClickListener((dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        dialog.dismiss();
                    }else if(which == DialogInterface.BUTTON_NEGATIVE){
                        if(activity != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                .build();



        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(dialogPermissionListener).check();




    }


    /**
     * Requests READ_CONTACTS and reports a refusal with a snackbar attached to root instead of a
     * dialog. dismissRunnable runs only when the permission is granted; on refusal the snackbar
     * offers a settings action instead.
     */
    public static void requestContactsPermission(final Activity activity, ViewGroup root, final Runnable dismissRunnable){
        if(activity == null)
            return;

        // root supplies both the snackbar's parent view and, through setButton, the context used
        // to resolve the button's string resource.
        SnackbarPermissionListener snackbarPermissionListener = SnackbarPermissionListener.SnackbarPermissionBuilder
                .create(root,
                        PermissionManager.buildPermissionMessage(Manifest.permission.READ_CONTACTS))
                .setDismissAction(dismissRunnable)
                .setButton(R.string.settings, v -> {
                    if(activity != null)
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setCallback(new Snackbar.Callback(){

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                    }

                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                    }
                })
                .build();

        // Dexter delivers the outcome to snackbarPermissionListener.onPermissionsChecked.
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(snackbarPermissionListener)
                .check();


    }


    /**
     * checkCallingOrSelfPermission checks this app's own grant when no IPC call is being handled;
     * it returns true only for PERMISSION_GRANTED.
     */
    public static boolean isPermissionGranted(Context context, String permissionName) {
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Joins the distinct group names of the denied permissions into the permission_error text. For
     * example, denied READ_CONTACTS, WRITE_CONTACTS and CAMERA give groups [contacts, camera] and
     * the string "<contacts>,<camera>". Permissions without a group are skipped. If none remain,
     * the method returns null, which the listener treats as nothing to show.
     */
    public static String buildDeniedMessage(List<PermissionDeniedResponse> deniedPermissionResponseList){

        Context context = Utils.getContext();
        List<String> permissionGroupList = new ArrayList<>();
        for(PermissionDeniedResponse permissionDeniedResponse : deniedPermissionResponseList){
            String permissionGroup = PermissionManager.getPermissionGroupName(permissionDeniedResponse.getPermissionName());
            // The contains check keeps each group once even when several denied permissions share
            // it, as read and write storage do.
            if(!TextUtils.isEmpty(permissionGroup) && !permissionGroupList.contains(permissionGroup))
                permissionGroupList.add(permissionGroup);
        }

        int index = 0;
        StringBuilder sb = new StringBuilder();
        for(String permissionGroup : permissionGroupList){
            sb.append(permissionGroup);
            // A comma goes after every entry except the last, so a single group has no separator
            // and there is no trailing comma.
            if(permissionGroupList.size()-1 != index)
                sb.append(",");
            index++;
        }
        String permissionGroupConcat = sb.toString();
        String finalMessage = null;
        if(!TextUtils.isEmpty(permissionGroupConcat)){
            finalMessage = String.format(context.getString(R.string.permission_error), permissionGroupConcat);
        }
        else
            finalMessage = null;


        return finalMessage;

    }

    /**
     * Builds the same comma-joined group text as buildDeniedMessage, but from raw permission
     * names. Unlike buildDeniedMessage it does not skip permissions that have no group, and it
     * always returns a formatted string, never null.
     */
    public static String buildPermissionMessage(String... permissions){
        Context context = Utils.getContext();
        List<String> permissionGroupList = new ArrayList<>();
        for(String permission : permissions){
            String permissionGroup = PermissionManager.getPermissionGroupName(permission);
            if(!permissionGroupList.contains(permissionGroup))
                permissionGroupList.add(permissionGroup);
        }

        int index = 0;
        StringBuilder sb = new StringBuilder();
        for(String permissionGroup : permissionGroupList){
            sb.append(permissionGroup);
            if(permissionGroupList.size()-1 != index)
                sb.append(",");
            index++;
        }
        String permissionGroupConcat = sb.toString();

        return String.format(context.getString(R.string.permission_error), permissionGroupConcat);

    }

    /**
     * Maps a permission name, compared without regard to case, to a localized group label read
     * through Utils.getContext. Paired permissions share a label: both storage permissions,
     * CALL_PHONE with READ_PHONE_STATE, both contacts permissions, and both location permissions.
     * Any other name, such as READ_PHONE_NUMBERS, returns null. permission must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    public static String getPermissionGroupName(String permission){

        Context context = Utils.getContext();
        String name = null;
        if(permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
                || permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            name = context.getString(R.string.permission_group_storage);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                || permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)){
            name = context.getString(R.string.permission_group_calls);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.CAMERA)){
            name = context.getString(R.string.permission_group_camera);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)
                || permission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)){
            name = context.getString(R.string.permission_group_contacts);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)){
            name = context.getString(R.string.permission_group_audio);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)
                || permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)){
            name = context.getString(R.string.permission_group_location);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)){
            name = context.getString(R.string.permission_group_drawoverapps);
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)){
            name = context.getString(R.string.permission_call_log);
        }

        return name;

    }

    /**
     * Reports whether data saver blocks this app's background data. Only
     * RESTRICT_BACKGROUND_STATUS_ENABLED counts; the exempted and disabled statuses, or a missing
     * ConnectivityManager, give false.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static boolean isBackgroundRestricted(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);

        if (null != connMgr) {
            final int restrictBackgroundStatus = connMgr.getRestrictBackgroundStatus();
            Logger2.debug(TAG, "RestrictBackgroundStatus " + restrictBackgroundStatus);

            if (ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED == restrictBackgroundStatus) {
                // Background data usage is blocked for this app.
                return true;
            }
        }

        return false;
    }

    /**
     * From API 23 overlay access is a special grant read through Settings.canDrawOverlays; below
     * that the ordinary permission check is used.
     */
    public static boolean canDrawOverlays(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }else{
            return (context.checkCallingOrSelfPermission("android.permission.SYSTEM_ALERT_WINDOW") == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Dexter listener that runs the caller's runnable or shows a prebuilt confirm dialog with the
     * stored title, message, button texts and click listener. Instances come only from
     * DialogPermissionBuilder, because the constructor is private. context must be an Activity,
     * since showDialog casts it.
     */
    public static class DialogPermissionListener extends BaseMultiplePermissionsListener {
        /**
         * Ids 1, 3 and 9 change the flow in onPermissionsChecked; every other value, including the
         * builder default of 0, follows the general path.
         */
        private final int permissionId;
        private final Context context;
        private final String title;
        private final String message;
        private final String positiveButtonText;
        private final String negativeButtonText;
        private final Drawable icon;
        /**
         * Despite its name, this runs when all permissions are granted as well as on the refusal
         * paths that show no dialog.
         */
        private final Runnable deniedRunnable;
        private final DialogInterface.OnClickListener clickListener;

        /**
         * Trace of the flow. If everything is granted, deniedRunnable runs. Otherwise ids 1 and 9
         * may run it at once. For other ids the denied list is filtered and, if anything remains
         * with a usable message, the dialog is shown instead of running the runnable. If nothing
         * remains, it falls through to deniedRunnable.
         */
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            super.onPermissionsChecked(report);
            if (!report.areAllPermissionsGranted()) {


                // && binds tighter than ||, so this reads as id 1 alone, or id 9 with
                // READ_PHONE_STATE granted. For example, id 9 with READ_PHONE_STATE missing goes
                // to the else branch and can show the dialog.
                if (permissionId == 1 || permissionId == 9 && PermissionManager.hasPhoneStatePermission(context)) {
                    if (deniedRunnable != null) {
                        deniedRunnable.run();
                    }
                    return;

                } else {

                    List<PermissionDeniedResponse> deniedPermissionResponses= report.getDeniedPermissionResponses();

                    // Id 3 skips the filter because its only permission is SYSTEM_ALERT_WINDOW,
                    // which the filter would remove.
                    if (permissionId != 3 && deniedPermissionResponses != null
                            && deniedPermissionResponses.size() > 0) {
                        Iterator<PermissionDeniedResponse> itr = deniedPermissionResponses.iterator();

                        while (itr.hasNext()) {
                            PermissionDeniedResponse permissionDeniedResponse = itr.next();

                            // Three named permissions are removed from the denied responses before
                            // a message is chosen. If they were the only denials, the list ends up
                            // empty and deniedRunnable runs without a dialog.
                            if (Manifest.permission.SYSTEM_ALERT_WINDOW
                                    .equalsIgnoreCase(permissionDeniedResponse.getPermissionName()) || Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(permissionDeniedResponse.getPermissionName())
                                    || "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE".equalsIgnoreCase(permissionDeniedResponse.getPermissionName())) {
                                itr.remove();
                            }
                        }

                    }

                    if (deniedPermissionResponses != null && deniedPermissionResponses.size() > 0) {
                        String message = null;
                        // A missing READ_PHONE_STATE overrides everything: the message names only
                        // the calls group, whichever permissions were actually denied.
                        if (!PermissionManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                            message = String.format(context.getString(R.string.permission_error), context.getString(R.string.permission_group_calls));
                        } else {
                            message = PermissionManager.buildDeniedMessage(deniedPermissionResponses);
                        }
                        // buildDeniedMessage returns null when no denied permission maps to a
                        // group; that case skips the dialog and falls through to deniedRunnable.
                        if (!TextUtils.isEmpty(message)) {
                            showDialog(message);
                            // Returning here means deniedRunnable is not run when the dialog
                            // appears; the dialog's click listener decides what happens next.
                            return;
                        }
                    }
                }
                if (deniedRunnable != null) {
                    deniedRunnable.run();
                }

            }else{
                if (deniedRunnable != null) {
                    deniedRunnable.run();
                }
            }
        }


        /**
         * Casts the stored context to Activity; a context that is not an Activity would throw a
         * ClassCastException here.
         */
        private void showDialog(String message) {

            Utils.showConfirmDialog((Activity)context, title,message, positiveButtonText,negativeButtonText, clickListener);

        }




        private DialogPermissionListener(int permissionID, Context context, final String title, final String message, final String positiveButtonText,
                                         final String negativeButtonText, final Drawable icon, final Runnable runnable,
                                         final DialogInterface.OnClickListener clickListener) {
            this.permissionId = permissionID;
            this.context = context;
            this.title = title;
            this.message = message;
            this.positiveButtonText = positiveButtonText;
            this.negativeButtonText = negativeButtonText;
            this.icon = icon;
            this.deniedRunnable = runnable;
            this.clickListener = clickListener;
        }

        /**
         * Fluent builder: each setter stores one value and returns this, and the button setters
         * resolve their string resources at once with the builder's context.
         */
        public static class DialogPermissionBuilder {
            private final Context context;
            private int permissionId;
            private String title;
            private String message;
            private String positiveButtonText;
            private String negativeButtonText;
            private Drawable icon;
            private Runnable runnable;
            private DialogInterface.OnClickListener clickListener;

            private DialogPermissionBuilder(Context context) {
                this.context = context;
            }

            public static DialogPermissionBuilder create(Context context) {
                return new DialogPermissionBuilder(context);
            }

            public DialogPermissionListener.DialogPermissionBuilder setTitle(String title) {
                this.title = title;
                return this;
            }

            public DialogPermissionListener.DialogPermissionBuilder setMessage(String message) {
                this.message = message;
                return this;
            }


            /**
             * Without this call permissionId stays 0, which gets no special handling in
             * onPermissionsChecked.
             */
            public DialogPermissionListener.DialogPermissionBuilder setPermissionId(int permissionId) {
                this.permissionId = permissionId;
                return this;
            }


            public DialogPermissionListener.DialogPermissionBuilder setPositiveButton(@StringRes int positiveButtonText) {
                this.positiveButtonText = context.getString(positiveButtonText);
                return this;
            }

            public DialogPermissionListener.DialogPermissionBuilder setNegativeButton(@StringRes int negativeButtonText) {
                this.negativeButtonText = context.getString(negativeButtonText);
                return this;
            }

            public DialogPermissionListener.DialogPermissionBuilder setIcon(@DrawableRes int icon) {
                // The drawable is loaded as soon as setIcon is called, using the builder's
                // context.
                this.icon = ContextCompat.getDrawable(context, icon);
                return this;
            }

            public DialogPermissionListener.DialogPermissionBuilder setDeniedRunnable(Runnable deniedRunnable) {
                this.runnable = deniedRunnable;
                return this;
            }

            public DialogPermissionListener.DialogPermissionBuilder setClickListener(final DialogInterface.OnClickListener clickListener) {
                this.clickListener = clickListener;
                return this;
            }

            /**
             * Null text fields become empty strings so the dialog never receives null text. The
             * icon, runnable and click listener may still be null.
             */
            public DialogPermissionListener build() {
                String title = this.title == null ? "" : this.title;
                String message = this.message == null ? "" : this.message;
                String positiveButtonText = this.positiveButtonText == null ? "" : this.positiveButtonText;
                String negativeButtonText = this.negativeButtonText == null ? "" : this.negativeButtonText;
                return new DialogPermissionListener(this.permissionId,context, title, message, positiveButtonText, negativeButtonText, this.icon, this.runnable, this.clickListener);
            }
        }
    }

    /**
     * Dexter listener that shows a snackbar over rootView when any permission is refused, and runs
     * the dismiss runnable only when all are granted.
     */
    public static class SnackbarPermissionListener extends BaseMultiplePermissionsListener {
        private final ViewGroup rootView;
        private final String text;
        private final String buttonText;
        private final Runnable runnable;

        private final View.OnClickListener buttonListener;
        private final Snackbar.Callback callback;
        /**
         * Passed straight to Snackbar.make; the builder always supplies 0, which is
         * Snackbar.LENGTH_LONG.
         */
        private final int duration;

        private SnackbarPermissionListener(ViewGroup rootView, final String text, final String buttonText, final View.OnClickListener onButtonClickListener,
                                           final Snackbar.Callback snackbarCallback, final int duration,final Runnable dismissRunnable) {
            this.rootView = rootView;
            this.text = text;
            this.buttonText = buttonText;
            this.buttonListener = onButtonClickListener;
            this.callback = snackbarCallback;
            this.duration = duration;
            this.runnable = dismissRunnable;
        }

        /**
         * A refusal only shows the snackbar; the runnable is not run on that path.
         */
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            super.onPermissionsChecked(report);
            if (!report.areAllPermissionsGranted())
                show();
            else
            {
                if(runnable != null){
                    runnable.run();
                }
            }
        }

        /**
         * Builds a new snackbar on each call and forces its message text to white. The action and
         * callback are attached only when set; the action needs both its text and its listener.
         */
        private void show() {
            Snackbar snackbar = Snackbar.make(this.rootView, this.text, this.duration);
            // The text view is found by the id in Dexter's own resources.
            TextView textView = snackbar.getView().findViewById(com.karumi.dexter.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            if (this.buttonText != null && this.buttonListener != null)
                snackbar.setAction(this.buttonText, this.buttonListener);
            if (this.callback != null)
                snackbar.setCallback(this.callback);
            snackbar.show();
        }

        public static class SnackbarPermissionBuilder {
            private final ViewGroup rootView;
            private final String text;
            /**
             * No setter changes this, so every snackbar from this builder uses
             * Snackbar.LENGTH_LONG.
             */
            private int duration = 0;
            private String buttonText;
            private View.OnClickListener buttonListener;
            private Snackbar.Callback callback;

            private Runnable runnable;

            private SnackbarPermissionBuilder(ViewGroup rootView, final String text) {
                this.rootView = rootView;
                this.text = text;
            }

            public static SnackbarPermissionBuilder create(ViewGroup rootView, final String text) {
                return new SnackbarPermissionBuilder(rootView, text);
            }

            /**
             * Resolves the string resource through the root view's context and then stores it like
             * setAction.
             */
            public SnackbarPermissionBuilder setButton(@StringRes int text, final View.OnClickListener onButtonClickListener) {
                return setAction(this.rootView.getContext().getString(text), onButtonClickListener);
            }

            public SnackbarPermissionBuilder setAction(String text, View.OnClickListener onButtonClickListener) {
                this.buttonText = text;
                this.buttonListener = onButtonClickListener;
                return this;
            }

            public SnackbarPermissionBuilder setCallback(Snackbar.Callback snackbarCallback) {
                this.callback = snackbarCallback;
                return this;
            }

            /**
             * The runnable runs after the permissions are granted, not when the snackbar is
             * dismissed.
             */
            public SnackbarPermissionBuilder setDismissAction(final Runnable runnable) {
                this.runnable = runnable;
                return this;
            }

            /**
             * Unset fields pass through as null; show() tolerates a null button or callback.
             */
            public SnackbarPermissionListener build() {
                return new SnackbarPermissionListener(this.rootView, this.text, this.buttonText, this.buttonListener, this.callback, this.duration,runnable);
            }
        }
    }

    /**
     * READ_PHONE_STATE drives the id 9 branches in both requestCorePermissions and
     * onPermissionsChecked.
     */
    private static boolean hasPhoneStatePermission(Context context){
        return isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }


}

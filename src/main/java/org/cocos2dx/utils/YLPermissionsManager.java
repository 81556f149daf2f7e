/*
 * Checks and requests Android runtime permissions for the activity, and leads the user through a
 * request dialog or the app settings screen when a permission is refused. init stores the activity
 * used by every later call, so it must run first. The activity forwards onRequestPermissionsResult
 * and onActivityResult here, and both ignore codes outside this manager's range. The two static
 * arrays are parallel: a request code minus 100000 indexes its permission. Only one dialog is held
 * at a time, and finish dismisses it.
 */
package org.cocos2dx.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class YLPermissionsManager {

    private static Cocos2dxActivity mContext = null;
    private static YLPermissionsManager instance = null;

    /**
     * Parallel to permissions; for example, code 100001 pairs with index 1, and codes 100000 to
     * 100002 belong to this manager.
     */
    public static int[] permissionsRequestCode = new int[]{
            100000,
            100001,
            100002,
    };
    public static String[] permissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
    };

    AlertDialog dialog = null;

    /**
     * Creates the single instance on first call; init must still be called on it to set the
     * activity.
     */
    public static YLPermissionsManager getInstance(){
        if (instance == null) {
            instance = new YLPermissionsManager();
        }
        return instance;
    }

    public void init(Cocos2dxActivity context){
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                // Entries whose code is 100001 are skipped; the others are only queried, and no
                // request is made here.
                if (100001 != permissionsRequestCode[i]) {
                    ContextCompat.checkSelfPermission(mContext, permissions[i]);
                }
            }
        }
    }

    /**
     * True only when the permission is granted right now; needs init to have set mContext.
     */
    public boolean checkSelfPermission(String permission){
        int isOpen = ContextCompat.checkSelfPermission(mContext, permission);
        return (isOpen == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Positive button re-requests with the same code; negative dismisses the dialog through
     * finish.
     */
    private void showDialogTipUserRequestPermission(final int requestCode) {
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("存储权限不可用")
                .setMessage("由于支付宝需要获取存储空间，为你存储个人信息；\n否则，您将无法正常使用支付宝")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission(requestCode);
                    }
                })

                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish(which);
                    }
                }).setCancelable(false).show();
    }


    private void startRequestPermission(int requestCode) {
        // Requests the whole permissions array under one code, so the result callback receives
        // every entry, not just the one that code pairs with.
        ActivityCompat.requestPermissions(mContext, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks only the lower bound. When the first entry is refused and the system would still
        // show a rationale, the tracked dialog is dismissed; a refusal without a rationale leaves
        // it open.
        if (requestCode < permissionsRequestCode[0]) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (mContext.shouldShowRequestPermissionRationale(permissions[0])) {
                    finish(requestCode);
                }

            }
        }
    }

    private void goToAppSetting(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        // Started for result with the manager's own code, so the return is handled by
        // onActivityResult below.
        mContext.startActivityForResult(intent, requestCode);
    }

    private void showDialogTipUserGoToAppSettting(final int requestCode) {
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("存储权限不可用")
                .setMessage("请在-应用设置-权限-中，允许支付宝使用存储权限来保存用户数据")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting(requestCode);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish(0);
                    }
                }).setCancelable(false).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: code 100002 passes the range test and maps to permissions[2],
        // ACCESS_WIFI_STATE. Any open dialog is dismissed before the recheck; if the permission is
        // still denied, a new settings dialog opens with the same code, so each return from
        // settings repeats this check.
        if (requestCode < permissionsRequestCode[0] || requestCode > permissionsRequestCode[permissionsRequestCode.length - 1]) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            finish(requestCode);
            int isOpen = ContextCompat.checkSelfPermission(mContext, permissions[requestCode - permissionsRequestCode[0]]);
            if (isOpen == PackageManager.PERMISSION_GRANTED) {
                System.out.println("权限开启成功 " + permissions[requestCode - permissionsRequestCode[0]]);
            } else {
                showDialogTipUserGoToAppSettting(requestCode);
            }

        }
    }

    /**
     * which is only logged; clearing the field lets the next dialog take its place.
     */
    private void finish(int which){
        System.out.println("YLPermissionsManager final " + which);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public enum PermissionsIndex {
        PI_PHONE_STATE_IN_START,
        PI_PHONE_STATE_IN_LOGIN,
    }
}

/*
 * Capacitor host activity: it registers the app's native plugins and hands every incoming share
 * intent to PackageReceivePlugin, both at launch and while the activity is already running.
 * Permission results also go to PermBridge after the bridge has handled them.
 */
package com.zalnelin.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 原生插件须在 super.onCreate 之前注册
        registerPlugin(ContactsPlugin.class);
        registerPlugin(GuardPlugin.class);
        registerPlugin(OfflinePlugin.class);
        registerPlugin(NfcTagPlugin.class);
        registerPlugin(DeviceBridgePlugin.class);
        registerPlugin(ExportPlugin.class);
        registerPlugin(PackageReceivePlugin.class);
        super.onCreate(savedInstanceState);

        // 处理启动 Intent（分享进来的包）；返回 false 时结束本页
        if (!PackageReceivePlugin.handleSendIntent(this, getIntent())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this intent rather than
        // the one from launch.
        setIntent(intent);
        // Activity 已存在时收到的分享
        if (!PackageReceivePlugin.handleSendIntent(this, intent)) {
            finish();
        }
    }

    /**
     * 系统权限弹窗结果同时转发给 PermBridge。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so Capacitor handles the result first. PermBridge receives every
        // result, whatever the requestCode.
        PermBridge.handleResult(requestCode, permissions, grantResults);
    }
}

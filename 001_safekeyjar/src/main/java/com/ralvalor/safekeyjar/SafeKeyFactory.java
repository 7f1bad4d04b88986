/*
 * Chooses how the client reaches the SafeKey service and wraps the result in an ISafeKey. make
 * tries three cases in order: running inside the service package itself, a provider that answers
 * "GetSafeKeyBinder" with a "Binder" entry, and a service package that is merely installed. The
 * first two cases use SafeKeyUseBinder and the third uses SafeKeyUseProvider. The chosen IJniApi
 * is then passed to SafeKeyImpl.makeSafeKey.
 */
package com.ralvalor.safekeyjar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Xdja SafeKey构造工厂类, 生成一个ISafeKey接口.
 */
public class SafeKeyFactory {
    //单例模式
    private static SafeKeyFactory mInstance = new SafeKeyFactory();

    private SafeKeyFactory() {}

    /**
     * The single instance is created when the class loads, so getInstance needs no locking.
     */
    public static SafeKeyFactory getInstance() {
        return mInstance;
    }

    /**
     * 构造一个ISafeKey实例
     */
    public ISafeKey make(Context context) {
        if(context == null) return null;

        IJniApi jni = null;
        // Inside the service's own package, the provider probe is skipped and the binder path is
        // used directly.
        if (checkIsSelf(context)) {
            jni = SafeKeyUseBinder.makeSafeKey(context); // 在SafeKeyService中构造ISafeKey
        } else if(checkIsSupportBinder(context)){ // 手机安装有SafeKeyService, 且版本支持绑定服务
            jni = SafeKeyUseBinder.makeSafeKey(context);
        } else if(checkProviderIsExist(context)) { // 手机安装有SafeKeyService, 但版本已不支持绑定服务
            jni = SafeKeyUseProvider.makeSafeKey(context);
        } else {
            return null;
        }
        if(jni == null) return null;
        // All three transport branches end here, so the returned ISafeKey wraps an IJniApi from
        // either the binder or the provider transport.
        ISafeKey safeKey = SafeKeyImpl.makeSafeKey(context, jni);
        return safeKey;
    }

    /**
     * 检查SafeKeyService的Provider能否返回Binder
     */
    private boolean checkIsSupportBinder(Context context) {
        try {
            ContentResolver mContentResolver = context.getContentResolver();
            Uri mUri = Uri.parse("content://com.ralvalor.safekeyservice.SafeKeyProvider");

            // The probe makes a real provider call, and any exception it throws counts as
            // unsupported.
            Bundle result = mContentResolver.call(mUri, "GetSafeKeyBinder", null, null);
            if(result == null || !result.containsKey("Binder")) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean checkIsSelf(Context context) {
        String pkgName = context.getPackageName();
        if(pkgName == null) return false;
        if(pkgName.equals("com.ralvalor.safekeyservice"))
            return true;
        else
            return false;
    }

    /**
     * 安装了SafeKeyService
     */
    private boolean checkProviderIsExist(Context context) {
        String packageName = "com.ralvalor.safekeyservice";
        ApplicationInfo info = null;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and that becomes false.
            info = context.getPackageManager().getApplicationInfo("com.ralvalor.safekeyservice", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if(info == null) return false;
        return true;
    }
}

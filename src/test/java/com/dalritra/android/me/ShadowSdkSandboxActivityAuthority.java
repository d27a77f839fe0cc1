package com.dalritra.android.me;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35: ActivityThread.performLaunchActivity (reached by LocalActivityManager.startActivity ->
 * ActivityThread.startActivityNow) asks SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent);
 * under Robolectric mSystemContext is null (NPE) and, if set, IPackageManager.getSdkSandboxPackageName is unsupported.
 * No app intent is an SDK-sandbox intent, so answer false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}

package com.dalritra.android.me;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity.getParent() returns its own 'parent' field (null unless setParent was called),
 * ignoring Activity.mParent that ActivityThread.performLaunchActivity -> Activity.attach sets for
 * LocalActivityManager children. Fall back to the real field.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
  @RealObject private Activity realActivity;

  @Implementation
  @Override
  protected Activity getParent() {
    Activity p = super.getParent();
    return p != null ? p : ReflectionHelpers.getField(realActivity, "mParent");
  }
}

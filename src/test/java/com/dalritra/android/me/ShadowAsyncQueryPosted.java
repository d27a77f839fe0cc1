package com.dalritra.android.me;

import android.content.AsyncQueryHandler;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * Robolectric's AsyncQueryHandler answers a query inside startQuery, before the caller's next line runs
 * (ActivityAddrbookSeletor starts its query before it finds its views). On a device the answer comes
 * later through the handler's looper; this posts it there.
 */
@Implements(AsyncQueryHandler.class)
public class ShadowAsyncQueryPosted extends ShadowAsyncQueryHandler {
  @RealObject private AsyncQueryHandler real;

  @Implementation
  @Override
  protected void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
      final String selection, final String[] selectionArgs, final String orderBy) {
    real.post(new Runnable() {
      public void run() {
        ShadowAsyncQueryPosted.super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
      }
    });
  }
}

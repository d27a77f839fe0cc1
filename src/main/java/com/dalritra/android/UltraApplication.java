package com.dalritra.android;

/**
 * The application-wide object that the {@link UltraApplocationWapper} builds; closed when the
 * application terminates.
 */
public interface UltraApplication extends Closeable {
}

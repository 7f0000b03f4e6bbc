/*
 * Callback that GPS fires with DISABLED or WAITING when the GPS provider switch changes.
 */
package com.weldemex.gpsarrowlib;

public interface GpsSwitchListener {
	public void onGpsStatusChanged (int status);
}

/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: told when a tray balloon changes.
 */
package com.jeans.trayicon;

public interface TrayBalloonListener {

	void balloonChanged(TrayBalloonEvent event);
}

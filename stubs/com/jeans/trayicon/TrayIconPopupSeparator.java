/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: a separator line in a tray popup menu.
 */
package com.jeans.trayicon;

public class TrayIconPopupSeparator {
}

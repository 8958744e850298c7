/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: a tray popup menu, kept as the list of its entries.
 */
package com.jeans.trayicon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrayIconPopup {

	private final List<Object> items = new CopyOnWriteArrayList<Object>();

	public void addMenuItem(TrayIconPopupSimpleItem item) {
		items.add(item);
	}

	public void addMenuItem(TrayIconPopupSeparator separator) {
		items.add(separator);
	}
}

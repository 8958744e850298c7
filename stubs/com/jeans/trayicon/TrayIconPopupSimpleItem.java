/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: a text entry of a tray popup menu. Only its state is kept; there is no
 * native menu behind it.
 */
package com.jeans.trayicon;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrayIconPopupSimpleItem {

	private final String name;

	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

	private volatile boolean enabled = true;

	public TrayIconPopupSimpleItem(String name) {
		this.name = name;
	}

	/** The item's text. */
	public String getName() {
		return name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addActionListener(ActionListener listener) {
		if (listener != null) {
			actionListeners.add(listener);
		}
	}
}

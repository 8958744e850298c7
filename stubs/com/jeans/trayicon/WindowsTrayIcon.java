/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: keeps the icon's state and listeners but shows nothing, since the native
 * part exists only on Windows. isRunning always reports that no other tray instance runs.
 */
package com.jeans.trayicon;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WindowsTrayIcon {

	private static volatile String applicationName;

	private static Component dummyComponent;

	private volatile Image image;

	private volatile int width;

	private volatile int height;

	private volatile String toolTipText;

	private volatile boolean visible;

	private volatile TrayIconPopup popup;

	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<MouseListener>();

	private final List<TrayBalloonListener> balloonListeners = new CopyOnWriteArrayList<TrayBalloonListener>();

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
		if (applicationName == null) {
			throw new TrayIconException("initTrayIcon was not called");
		}
		setImage(image, width, height);
	}

	/** Whether another tray program of that name runs; the stand-in never sees one. */
	public static boolean isRunning(String appName) {
		return false;
	}

	public static void initTrayIcon(String appName) {
		applicationName = appName;
	}

	public static void keepAlive() {
	}

	public static void setAlwaysOnTop(Component component, boolean onTop) {
		if (component instanceof Window) {
			((Window) component).setAlwaysOnTop(onTop);
		}
	}

	public static synchronized Component getDummyComponent() {
		if (dummyComponent == null) {
			dummyComponent = new Canvas();
		}
		return dummyComponent;
	}

	public static void cleanUp() {
		applicationName = null;
	}

	public void setImage(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public void setToolTipText(String text) {
		toolTipText = text;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPopup(TrayIconPopup popup) {
		this.popup = popup;
	}

	/** Shows a balloon message; the stand-in has no tray to show it in. */
	public void showBalloon(String message, String title, int timeout, int flags) throws TrayIconException {
	}

	public void addActionListener(ActionListener listener) {
		if (listener != null) {
			actionListeners.add(listener);
		}
	}

	public void addMouseListener(MouseListener listener) {
		if (listener != null) {
			mouseListeners.add(listener);
		}
	}

	public void addBalloonListener(TrayBalloonListener listener) {
		if (listener != null) {
			balloonListeners.add(listener);
		}
	}

	public void freeIcon() {
		visible = false;
		image = null;
		popup = null;
		actionListeners.clear();
		mouseListeners.clear();
		balloonListeners.clear();
	}
}

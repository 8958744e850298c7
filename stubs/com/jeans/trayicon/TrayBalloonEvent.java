/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: a change of a tray balloon. The stand-in shows no balloons, so none are
 * ever created.
 */
package com.jeans.trayicon;

public class TrayBalloonEvent {
}

// Stand-in for Nokia's UI API device control (a phone's backlight), which no registry serves.
// It only lets the game compile and run in MicroEmulator; there is no device light to switch.
package com.nokia.mid.ui;

public class DeviceControl {
	/**
	 * Nokia's setLights sets light num to level 0-100; this does nothing.
	 */
	public static void setLights(int num, int level) {
	}
}

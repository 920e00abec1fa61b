/*
 * Stand-in for the Nokia UI API's DeviceControl (a device API no registry serves). The emulated
 * phone has no vibrator, so a vibration is accepted and has no effect.
 */
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
    }
}

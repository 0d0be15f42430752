// Stand-in for Nokia's UI API (com.nokia.mid.ui.DeviceControl): the
// emulated phone has no lights or vibrator, so these do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}

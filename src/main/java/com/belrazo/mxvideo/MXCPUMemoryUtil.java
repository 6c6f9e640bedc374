package com.belrazo.mxvideo;

public class MXCPUMemoryUtil {
    /**
     * The number of CPU cores of the device.
     */
    public static int getNumCores() {
        // Counts processors the JVM may use now; may change between calls.
        return Runtime.getRuntime().availableProcessors();
    }
}

// A stand-in for OpenCV's Android OpenCVLoader, because that package's native code only loads on
// Android; this one loads the desktop natives of org.openpnp:opencv (x86_64 and Arm Linux).
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /**
     * Loads OpenCV's native library; true when it is loaded.
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}

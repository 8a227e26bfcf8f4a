/*
 * Pairs an Android camera with a byte array of its data.
 */
package com.peltalor.imageprocessing.models;

import android.hardware.Camera;

public class CameraData {

    public Camera camera;
    public byte[] data;
}

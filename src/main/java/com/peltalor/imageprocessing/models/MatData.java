/*
 * Holds OpenCV matrices, resize and camera ratios, point lists and an Android Path as public
 * fields with no behavior, so every field starts null or zero.
 */
package com.peltalor.imageprocessing.models;

import android.graphics.Path;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class MatData {
    public Mat resizeMat;
    public Mat monoChrome;
    public Mat oriMat;
    public float resizeRatio;
    public float cameraWidthRatio;
    public float cameraHeightRatio;
    public List<Point> points;
    public Path cameraPath;
    public List<Point> resultPoints;
}

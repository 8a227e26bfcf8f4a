/*
 * Holds a bitmap, a list of OpenCV points and one zoom point, read and written through plain
 * getters and setters. The zoom point starts as a new Point, while the bitmap and the list start
 * null.
 */
package com.peltalor.imageprocessing.models;

import android.graphics.Bitmap;

import java.util.List;

import org.opencv.core.Point;

public class DetectData {
    private Bitmap mBitmap;
    private Point mZoomPoint = new Point();
    private List<Point> mPoint;

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public List<Point> getmPoint() {
        return mPoint;
    }

    public void setmPoint(List<Point> mPoint) {
        this.mPoint = mPoint;
    }

    public Point getmZoomPoint() {
        return mZoomPoint;
    }

    public void setmZoomPoint(Point mZoomPoint) {
        this.mZoomPoint = mZoomPoint;
    }
}

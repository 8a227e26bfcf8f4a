package com.peltalor.imageprocessing.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.peltalor.imageprocessing.models.DetectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds a photographed page's four corners, draws them for adjusting and straightens the page.
 * Corner lists are always ordered top-left, bottom-left, bottom-right, top-right.
 */
public class OpenCVHelper {

    /**
     * Longest side, in px, of the small copy the page outline is searched on.
     */
    private static final double DETECT_SIZE = 600;
    /**
     * A page outline must cover this share of the image area, and less than the whole frame.
     */
    private static final double MIN_AREA = 0.1, MAX_AREA = 0.95;
    /**
     * isRightPoint's page height limits, as shares of the image height. The upper one also
     * rejects the whole-image fallback.
     */
    private static final double MIN_HEIGHT = 0.25, MAX_HEIGHT = 0.98;

    /**
     * Corners of the page in the bitmap scaled by scale, or the scaled image's corners when no
     * page is found. Only the points are set.
     */
    public static DetectData Detect(Bitmap bitmap, double scale) {
        int width = (int) (scale * bitmap.getWidth());
        int height = (int) (scale * bitmap.getHeight());

        Mat rgba = toMat(bitmap);
        List<Point> points = findCorners(rgba, width, height);
        rgba.release();

        if (points == null) {
            points = new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(0, height),
                    new Point(width, height), new Point(width, 0)));
        }
        DetectData data = new DetectData();
        data.setmPoint(points);
        return data;
    }

    /**
     * The bitmap scaled by scale with the corners drawn as AddPageActivity redraws them after a
     * drag. lineWidth and radius already hold the device sizing, so isTablet changes nothing.
     */
    public static DetectData getImageCanvas(Bitmap bitmap, double scale, List<Point> points,
                                            boolean isTablet, float lineWidth, float radius) {
        Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()),
                (int) (scale * bitmap.getHeight()), true);
        Canvas canvas = new Canvas(result);

        Paint paintCircle = new Paint();
        paintCircle.setColor(Color.rgb(124, 162, 241));
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeWidth(lineWidth);

        Paint paintDisc = new Paint();
        paintDisc.setColor(Color.rgb(124, 162, 241));
        paintDisc.setAlpha(100);
        paintDisc.setStrokeWidth(lineWidth);

        Paint paintLine = new Paint();
        paintLine.setColor(Color.rgb(241, 141, 71));
        paintLine.setStrokeWidth(lineWidth);

        for (Point p : points) {
            canvas.drawCircle((float) p.x, (float) p.y, radius, paintCircle);
        }
        for (Point p : points) {
            canvas.drawCircle((float) p.x, (float) p.y, radius, paintDisc);
        }
        for (int i = 0; i < 4; i++) {
            Point a = points.get(i);
            Point b = points.get((i + 1) % 4);
            canvas.drawLine((float) a.x, (float) a.y, (float) b.x, (float) b.y, paintLine);
        }

        DetectData data = new DetectData();
        data.setmBitmap(result);
        data.setmPoint(points);
        return data;
    }

    /**
     * Straightens the page whose corners are given in the scaled space: they are divided by scale
     * and the bitmap is warped. Returns the page and the corners in the bitmap's own pixels.
     */
    public static DetectData Transform(Bitmap bitmap, List<Point> points, double scale) {
        List<Point> corners = new ArrayList<>();
        for (Point p : points) {
            corners.add(new Point(p.x / scale, p.y / scale));
        }

        Mat rgba = toMat(bitmap);
        Mat page = warp(rgba, corners);
        rgba.release();

        DetectData data = new DetectData();
        data.setmBitmap(toBitmap(page));
        data.setmPoint(corners);
        page.release();
        return data;
    }

    /**
     * Detect followed by Transform: the straightened page and its corners in the bitmap's pixels.
     */
    public static DetectData DetectandTransform(Bitmap bitmap, double scale) {
        return Transform(bitmap, Detect(bitmap, scale).getmPoint(), scale);
    }

    /**
     * True when the four corners make a page of plausible height for an image this high; false
     * for missing points or the whole-image fallback.
     */
    public static boolean isRightPoint(List<Point> points, int height) {
        if (points == null || points.size() != 4) {
            return false;
        }
        double pageHeight = (distance(points.get(0), points.get(1))
                + distance(points.get(3), points.get(2))) / 2;
        return pageHeight >= MIN_HEIGHT * height && pageHeight <= MAX_HEIGHT * height;
    }

    /**
     * Page corners in a width x height space, from an outline on a small grey copy: first the
     * light areas (Otsu threshold), then the edges (Canny). Null when neither gives a page.
     */
    private static List<Point> findCorners(Mat rgba, int width, int height) {
        double ratio = Math.min(1, DETECT_SIZE / Math.max(width, height));
        Mat gray = new Mat();
        Imgproc.resize(rgba, gray, new Size(Math.max(1, (int) (width * ratio)),
                Math.max(1, (int) (height * ratio))), 0, 0, Imgproc.INTER_AREA);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

        Mat mask = new Mat();
        Imgproc.threshold(gray, mask, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Point[] corners = findQuad(mask);
        if (corners == null) {
            Imgproc.Canny(gray, mask, 50, 150);
            Imgproc.dilate(mask, mask, new Mat());
            corners = findQuad(mask);
        }
        mask.release();

        if (corners == null) {
            gray.release();
            return null;
        }
        double fx = (double) width / gray.cols();
        double fy = (double) height / gray.rows();
        gray.release();

        List<Point> points = new ArrayList<>();
        for (Point p : order(corners)) {
            points.add(new Point(p.x * fx, p.y * fy));
        }
        return points;
    }

    /**
     * The largest convex four-cornered outer contour of the mask within the area limits.
     */
    private static Point[] findQuad(Mat mask) {
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mask, contours, new Mat(), Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        Point[] best = null;
        double bestArea = MIN_AREA * mask.total();
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            double area = Imgproc.contourArea(curve);
            if (area <= bestArea || area > MAX_AREA * mask.total()) {
                continue;
            }
            double perimeter = Imgproc.arcLength(curve, true);
            for (int step = 1; step <= 5; step++) {
                MatOfPoint2f approx = new MatOfPoint2f();
                Imgproc.approxPolyDP(curve, approx, 0.02 * step * perimeter, true);
                Point[] quad = approx.toArray();
                if (quad.length == 4 && Imgproc.isContourConvex(new MatOfPoint(quad))) {
                    best = quad;
                    bestArea = area;
                }
                if (quad.length <= 4) {
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Sorts four corners around their centre and starts at the top-left one (smallest x + y),
     * giving top-left, bottom-left, bottom-right, top-right.
     */
    private static List<Point> order(Point[] corners) {
        final double cx = (corners[0].x + corners[1].x + corners[2].x + corners[3].x) / 4;
        final double cy = (corners[0].y + corners[1].y + corners[2].y + corners[3].y) / 4;
        List<Point> sorted = new ArrayList<>(Arrays.asList(corners));
        Collections.sort(sorted, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return Double.compare(Math.atan2(b.y - cy, b.x - cx), Math.atan2(a.y - cy, a.x - cx));
            }
        });
        int first = 0;
        for (int i = 1; i < 4; i++) {
            if (sorted.get(i).x + sorted.get(i).y < sorted.get(first).x + sorted.get(first).y) {
                first = i;
            }
        }
        Collections.rotate(sorted, -first);
        return sorted;
    }

    /**
     * Warps the quadrilateral (top-left, bottom-left, bottom-right, top-right) to an upright
     * rectangle as wide and high as its longer opposite edges.
     */
    private static Mat warp(Mat rgba, List<Point> corners) {
        Point tl = corners.get(0), bl = corners.get(1), br = corners.get(2), tr = corners.get(3);
        int width = (int) Math.max(1, Math.round(Math.max(distance(tl, tr), distance(bl, br))));
        int height = (int) Math.max(1, Math.round(Math.max(distance(tl, bl), distance(tr, br))));

        Mat matrix = Imgproc.getPerspectiveTransform(new MatOfPoint2f(tl, bl, br, tr),
                new MatOfPoint2f(new Point(0, 0), new Point(0, height),
                        new Point(width, height), new Point(width, 0)));
        Mat page = new Mat();
        Imgproc.warpPerspective(rgba, page, matrix, new Size(width, height));
        return page;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Bitmap pixels (ARGB ints) into a CV_8UC4 Mat of RGBA bytes.
     */
    private static Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            bytes[j++] = (byte) (c >> 16);
            bytes[j++] = (byte) (c >> 8);
            bytes[j++] = (byte) c;
            bytes[j++] = (byte) (c >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
        return mat;
    }

    /**
     * A CV_8UC4 Mat of RGBA bytes into an ARGB_8888 bitmap.
     */
    private static Bitmap toBitmap(Mat mat) {
        byte[] bytes = new byte[(int) mat.total() * 4];
        mat.get(0, 0, bytes);

        int[] pixels = new int[(int) mat.total()];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            pixels[i] = (bytes[j + 3] & 0xff) << 24 | (bytes[j] & 0xff) << 16
                    | (bytes[j + 1] & 0xff) << 8 | (bytes[j + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
    }
}

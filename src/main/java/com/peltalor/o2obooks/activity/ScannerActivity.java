package com.peltalor.o2obooks.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR capture screen that AddBookActivity hands to IntentIntegrator: zxing-android-embedded's
 * CaptureActivity as it is.
 */
public class ScannerActivity extends CaptureActivity {
}

/*
 * Runs a camera screen that photographs a book page, finds the page's four corners with OpenCV
 * helpers, lets the user drag those corners, then crops the page, scales it to an 18:25 shape,
 * compresses it to JPEG and uploads it with PageActionTask. Control starts in onCreate and
 * initialise, where a short timer calls setCameraMode. A capture ends in mPicture, which runs
 * DetectingTask in manual mode or DetectingAndCroppingTask in auto mode. The crop button then runs
 * CroppingTask or an upload. The tasks, touch handlers and timers share the bitmaps, the corner
 * fields and mDetectData. Each Timer posts its work to a Handler, so views are only changed on the
 * main thread.
 */
package com.peltalor.o2obooks.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.imageprocessing.models.CameraData;
import com.peltalor.imageprocessing.models.DetectData;
import com.peltalor.imageprocessing.utils.OpenCVHelper;
import com.peltalor.imageprocessing.views.CameraPreview;
import com.peltalor.imageprocessing.views.DrawView;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstSetting;
import com.peltalor.o2obooks.rest.PageActionTask;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.view.switchbutton.SwitchButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

import rx.subjects.PublishSubject;

/**
 * Serves as the touch listener for resultView, where the corners are dragged. Its
 * SurfaceHolder.Callback methods open and release an android.hardware.Camera only when the preview
 * holds no camera.
 */
public class AddPageActivity extends AppCompatActivity implements View.OnTouchListener,
        SurfaceHolder.Callback {

    int i = 0;

    /**
     * Tag for the log line written by the static OpenCV loader block.
     */
    static final String TAG =  AddPageActivity.class.getSimpleName();

    /**
     * Book identifiers from the launching intent. They go to the upload call and back to
     * ReadBookActivity.
     */
    private String BookCode;
    private String BookType;
    private String BookTitle;

    private SwitchButton cameraSwitch;
    private CameraPreview cameraPreview;
    private DrawView drawView;

    /**
     * True while the live preview is showing. The take button captures a picture when this is true
     * and returns to the preview when it is false.
     */
    boolean isCameraPreview = true;
    /**
     * Chooses the crop button's action. When true it crops with the dragged corners; when false it
     * uploads mBitmapUpload.
     */
    boolean isManualCrop = false;
    private boolean isCameraAuto = false;
    /**
     * Gates onTouch. Corner dragging only works while this is true.
     */
    boolean isTouchable = false;


    /**
     * Detection and the drag canvas run on the photo scaled by this factor. A 3000-pixel-wide
     * photo gives a 2250-pixel-wide canvas, and corner coordinates are in canvas pixels.
     */
    private double scalefactor = 0.75;
    /**
     * Fraction used by GetMaxMin to size each corner's touch zone, taken from both the quad's side
     * lengths and the canvas size.
     */
    private double TouchScale = 0.45;

    /**
     * Handle stroke width and circle radius. DetectingTask replaces these defaults with values
     * derived from the photo width.
     */
    float mLinewidth = 1;
    float mRadius = 10;


    private RelativeLayout blurPreview;
    private TextView switchText;
    private LinearLayout switchLayout;
    private ImageView resultView;
    private ImageView takeButton;
    private ImageView cropButton;
    private RelativeLayout buttonLayout;
    private ImageView layerView;
    private TextView overLayText;

    /**
     * Kept so that ClearMemoryUsed can tell whether a task is still running before it recycles
     * bitmaps.
     */
    private DetectingAndCroppingTask mDetectingAndCroppingTask = null;
    private DetectingTask mDetectingTask = null;
    private CroppingTask mCroppingTask = null;

    /**
     * mBitmapOriginal is the rotated capture that every task reads. mBitmapUpload is the last
     * result set by onResultPageAnimation, which a later crop-button press uploads.
     */
    private Bitmap mBitmapOriginal,mBitmapUpload ;

    /**
     * mBitmapCanvas is the drag canvas shown in resultView and drawn on through imageCanvas.
     * mBitmapDraw is an unmarked copy that is painted back under the handles on each redraw, so
     * old handles vanish.
     */
    Bitmap mBitmapDraw, mBitmapCanvas;
    Canvas imageCanvas;


    /**
     * Corner positions in canvas pixels. They are read from and written to point lists in the
     * order TL, BL, BR, TR.
     */
    float TLX, TLY, TRX, TRY, BLX, BLY, BRX, BRY;
    /**
     * Offset from the touch point to each corner, recorded at ACTION_DOWN. During a drag the
     * corner keeps this offset from the finger instead of jumping under it.
     */
    float rangeTLX, rangeTLY, rangeTRX, rangeTRY, rangeBLX, rangeBLY, rangeBRX, rangeBRY;
    /**
     * Touch-zone bounds for each corner. GetMaxMin recomputes them from the current corners before
     * every hit test.
     */
    float TLXmax, TLXmin, TLYmax, TLYmin, TRXmax, TRXmin, TRYmax, TRYmin;
    float BLXmax, BLXmin, BLYmax, BLYmin, BRXmax, BRXmin, BRYmax, BRYmin;
    /**
     * Size of mBitmapCanvas. It bounds corner clamping and sets the zone and zoom sizes.
     */
    float ImageWidth, ImageHeight;
    float distanceX1, distanceY1,distanceX2,distanceY2;
    float mLinewidthRadius, mZoomRadius;

    /**
     * Centre of the magnifier. It is set to the last corner moved in GetResultPoint.
     */
    float ZoomX, ZoomY;


    private List<Point> ContoursPoints = new ArrayList<Point>();
    /**
     * Holds the current corner list. ACTION_DOWN and the crop button read it, and ACTION_UP
     * replaces it.
     */
    private DetectData mDetectData = new DetectData();
    private List<Point> mPointRange = new ArrayList<>();

    byte[] startData,currentData;

    /**
     * Both ratios are height divided by width. Comparing them decides the button layout and
     * whether the result bitmap is scaled to the preview size.
     */
    private float ScreenRatio;
    private float PreviewRatio;

    private Handler handler = new Handler();
    private TimerTask prepareTask;
    private Timer mPrepare;

    private  Handler showWhiteHandler = new Handler();
    private TimerTask showWhiteTask;
    private Timer mShowWhite;

    private TimerTask invisibleCameraTask;
    private Timer invisibleCamera;

    private Timer enableButton;
    private TimerTask enableButtonTask;

    /**
     * Delays in milliseconds: 100 before the prepare step runs, and 1000 for the white flash and
     * for re-enabling the buttons.
     */
    private static long prepareTimerLong = 100;
    private static long showWhiteTimerLong = 1000;

    private boolean isTablet ;

    private Camera mCamera;
    private ProgressBar mProgressBar;
    public int PreviewWidth, PreviewHeight;
    /**
     * JPEG bytes that uploadImage sends. CroppingTask and DetectingAndCroppingTask set them before
     * any upload.
     */
    private byte[] mBitmapData;
    private boolean isFirstTime = true;
    private boolean isDetected = false;

    private long startTime;
    private Handler invisibleCameraHandler = new Handler();
    private Handler enableButtonHandler = new Handler();

    /**
     * Output aspect ratio, 18 wide by 25 high. It is set in onCreate and used to derive the output
     * height from the width.
     */
    int WidthRatio;
    int HeightRatio;

    static int nDetection = 20;
    private RelativeLayout mLoadingLayout;


    private PublishSubject<CameraData> subject;

    private float xt;
    private float x0, x1;
    private int projectedTouchX, projectedTouchY;

    private ImageView flashButton;
    /**
     * Flash code from settings or the flash button: "F" means on, "O" off and "A" auto.
     */
    private String FlashValue;
    /**
     * When true, OnClickTakeButton skips the autofocus step and captures at once.
     */
    private boolean isFocus = false;
    /**
     * Set only by onBackPressed. onPause stops the preview only when this is true.
     */
    private boolean isStopCamera = false;

    /**
     * Turns on the magnifier during corner drags.
     */
    boolean isZoom = true;

    private static DatabaseHandler mDataBase= new DatabaseHandler();

    static {
        if (!OpenCVLoader.initDebug()) {
            Log.v(TAG, "init OpenCV");
        }
    }

    /**
     * Marks focus as done whatever the success flag says, so the next capture skips autofocus.
     */
    Camera.AutoFocusCallback ClickFocus = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean data, Camera camera) {
            isFocus = true;
        }
    };

    /**
     * Captures once the autofocus cycle ends, even if focus failed. It then clears isCameraPreview
     * so the next take-button press restarts the preview.
     */
    Camera.AutoFocusCallback TakeFocus = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean data, Camera camera) {
            camera.takePicture(null, null, mPicture);
            isCameraPreview = false;
        }
    };

    /**
     * Receives the captured JPEG, rotates it upright and starts the detection task that fits the
     * current mode.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            onShowLoading();

            // Stops the preview before the slow decode, so the frame stays fixed behind the
            // loading indicator.
            cameraPreview.stop();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            mBitmapOriginal = BitmapFactory.decodeByteArray(data , 0, data.length, options);
            Matrix matrix = new Matrix();
            // The rotation angle depends on the device model. With a 90 or 270 turn, a 4000x3000
            // decode becomes a 3000x4000 portrait bitmap.
            if(Build.MODEL.equals("Nexus 5X")) {
                matrix.postRotate(270);
            }
            else{
                matrix.postRotate(90);
            }
            mBitmapOriginal = Bitmap.createBitmap(mBitmapOriginal, 0, 0,
                    mBitmapOriginal.getWidth(), mBitmapOriginal.getHeight(), matrix, true);
            cameraSwitch.setVisibility(View.GONE);
            cameraSwitch.setEnabled(false);
            switchText.setVisibility(View.GONE);

            // Auto mode detects and crops in one step. Manual mode only detects, so the user can
            // adjust the corners first.
            if (isCameraAuto) {
                mDetectingAndCroppingTask = new DetectingAndCroppingTask(mBitmapOriginal);
                mDetectingAndCroppingTask.execute((Void) null);
            } else {
                mDetectingTask = new DetectingTask(mBitmapOriginal);
                mDetectingTask.execute((Void) null);
            }
        }
    };


    /**
     * Passed to the upload as one of its callbacks. It only hides the loading indicator.
     */
    private Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            onHideLoading();
        }
    };

    /**
     * Hides the preview behind the blur layer and restarts the whole preview and prepare flow.
     */
    private Runnable mTakeAgain = new Runnable() {
        @Override
        public void run() {
            cameraPreview.setVisibility(View.GONE);
            blurPreview.setVisibility(View.VISIBLE);
            blurPreview.bringToFront();
            setCameraPreview();
        }
    };

    private Runnable mBacktoRead = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * Order matters here. The intent extras and ratios must be set before initialise, which
     * schedules the prepare timer. isTablet is read later by DetectingTask, after a capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addpage_activity);
        // Locks the screen to portrait, which matches the 90-degree rotation applied to captures.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Intent intent = getIntent();
        BookCode = intent.getStringExtra("BOOKCODE");
        BookType = intent.getStringExtra("BOOKTYPE");
        BookTitle=intent.getStringExtra("BOOKNAME");

        // 18:25 output shape. A cropped width of 1800 gives a height of 2500 before halving.
        WidthRatio = 18;
        HeightRatio = 25;

        getCameraSetting();
        initialise();

        isTablet = Utility.isTabletDevice(this);

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickTakeButton();
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network before either crop action, because both can lead to an
                // upload. When offline it shows an information dialog with an empty title.
                if(Utility.isNetworkConnected()){
                    OnClickCropButton();
                }
                else {
                    String mMessage ="";
                    if( Utility.isWifiOnly()){
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }
                    else{
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }
                    CustomDialog.InformationDialog(AddPageActivity.this, "", mMessage);
                }

            }
        });

        // The listener passes the current FlashValue field, and OnClickFlashButton moves it to the
        // next code.
        FlashValue = getFlashMode();

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickFlashButton(FlashValue);
            }
        });

    }

    /**
     * Sets isStopCamera so that onPause stops the preview, then opens the reader, recycles this
     * screen's bitmaps and finishes.
     */
    @Override
    public void onBackPressed() {

        isStopCamera = true;

        Intent intent = new Intent(AddPageActivity.this, ReadBookActivity.class);
        intent.putExtra("BOOKCODE", BookCode);
        intent.putExtra("BOOKTYPE", BookType);
        intent.putExtra("BOOKNAME",BookTitle);

        ActivityTransitionLauncher.with(AddPageActivity.this)
                .from(findViewById(R.id.blurLayout))
                .launch(intent);
        ClearMemoryUsed();
        finish();

    }

    /**
     * Always resets to manual mode. Each prepare cycle starts in manual mode until the switch is
     * turned on.
     */
    private void getCameraSetting(){
        isCameraAuto = false;
    }

    /**
     * Binds the views, registers this activity as resultView's touch listener, starts the prepare
     * timer and applies the stored flash mode. The camera setup itself waits for the timer.
     */
    private void initialise(){

        blurPreview = (RelativeLayout) findViewById(R.id.blurLayout);
        cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        drawView = (DrawView) findViewById(R.id.draw_layout);

        resultView = (ImageView) findViewById(R.id.imageViewResult);
        layerView = (ImageView) findViewById(R.id.whiteLayer);
        buttonLayout = (RelativeLayout) findViewById(R.id.layoutButton);
        takeButton = (ImageView) findViewById(R.id.Take_Button);
        cropButton = (ImageView) findViewById(R.id.Crop_Button);

        resultView.setVisibility(View.INVISIBLE);
        // resultView starts invisible and only receives drags once a result is shown and
        // isTouchable is set.
        resultView.setOnTouchListener(this);

        switchText = (TextView) findViewById(R.id.switchText);
        switchLayout = (LinearLayout) findViewById(R.id.layoutSwitch) ;
        switchLayout.setVisibility(View.GONE);

        cameraSwitch = (SwitchButton) findViewById(R.id.switchMode);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.LayoutProgressBar);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        flashButton = (ImageView) findViewById(R.id.Flash_Button);

        overLayText = (TextView) findViewById(R.id.text_overlay);

        startPrepare();

        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCameraMode(isChecked);
            }
        });

        // Tap-to-focus: the focus area is set when the finger lifts, at the lift position. The
        // listener always returns true, so the preview consumes every touch.
        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x0 = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_UP:

                        float x = motionEvent.getX();
                        float y = motionEvent.getY();

                        // Focus areas are set only when the camera supports FOCUS_MODE_AUTO.
                        List<String> FocusModes = cameraPreview.getCamera().getParameters().getSupportedFocusModes();
                        if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            SetFocusArea(x, y);
                        }
                        break;
                }
                return true;
            }
        });

        SetFlashMode(getFlashMode());

    }

    /**
     * Builds a 100-pixel square around the tap, maps it into the camera's focus coordinates and
     * shows it on drawView for one second.
     */
    public void SetFocusArea(float x, float y)
    {
         int Range = 50; // Range for Touch Rect
        Rect touchRect = new Rect(
                (int)(x - Range),
                (int)(y - Range),
                (int)(x + Range),
                (int)(y + Range));

        // Multiplies before dividing so integer division keeps precision. The preview spans -1000..1000:
        // with a width of 1080 and left = 490: 490 * 2000 / 1080 = 907, and 907 - 1000 = -93.
        Rect targetFocusRect = new Rect(
                touchRect.left * 2000/cameraPreview.getPreviewWidth() - 1000,
                touchRect.top * 2000/cameraPreview.getPreviewHeight() - 1000,
                touchRect.right * 2000/cameraPreview.getPreviewWidth() - 1000,
                touchRect.bottom * 2000/cameraPreview.getPreviewHeight() - 1000);

        // Requests focus on the mapped area, then draws the on-screen square in view pixels.
        cameraPreview.doTouchFocus(targetFocusRect);
        drawView.setHaveTouch(true, touchRect);
        drawView.invalidate();

        // Clears the indicator after 1000 ms by passing an empty rect with the flag off.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawView.setHaveTouch(false, new Rect(0, 0, 0, 0));
                drawView.invalidate();
            }
        }, 1000);

     }

    /**
     * Starts the preview, records its size and sizes resultView to match. When the screen is no
     * taller than the preview, it moves the buttons and the switch to the bottom.
     */
    private void SetCameraLayout(){

        cameraPreview.start();

        PreviewWidth = cameraPreview.getPreviewWidth();
        PreviewHeight = cameraPreview.getPreviewHeight();

        float ScreenHeight = Utility.getScreenHeight();
        float ScreenWidth = Utility.getScreenWidth();

        // Height over width for both. A 1080x1920 preview and a 1080x1920 screen both give 1.777,
        // so the ratios are equal and the bottom layout is used.
        PreviewRatio = (float) cameraPreview.getPreviewHeight() / cameraPreview.getPreviewWidth();
        ScreenRatio = ScreenHeight / ScreenWidth;

        android.widget.RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(PreviewWidth, PreviewHeight);

        resultView.setLayoutParams(layoutParams);

        if (ScreenRatio < PreviewRatio || ScreenRatio == PreviewRatio) {

            // Margins scale with screen height: at 1920 pixels, 0.005 gives 9 and 0.02 gives 38.
            int margin = (int) (0.005 * ScreenHeight);
            int sideMargin = (int) (0.02 * ScreenHeight);

            android.widget.RelativeLayout.LayoutParams buttonSizeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            buttonSizeParams.setMargins(margin, margin, sideMargin, sideMargin);
            buttonLayout.setLayoutParams(buttonSizeParams);
            // The rule is added to the params just set, so the margins and bottom alignment both
            // take effect.
            android.widget.RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonLayout.setLayoutParams(buttonParams);

            RelativeLayout.LayoutParams switchParams = (RelativeLayout.LayoutParams) switchLayout.getLayoutParams();
            // Places the switch row directly above the button row.
            switchParams.addRule(RelativeLayout.ABOVE, R.id.layoutButton);

            switchLayout.setLayoutParams(switchParams);
        }
    }

    /**
     * Hides and disables the capture controls, then schedules prepareTask after 100 ms on a fresh
     * Timer. The controls return when setCameraMode runs.
     */
    public void startPrepare(){
        blurPreview.setVisibility(View.VISIBLE);
        switchText.setVisibility(View.GONE);
        cameraSwitch.setVisibility(View.GONE);
        cameraSwitch.setEnabled(false);
        takeButton.setVisibility(View.GONE);
        takeButton.setEnabled(false);
        mPrepare = new Timer();
        initializeTimerTask();
        mPrepare.schedule(prepareTask, prepareTimerLong);
    }

    /**
     * The TimerTask runs on the Timer's own thread. It posts to the main-thread handler so the
     * views and camera are touched safely.
     */
    public void initializeTimerTask() {
        prepareTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        getCameraSetting();
                        // setCameraMode runs SetCameraLayout first, so PreviewWidth and
                        // PreviewHeight are set before the focus call below uses them.
                        setCameraMode(isCameraAuto);

                        List<String> FocusModes = cameraPreview.getCamera().getParameters().getSupportedFocusModes();
                        if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            // Focuses on the preview centre: a 1080x1920 preview gives the point
                            // (540, 960).
                            SetFocusArea(PreviewWidth/2, PreviewHeight/2);
                        }

                    }
                });
            }
        };
    }

    /**
     * Called by the prepare task and by the mode switch. It lays out the preview again, shows the
     * capture controls and sets the mode label.
     */
    private void setCameraMode(boolean Auto){

        SetCameraLayout();

        isCameraAuto = Auto;
        blurPreview.setVisibility(View.GONE);
        switchText.setVisibility(View.VISIBLE);
        switchText.setText(getResources().getString(R.string.label_auto));
        switchText.setTextColor(Color.GREEN);
        cameraSwitch.setVisibility(View.VISIBLE);
        cameraSwitch.setEnabled(true);
        cameraSwitch.setChecked(Auto);
        takeButton.setVisibility(View.VISIBLE);
        takeButton.setEnabled(true);

        if(Auto){
            // Auto mode creates a new subject on every selection.
            subject = PublishSubject.create();
            switchText.setText(getResources().getString(R.string.label_auto));
            switchText.setTextColor(Color.BLUE);
        }
        else{
            // Cancels the prepare timer, whose single task has already run when called from it.
            mPrepare.cancel();
            switchText.setText(getResources().getString(R.string.label_manual));
            switchText.setTextColor(Color.BLUE);
        }

    }

    private void onShowLoading(){
        mLoadingLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void onHideLoading(){
        mLoadingLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Disables both buttons, then frees the previous capture before a new one replaces it.
     */
    private void OnClickTakeButton(){

        SetDisableButton();

        if( mBitmapOriginal != null) {
            mBitmapOriginal.recycle();
            mBitmapOriginal = null;
        }

        // In preview state the press captures. In result state it returns to the live preview.
        if(isCameraPreview) {

            List<String> FocusModes = cameraPreview.getCamera().getParameters().getSupportedFocusModes();
            // Autofocus runs before the capture only when it is supported and no focus has
            // happened yet. Otherwise the picture is taken at once.
            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && !isFocus) {
                cameraPreview.getCamera().autoFocus(TakeFocus);
            }
            else{
                cameraPreview.getCamera().takePicture(null, null, mPicture);
                // Set here and in TakeFocus, so the next press goes to setCameraPreview.
                isCameraPreview = false;
            }

            // Hides the capture controls while the picture is processed. The tasks restore buttons
            // through SetEnableButton.
            takeButton.setVisibility(View.GONE);
            takeButton.setEnabled(false);
            cameraSwitch.setVisibility(View.GONE);
            cameraSwitch.setEnabled(false);
            switchText.setVisibility(View.GONE);

        }else{
            setCameraPreview();
        }
    }

    /**
     * The crop button alternates between two actions: crop with the dragged corners, then upload
     * the shown result.
     */
    private void OnClickCropButton(){

        SetDisableButton();

        if(isManualCrop) {

            mCroppingTask = new CroppingTask(mBitmapOriginal, mDetectData.getmPoint());
            mCroppingTask.execute((Void) null);
            // Flags are cleared at once, so dragging stops and the next press uploads.
            isManualCrop = false;
            isTouchable = false;

        }else{
            onShowLoading();
            uploadImage(mBitmapUpload);
            // After an upload the next press crops again.
            isManualCrop = true;
            // Auto mode makes no corner canvas, so there is nothing to drag.
            isTouchable = mBitmapCanvas != null;
        }
    }

    /**
     * Resets the flags to preview state and restarts the prepare flow. The flash and the button's
     * next state are re-read from the stored setting.
     */
    private void setCameraPreview() {

        isManualCrop = false;
        isCameraPreview = true;
        isCameraAuto = true;

        cameraPreview.start();

        cameraPreview.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.INVISIBLE);
        layerView.setVisibility(View.GONE);

        takeButton.setImageDrawable(getResources().getDrawable(R.drawable.capture_512));
        cropButton.setVisibility(View.GONE);
        cropButton.setEnabled(false);
        cameraSwitch.setVisibility(View.VISIBLE);
        cameraSwitch.setEnabled(true);
        switchText.setVisibility(View.VISIBLE);

        startPrepare();

        SetFlashMode(FlashValue = getFlashMode());
        overLayText.setVisibility(View.VISIBLE);

    }

    /**
     * Returns the first stored FLASH setting, or "O" (off) when none is stored.
     */
    private String getFlashMode(){

      List<MstSetting> FlashSetting  = mDataBase.getSetting("FLASH");
      if(FlashSetting.size() >  0){
          return FlashSetting.get(0).getSettingValue();
      }
      return "O";
    }

    /**
     * Shows the flash button only when the camera reports flash modes. It maps the code to a
     * camera flash mode and icon, then writes the parameters back.
     */
    private void SetFlashMode(String FlashType){

        int mFlash = 0;
        Camera.Parameters cameraParams = cameraPreview.getCamera().getParameters();

        List<String> FlashModes = cameraParams.getSupportedFlashModes();

        if (FlashModes != null ) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setEnabled(true);
        }
        else{
            flashButton.setVisibility(View.GONE);
            flashButton.setEnabled(false);
        }

        // Two-step mapping: "F" becomes 1 (on), "O" becomes 2 (off), "A" becomes 0 (auto), and any
        // other code becomes -1, which the second switch treats as auto.
        switch (FlashType){
            case "F" : mFlash = 1; break;
            case "O" : mFlash = 2; break;
            case "A" : mFlash = 0; break;
            default: mFlash = -1; break;

        }

        switch (mFlash){
            case 0 :
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_flash_auto_white_24dp));break;
            case 1 :
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                flashButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_flash_on_white_24dp));break;
            case 2 :
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_flash_off_white_24dp));break;
            default:
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_flash_auto_white_24dp));
                break;
        }
        // Parameters are a copy, so changes take effect only when written back here.
        cameraPreview.getCamera().setParameters(cameraParams);

    }

    /**
     * Cycles F to O to A to F. An unknown code leaves FlashValue unchanged, and SetFlashMode then
     * falls back to auto.
     */
    private void OnClickFlashButton(String FlashType){

        switch (FlashType){
            case "F" : FlashValue = "O"; break;
            case "O" : FlashValue = "A"; break;
            case "A" : FlashValue = "F"; break;
        }

        SetFlashMode(FlashValue);

    }

    /**
     * Switches the screen from capture to result mode. It stops the preview and hides the switch,
     * flash button and overlay text.
     */
    private void setCameraResult(){

        takeButton.setImageDrawable(getResources().getDrawable(R.drawable.capture_512));
        cameraPreview.stop();
        cameraSwitch.setVisibility(View.GONE);
        cameraSwitch.setEnabled(false);
        switchText.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        flashButton.setEnabled(false);

        overLayText.setVisibility(View.GONE);

    }
/**
 * Maps view coordinates to canvas pixels. With a 2250-pixel canvas in a 1080-pixel view the ratio
 * is 2.083, so a touch at x 540 becomes 1125. Down records offsets, move redraws with the
 * magnifier, and up saves the corners.
 */
@Override
public boolean onTouch(View view, MotionEvent motionEvent) {

    // When dragging is off, the event is still consumed, because the method returns true.
    if (isTouchable) {
        int actionType = motionEvent.getAction();

        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        double ratioX = (double) mBitmapCanvas.getWidth() / (double) resultView.getWidth();
        double ratioY = (double) mBitmapCanvas.getHeight() / (double) resultView.getHeight();



        switch (actionType) {
            case MotionEvent.ACTION_DOWN:

                projectedTouchX = (int) (x * ratioX);
                projectedTouchY = (int) (y * ratioY);

                onActionDown(mDetectData.getmPoint(), isZoom);

                break;

            case MotionEvent.ACTION_MOVE:

                projectedTouchX = (int) (x * ratioX);
                projectedTouchY = (int) (y * ratioY);

                onActionMove(isZoom);

                break;

            case MotionEvent.ACTION_UP:

                projectedTouchX = (int) (x * ratioX);
                projectedTouchY = (int) (y * ratioY);

                onActionUp();

                break;
        }
    }
        return true;
    }

    /**
     * Manual path: finds the corners in the background, then shows an annotated image and prepares
     * the drag canvas on the main thread.
     */
    private class DetectingTask extends AsyncTask<Void, Void, Void> {

        DetectData mDetectProccess = new DetectData();
        Bitmap mBitmapDetectProccess;

        DetectingTask(Bitmap mBitmap) {
            mBitmapDetectProccess = mBitmap;

            // Handle sizes come from the photo width. A 3000-pixel phone capture gives a 12-pixel
            // line and a 120-pixel radius; on a tablet it gives 7.5 and 75.
            if(isTablet){
                mLinewidth = (float) (0.0025 * mBitmapDetectProccess.getWidth());
                mRadius = (float) (0.025 * mBitmapDetectProccess.getWidth());
            }
            else {
                mLinewidth = (float) (0.004 * mBitmapDetectProccess.getWidth());
                mRadius = (float) (0.04 * mBitmapDetectProccess.getWidth());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

                    // Detect finds the corner points on the bitmap scaled by scalefactor.
                    // getImageCanvas then returns a DetectData whose bitmap is shown and whose
                    // points become mDetectData.
                    mDetectProccess = OpenCVHelper.Detect(mBitmapDetectProccess, scalefactor);

                    mDetectProccess = OpenCVHelper.getImageCanvas(mBitmapOriginal,
                                                        scalefactor,
                                                        mDetectProccess.getmPoint(),
                                                        isTablet,
                                                        mLinewidth,
                                                        mRadius);

            mDetectData = mDetectProccess;

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            onHideLoading();

            setCameraResult();

            resultView.setVisibility(View.VISIBLE);
            cropButton.setImageDrawable(getResources().getDrawable(R.drawable.crop_512));
            // Enables the first crop-button action, cropping with the corners, and turns on
            // dragging.
            isManualCrop = true;
            isTouchable = true;
            SetEnableButton();


            mBitmapDetectProccess = mDetectProccess.getmBitmap();
            resultView.setImageBitmap(mBitmapDetectProccess);

            Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.showcapture_anim);
            resultView.startAnimation(openAnimation);

            // Hides the live preview 600 ms later, after the result view's animation has started
            // over it.
            invisibleCamera = new Timer();
            timerInvisibleTask();
            invisibleCamera.schedule(invisibleCameraTask, 600);

            // The drag canvas uses the same scale as detection. GetResultPoint clamps the corners
            // to this canvas's size.
            mBitmapCanvas = Bitmap.createScaledBitmap(mBitmapOriginal, (int) (scalefactor * mBitmapOriginal.getWidth()), (int) (scalefactor * mBitmapOriginal.getHeight()), true);

            imageCanvas = new Canvas(mBitmapCanvas);

            // Mutable RGB_565 copy of the unmarked canvas, painted back before each redraw and
            // used as the magnifier's source.
            mBitmapDraw = mBitmapCanvas.copy(Bitmap.Config.RGB_565, true);

            ImageWidth = mBitmapCanvas.getWidth();
            ImageHeight = mBitmapCanvas.getHeight();

        }
    }

    /**
     * Auto path: detects and transforms in one background call. On the main thread it accepts or
     * rejects the corners, then encodes the page or offers a retake.
     */
    private class DetectingAndCroppingTask extends AsyncTask<Void, Void, Void> {

        DetectData mDetectProccess = new DetectData();
        Bitmap mBitmapProccess;

        DetectingAndCroppingTask(Bitmap mBitmap) {
            mBitmapProccess = mBitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            mDetectProccess = OpenCVHelper.DetectandTransform(mBitmapProccess, scalefactor);

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            setCameraResult();
            ContoursPoints = mDetectProccess.getmPoint();

            // isRightPoint checks the found corners against the capture height. When it fails, no
            // crop is shown and a dialog offers mTakeAgain.
            if (OpenCVHelper.isRightPoint(ContoursPoints, mBitmapProccess.getHeight())){

                mBitmapProccess = mDetectProccess.getmBitmap();

                int imageWidth = mBitmapProccess.getWidth();
                // Multiplies before dividing so integer division keeps precision. A width of 1800
                // gives 25*1800/18 = 2500, scaled to 900x1250.
                int imageHeight = (HeightRatio * imageWidth) / WidthRatio;

                mBitmapProccess = Bitmap.createScaledBitmap(mBitmapProccess,
                        imageWidth / 2,
                        imageHeight / 2,
                        true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mBitmapProccess.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                // Fills mBitmapData, which uploadImage sends when the save button is pressed
                // later.
                mBitmapData = bos.toByteArray();

                isDetected = true;

                // Runs the result step at once on the main thread rather than posting it.
                onAutoCropResult(mBitmapProccess).run();
            }
            else{
                isDetected = false;
                onHideLoading();
                CustomDialog.InformationWithAction(AddPageActivity.this,
                        getResources().getString(R.string.canot_detect_page),
                        mTakeAgain);
            }

        }
    }

    /**
     * Crops with the user's corners in the background. On the main thread it halves and reshapes
     * the result to 18:25, encodes it to JPEG and uploads it.
     */
    private class CroppingTask extends AsyncTask<Void, Void, Void> {

        DetectData mDetectProccess = new DetectData();
        Bitmap mBitmapProccess;
        List<Point> mPointsCropping;

        CroppingTask(Bitmap mBitmap, List<Point> mPoint) {
            mBitmapProccess = mBitmap;
            mPointsCropping = mPoint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading indicator here, because this task starts from a button press and
            // no other step has shown it.
            onShowLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Transform receives the scalefactor because the corners are in scaled-canvas pixels
            // while the bitmap is the full capture.
            mDetectProccess = OpenCVHelper.Transform(mBitmapProccess, mPointsCropping, scalefactor);

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            setCameraResult();

            mBitmapProccess = mDetectProccess.getmBitmap();

            ContoursPoints = mDetectProccess.getmPoint();

            int imageWidth = mBitmapProccess.getWidth();
            int imageHeight = (HeightRatio * imageWidth) / WidthRatio;

            mBitmapProccess = Bitmap.createScaledBitmap(mBitmapProccess,
                                                        imageWidth / 2,
                                                        imageHeight / 2,
                                                        true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mBitmapProccess.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            // mBitmapData must be set before uploadImage, which sends these bytes rather than the
            // bitmap argument.
            mBitmapData = bos.toByteArray();

            uploadImage(mBitmapProccess);

        }
    }

    /**
     * After an accepted auto crop, this flashes the white layer, turns the crop button into a save
     * button and schedules the cropped image to appear after showWhiteTimerLong.
     */
    private Runnable onAutoCropResult(final Bitmap mBitmapProccess) {

        Runnable aRunnable = new Runnable() {
            public void run() {

                onHideLoading();

                if( isDetected) {

                    layerView.setVisibility(View.VISIBLE);
                    Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.showimage_anim);
                    layerView.startAnimation(openAnimation);
                    layerView.bringToFront();

                    cropButton.setVisibility(View.VISIBLE);
                    cropButton.setEnabled(true);
                    cropButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_save_512));

                    mShowWhite = new Timer();
                    timerHideTask(mBitmapProccess);
                    mShowWhite.schedule(showWhiteTask, showWhiteTimerLong);
                }
                else{
                    cropButton.setVisibility(View.GONE);
                    cropButton.setEnabled(false);
                }

            }

        };
        return aRunnable;
    }

    /**
     * The task runs on the Timer thread, so it posts the visibility change to a main-thread
     * handler.
     */
    public void timerInvisibleTask() {
        invisibleCameraTask = new TimerTask() {
            public void run() {
                invisibleCameraHandler.post(new Runnable() {
                    public void run() {
                        cameraPreview.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Sends mBitmapData with the book identifiers and the callbacks. The bitmap argument is only
     * captured by the success and expired-auth callbacks.
     */
    private void uploadImage(Bitmap mBitmapProccess) {

        if(Utility.isNetworkConnected()) {
            PageActionTask.UploadPageImage(AddPageActivity.this,
                    BookCode,
                    BookType,
                    mBitmapData,
                    onUploadPageSuccess(mBitmapProccess),
                    mFinish,
                    mTakeAgain,
                    mBacktoRead,
                    onExpiredAuth(mBitmapProccess),
                    isCameraAuto);
        }
        else{
            // Offline: hides the loader and shows a dialog whose action returns to the reader.
            onHideLoading();
            String mMessage ="";
            if( Utility.isWifiOnly()){
                mMessage = getResources().getString(R.string.msg_conection_error);
            }
            else{
                mMessage = getResources().getString(R.string.msg_conection_error);
            }
            CustomDialog.InformationWithAction(AddPageActivity.this,
                                                mMessage,
                                                mBacktoRead);
        }
    }

    /**
     * In auto mode the cropped page was already shown before the upload, so only the buttons are
     * re-enabled after one second. Otherwise it flashes white and schedules the cropped page.
     */
    private Runnable onUploadPageSuccess(final Bitmap mBitmapProccess) {

        Runnable aRunnable = new Runnable() {
            public void run() {
                onHideLoading();

                if(isCameraAuto){
                    enableButton = new Timer();
                    timerEnableTask();
                    enableButton.schedule(enableButtonTask, showWhiteTimerLong);
                }else{
                    layerView.setVisibility(View.VISIBLE);
                    Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.showimage_anim);
                    layerView.startAnimation(openAnimation);
                    layerView.bringToFront();

                    mShowWhite = new Timer();
                    timerHideTask(mBitmapProccess);
                    mShowWhite.schedule(showWhiteTask, showWhiteTimerLong);
                }

            }
        };
        return aRunnable;
    }

    /**
     * Stores a TimerTask that posts onResultPageAnimation for the given bitmap to the main thread.
     * The caller schedules it.
     */
    public void timerHideTask(final Bitmap mBitmapProccess ) {
        showWhiteTask = new TimerTask() {
            public void run() {
                showWhiteHandler.post(new Runnable() {
                    public void run() {
                        onResultPageAnimation(mBitmapProccess).run();
                    }
                });
            }
        };
    }

    /**
     * Shows the cropped page in resultView, drawn as is or stretched to the preview size depending
     * on the ratio check. It keeps the page as mBitmapUpload and re-enables the buttons one second
     * later.
     */
    private Runnable onResultPageAnimation(final Bitmap mBitmapProccess) {

        Runnable aRunnable = new Runnable() {
            public void run() {

                cameraPreview.setVisibility(View.GONE);

                resultView.setVisibility(View.VISIBLE);

                // Uses the same test as SetCameraLayout. When the screen is taller than the
                // preview, the bitmap is stretched to PreviewWidth by PreviewHeight.
                if ((ScreenRatio < PreviewRatio) || ScreenRatio == PreviewRatio) {

                    resultView.setImageBitmap(mBitmapProccess);
                }
                else{
                    Bitmap mBitmapView =  Bitmap.createScaledBitmap(mBitmapProccess,
                            PreviewWidth,
                            PreviewHeight,
                            true);

                    resultView.setImageBitmap(mBitmapView);

                }

                resultView.setAlpha(255);

                Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_anim);
                layerView.startAnimation(openAnimation);
                layerView.bringToFront();
                // Kept so that a later crop-button press in upload mode sends this page.
                mBitmapUpload = mBitmapProccess;

                enableButton = new Timer();
                timerEnableTask();
                enableButton.schedule(enableButtonTask, showWhiteTimerLong);

            }
        };
        return aRunnable;
    }

    /**
     * Stores a TimerTask that, on the main thread, raises the take button and shows and enables
     * both buttons.
     */
    public void timerEnableTask() {
        enableButtonTask = new TimerTask() {
            public void run() {
                enableButtonHandler.post(new Runnable() {
                    public void run() {

                        takeButton.bringToFront();
                        SetEnableButton();

                    }
                });
            }
        };
    }

    /**
     * Retries the upload with the same bitmap. uploadImage again sends the current mBitmapData.
     */
    private Runnable onExpiredAuth(final Bitmap mBitmapProccess) {

        Runnable aRunnable = new Runnable() {
            public void run() {
                uploadImage(mBitmapProccess );
            }
        };
        return aRunnable;
    }

    private void ClearMemoryUsed() {
        // A detecting or cropping task still reads the bitmaps; they are left to the collector.
        if ((mDetectingTask != null && mDetectingTask.getStatus() != AsyncTask.Status.FINISHED)
                || (mDetectingAndCroppingTask != null && mDetectingAndCroppingTask.getStatus() != AsyncTask.Status.FINISHED)
                || (mCroppingTask != null && mCroppingTask.getStatus() != AsyncTask.Status.FINISHED)) {
            return;
        }
        // Once no task is running, empties the point lists and recycles all four bitmaps this
        // screen holds.
        if( ContoursPoints.size() > 0 ) {
            ContoursPoints.clear();
        }
        if( mPointRange.size() > 0 ) {
            mPointRange.clear();
        }
        if( mBitmapOriginal != null) {
            mBitmapOriginal.recycle();
            mBitmapOriginal = null;
        }
        if( mBitmapUpload != null) {
            mBitmapUpload.recycle();
            mBitmapUpload = null;
        }

        if( mBitmapCanvas != null) {
            mBitmapCanvas.recycle();
            mBitmapCanvas = null;
        }

        if( mBitmapDraw != null) {
            mBitmapDraw.recycle();
            mBitmapDraw = null;
        }
    }

    private void SetDisableButton(){
        takeButton.setEnabled(false);
        cropButton.setEnabled(false);
    }
    private void SetEnableButton(){
        takeButton.setVisibility(View.VISIBLE);
        cropButton.setVisibility(View.VISIBLE);
        takeButton.setEnabled(true);
        cropButton.setEnabled(true);

    }

    /**
     * Opens the default camera only when the preview has none. If the display cannot be attached,
     * the camera is released again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        if (cameraPreview.getCamera() == null) {
            mCamera = Camera.open();
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Clears the preview callback and stops the preview before releasing the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped here only on the back-press path, which also finishes the
        // activity.
        if( isStopCamera) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Starts the preview on every resume, including the first one after onCreate.
            cameraPreview.start();
    }

    /**
     * Loads the corners in list order TL, BL, BR, TR, rebuilds the touch zones and records the
     * finger-to-corner offset for each zone hit. With TLX at 100 and a touch at 110, rangeTLX is
     * -10, so moving the finger to 200 puts TLX at 190.
     */
    private void onActionDown(List<Point> ListPoints,boolean isZoom){

        TLX = (float) ListPoints.get(0).x;
        TLY = (float) ListPoints.get(0).y;
        BLX = (float) ListPoints.get(1).x;
        BLY = (float) ListPoints.get(1).y;
        BRX = (float) ListPoints.get(2).x;
        BRY = (float) ListPoints.get(2).y;
        TRX = (float) ListPoints.get(3).x;
        TRY = (float) ListPoints.get(3).y;


        GetMaxMin();
        // Zoom sizes are recomputed on each touch down from the current canvas width.
        if(isZoom){
            setZoomDimension();
        }

        // Zones can overlap. Every corner whose zone holds the touch records an offset and is
        // moved together with the others.
        if (projectedTouchX >= TLXmin
                && projectedTouchX <= TLXmax
                && projectedTouchY >= TLYmin
                && projectedTouchY <= TLYmax) {
            rangeTLX = TLX - projectedTouchX;
            rangeTLY = TLY - projectedTouchY;
        }

        if (projectedTouchX >= BLXmin
                && projectedTouchX <= BLXmax
                && projectedTouchY >= BLYmin
                && projectedTouchY <= BLYmax) {
            rangeBLX = BLX - projectedTouchX;
            rangeBLY = BLY - projectedTouchY;
        }

        if (projectedTouchX >= BRXmin
                && projectedTouchX <= BRXmax
                && projectedTouchY >= BRYmin
                && projectedTouchY <= BRYmax) {
            rangeBRX = BRX - projectedTouchX;
            rangeBRY = BRY - projectedTouchY;
        }

        if (projectedTouchX >= TRXmin
                && projectedTouchX <= TRXmax
                && projectedTouchY >= TRYmin
                && projectedTouchY <= TRYmax) {
            rangeTRX = TRX - projectedTouchX;
            rangeTRY = TRY - projectedTouchY;
        }

    }

    /**
     * Moves the touched corners, redraws the handles and adds the magnifier, then shows the
     * canvas. The same bitmap is set again so the view shows the new drawing.
     */
    private void onActionMove(boolean isZoom ){

        GetMaxMin();
        GetResultPoint();
        onDrawCanvas();
        if(isZoom)
            onZoomImage();

        resultView.setImageBitmap(mBitmapCanvas);
    }

    /**
     * Finishes a drag without the magnifier. It writes the corners back to mDetectData in TL, BL,
     * BR, TR order, so the next drag and CroppingTask use them.
     */
    private void onActionUp( ){

        GetMaxMin();
        GetResultPoint();
        onDrawCanvas();
        resultView.setImageBitmap(mBitmapCanvas);

        List<Point> mResultPoint = new ArrayList<>();
        mResultPoint.add(new Point(TLX, TLY));
        mResultPoint.add(new Point(BLX, BLY));
        mResultPoint.add(new Point(BRX, BRY));
        mResultPoint.add(new Point(TRX, TRY));

        mDetectData.setmPoint(mResultPoint);
    }

    /**
     * Builds each corner's zone. It reaches outward by TouchScale times the canvas size and inward
     * by TouchScale times the quad's side. With TLX 200, TRX 1200 and a width of 2250, distanceX1
     * is 450, TLXmin is -812.5 and TLXmax is 650.
     */
    private void GetMaxMin( ){

        distanceX1 = (float) (TouchScale * (TRX - TLX));
        distanceX2 = (float) (TouchScale * (BRX - BLX));
        distanceY1 = (float) (TouchScale * (BLY - TLY));
        distanceY2 = (float) (TouchScale * (BRY - TRY));
                                                              //Calculate Maximum TouchArea for Each Corner (TouchScale)
        TLXmin = (float) (TLX - (ImageWidth * TouchScale));
        TLXmax = TLX + distanceX1;
        TLYmin = (float) (TLY - (ImageHeight * TouchScale));
        TLYmax = TLY + distanceY1;

        BLXmin = (float) (BLX - (ImageWidth * TouchScale));
        BLXmax = BLX + distanceX2;
        BLYmin = BLY - distanceY1;
        BLYmax = (float) (BLY + (ImageHeight * TouchScale));

        BRXmin = BRX - distanceX2;
        BRXmax = (float) (BRX + (ImageWidth * TouchScale));
        BRYmin = BRY - distanceY2;
        BRYmax = (float) (BRY + (ImageHeight * TouchScale));

        TRXmin = TRX - distanceX1;
        TRXmax = (float) (TRX + (ImageWidth * TouchScale));
        TRYmin = (float) (TRY - (ImageHeight * TouchScale));
        TRYmax = TRY + distanceY2;
    }

    /**
     * Moves each corner whose zone holds the projected touch, keeping its recorded offset, then
     * clamps all corners into the canvas. When several match, the zoom centre follows the last one
     * in TL, BL, BR, TR order.
     */
    private void GetResultPoint( ){

            if (projectedTouchX >= TLXmin
                    && projectedTouchX <= TLXmax
                    && projectedTouchY >= TLYmin
                    && projectedTouchY <= TLYmax) {

                TLX = projectedTouchX + rangeTLX;
                TLY = projectedTouchY + rangeTLY;

                ZoomX =  projectedTouchX + rangeTLX;
                ZoomY =  projectedTouchY + rangeTLY;
            }

            if (projectedTouchX >= BLXmin
                    && projectedTouchX <= BLXmax
                    && projectedTouchY >= BLYmin
                    && projectedTouchY <= BLYmax) {

                BLX = projectedTouchX + rangeBLX;
                BLY = projectedTouchY + rangeBLY;

                ZoomX =  projectedTouchX + rangeBLX;
                ZoomY =  projectedTouchY + rangeBLY;
            }

            if (projectedTouchX >= BRXmin
                    && projectedTouchX <= BRXmax
                    && projectedTouchY >= BRYmin
                    && projectedTouchY <= BRYmax) {

                BRX = projectedTouchX + rangeBRX;
                BRY = projectedTouchY + rangeBRY;

                ZoomX =  projectedTouchX + rangeBRX;
                ZoomY =  projectedTouchY + rangeBRY;
            }

            if (projectedTouchX >= TRXmin
                    && projectedTouchX <= TRXmax
                    && projectedTouchY >= TRYmin
                    && projectedTouchY <= TRYmax) {

                TRX = projectedTouchX + rangeTRX;
                TRY= projectedTouchY + rangeTRY;

                ZoomX =  projectedTouchX + rangeTRX;
                ZoomY =  projectedTouchY + rangeTRY;
            }


        // Clamps each coordinate into the range 0 to the canvas size. A corner dragged to x -40 is
        // set to 0, and one dragged to 2300 on a 2250-wide canvas is set to 2250.
        if (TLX <= 0) {
            TLX = 0;
        }
        else if (TLX >= ImageWidth ) {
            TLX= ImageWidth ;
        }

        if (TLY <= 0) {
            TLY = 0;
        }
        else if (TLY >= ImageHeight) {
            TLY = ImageHeight;
        }

        if (BLX <= 0) {
            BLX = 0;
        }
        else if (BLX >= ImageWidth) {
            BLX = ImageWidth;
        }

        if (BLY <= 0) {
            BLY = 0;
        }
        else if (BLY >= ImageHeight) {
            BLY = ImageHeight;
        }

        if (BRX <= 0) {
            BRX = 0;
        }
        else if (BRX >= ImageWidth) {
            BRX = ImageWidth;
        }

        if (BRY <= 0) {
            BRY = 0;
        }
        else if (BRY >= ImageHeight) {
            BRY = ImageHeight;
        }

        if (TRX <= 0) {
            TRX = 0;
        }
        else if (TRX >= ImageWidth) {
            TRX = ImageWidth;
        }

        if (TRY <= 0) {
            TRY = 0;
        }
        else if (TRY >= ImageHeight) {
            TRY = ImageHeight;
        }

    }

    /**
     * Created once and reconfigured on every redraw.
     */
    Paint paintCircle = new Paint();
    Paint paintTransCircle = new Paint();
    Paint paintLine = new Paint();


    /**
     * Clears the canvas and paints the unmarked copy back, then draws the four handles and the
     * four edges joining TL-TR, BL-TL, BR-BL and TR-BR.
     */
    private void onDrawCanvas( ){

        // CLEAR mode wipes every pixel, so nothing from the previous frame remains under the new
        // drawing.
        imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        imageCanvas.drawBitmap(mBitmapDraw, 0, 0, null);

        paintCircle.setColor(Color.rgb(124, 162, 241));
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeWidth(mLinewidth);

        paintTransCircle.setColor(Color.rgb(241, 141, 71));

        paintTransCircle.setStrokeWidth(mLinewidth);

        paintLine.setColor(Color.rgb(124, 162, 241));
        // Alpha is set after the colour, because setColor also sets alpha. Without a set style
        // this paint fills a translucent disc over each handle.
        paintLine.setAlpha(100);
        paintLine.setStrokeWidth(mLinewidth);

        imageCanvas.drawCircle(TLX, TLY, mRadius, paintCircle);
        imageCanvas.drawCircle(BLX, BLY, mRadius, paintCircle);
        imageCanvas.drawCircle(BRX, BRY, mRadius, paintCircle);
        imageCanvas.drawCircle(TRX, TRY, mRadius, paintCircle);

        imageCanvas.drawCircle(TLX, TLY, mRadius, paintLine);
        imageCanvas.drawCircle(BLX, BLY, mRadius, paintLine);
        imageCanvas.drawCircle(BRX, BRY, mRadius, paintLine);
        imageCanvas.drawCircle(TRX, TRY, mRadius, paintLine);

        imageCanvas.drawLine(TLX, TLY, TRX, TRY, paintTransCircle);
        imageCanvas.drawLine(BLX, BLY, TLX, TLY, paintTransCircle);
        imageCanvas.drawLine(BRX, BRY, BLX, BLY, paintTransCircle);
        imageCanvas.drawLine(TRX, TRY, BRX, BRY, paintTransCircle);

    }

   /**
    * Sizes the magnifier from the canvas width. A 2250-pixel phone canvas gives a 13.5-pixel ring
    * and a 180-pixel radius; a tablet gives 9 and 135.
    */
   private void setZoomDimension(){
       if(isTablet){
           mLinewidthRadius = (float) (0.004 * ImageWidth);
           mZoomRadius = (float) (0.06 * ImageWidth);
       }
       else {
           mLinewidthRadius = (float) (0.006 * ImageWidth);
           mZoomRadius = (float) (0.08 * ImageWidth);
       }
   }
    /**
     * Draws a circle filled with the unmarked image at 2x zoom, centred on the dragged corner, and
     * adds a crosshair and a ring.
     */
    private  void onZoomImage(){

        Matrix matrixScale;
        Paint paintZoom = new Paint();
        Paint paintZoomImage = new Paint();

        BitmapShader mShader = new BitmapShader(mBitmapDraw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paintZoomImage.setShader(mShader);

        matrixScale = new Matrix();
        matrixScale.reset();
        // Scaling about (ZoomX, ZoomY) keeps that point fixed, so the centre of the circle shows
        // the pixel under the corner, enlarged.
        matrixScale.postScale(2, 2, ZoomX, ZoomY);

        paintZoomImage.getShader().setLocalMatrix(matrixScale);
        imageCanvas.drawCircle(ZoomX, ZoomY, mZoomRadius, paintZoomImage);

        paintZoom.setColor(Color.rgb(124, 162, 241));
        paintZoom.setStyle(Paint.Style.STROKE);
        paintZoom.setStrokeWidth(mLinewidthRadius);

        // Crosshair arms reach width/75 on each side, using integer division. A 2250-pixel canvas
        // gives 30 pixels.
        imageCanvas.drawLine(ZoomX - mBitmapCanvas.getWidth()/75, ZoomY, ZoomX + mBitmapCanvas.getWidth()/75, ZoomY, paintZoom);
        imageCanvas.drawLine(ZoomX, ZoomY - mBitmapCanvas.getWidth()/75, ZoomX, ZoomY + mBitmapCanvas.getWidth()/75, paintZoom);

        imageCanvas.drawCircle(ZoomX, ZoomY, mZoomRadius, paintZoom);

    }
}

/*
 * Lets the user mark up one stored book page and upload the result. onCreate decodes the page
 * bitmap, scales it to an 18:25 frame that fits the screen, and lays a DrawView over it; photos
 * from the camera or gallery are added beside it as ClipArt children of the same draw area. Tool
 * buttons set a group of mode flags plus mColor, mPenSize and mAlpha, and DrawView's touch
 * handlers read those flags to record stroke Paths with per-path style maps, or to place and drag
 * texts kept in three parallel lists. Save merges the draw area's drawing cache over a copy of the
 * page, encodes JPEG bytes and hands them to PageActionTask. Success returns to ReadBookActivity
 * through onBackPressed, which also clears all stroke and text state.
 */
package com.peltalor.o2obooks.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.rest.PageActionTask;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.ClipArt;
import com.peltalor.o2obooks.view.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditPageActivity extends AppCompatActivity {
    
    private Toolbar mToolbar;
    
    // Object
    private ImageView mImageEdit;
    /**
     * Holds draw order and undo order. Each Path added here must also have entries in colorsMap,
     * SizeMap, AlphaMap and EraseMap, because onDraw unboxes those values without a null check.
     */
    private ArrayList<Path> paths = new ArrayList<>();
    /**
     * Stroke colour for each Path, keyed by the Path object itself; written at touch start and
     * again at touch up.
     */
    private Map<Path, Integer> colorsMap = new HashMap<>();
    /**
     * Stroke width in pixels for each Path, copied from mPenSize, which each tool derives from the
     * page bitmap height.
     */
    private Map<Path, Integer> SizeMap = new HashMap<>();
    /**
     * Paint alpha (0 to 255) for each Path; onDraw applies it after the colour, so it replaces the
     * colour's own alpha.
     */
    private Map<Path, Integer> AlphaMap = new HashMap<>();
    /**
     * "erase" marks a Path drawn with PenErase, which paints the page bitmap back through a
     * shader; any other value, here "no", draws it with Pen in its stored colour.
     */
    private Map<Path, String> EraseMap = new HashMap<>();
    /**
     * TextImage, Xposition and Yposition are parallel lists: entry i of each is one text and the
     * centre point it is drawn at. Every insert or removal must use the same index in all three,
     * because onDraw reads Xposition and Yposition at each TextImage index.
     */
    ArrayList<String> TextImage = new ArrayList<>();
    ArrayList<Integer> Xposition = new ArrayList<>();
    ArrayList<Integer> Yposition = new ArrayList<>();
    /**
     * Text last confirmed in the dialog; TextInput below is only scratch space for onDraw's loop.
     */
    private String InputText;
    private String TextInput;
    
    // Page Data
    private String mHashPage, mPageNumber;
    /**
     * mDrawArea holds the DrawView and any ClipArt views, and its drawing cache is what a save
     * merges onto the page. TextActionLayout is the edit/delete menu shown after a long press on a
     * text.
     */
    private RelativeLayout mDrawArea, TextActionLayout;
    
    // Layout Button
    private ImageView btnCamera, btnGallery, btnSave;
    
    /**
     * Each tool button sets exactly one of isPen, isText, isErase, isHighlight, isCorrection and
     * isUndo, and clears the others. refreshbutton and the touch handlers test them in a fixed
     * order, so the first true flag decides. isTouchText means a text is being placed or dragged.
     * The three isShow flags only decide whether hiding a popup plays the fade-out.
     */
    private boolean isShowColorHighLight = false, isShowColorPen = false, isShowOptionErase = false,
                    isCorrection = false,
                    isPen = false, isText = false, isImage = false, isErase = false, isHighlight = false,
                    isUndo = false,
                    isTouchText = false, isTouchImage = false;
    
    /**
     * Taken from the launching intent and sent back to ReadBookActivity on leaving; BookCode and
     * BookType also go into the upload.
     */
    private String BookCode, BookType, BookTitle;
    
    /**
     * Tool buttons; their matching icons in the next row are swapped between "_in" and "_out"
     * drawables by refreshbutton.
     */
    private Button btnPen, btnErase, btnHighlight, btnText, btnUndo;
    
    private ImageView ImageHighlight, ImagePen, ImageErase, ImageText, ImageUndo;
    /**
     * Colour swatches inside the highlight and pen popups; they are enabled only while their popup
     * is showing.
     */
    private ImageView btnStabilo1, btnStabilo2, btnStabilo3, btnStabilo4;
    private ImageView btnPen1, btnPen2, btnPen3, btnPen4, btnPen5, btnPen6;
    
    /**
     * The two choices in the erase popup: plain eraser and white correction.
     */
    private ImageView BtnEraseEdit, BtnCorrection;
    /**
     * PenColor is the code of the chosen pen swatch: btnPen1 sets "1" and btnPen2 to btnPen6 set
     * "3" to "7". HighLightColor uses "1" to "4" for the four highlighter swatches. EraseType "1"
     * means eraser, any other value means correction.
     */
    private String PenColor = "1", HighLightColor = "3", EraseType = "1";
    /**
     * mWidthPoint and mHeighPoint are how many 8dp margins onCreate takes off the screen width and
     * height before fitting the page.
     */
    private int mPenSize, mAlpha, mColor, mWidthPoint, mHeighPoint;
    
    /**
     * Popups for pen colours, highlight colours and erase type, hidden with INVISIBLE and shown
     * with a fade-in.
     */
    private RelativeLayout ColorPenLayout, ColorHighLightLayout, OptionEraseLayout;
    
    /**
     * Pen draws coloured strokes and PenText draws texts. PenErase fills strokes with the page
     * bitmap through a BitmapShader, so an erase stroke shows the unmarked page where it passes.
     */
    private Paint Pen = new Paint(), PenText = new Paint(), PenErase = new Paint();
    
    /**
     * Both are created without a bitmap in DrawView's constructor; what is seen on screen comes
     * from onDraw replaying paths and texts on every invalidate.
     */
    private Canvas mCanvas, TextCanvas;
    /**
     * textIndex is the index of the text being added or moved, and is -1 before any text exists. count is
     * the next id given to an inserted ClipArt.
     */
    private int textIndex = -1, count = 0;
    
    /**
     * Page aspect ratio, 18 wide by 25 tall, used in onCreate to fit the page and in a save to
     * recompute the output height.
     */
    int WidthRatio, HeightRatio;
    /**
     * mPath is the stroke currently being drawn and is replaced on every drawing ACTION_DOWN;
     * TextPath only collects style entries for texts and is never put in paths.
     */
    private Path mPath, TextPath;
    private float mTextSize;
    /**
     * Page scaled to the on-screen size. It is the displayed image, the source of the eraser
     * shader and the base that a save draws onto.
     */
    private Bitmap mBitmapEdit;
    private DrawView mDrawView;
    /**
     * Rebuilt from mBitmapEdit each time the eraser is chosen; onDraw sets this one shader on
     * PenErase for every erase stroke.
     */
    private BitmapShader shader;
    /**
     * Pixel size of the displayed page, given to both mImageEdit and mDrawArea so that strokes,
     * shader and page line up.
     */
    int imageWidth, imageHeight;
    // Color Pen
    int ColorPen1 = Color.rgb(81, 38, 20), ColorPen2 = Color.rgb(225, 0, 65), ColorPen3 = Color.rgb(44, 54, 158),
                    ColorPen4 = Color.rgb(175, 0, 184), ColorPen5 = Color.rgb(0, 164, 135),
                    ColorPen6 = Color.rgb(255, 130, 25);
    
    // Color Stabilo
    int ColorStabilo1 = Color.rgb(94, 205, 83), ColorStabilo2 = Color.rgb(255, 196, 40), ColorStabilo3 = Color.rgb
                    (255, 0, 151),
                    ColorStabilo4 = Color.rgb(0, 195, 246);
    
    // Start & End Long Press On Text
    private long StartTime;
    /**
     * Synthetic touch events sent to mDrawArea so that DrawView places a new text or redraws after
     * a text change.
     */
    private MotionEvent eventtouch;
    
    private GalleryImageTask mGalleryTask = null;
    
    /**
     * Request code matched in onRequestPermissionsResult; RESULT_LOAD_IMAGE and
     * REQUEST_IMAGE_CAPTURE tell the two picker results apart in onActivityResult.
     */
    private final int PERMISSIONS_REQUEST_ATTACHCAMERA = 302;
    private static int RESULT_LOAD_IMAGE = 1;
    private static int REQUEST_IMAGE_CAPTURE = 2;
    private Uri pickedImage;
    /**
     * JPEG bytes of the last save; uploadImage sends these, so a retry through mExpiredAuth
     * resends the same image.
     */
    private byte[] mBitmapData;
    /**
     * Set when the camera is launched; onActivityResult builds the photo Uri from it again, so it
     * has to stay unchanged until the result arrives.
     */
    private String photoFileName;
    
    /**
     * Success callback given to PageActionTask: shows a toast and leaves through onBackPressed,
     * which also clears the edit state.
     */
    Runnable mBacktoRead = new Runnable() {
        @Override
        public void run() {
            String message = getResources().getString(R.string.msg_upload_edit_success);
            Toast.makeText(EditPageActivity.this, message, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    };
    
    /**
     * Passed as the last callback of UploadPageEdit; running it calls uploadImage again with the
     * unchanged mBitmapData.
     */
    Runnable mExpiredAuth = new Runnable() {
        @Override
        public void run() {
            uploadImage();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editpage_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        
        Intent intent = this.getIntent();
        BookCode = intent.getStringExtra("BOOKCODE");
        BookType = intent.getStringExtra("BOOKTYPE");
        mHashPage = intent.getStringExtra("PAGEHASH_KEY");
        mPageNumber = intent.getStringExtra("PAGENUMBER_KEY");
        BookTitle = intent.getStringExtra("BOOKNAME");
        
        // Decodes the stored page image for this book and page hash; everything below scales this
        // bitmap.
        mBitmapEdit = Utility.mDecodeOneFile(BookCode, mHashPage);
        
        WidthRatio = 18;
        HeightRatio = 25;
        
        // Tablets keep wider margins (5 and 8 units of 8dp against 2 and 5) and use a slightly
        // larger text size (screen height / 48 against / 50).
        if (Utility.isTabletDevice(this)) {
            mWidthPoint = 5;
            mHeighPoint = 8;
            mTextSize = Utility.getScreenHeight() / 48; // Text Size
        }
        else {
            mWidthPoint = 2;
            mHeighPoint = 5;
            mTextSize = Utility.getScreenHeight() / 50; // Text Size
        }
        
        // Space left for the page: the screen width minus mWidthPoint margins, and the height
        // minus mHeighPoint margins and another 56dp.
        int mActualSizeWidth = Utility.getScreenWidth() - (mWidthPoint * Utility.dpToPx(8));
        int mActualSizeHeight = Utility.getScreenHeight() - ((mHeighPoint * Utility.dpToPx(8)) + Utility.dpToPx(56));
        
        // mHeightNeed is the height an 18:25 page would need at the full available width. For
        // example, on a 1080 x 1920 phone where dpToPx(8) gives 24: width 1080 - 48 = 1032, height
        // 1920 - (120 + 168) = 1632, mParam 1032 / 18 = 57, mHeightNeed 57 * 25 = 1425.
        int mParam = mActualSizeWidth / WidthRatio;
        int mHeightNeed = mParam * HeightRatio;
        
        // In the example 1632 > 1425, so the page takes the full width: 1032 x (25 * 1032 / 18) =
        // 1032 x 1433. Otherwise the height is the limit and the width follows from it.
        if (mActualSizeHeight > mHeightNeed) {
            imageWidth = mActualSizeWidth;
            imageHeight = ((HeightRatio * imageWidth) / WidthRatio);
        }
        else {
            imageHeight = mActualSizeHeight;
            imageWidth = ((WidthRatio * imageHeight) / HeightRatio);
        }
        
        // Scaled to exactly the view size. The eraser shader and the save both place this bitmap
        // at 0,0, so this is what keeps them aligned with the touch coordinates.
        mBitmapEdit = Bitmap.createScaledBitmap(mBitmapEdit, imageWidth, imageHeight, true);
        
        // initialize uses mBitmapEdit, imageWidth and imageHeight, so it has to run after the
        // sizing above.
        initToolbar();
        initialize();
    }
    
    @Override
    public void onBackPressed() {
        // Instead of simply finishing, it opens ReadBookActivity with a transition from the page
        // image. The toolbar's up arrow and a successful upload both end up here.
        Intent mBack = new Intent(this, ReadBookActivity.class);
        mBack.putExtra("BOOKCODE", BookCode);
        mBack.putExtra("BOOKTYPE", BookType);
        mBack.putExtra("BOOKNAME", BookTitle);
        ActivityTransitionLauncher.with(this).from(findViewById(R.id.pageEditImage)).launch(mBack);
        // Runs after the launch and empties the stroke and text collections.
        ClearMemoryUsed();
    }
    
    // Initialize Toolbar
    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.editpage_toolbar);
        setSupportActionBar(mToolbar);
        // Blank title, with the up arrow routed to onBackPressed.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    
    // Initialize Object
    private void initialize() {
        mImageEdit = (ImageView) findViewById(R.id.pageEditImage);
        mImageEdit.setImageBitmap(mBitmapEdit);
        // The page image and the draw area get the same size, so DrawView coordinates are page
        // pixel coordinates.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        mImageEdit.setLayoutParams(layoutParams);
        
        mDrawArea = (RelativeLayout) findViewById(R.id.frameImageDraw);
        RelativeLayout.LayoutParams layoutDrawParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        mDrawArea.setLayoutParams(layoutDrawParams);
        // DrawView goes in first; ClipArt views added later sit above it. The drawing cache is
        // switched on so that a save can read the whole area as one bitmap.
        mDrawView = new DrawView(this);
        mDrawArea.addView(mDrawView);
        mDrawArea.setDrawingCacheEnabled(true);
        
        ImageHighlight = ((ImageView) findViewById(R.id.ImageHighlight));
        ImagePen = ((ImageView) findViewById(R.id.ImagePen));
        ImageErase = ((ImageView) findViewById(R.id.ImageErase));
        ImageText = ((ImageView) findViewById(R.id.ImageText));
        ImageUndo = ((ImageView) findViewById(R.id.ImageUndo));
        btnPen = ((Button) findViewById(R.id.BtnPen));
        btnText = ((Button) findViewById(R.id.BtnText));
        btnErase = ((Button) findViewById(R.id.BtnErase));
        btnHighlight = ((Button) findViewById(R.id.BtnHigthligh));
        btnUndo = ((Button) findViewById(R.id.BtnUndo));
        ColorHighLightLayout = ((RelativeLayout) findViewById(R.id.LayColorHighLight));
        ColorPenLayout = ((RelativeLayout) findViewById(R.id.LayColorPen));
        btnStabilo1 = ((ImageView) findViewById(R.id.BtnStabilo1));
        btnStabilo2 = ((ImageView) findViewById(R.id.BtnStabilo2));
        btnStabilo3 = ((ImageView) findViewById(R.id.BtnStabilo3));
        btnStabilo4 = ((ImageView) findViewById(R.id.BtnStabilo4));
        btnPen1 = ((ImageView) findViewById(R.id.Btn1));
        btnPen2 = ((ImageView) findViewById(R.id.Btn3));
        btnPen3 = ((ImageView) findViewById(R.id.Btn4));
        btnPen4 = ((ImageView) findViewById(R.id.Btn5));
        btnPen5 = ((ImageView) findViewById(R.id.Btn6));
        btnPen6 = ((ImageView) findViewById(R.id.Btn7));
        OptionEraseLayout = ((RelativeLayout) findViewById(R.id.LayOptionErase));
        BtnEraseEdit = ((ImageView) findViewById(R.id.BtnEraseEdit));
        BtnCorrection = ((ImageView) findViewById(R.id.BtnCorrection));
        TextActionLayout = (RelativeLayout) findViewById(R.id.LayoutActionText);
        
        // Layout Button
        btnCamera = (ImageView) findViewById(R.id.button_camera);
        btnGallery = (ImageView) findViewById(R.id.button_gallery);
        btnSave = (ImageView) findViewById(R.id.button_save);
        
        // Add Picture Camera
        btnCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonCamera();
            }
        });
        
        // Add Picture Gallery
        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonGallery();
            }
        });
        
        // Save Image Draw to Server
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonSave();
            }
        });
        
        // Starts with every popup hidden and the icons drawn for the initial state, where no tool
        // is active.
        HideHighlightColor();
        HidePenColor();
        HideOptionErase();
        refreshbutton();
        
        btnPen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisableAll();
                Pen.reset();
                isPen = true;
                isText = false;
                isImage = false;
                isErase = false;
                isHighlight = false;
                isUndo = false;
                isCorrection = false;
                // Integer width: a 1433 px tall page gives 1433 / 500 = 2 px. A page under 500 px
                // tall gives 0, which Paint draws as a hairline.
                mPenSize = (mBitmapEdit.getHeight() / 500);
                mAlpha = 255;
                // Turns the stored pen code back into a colour ("1" and "3" to "7"); any other
                // code keeps the previous mColor.
                if (PenColor.contentEquals("1")) {
                    mColor = ColorPen1;
                }
                else if (PenColor.contentEquals("3")) {
                    mColor = ColorPen2;
                }
                else if (PenColor.contentEquals("4")) {
                    mColor = ColorPen3;
                }
                else if (PenColor.contentEquals("5")) {
                    mColor = ColorPen4;
                }
                else if (PenColor.contentEquals("6")) {
                    mColor = ColorPen5;
                }
                else if (PenColor.contentEquals("7")) {
                    mColor = ColorPen6;
                }
                HideOptionErase();
                ShowPenColor();
                refreshbutton();
            }
        });
        
        btnText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisableAll();
                // Stays disabled until one of the dialog's buttons is pressed, so a second text
                // cannot be started while one is pending.
                btnText.setEnabled(false);
                isPen = false;
                isText = true;
                isImage = false;
                isErase = false;
                isHighlight = false;
                isUndo = false;
                isCorrection = false;
                // Stored on TextPath only; onDraw paints texts with PenText, which is set to black
                // on its own.
                mColor = Color.BLACK;
                HideHighlightColor();
                HidePenColor();
                HideOptionErase();
                refreshbutton();
                isTouchText = true;
                TextPopUp(-1);
                // The dialog does not block, so textIndex advances as soon as it is shown, reserving slot
                // textIndex for the new text. Cancel or empty input steps it back.
                textIndex = (textIndex + 1);
            }
        });
        
        btnErase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisableAll();
                Pen.reset();
                // EraseType "1" paints the page back through the shader. Anything else is
                // correction, a white stroke drawn with Pen and marked "no" in EraseMap.
                if (EraseType.contentEquals("1")) {
                    isErase = true;
                    isCorrection = false;
                    shader = new BitmapShader(mBitmapEdit, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    PenErase.setShader(shader);
                }
                else {
                    isErase = false;
                    isCorrection = true;
                    mColor = Color.WHITE;
                }
                isPen = false;
                isText = false;
                isImage = false;
                isHighlight = false;
                isUndo = false;
                // Erase and correction width: 1433 / 50 = 28 px for the example page.
                mPenSize = (mBitmapEdit.getHeight() / 50);
                mAlpha = 255;
                HideHighlightColor();
                HidePenColor();
                ShowOptionErase();
                refreshbutton();
            }
        });
        
        btnHighlight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisableAll();
                Pen.reset();
                isPen = false;
                isText = false;
                isImage = false;
                isErase = false;
                isHighlight = true;
                isUndo = false;
                isCorrection = false;
                // The highlighter is thick (1433 / 30 = 47 px) and uses alpha 80 of 255, so the
                // page shows through the colour.
                mPenSize = (mBitmapEdit.getHeight() / 30);
                mAlpha = 80;
                // Uses the stored highlight code; an unknown code keeps the previous mColor.
                if (HighLightColor.contentEquals("1")) {
                    mColor = ColorStabilo1;
                }
                else if (HighLightColor.contentEquals("2")) {
                    mColor = ColorStabilo2;
                }
                else if (HighLightColor.contentEquals("3")) {
                    mColor = ColorStabilo3;
                }
                else if (HighLightColor.contentEquals("4")) {
                    mColor = ColorStabilo4;
                }
                HideOptionErase();
                ShowHighlightColor();
                refreshbutton();
            }
        });
        
        btnUndo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisableAll();
                // Each click drops the newest stroke from the draw list; its map entries are left,
                // and onDraw only walks paths. Texts are not in paths and are not affected.
                if (paths.size() > 0) {
                    paths.remove(paths.size() - 1);
                    mDrawView.invalidate();
                }
                isPen = false;
                isText = false;
                isErase = false;
                isHighlight = false;
                isUndo = true;
                isCorrection = false;
                isImage = false;
                HideHighlightColor();
                HidePenColor();
                HideOptionErase();
                refreshbutton();
            }
        });
    }
    
    // Button Menu Camera(Chooser Camera) Clicked
    private void onClickButtonCamera() {
        // Check Camera Permission
        if ((ContextCompat.checkSelfPermission(EditPageActivity.this, Manifest.permission.CAMERA)) != PackageManager
                .PERMISSION_GRANTED) {
            // Permission is asked first; on grant, onRequestPermissionsResult starts the same
            // camera launch as the else branch.
            ActivityCompat.requestPermissions(EditPageActivity.this, new String[]{Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_ATTACHCAMERA);
        }
        else {
            // Open default camera
            DisableAll();
            // A timestamped file name, using a 12-hour "hh", is given to the camera as
            // EXTRA_OUTPUT and stored for onActivityResult.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
            photoFileName = timeStamp + ".jpg";
            Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, ClassImage.getPhotoFileCamera(photoFileName));
            startActivityForResult(intentCamera, REQUEST_IMAGE_CAPTURE);
        }
    }
    
    //Button Menu Gallery(Select Photo in Galerry) Clicked
    private void onClickButtonGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        DisableAll();
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Start the Intent
        startActivityForResult(Intent.createChooser(galleryIntent, getResources().getString(R.string
                        .label_select_image)), RESULT_LOAD_IMAGE);
    }
    
    // Button Save Clicked
    private void onClickButtonSave() {
        // make clickable item is false
        for (int i = 0; i < mDrawArea.getChildCount(); i++) {
            if (mDrawArea.getChildAt(i) instanceof ClipArt) {
                ((ClipArt) mDrawArea.getChildAt(i)).disableAll();
            }
        }
        // get bitmap from draw area
        Bitmap mBitmapProccess = mDrawArea.getDrawingCache();
        // A mutable ARGB_8888 copy is needed to draw on. The cache, which holds strokes, texts and
        // ClipArts, goes on top at 0,0, where it matches the page pixels.
        Bitmap BitmapDraw = mBitmapEdit.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(BitmapDraw).drawBitmap(mBitmapProccess, 0, 0, null);
        
        // Resize Image Proses Upload
        int imageWidth = BitmapDraw.getWidth();
        // Output height is set back to 25/18 of the width. In the example, width 1032 gives 1433,
        // the current height; integer rounding in onCreate can make the two differ slightly.
        int imageHeight = ((HeightRatio * imageWidth) / WidthRatio);
        
        BitmapDraw = Bitmap.createScaledBitmap(BitmapDraw, imageWidth, imageHeight, true);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG quality 97. The bytes are kept in mBitmapData before the upload starts, so freeing
        // the cache afterwards does not affect them.
        BitmapDraw.compress(Bitmap.CompressFormat.JPEG, 97, bos);
        mBitmapData = bos.toByteArray();
        uploadImage();
        // Dropping the cache makes the next save build a new one from the current strokes and
        // images.
        mDrawArea.destroyDrawingCache();
    }
    
    // Set Attribute For Menu Highlight Color //
    // On Clicked Highlight Menu
    public void ShowHighlightColor() {
        // Only one colour popup is shown at a time. The swatch listeners are set again on every
        // show; each swatch stores its colour and code, then updates the icons and closes the
        // popup.
        HidePenColor();
        isShowColorHighLight = true;
        ColorHighLightLayout.setVisibility(View.VISIBLE);
        ColorHighLightLayout.setEnabled(true);
        ColorHighLightLayout.bringToFront();
        ColorHighLightLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        
        btnStabilo1.setEnabled(true);
        btnStabilo2.setEnabled(true);
        btnStabilo3.setEnabled(true);
        btnStabilo4.setEnabled(true);
        
        btnStabilo1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorStabilo1;
                HighLightColor = "1";
                refreshbutton();
                HideHighlightColor();
            }
        });
        btnStabilo2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorStabilo2;
                HighLightColor = "2";
                refreshbutton();
                HideHighlightColor();
            }
        });
        btnStabilo3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorStabilo3;
                HighLightColor = "3";
                refreshbutton();
                HideHighlightColor();
            }
        });
        btnStabilo4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorStabilo4;
                HighLightColor = "4";
                refreshbutton();
                HideHighlightColor();
            }
        });
    }
    
    public void HideHighlightColor() {
        // Fades out only when the popup was actually showing, so the hide calls made on every
        // touch do not replay the animation.
        if (isShowColorHighLight) {
            ColorHighLightLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
        isShowColorHighLight = false;
        ColorHighLightLayout.setVisibility(View.INVISIBLE);
        ColorHighLightLayout.setEnabled(false);
        mImageEdit.bringToFront();
        
        btnStabilo1.setEnabled(false);
        btnStabilo2.setEnabled(false);
        btnStabilo3.setEnabled(false);
        btnStabilo4.setEnabled(false);
    }
    
    // Set Attribute For Menu Pen Color //
    //On Clicked Pen Menu
    public void ShowPenColor() {
        // Swatch codes skip "2": btnPen1 gives "1", and btnPen2 to btnPen6 give "3" to "7", the
        // same codes btnPen uses to pick the colour again.
        HideHighlightColor();
        isShowColorPen = true;
        ColorPenLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        ColorPenLayout.setVisibility(View.VISIBLE);
        ColorPenLayout.setEnabled(true);
        ColorPenLayout.bringToFront();
        btnPen1.setEnabled(true);
        btnPen2.setEnabled(true);
        btnPen3.setEnabled(true);
        btnPen4.setEnabled(true);
        btnPen5.setEnabled(true);
        btnPen6.setEnabled(true);
        
        btnPen1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen1;
                PenColor = "1";
                refreshbutton();
                HidePenColor();
            }
        });
        btnPen2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen2;
                PenColor = "3";
                refreshbutton();
                HidePenColor();
            }
        });
        btnPen3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen3;
                PenColor = "4";
                refreshbutton();
                HidePenColor();
            }
        });
        btnPen4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen4;
                PenColor = "5";
                refreshbutton();
                HidePenColor();
            }
        });
        btnPen5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen5;
                PenColor = "6";
                refreshbutton();
                HidePenColor();
            }
        });
        btnPen6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mColor = ColorPen6;
                PenColor = "7";
                refreshbutton();
                HidePenColor();
            }
        });
    }
    
    public void HidePenColor() {
        if (isShowColorPen) {
            ColorPenLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
        isShowColorPen = false;
        ColorPenLayout.setVisibility(View.INVISIBLE);
        ColorPenLayout.setEnabled(false);
        mImageEdit.bringToFront();
        btnPen1.setEnabled(false);
        btnPen2.setEnabled(false);
        btnPen3.setEnabled(false);
        btnPen4.setEnabled(false);
        btnPen5.setEnabled(false);
        btnPen6.setEnabled(false);
    }
    
    // Set Attribute For Menu Erase //
    // On Clicked Erase Menu
    public void ShowOptionErase() {
        // Closes both colour popups before showing the erase choices. Each choice sets EraseType
        // and the two erase flags together, so they cannot disagree.
        HideHighlightColor();
        HidePenColor();
        isShowOptionErase = true;
        OptionEraseLayout.setVisibility(View.VISIBLE);
        OptionEraseLayout.setEnabled(true);
        OptionEraseLayout.bringToFront();
        OptionEraseLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        BtnEraseEdit.setEnabled(true);
        BtnCorrection.setEnabled(true);
        
        BtnEraseEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EraseType = "1";
                isCorrection = false;
                isErase = true;
                // Built again from the current mBitmapEdit so that the eraser paints the page at
                // the same pixels it is drawn over.
                shader = new BitmapShader(mBitmapEdit, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                PenErase.setShader(shader);
                refreshbutton();
                HideOptionErase();
            }
        });
        BtnCorrection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EraseType = "2";
                isCorrection = true;
                isErase = false;
                // Correction strokes are ordinary Pen strokes in white, marked "no" in EraseMap.
                mColor = Color.WHITE;
                refreshbutton();
                HideOptionErase();
            }
        });
    }
    
    
    public void HideOptionErase() {
        if (isShowOptionErase) {
            OptionEraseLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
        isShowOptionErase = false;
        OptionEraseLayout.setVisibility(View.INVISIBLE);
        OptionEraseLayout.setEnabled(false);
        mImageEdit.bringToFront();
        BtnEraseEdit.setEnabled(false);
        BtnCorrection.setEnabled(false);
    }
    
    public void refreshbutton() {
        // The first chain puts the "_out" icon on the active tool only, in the order highlight,
        // pen, erase, correction, text, undo. The blocks after it give the inactive highlight, pen
        // and erase icons their "_in" drawables for the current colour or erase type. For example,
        // with isPen set and PenColor "4", the pen shows p_blue_out and the highlighter its
        // colour's "_in" icon.
        if (isHighlight) {
            if (HighLightColor.contentEquals("1")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_green_out));
            }
            else if (HighLightColor.contentEquals("2")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_yellow_out));
            }
            else if (HighLightColor.contentEquals("3")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_pink_out));
            }
            else if (HighLightColor.contentEquals("4")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_blue_out));
            }
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        else if (isPen) {
            if (PenColor.contentEquals("1")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_brown_out));
            }
            else if (PenColor.contentEquals("2")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_magenta_out));
            }
            else if (PenColor.contentEquals("3")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_red_out));
            }
            else if (PenColor.contentEquals("4")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_blue_out));
            }
            else if (PenColor.contentEquals("5")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_purple_out));
            }
            else if (PenColor.contentEquals("6")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_tosca_out));
            }
            else if (PenColor.contentEquals("7")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_orange_out));
            }
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        else if (isErase) {
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_out));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        else if (isCorrection) {
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.correction_out));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        else if (isText) {
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_out));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        else if (isUndo) {
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoout));
        }
        else {
            ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            ImageText.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_in));
            ImageUndo.setImageDrawable(getResources().getDrawable(R.drawable.iconundoin));
        }
        // An unknown highlight code falls back to the pink icon, and an unknown pen code to the
        // brown one.
        if (!isHighlight) {
            if (HighLightColor.contentEquals("1")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_green_in));
            }
            else if (HighLightColor.contentEquals("2")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_yellow_in));
            }
            else if (HighLightColor.contentEquals("3")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_pink_in));
            }
            else if (HighLightColor.contentEquals("4")) {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_blue_in));
            }
            else {
                ImageHighlight.setImageDrawable(getResources().getDrawable(R.drawable.hl_pink_in));
            }
        }
        if (!isPen) {
            if (PenColor.contentEquals("1")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_brown_in));
            }
            else if (PenColor.contentEquals("2")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_magenta_in));
            }
            else if (PenColor.contentEquals("3")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_red_in));
            }
            else if (PenColor.contentEquals("4")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_blue_in));
            }
            else if (PenColor.contentEquals("5")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_purple_in));
            }
            else if (PenColor.contentEquals("6")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_tosca_in));
            }
            else if (PenColor.contentEquals("7")) {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_orange_in));
            }
            else {
                ImagePen.setImageDrawable(getResources().getDrawable(R.drawable.p_brown_in));
            }
        }
        // Even while inactive, the erase icon shows whether eraser or correction would be used
        // next.
        if (!isErase && !isCorrection) {
            if (EraseType.contentEquals("1")) {
                ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.eraser_in));
            }
            else {
                ImageErase.setImageDrawable(getResources().getDrawable(R.drawable.correction_in));
            }
        }
    }
    
    public void DisableAll() {
        // Called at the start of most tool actions and on every DrawView touch: closes all three
        // popups and calls disableAll on each ClipArt in the draw area.
        HideHighlightColor();
        HidePenColor();
        HideOptionErase();
        for (int i = 0; i < mDrawArea.getChildCount(); i++) {
            if (mDrawArea.getChildAt(i) instanceof ClipArt) {
                ((ClipArt) mDrawArea.getChildAt(i)).disableAll();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Gallery picks are decoded on a background task; a camera photo is decoded here on the
        // main thread.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            //get the Uri for the selected image
            if (data != null) {
                mGalleryTask = new GalleryImageTask(data.getData());
                mGalleryTask.execute((Void) null);
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera wrote to the Uri built from photoFileName, so the same name rebuilds it;
            // rotateBitmapOrientation is given that file path.
            Uri takenPhotoUri = ClassImage.getPhotoFileCamera(photoFileName);
            Bitmap mBitmapResult = ClassImage.rotateBitmapOrientation(takenPhotoUri.getPath());
            
            // Scaled to 75 % per side, so a 4000 x 3000 photo becomes 3000 x 2250.
            mBitmapResult = Bitmap.createScaledBitmap(mBitmapResult, (int) (mBitmapResult.getWidth() * 0.75), (int)
                    (mBitmapResult
                                    .getHeight() * 0.75), true);
            if (mBitmapResult != null) {
                ClipArt ca = new ClipArt(this, mBitmapResult, (int) (Utility.getScreenWidth() * 0.25));
                mDrawArea.addView(ca);
                // Ids come from the shared counter, so camera and gallery images get 0, 1, 2 and
                // so on in the order they are added.
                ca.setId(count++);
                // Tapping an image runs DisableAll, the same call made when a tool is chosen.
                ca.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DisableAll();
                    }
                });
            }
        }
    }
    
    // Add Text To Image
    @SuppressLint("InflateParams")
    public void TextPopUp(final int index) {
        // index -1 adds a new text at slot textIndex. Any other index edits TextImage at that index in
        // place and leaves its position unchanged.
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.dialog_edittext, null, true);
        TextView mTitle = (TextView) alertView.findViewById(R.id.MessageTitle);
        final EditText mText = (EditText) alertView.findViewById(R.id.input_text);
        RelativeLayout mLayout = (RelativeLayout) alertView.findViewById(R.id.dialog_layout);
        
        mTitle.setText(getResources().getString(R.string.label_text_edit));
        String TxtButton;
        // When editing, the dialog opens with the current text and a save label; when adding, it
        // is empty with an add label.
        if (index != -1) {
            mText.setText(TextImage.get(index));
            TxtButton = getResources().getString(R.string.button_save);
        }
        else {
            TxtButton = getResources().getString(R.string.label_text_add);
        }
        
        // Dialog width: tablets with height/width up to 1.35 use half the screen width and taller
        // tablets 70 %; phones use 80 %. For example, a 1536 x 2048 tablet (ratio 1.33) gets 768
        // px.
        final float height = Utility.getScreenHeight();
        final float width = Utility.getScreenWidth();
        final float screenRatio = height / width;
        
        int widthLayout;
        if (Utility.isTabletDevice(this)) {
            if (screenRatio <= 1.35) {
                widthLayout = (int) (0.5 * Utility.getScreenWidth());
            }
            else {
                widthLayout = (int) (0.7 * Utility.getScreenWidth());
            }
        }
        else {
            widthLayout = (int) (0.80 * Utility.getScreenWidth());
        }
        
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(widthLayout, RelativeLayout.LayoutParams
                        .WRAP_CONTENT);
        mLayout.setLayoutParams(Params);
        mTitle.setLayoutParams(Params);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        // Back and outside taps cannot close it, so only the two buttons end it, and each of them
        // re-enables btnText and adjusts textIndex.
        builder.setCancelable(false);
        builder.setPositiveButton(TxtButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
                btnText.setEnabled(true);
                InputText = mText.getEditableText().toString();
                // An empty entry stores nothing, steps textIndex back and shows a message.
                if (InputText.length() == 0) {
                    textIndex = (textIndex - 1);
                    CustomDialog.InformationWithAction(EditPageActivity.this,
                                    getResources().getString(R.string.msg_text_empty), null);
                }
                else {
                    // An edit replaces the text at index; its position entries are left as they
                    // were.
                    if (index != -1) {
                        TextImage.remove(index);
                        TextImage.add(index, InputText);
                    }
                    else {
                        // The new text takes the slot reserved by btnText; the synthetic touch
                        // below then inserts its position at the same index.
                        TextImage.add(textIndex, InputText);
                    }
                    // Synthetic ACTION_DOWN goes through DrawView.onTouchEvent. For a new text,
                    // isTouchText is set, so (300,300) is recorded at slot textIndex and a redraw follows.
                    eventtouch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
                    mDrawArea.dispatchTouchEvent(eventtouch);
                }
            }
        });
        
        builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface
                        .OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
                btnText.setEnabled(true);
                // Gives back the slot reserved for a new text, leaves every drawing mode and
                // refreshes the icons.
                textIndex = (textIndex - 1);
                isPen = false;
                isText = false;
                isErase = false;
                isHighlight = false;
                refreshbutton();
            }
        });
        builder.show();
    }
    
    // Edit Ketika Text di klik (Long Press 1.5 Second)
    void ShowTextMenu(final int mPos) {
        // Opened from touch_up after a press of at least 1500 ms on a text. The listeners are set
        // again on every call, so they act on the mPos of the latest long press.
        TextActionLayout.setVisibility(View.VISIBLE);
        TextActionLayout.setEnabled(true);
        TextView EditText = (TextView) findViewById(R.id.EditText);
        TextView DeleteText = (TextView) findViewById(R.id.DeleteText);
        EditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the dialog in edit mode for this text and hides the menu.
                TextPopUp(mPos);
                TextActionLayout.setVisibility(View.GONE);
                TextActionLayout.setEnabled(false);
            }
        });
        
        DeleteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextActionLayout.setVisibility(View.GONE);
                TextActionLayout.setEnabled(false);
                // Removes the same index from all three lists so that they stay aligned.
                TextImage.remove(mPos);
                Xposition.remove(mPos);
                Yposition.remove(mPos);
                // Goes through DrawView.onTouchEvent, whose invalidate redraws the view without
                // the removed text.
                eventtouch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
                mDrawArea.dispatchTouchEvent(eventtouch);
                textIndex = (textIndex - 1);
            }
        });
        
        // A tap on the menu background closes it without changing anything.
        TextActionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextActionLayout.setVisibility(View.GONE);
                TextActionLayout.setEnabled(false);
            }
        });
    }
    
    /**
     * Records and replays all strokes and texts. It has no state of its own apart from touch
     * points and reads the activity's mode flags, paints and collections directly.
     */
    public class DrawView extends View {
        /**
         * A move of less than 2 px on both axes adds no segment, which stops tiny jitters from
         * adding curve pieces.
         */
        private static final float TOUCH_TOLERANCE = 2;
        /**
         * Last accepted touch point, used as the control point of the next quadratic segment.
         */
        private float mX, mY; // Coordinate Draw Image
        private float XText, YText; // Coordinate Draw Text
        
        int xImage = 20, yImage = 20;
        
        /**
         * The canvases and paths exist before the first touch; touch_start replaces mPath and
         * TextPath with new objects when it needs them.
         */
        public DrawView(Context context) {
            super(context);
            mCanvas = new Canvas();
            mPath = new Path();
            TextCanvas = new Canvas();
            TextPath = new Path();
        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            // Draw Text In Image
            PenText.setStyle(Paint.Style.FILL);
            PenText.setTextSize(mTextSize); // set text size by screen ratio
            PenText.setColor(Color.BLACK); // text color

            // Texts are drawn first, so strokes, including erase strokes, paint over them. Each
            // text is centred horizontally on its X, with Y as the baseline.
            PenText.setTextAlign(Paint.Align.CENTER); // text centered(that mean when it draw, we current on finger
            // position
            
            for (int index = 0; index < TextImage.size(); index++) {
                TextInput = TextImage.get(index);
                // Null entries are skipped but still keep their index, so positions stay matched
                // to texts.
                if (TextInput != null) {
                    XText = Xposition.get(index);
                    YText = Yposition.get(index);
                    canvas.drawText(TextInput, XText, YText, PenText); // draw text on canvas
                }
            }
            
            // Draw Object in Image like Line, Curve Line(Draw On children Relative Layout)
            for (Path p : paths) {
                // An erase stroke fills with page pixels at the same place, covering earlier
                // strokes and texts under it; strokes later in the list still draw on top.
                if (EraseMap.get(p).contentEquals("erase")) {
                    PenErase.setStrokeJoin(Paint.Join.ROUND);
                    PenErase.setStrokeCap(Paint.Cap.ROUND);
                    PenErase.setAntiAlias(true);
                    PenErase.setDither(true);
                    PenErase.setStyle(Paint.Style.STROKE);
                    PenErase.setShader(shader);
                    PenErase.setStrokeWidth(SizeMap.get(p));
                    PenErase.setAlpha(AlphaMap.get(p));
                    canvas.drawPath(p, PenErase);
                }
                else {
                    Pen.setStrokeJoin(Paint.Join.ROUND);
                    Pen.setStrokeCap(Paint.Cap.ROUND);
                    Pen.setAntiAlias(true);
                    Pen.setDither(true);
                    Pen.setStyle(Paint.Style.STROKE);
                    // setAlpha comes after setColor because setColor also sets alpha; this order
                    // gives highlighter strokes their stored alpha of 80.
                    Pen.setColor(colorsMap.get(p));
                    Pen.setStrokeWidth(SizeMap.get(p));
                    Pen.setAlpha(AlphaMap.get(p));
                    canvas.drawPath(p, Pen);
                }
            }
        }
        
        //Touch Event(Draw Image(Pen, Erase, Highlight, Text And Caption))
        public void touch_start(float x, float y, MotionEvent event) {
            DisableAll();
            HideHighlightColor();
            HidePenColor();
            HideOptionErase();
            // Text mode places or picks texts, image mode tracks xImage and yImage, and any other
            // mode starts a stroke or picks a text.
            if (isText) { // mode Text
                // For a new text, its position is stored at slot textIndex. TextPath is never added to
                // paths and is never drawn.
                if (isTouchText) {
                    TextPath = new Path();
                    TextPath.reset();
                    colorsMap.put(TextPath, mColor);
                    SizeMap.put(TextPath, mPenSize);
                    AlphaMap.put(TextPath, 0);
                    Xposition.add(textIndex, (int) x);
                    Yposition.add(textIndex, (int) y);
                }
                // find text in image if text 50px left/top/ right/bottom is selected
                for (int index = 0; index < TextImage.size(); index++) {
                    if (x >= (Xposition.get(index) - 50) && x <= (Xposition.get(index) + 50)
                                    && y >= (Yposition.get(index) - 50) && y <= (Yposition.get(index) + 50)) {
                        textIndex = index;
                        // Start of a possible long press; touch_up compares against it.
                        StartTime = Calendar.getInstance().getTimeInMillis();
                        isTouchText = true;
                    }
                }
            }
            else if (isImage) { // mode Image
                if (isTouchImage) {
                    xImage = (int) event.getX();
                    yImage = (int) event.getY();
                }
            }
            else { // mode Draw Image
                // With no drawing tool active, touching a text switches to text mode and selects
                // it, so the drag that follows moves it. Touches elsewhere record nothing.
                if (!isPen && !isErase && !isHighlight && !isUndo && !isCorrection) {
                    for (int index = 0; index < TextImage.size(); index++) {
                        if (x >= (Xposition.get(index) - 50) && x <= (Xposition.get(index) + 50)
                                        && y >= (Yposition.get(index) - 50) && y <= (Yposition.get(index) + 50)) {
                            isPen = false;
                            isText = true;
                            isErase = false;
                            isHighlight = false;
                            isUndo = false;
                            isCorrection = false;
                            textIndex = index;
                            isTouchText = true;
                            StartTime = Calendar.getInstance().getTimeInMillis();
                            refreshbutton();
                        }
                    }
                }
                else {
                    // With a drawing tool active, a hit on a text still switches to text mode; the
                    // stroke below is started anyway.
                    for (int index = 0; index < TextImage.size(); index++) {
                        if (x >= (Xposition.get(index) - 50) && x <= (Xposition.get(index) + 50)
                                        && y >= (Yposition.get(index) - 50) && y <= (Yposition.get(index) + 50)) {
                            isPen = false;
                            isText = true;
                            isErase = false;
                            isHighlight = false;
                            isUndo = false;
                            isCorrection = false;
                            refreshbutton();
                            textIndex = index;
                            StartTime = Calendar.getInstance().getTimeInMillis();
                            isTouchText = true;
                        }
                    }
                    // One new Path per touch-down. It is added to paths together with entries in
                    // all four style maps, because onDraw reads every map for each path.
                    mPath = new Path();
                    paths.add(mPath);
                    mPath.reset();
                    colorsMap.put(mPath, mColor);
                    SizeMap.put(mPath, mPenSize);
                    AlphaMap.put(mPath, mAlpha);
                    // Only the eraser is marked "erase"; correction strokes are marked "no" and
                    // drawn with Pen in white.
                    if (isErase) {
                        EraseMap.put(mPath, "erase");
                    }
                    else {
                        EraseMap.put(mPath, "no");
                    }
                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;
                }
            }
        }
        
        private void touch_move(float x, float y, MotionEvent event) {
            DisableAll();
            if (isText) {
                // Drag: replaces the position at textIndex with the finger's point, so the text
                // follows the finger.
                if (isTouchText) {
                    // Replaces entry textIndex, so the three lists keep their length.
                    Xposition.remove(textIndex);
                    Yposition.remove(textIndex);
                    Xposition.add(textIndex, (int) x);
                    Yposition.add(textIndex, (int) y);
                }
            }
            else if (isImage) {
                if (isTouchImage) {
                    xImage = (int) event.getX();
                    yImage = (int) event.getY();
                }
            }
            else {
                // Smooths the stroke: the previous point is the control point and the midpoint is
                // the end. For example, from (100,100) to (110,104), dx 10 is at least 2, so it
                // adds quadTo(100,100,105,102).
                if (isPen || isErase || isHighlight || isCorrection) {
                    float dx = Math.abs(x - mX);
                    float dy = Math.abs(y - mY);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                        mX = x;
                        mY = y;
                    }
                }
            }
        }
        
        private void touch_up(float x, float y, MotionEvent event) {
            DisableAll();
            if (isText) {
                if (isTouchText) {
                    long EndTime = Calendar.getInstance().getTimeInMillis(); // Catch end time touch
                    // A press held at least 1500 ms since touch_start opens the edit/delete menu
                    // for the selected text; the drag state ends in either case.
                    if ((EndTime - StartTime) >= 1500) { // if start - end touch >= 1.5sec
                        ShowTextMenu(textIndex);
                    }
                    XText = Xposition.get(textIndex);
                    YText = Yposition.get(textIndex);
                    TextPath.lineTo(XText, YText);
                    TextCanvas.drawPath(TextPath, PenText);
                    colorsMap.put(TextPath, mColor);
                    SizeMap.put(TextPath, mPenSize);
                    AlphaMap.put(TextPath, 0);
                    isTouchText = false;
                }
            }
            else if (isImage) {
                if (isTouchImage) {
                
                }
            }
            else {
                if (isPen || isErase || isHighlight || isCorrection) {
                    // Closes the curve up to the last accepted point; the quadratic segments end
                    // at midpoints, so without this the stroke would stop short of it.
                    mPath.lineTo(mX, mY);
                    if (isErase) {
                        mCanvas.drawPath(mPath, PenErase);
                    }
                    else {
                        mCanvas.drawPath(mPath, Pen);
                    }
                    // The style entries are written again with the current tool values, the same
                    // as at touch start unless a setting changed mid-stroke.
                    colorsMap.put(mPath, mColor);
                    SizeMap.put(mPath, mPenSize);
                    AlphaMap.put(mPath, mAlpha);
                }
            }
        }
        
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            
            // get this event current position (x,y) = finger position on screen
            float x = event.getX();
            float y = event.getY();
            // Each handled action ends with invalidate, so onDraw replays everything after every
            // step; other actions, such as ACTION_CANCEL, are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y, event);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y, event);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y, event);
                    invalidate();
                    break;
            }
            // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
            // of the same gesture.
            return true; // draws line follow on screen(movement finger up and down)
        }
    }
    
    
    // Load image from gallery
    private class GalleryImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Decodes the picked image off the main thread, scales it to 75 % per side and turns
         * landscape images upright with a 90° rotation; onPostExecute then adds it on the UI
         * thread. For example, 4000 x 3000 becomes 3000 x 2250 and then 2250 x 3000.
         */
        Uri selectedImageUri;
        Bitmap PhotoLibrary;
        
        GalleryImageTask(Uri imageUri) {
            selectedImageUri = imageUri;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // If reading throws an IOException, PhotoLibrary stays null, so onPostExecute adds
            // nothing.
            try {
                PhotoLibrary = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                // A file that cannot be decoded gives null, and adds nothing.
                if (PhotoLibrary == null) {
                    return null;
                }
                PhotoLibrary = Bitmap.createScaledBitmap(PhotoLibrary, (int) (PhotoLibrary.getWidth() * 0.75), (int)
                                (PhotoLibrary
                                                .getHeight() * 0.75), true);
                // Only images wider than tall are rotated; square and portrait images are left as
                // they are.
                if (PhotoLibrary.getWidth() > PhotoLibrary.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    PhotoLibrary = Bitmap.createBitmap(PhotoLibrary, 0, 0, PhotoLibrary.getWidth(), PhotoLibrary
                                    .getHeight
                                                    (), matrix, true);
                }
            }
            catch (IOException e) {
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void args) {
            if (PhotoLibrary == null) {
                return;
            }
            // Added the same way as a camera photo, with an id from the shared counter and a tap
            // that runs DisableAll.
            ClipArt ca = new ClipArt(EditPageActivity.this, PhotoLibrary, (int) (Utility.getScreenWidth() * 0.25));
            mDrawArea.addView(ca);
            ca.setId(count++);
            ca.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DisableAll();
                }
            });
        }
    }
    
    // Upload Proccess
    private void uploadImage() {
        // With a connection, the page identifiers and mBitmapData go to PageActionTask together
        // with the success runnable, a null callback and the retry runnable. Without one, only an
        // information dialog is shown and nothing is sent.
        if (Utility.isNetworkConnected()) {
            PageActionTask.UploadPageEdit(EditPageActivity.this, BookCode, BookType,
                            mPageNumber, mHashPage, mBitmapData, mBacktoRead, null, mExpiredAuth);
        }
        else {
            String mMessage = "";
            if (Utility.isWifiOnly()) {
                mMessage = getResources().getString(R.string.msg_conection_error);
            }
            else {
                mMessage = getResources().getString(R.string.msg_conection_error);
            }
            CustomDialog.InformationDialog(EditPageActivity.this, "", mMessage);
        }
    }
    
    private void ClearMemoryUsed() {
        // Empties the strokes, their style maps and the three text lists; the page bitmap and any
        // ClipArt views stay, and System.gc then requests a collection.
        if (paths.size() > 0) {
            paths.clear();
        }
        if (colorsMap.size() > 0) {
            colorsMap.clear();
        }
        if (SizeMap.size() > 0) {
            SizeMap.clear();
        }
        if (AlphaMap.size() > 0) {
            AlphaMap.clear();
        }
        if (EraseMap.size() > 0) {
            EraseMap.clear();
        }
        if (TextImage.size() > 0) {
            TextImage.clear();
        }
        if (Xposition.size() > 0) {
            Xposition.clear();
        }
        if (Yposition.size() > 0) {
            Yposition.clear();
        }
        System.gc();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled here; any other code goes to the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ATTACHCAMERA:
                // Checks the permission again instead of reading grantResults, and asks again
                // while it is denied, unless the user chose not to be asked again. On grant it
                // does the same launch as onClickButtonCamera, so keep the two in step.
                if ((ContextCompat.checkSelfPermission(EditPageActivity.this, Manifest.permission.CAMERA)) !=
                                PackageManager.PERMISSION_GRANTED) {
                    // If the permission is still denied and no rationale is due, nothing happens
                    // and the camera is not opened.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(EditPageActivity.this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(EditPageActivity.this, new String[]{Manifest.permission
                                        .CAMERA}, PERMISSIONS_REQUEST_ATTACHCAMERA);
                    }
                }
                else {
                    // Open default camera
                    DisableAll();
                    // The same timestamped name and EXTRA_OUTPUT Uri as in onClickButtonCamera, so
                    // onActivityResult can find the photo whichever path launched the camera.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
                    photoFileName = timeStamp + ".jpg";
                    Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, ClassImage.getPhotoFileCamera(photoFileName));
                    startActivityForResult(intentCamera, REQUEST_IMAGE_CAPTURE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}

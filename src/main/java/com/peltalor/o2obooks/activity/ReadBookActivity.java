/*
 * Shows the pages of one locally stored book as a page-curl reader, with a double-tap zoom mode, a
 * popup grid of page actions (edit, bookmark, share, unshare, attach, delete), an attachment
 * viewer and a banner ad. onCreate reads the book code, type and optional search state from the
 * intent. It then loads the page list from the local database into mPageData and builds the
 * parallel cache mDecodeImage, whose entries keep each page's hash and, once decoded, the Base64
 * text of its bytes after MD5.FileDecoding. The CurlView pulls bitmaps through BitmapProvider,
 * which reads that cache or the stored page file, or shows a placeholder while GetImageFile
 * downloads the file; its onSwitchPage callback sets mCurrentIndex, mPageNumber and mHashPage,
 * which the page actions read. The overlay above the pages follows stateView through RefreshView
 * and onOutsideClick, and network actions go through PageActionTask and PageTask with success
 * Runnables that update the local database and the views.
 */
package com.peltalor.o2obooks.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.adapter.UnSharePageListAdapter;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstAttach;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.database.MstPageShare;
import com.peltalor.o2obooks.database.MstSharePage;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjBookPrivate;
import com.peltalor.o2obooks.object.ObjBookPublic;
import com.peltalor.o2obooks.object.ObjBookShare;
import com.peltalor.o2obooks.object.ObjMenu;
import com.peltalor.o2obooks.object.ObjPageSimple;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.GetImageFile;
import com.peltalor.o2obooks.rest.GetStatusTask;
import com.peltalor.o2obooks.rest.PageActionTask;
import com.peltalor.o2obooks.rest.PageTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.view.TouchImageView;
import com.peltalor.o2obooks.view.flip.CurlView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBookActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the contact picker started by getContact; onActivityResult matches it to
     * read an email address from the picked row.
     */
    private static final int LOAD_EMAIL_RESULTS  = 101;

    /**
     * Menu item ids stored in each ObjMenu and dispatched by the switch in
     * MenuAdapter.onBindViewHolder; they must stay distinct from the bookmark ids 20 to 26, which
     * go through the same switch.
     */
    private static final int MENU_EDIT       = 10;
    private static final int MENU_BOOKMARK   = 11;
    private static final int MENU_EMAIL      = 12;
    private static final int MENU_SHARE      = 13;
    private static final int MENU_CAMERA     = 14;
    private static final int MENU_GALLERY    = 15;
    private static final int MENU_DELETE     = 16;
    private static final int MENU_SHARE_O2O  = 17;
    private static final int MENU_UNSHARE_O2O= 18;

    /**
     * Bookmark choice ids; the switch in MenuAdapter turns BOOKMARK_n into the bookmark value
     * String.valueOf(n), so BOOKMARK_3 stores "3". BOOKMARK_0 carries the remove icon, and
     * RefreshIndicator shows any value outside "1" to "6", "0" included, as the dimmed first icon.
     */
    private static final int BOOKMARK_0      = 20;
    private static final int BOOKMARK_1      = 21;
    private static final int BOOKMARK_2      = 22;
    private static final int BOOKMARK_3      = 23;
    private static final int BOOKMARK_4      = 24;
    private static final int BOOKMARK_5      = 25;
    private static final int BOOKMARK_6      = 26;

    /**
     * Values of stateView, which RefreshView and onOutsideClick map to the visible parts of the
     * overlay; they are compared only with stateView, so sharing a number with a request code has
     * no effect.
     */
    private static final int NORMAL_VIEW       = 100;
    private static final int MENU_VIEW         = 101;
    private static final int ATTACHMENT_VIEW   = 103;

    /**
     * Keys of each map in mDecodeImage: the page hash, and the Base64 text of the page's decoded
     * image bytes, which stays "" until the page is decoded.
     */
    private static final String HISTORY_BASE64_KEY = "BASE64_KEY";
    private static final String HISTORY_HASH_KEY   = "HASH_KEY";

    /**
     * Values of ShareState, set by the two share menu actions before ShareDialog opens and read in
     * onSharePage to pick the O2O or the email request.
     */
    private static final String O2O_SELECT       = "O2O_SELECT";
    private static final String EMAIL_SELECT     = "EMAIL_SELECT";

    private RelativeLayout mImageLayout;

    /**
     * Multipliers of 8dp that initDimens subtracts from the screen width and height as margins
     * around the page; tablets use 5 and 8, phones 2 and 5.
     */
    private int mHeighPoint, mWidthPoint;
    private ProgressBar mProgressBar;
    /**
     * Folder holding this book's page files for the current user, each file named by its page
     * hash; PathImagePage keeps its path as text.
     */
    private File mPageFolder;
    /**
     * mTouchLayout is the narrow strip that receives taps for the double-tap zoom toggle;
     * initDimens sizes it to 15% of the screen width and 60% of its height.
     */
    private RelativeLayout mLoadingLayout, mTouchLayout;
    private TouchImageView mZoomImage;
    private RelativeLayout mFabLayout;
    private ImageView buttonMenu;
    private RelativeLayout mReadLayout, mZoomLayout;
    private CurlView mPageCurlView;
    private LinearLayout mLayoutPopupButton;
    /**
     * Pull-to-refresh area over the pages; initDimens sizes it to 30% by 25% of the screen, and a
     * pull either syncs the page list or only refreshes the indicators.
     */
    private SwipeRefreshLayout mRefreshLayout;

    private LinearLayout indicatorLayout;

    private RelativeLayout inflaterLayout;
    private RelativeLayout menuLayout;
    private RecyclerView mRecyclerView;
    private ImageView mImagePopupView, btnClose, btnAction;
    /**
     * mImageWidth and mImageHeight are the page size at the 18:25 ratio fitted inside the margins,
     * also used to fit attachments; mLayoutWidth and mLayoutHeight are the larger ratio-kept size
     * used for the zoomed page.
     */
    private int mImageWidth, mImageHeight, mLayoutWidth, mLayoutHeight;
    private RelativeLayout.LayoutParams layoutParams;

    private ImageView ivInfo, ivAttachment, ivBookmark, ivAddPage;
    /**
     * Hash of the current page, read from mDecodeImage right before it goes to EditPageActivity,
     * the share-to-apps intent, the email share request or the local page delete.
     */
    private String mCurrentHash;

    /**
     * Page number text of the page shown, set by onSwitchPage and on zoom; it keys every database
     * query for bookmarks, attachments and shares, and the value "0" turns the page menu and
     * indicators off.
     */
    private String mPageNumber;
    /**
     * mCurrentIndex is the position in mPageData of the page shown; mFirstIndex keeps the starting
     * position for the background decode started in onCreate.
     */
    private int mCurrentIndex, mFirstIndex;

    /**
     * Addresses gathered in the open share dialog; a new list is made each time ShareDialog opens.
     */
    private List<ObjShare> mShareList;
    /**
     * mShareAdapter is rebuilt on each added address and is the list SetEmailShareList reads;
     * ShareDialog keeps the shown dialog so the success handler can change its buttons.
     */
    private ShareListAdapter mShareAdapter;
    public static RecyclerView mRecyclerShare;
    private AlertDialog ShareDialog;

    /**
     * Last account status copied from GetStatusTask.status by CheckAds.
     */
    String status;

    /**
     * Static helpers shared by every instance of the activity: database access, file reading, and
     * page decoding through MD5.FileDecoding.
     */
    private static DatabaseHandler mDataBase         = new DatabaseHandler();

    private static ClassImage mImageClass            = new ClassImage();
    private static MD5 mDecodeClass                  = new MD5();

    /**
     * Delay in milliseconds before the task from buildAnimationTask hides the overlay, counted
     * from the moment onOutsideClick starts the close animation.
     */
    private static long animationTimerLong           = 400;
    private TimerTask animationTask;
    private Timer mAnimationTimer;

    /**
     * Current overlay mode, one of NORMAL_VIEW, MENU_VIEW or ATTACHMENT_VIEW; set it before
     * calling RefreshView, which reads it.
     */
    private int stateView = NORMAL_VIEW;

    /**
     * Request codes for the gallery picker and the attachment camera, matched in onActivityResult.
     */
    private int PICK_GALLERY_REQUEST = 100;
    private int PICK_CAMERA_REQUEST = 200;

    /**
     * Base64 text of the page most recently decoded or read from the cache; assigned by
     * mDecodeOneFile and by the page download callback.
     */
    private String mBase64History;

    // Data
    private String BookCode, BookType, ShareState, PathImagePage, State, Param1;
    /**
     * Current user; only its id is used, to build the content folder paths for pages and
     * attachments.
     */
    ObjUser DataUser;
    private ImageView AddContact;
    private EditText EmailInput;

    /**
     * Created with the activity on the main thread, so the Timer thread in buildAnimationTask can
     * post view changes back to it.
     */
    private Handler animationHandler = new Handler();
    /**
     * True until the first DecodingTask finishes; while true, onSwitchPage skips its own prefetch
     * because the startup task already decodes around the starting page.
     */
    private boolean isFirst = true;
    /**
     * isLoading is set while a spinner runs and makes overlay taps ignored; isShowZoom says
     * whether the zoom view replaces the curl view, which both the double tap and Back check.
     */
    private boolean isLoading, isShowZoom;

    private AppBarLayout mAppBar;
    private Toolbar mToolbar;
    /**
     * photoFileName holds the name of the last camera photo, a timestamp plus ".jpg", which is
     * reused for the upload name.
     */
    private String bookName, photoFileName;
    String mCurrentPhotoPath;

    /**
     * Permission request codes: 300 continues to AddPageActivity when granted, 302 continues to
     * the attachment camera capture.
     */
    private final int PERMISSIONS_REQUEST_CAMERA = 300;
    private final int PERMISSIONS_REQUEST_ATTACHCAMERA = 302;
    /**
     * Uri of the file the camera writes to; onActivityResult reads that file and then deletes it.
     */
    Uri photoURI;

    //Ads
    private AdView adView;
    /**
     * Built once in onCreate and loaded by CheckAds or RefreshHomeAds unless the status is "P".
     */
    private AdRequest adRequest;

    /**
     * Order matters here: the page list and its cache must be loaded before the starting index is
     * clamped, initialize must find the views before initDimens sets their layout params, and the
     * curl view is set up only after both. The first decode then runs in DecodingTask while the
     * curl view is hidden behind the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_readbook);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Get Intent
        Intent intent    = getIntent();

        // Book identity from the caller; BookType is "private", "public" or "share" and picks the
        // database table, the menu and the indicator rules everywhere below.
        BookCode         = intent.getStringExtra("BOOKCODE");
        BookType         = intent.getStringExtra("BOOKTYPE");
        bookName         = intent.getStringExtra("BOOKNAME");

        // Check State and Page Index Menu
        State            = intent.getStringExtra("READSTATE");

        // Page aspect ratio of 18 wide by 25 high, used by initDimens, so it must be set before
        // that runs.
        WidthRatio       = 18;
        HeightRatio      = 25;

        // A non-null READSTATE means the reader was opened from search results: it starts at the
        // page whose number equals BOOKINDEX, and Back returns to the search. Otherwise it resumes
        // from the stored last position.
        if(State != null) {
            Param1 = intent.getStringExtra("SEARCH_PARAMS_1");
            mPageData        = GetPageData();
            mCurrentIndex    = getSearchIndex(intent.getStringExtra("BOOKINDEX"));
        } else {
            mPageData        = GetPageData();
            mCurrentIndex    = getCurrentIndex();
        }

        //MEMO: get Page path
        DataUser            = new ObjUser();
        // Resolves to <app directory>/content/<user id>/books/<BookCode>, the same folder
        // mDecodeOneFile passes to the page download.
        mPageFolder         = new File(ClassFile.GetAppDirectory() + "/content/" + DataUser.getUserId() + "/books", BookCode);

        PathImagePage       = mPageFolder.toString();

        // Keeps a stored position inside the book when pages were removed since it was saved; for
        // example, a stored index 12 on a 10-page book becomes 9.
        if(mCurrentIndex >= mDecodeImage.size()) mCurrentIndex = mDecodeImage.size() - 1;

        initToolbar();
        initialize();
        initDimens();
        initCurlView(mCurrentIndex);

        //MEMO: Initialize Ads
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);

        //Add AdView
        RelativeLayout AdsLayout = (RelativeLayout) findViewById(R.id.flip_ads);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        AdsLayout.addView(adView, params);
        Bundle bundle = new Bundle();

        AdMobExtras extras = new AdMobExtras(bundle);
        adRequest = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();

        // Online, the server status is fetched and CheckAds shows or hides the ad; offline, the
        // user state stored in the local database decides.
        if(Utility.isNetworkConnected()) {
            GetStatusTask.onGetStatus(CheckAds, null);
        } else {
            RefreshHomeAds();
        }

        // The starting index is copied so the background decode works around where reading began,
        // even if mCurrentIndex changes meanwhile.
        mFirstIndex = mCurrentIndex;
        new DecodingTask().execute();
    }

    /**
     * Decodes up to three pages on each side of the starting page into mDecodeImage off the main
     * thread while the pages are hidden behind the spinner, then clears isFirst and shows the curl
     * view, so the first pages come from the cache.
     */
    private class DecodingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before the decode, hiding the curl view and showing the spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onHideCurlview();
        }

        @Override
        protected Void doInBackground(Void... args) {
            DecodeMultiImage(mFirstIndex);
            return null;
        }

        /**
         * Back on the main thread; from here on, onSwitchPage does its own prefetching.
         */
        @Override
        protected void onPostExecute(Void args) {
            isFirst = false;
            onShowCurlview();
        }
    };

    /**
     * Sets the toolbar as the action bar with a back arrow that runs onBackPressed; the book name
     * shows as title only on tablets, and phones get an empty title.
     */
    void initToolbar(){

        mAppBar = (AppBarLayout) findViewById (R.id.readbook_appbar);
        mToolbar = (Toolbar) findViewById (R.id.readbook_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set View
        if(Utility.isTabletDevice(this))
        {
            getSupportActionBar().setTitle(bookName);
        }
        else
        {
            getSupportActionBar().setTitle("");
        }

        // Set Click
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /* This method initializes the Image Dimension */
    int WidthRatio, HeightRatio;

    /**
     * Sizes the page and the zoom view. Phone example with a 1080x1920 screen, 8dp = 24px and 56dp
     * = 168px: usable width 1080-48 = 1032, height 1920-(120+168) = 1632. 1032/18 = 57 units need
     * 57*25 = 1425px, which fits, so the page is 1032 wide and 25*1032/18 = 1433 high. The zoom
     * layout starts from 1080 by 1752: 1080/18 = 60 units need 1500, which fits, and 1752/25 = 70
     * > 60, so it becomes 1500 high and 1080 wide.
     */
    void initDimens() {

        if(Utility.isTabletDevice(this))
        {
            mWidthPoint = 5;
            mHeighPoint = 8;
        }
        else
        {
            mWidthPoint = 2;
            mHeighPoint = 5;
        }

        // Subtracts margins of mWidthPoint and mHeighPoint times 8dp and, from the height, a
        // further 56dp.
        int mActualImageWidth  = Utility.getScreenWidth() - (mWidthPoint * Utility.dpToPx(8));
        int mActualImageHeight = Utility.getScreenHeight() - ((mHeighPoint * Utility.dpToPx(8) + Utility.dpToPx(56)));

        int mParam             = mActualImageWidth / WidthRatio;
        int mHeightNeed        = mParam * HeightRatio;

        // Width-bound when the height needed at full width still fits; otherwise height-bound. For
        // example, a height of 1200 with width 1032 would need 1425, so the height stays 1200 and
        // the width becomes 18*1200/25 = 864.
        if(mActualImageHeight > mHeightNeed) {
            mImageWidth        = mActualImageWidth;
            mImageHeight       = ((HeightRatio * mImageWidth)/WidthRatio);
        } else {
            mImageHeight       = mActualImageHeight;
            mImageWidth        = ((WidthRatio * mImageHeight)/HeightRatio);
        }

        // The zoom size starts from the full screen minus 56dp, with no margins.
        int mActualSizeWidth   = Utility.getScreenWidth();
        int mActualSizeHeight  = Utility.getScreenHeight() - Utility.dpToPx(56);

        int mParamWidthLayout  = mActualSizeWidth / WidthRatio;
        int mParamHeightLayout = mActualSizeHeight / HeightRatio;

        // Width and height needed when sized by whole width units, rounded down to a multiple of
        // the ratio.
        int mWidthLayoutNeed   = mParamWidthLayout * WidthRatio;
        int mHeightLayoutNeed  = mParamWidthLayout * HeightRatio;

        // When the whole-unit size is taller than the screen, the screen limits the size;
        // otherwise the rounded size is used. In each case the side with more ratio units is fixed
        // and the other is derived from the 18:25 ratio.
        if(mActualSizeHeight < mHeightLayoutNeed) {
            if(mParamHeightLayout > mParamWidthLayout) {
                mLayoutHeight = mActualSizeHeight;
                mLayoutWidth = ((WidthRatio * mLayoutHeight)/HeightRatio);
            } else {
                mLayoutWidth = mActualSizeWidth;
                mLayoutHeight = ((HeightRatio * mLayoutWidth)/WidthRatio);
            }
        } else {
            if(mParamHeightLayout > mParamWidthLayout) {
                mLayoutHeight = mHeightLayoutNeed;
                mLayoutWidth = ((WidthRatio * mLayoutHeight)/HeightRatio);
            } else {
                mLayoutWidth = mWidthLayoutNeed;
                mLayoutHeight = ((HeightRatio * mLayoutWidth)/WidthRatio);
            }
        }

        // Fixed fractions of the screen, independent of the page size computed above.
        RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams((int) (0.3 * Utility.getScreenWidth()), (int) (0.25 * Utility.getScreenHeight()));
        mRefreshLayout.setLayoutParams(refreshParams);

        RelativeLayout.LayoutParams TouchParams = new RelativeLayout.LayoutParams((int) (0.15 * Utility.getScreenWidth()), (int) (0.6 * Utility.getScreenHeight()));
        mTouchLayout.setLayoutParams(TouchParams);
    }

    /* This method initializes the Components */
    void initialize() {

        // Looks up the views, stacks the indicators, refresh area and touch strip above the curl
        // view, and wires every click and refresh handler; initDimens and initCurlView rely on the
        // fields set here, so it runs first.
        indicatorLayout      = (LinearLayout) findViewById(R.id.indicatorLayout);
        indicatorLayout.bringToFront();

        ivInfo               = (ImageView) findViewById(R.id.ivInfo);
        ivAttachment         = (ImageView) findViewById(R.id.ivAttachment);
        ivBookmark           = (ImageView) findViewById(R.id.ivBookmark);
        ivAddPage            = (ImageView) findViewById(R.id.ivAddPage);

        inflaterLayout       = (RelativeLayout) findViewById(R.id.rlInflater);
        menuLayout           = (RelativeLayout) findViewById(R.id.layout_inflater);
        mRecyclerView        = (RecyclerView) findViewById(R.id.menu_recycler);

        mImageLayout         = (RelativeLayout) findViewById(R.id.image_layout);
        mImagePopupView      = (ImageView) findViewById(R.id.image_popup);
        mLayoutPopupButton   = (LinearLayout) findViewById(R.id.popup_button);

        btnClose             = (ImageView) findViewById(R.id.close_button);
        btnAction            = (ImageView) findViewById(R.id.action_button);

        mLoadingLayout       = (RelativeLayout) findViewById(R.id.LayoutProgressBar);
        mProgressBar         = (ProgressBar) findViewById(R.id.progressBar);
        mFabLayout           = (RelativeLayout) findViewById(R.id.fab_layout);
        buttonMenu           = (ImageView) findViewById(R.id.menuButton);

        mReadLayout          = (RelativeLayout) findViewById(R.id.readScreen);

        mPageCurlView        = (CurlView) findViewById(R.id.pageCurl);

        mZoomLayout          = (RelativeLayout) findViewById(R.id.zoom_layout);
        mZoomImage           = (TouchImageView) findViewById(R.id.pageimage_detail);

        mRefreshLayout       = (SwipeRefreshLayout)findViewById(R.id.readBookFragment_swipelayout);
        mRefreshLayout.bringToFront();

        mTouchLayout         = (RelativeLayout) findViewById(R.id.touch_layout);
        mTouchLayout.bringToFront();

        // stateView is still NORMAL_VIEW here, so this hides the popup overlay at start.
        RefreshView();

        mRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.YELLOW);
        // A short pull distance, in pixels, starts the refresh.
        mRefreshLayout.setDistanceToTriggerSync(30);
        mRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        // In normal reading, a pull re-fetches the page list from the server through onSyncPage;
        // in search mode nothing is fetched, and only the indicators are refreshed before the
        // spinner stops.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(State == null) {
                    ReadBookActivity.this.onSyncPage(true).run();
                } else {
                    ReadBookActivity.this.mRefreshLayout.setRefreshing(true);
                    onRefreshDone.run();
                }
            }
        });

        //Menu Action
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonMenu();
            }
        });

        //Click Indicator Button Information
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickIndicatorInfo();
            }
        });

        //Click Indicator Button Attachment
        ivAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickIndicatorAttach();
            }
        });

        //Add New Page
        ivAddPage.setOnClickListener(new View.OnClickListener() {
            // Adding a page needs a connection and the camera permission; without the permission
            // it asks with PERMISSIONS_REQUEST_CAMERA, and onRequestPermissionsResult continues to
            // GotoCamera once the permission is granted.
            @Override
            public void onClick(View view) {
                if(Utility.isNetworkConnected()) {
                    if(ContextCompat.checkSelfPermission(ReadBookActivity.this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        GotoCamera();
                    } else {
                        ActivityCompat.requestPermissions(ReadBookActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISSIONS_REQUEST_CAMERA);
                    }
                } else {
                    // Check Wifi Only
                    String mMessage = "";
                    if(Utility.isWifiOnly()) {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    } else {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }

                    CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                }
            }
        });

        // Event Popup
        inflaterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isLoading) {
                    onOutsideClick();
                }
            }
        });

        // Close Button Action
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOutsideClick();
            }
        });

        // In the attachment view this button carries the delete icon set by RefreshView and
        // removes the attachment; in any other state it opens EditPageActivity for the current
        // page.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stateView == ATTACHMENT_VIEW) {
                    onClickRemoveAttach();
                } else {
                    // The hash comes from the cache entry at mCurrentIndex, which holds the page
                    // hash whether or not the page has been decoded.
                    mCurrentHash = mDecodeImage.get(mCurrentIndex).get(HISTORY_HASH_KEY);

                    Intent intent = new Intent(ReadBookActivity.this, EditPageActivity.class);

                    intent.putExtra("BOOKCODE", BookCode);
                    intent.putExtra("BOOKTYPE", BookType);
                    intent.putExtra("PAGEHASH_KEY", mCurrentHash);
                    intent.putExtra("PAGENUMBER_KEY", mPageNumber);
                    intent.putExtra("BOOKNAME", bookName);

                    ActivityTransitionLauncher.with(ReadBookActivity.this).from(findViewById(R.id.pageCurl)).launch(intent);
                    // The caches are emptied as the activity is left.
                    ClearMemoryUsed();
                }
            }
        });

        // Set Touch Layout for Detect Double Tap
        mTouchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {

                    if(isShowZoom) {
                        SetViewReadBook();
                    } else {
                        initZoomView(mCurrentIndex);
                        // The zoomed page becomes the current page number, which Back and later
                        // position saves use.
                        mPageNumber = mPageData.get(mCurrentIndex).getPagenumber();
                    }
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
            }
        });
    }

    /**
     * Time of the last tap that did not toggle zoom, from SystemClock.elapsedRealtime; it starts
     * at 0, so the first tap never toggles.
     */
    private long mLastClickTime;

    /**
     * Returns to the reading layout and gives the curl view new providers and the start index. It
     * is called again whenever the page list is reloaded (after a delete, a sync or the first
     * page's download), so the curl view asks for fresh bitmaps.
     */
    void initCurlView(int index) {

        SetViewReadBook();

        mPageCurlView.setBitmapProvider(new BitmapProvider());
        mPageCurlView.setSizeChangedObserver(new SizeChangedObserver());
        mPageCurlView.setCurrentIndex(index);
        mPageCurlView.setBackgroundColor(getResources().getColor(R.color.colorTabBackground));
    }

    /**
     * Uses view mode 2 with zero margins when the view is wider than tall, otherwise mode 1.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mPageCurlView.setViewMode(2);
                mPageCurlView.setMargins(0f, 0f, 0f, 0f);
            } else {
                mPageCurlView.setViewMode(1);
            }
        }
    }

    /**
     * Supplies CurlView with page bitmaps and the page count by index and is told when the shown
     * page changes; the field d only holds the drawable of the last bitmap built.
     */
    private class BitmapProvider implements CurlView.BitmapProvider {
        private Drawable d;

        /**
         * Takes the page from mDecodeOneFile, or an empty ARGB_8888 bitmap of mImageWidth x
         * mImageHeight when that returns null, so the curl view always receives a bitmap; the
         * requested width and height only bound the drawable.
         */
        @Override
        public Bitmap getBitmap(int width, int height, int index) {
            Bitmap BitmapFlip = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
            Canvas c          = new Canvas(BitmapFlip);
            BitmapFlip        = mDecodeOneFile(mPageData, index);

            if(BitmapFlip == null) {
                BitmapFlip    = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
            }

            d                 = new BitmapDrawable(BitmapFlip);
            Rect r            = new Rect(0, 0, width, height);
            d.setBounds(r);
            d.draw(c);
            return BitmapFlip;
        }

        /**
         * The page count follows mPageData, so emptying it through ClearMemoryUsed reports zero
         * pages.
         */
        @Override
        public int getBitmapCount() {
            return mPageData.size();
        }

        /**
         * Called with the new page index. It keeps the index inside the list, prefetches
         * neighbours during normal reading after startup, and records the page's index, number and
         * hash. It then shows the spinner while the page file is absent or does not match its
         * hash, and refreshes the indicators for the new page.
         */
        @Override
        public void onSwitchPage(int index) {

            // An index one past the end falls back to the last page; for example, 10 on a 10-page
            // book becomes 9.
            if(index >= mPageData.size()) {
                index -= 1;
            }

            // Search mode and the startup phase skip this; startup is covered by DecodingTask.
            if(State == null && !isFirst) {
                DecodeMultiImage(index);
            }

            mCurrentIndex     = index;
            mPageNumber       = mPageData.get(index).getPagenumber();
            mHashPage         = mPageData.get(index).getPagehash();

            File mPageFile    = new File(PathImagePage, mHashPage);

            //if file is not exists
            if(!mPageFile.exists()) {
                if(Utility.isNetworkConnected()) {
                    onVisibleLoading();
                }
            } else {
                //Check MD5
                if(!MD5.checkMD5(mHashPage, mPageFile)) {
                    onVisibleLoading();
                } else {
                    onInVisibleLoading();
                }
            }

            RefreshIndicator();
        }

        @Override
        public void onChangeView() {

        }
    }

    /**
     * Switches to zoom: hides the reading views and menu button, then reads the page file again,
     * decodes it and scales it to mLayoutWidth x mLayoutHeight (1080x1500 in the initDimens
     * example) for the TouchImageView at scale 1. A missing file or a failed decode leaves the
     * bitmap null, so an empty drawable is shown.
     */
    private void initZoomView(int mIndex) {

        isShowZoom = true;

        mFabLayout.setVisibility(View.GONE);
        buttonMenu.setEnabled(false);

        mReadLayout.setVisibility(View.GONE);
        mReadLayout.setEnabled(false);

        mZoomLayout.setVisibility(View.VISIBLE);
        mZoomLayout.setEnabled(true);

        mZoomImage.setVisibility(View.VISIBLE);
        mZoomImage.setEnabled(true);

        mTouchLayout.bringToFront();
        mRefreshLayout.setVisibility(View.GONE);

        String mHashView     = mPageData.get(mIndex).getPagehash();
        File mPageFile       = new File(PathImagePage, mHashView);

        Bitmap BitmapZoom = null;
        if(mPageFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable           = true;

                // The stored bytes go through FileDecoding before BitmapFactory can read them, the
                // same chain used for the curl pages.
                byte[] mOriginalData         = mImageClass.getDataFromFile(mPageFile);
                byte[] mDecodeData           = mDecodeClass.FileDecoding(mOriginalData);

                BitmapZoom                   = BitmapFactory.decodeByteArray(mDecodeData, 0, mDecodeData.length, options);
                BitmapZoom = Bitmap.createScaledBitmap(BitmapZoom, mLayoutWidth, mLayoutHeight, true);

            } catch (IOException e) {
                /* Do Nothing*/
            } catch (Exception e) {
                /* Do Nothing*/
            }
        }

        mZoomImage.setImageDrawable(new BitmapDrawable(BitmapZoom));
        mZoomImage.setScale(1);
        mZoomImage.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onZoom() {

            }
        });
    }

    /**
     * Leaves zoom: slides the app bar back, shows the reading layout, hides the zoom views and
     * puts the touch strip and refresh area on top. It then applies the buttons for the book type;
     * a BookType outside the three values leaves the buttons as they were.
     */
    private void SetViewReadBook() {
        isShowZoom = false;
        mAppBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();

        mReadLayout.setVisibility(View.VISIBLE);
        mReadLayout.setEnabled(true);

        mZoomLayout.setVisibility(View.GONE);
        mZoomLayout.setEnabled(false);

        mZoomImage.setVisibility(View.GONE);
        mZoomImage.setEnabled(false);

        mTouchLayout.setEnabled(true);
        mTouchLayout.setVisibility(View.VISIBLE);
        mTouchLayout.bringToFront();

        mRefreshLayout.setVisibility(View.VISIBLE);
        mRefreshLayout.bringToFront();

        switch(BookType) {
            case("private") : PrivateView();    break;
            case("share")   : ShareView();      break;
            case("public")  : PublicView();     break;
        }
    }

    /**
     * Private books get the add-page button enabled.
     */
    private void PrivateView() {
        mRefreshLayout.setEnabled(true);
        onShowAddButton();
    }

    /**
     * Public books are read-only here: add page, menu, attachment and bookmark are disabled and
     * dimmed to 30% alpha, until RefreshIndicatorPublic shows the menu button again for pages
     * other than "0".
     */
    private void PublicView() {
        mRefreshLayout.setEnabled(true);
        onHideAddButton();
        onHideMenuButton();

        ivAttachment.setEnabled(false);
        ivAttachment.setAlpha(0.3f);

        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
        ivBookmark.setEnabled(false);
        ivBookmark.setAlpha(0.3f);
    }

    /**
     * Among shared books, only the one with code 999999999999998 keeps the menu button, with
     * attachment and bookmark dimmed; every other shared book has add page, attachment and
     * bookmark hidden altogether.
     */
    private void ShareView() {
        mRefreshLayout.setEnabled(true);
        onHideAddButton();
        if(BookCode.contentEquals("999999999999998")) {
            onShowMenuButton();

            ivAttachment.setEnabled(false);
            ivAttachment.setAlpha(0.3f);

            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
            ivBookmark.setEnabled(false);
            ivBookmark.setAlpha(0.3f);
        } else {
            onHideMenuButton();

            ivAddPage.setEnabled(false);
            ivAddPage.setVisibility(View.GONE);

            ivAttachment.setEnabled(false);
            ivAttachment.setVisibility(View.GONE);

            ivBookmark.setEnabled(false);
            ivBookmark.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the reading position before the curl view pauses its rendering.
     */
    @Override
    public void onPause() {
        super.onPause();

        setCurrentIndex();
        mPageCurlView.onPause();
    }

    /**
     * Resumes curl rendering and sets its background again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPageCurlView.onResume();
        mPageCurlView.setBackgroundColor(getResources().getColor(R.color.colorTabBackground));
    }

    /**
     * Saves the position again on destroy, which covers the case where Back was not used.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setCurrentIndex();
    }

    /**
     * Back leaves zoom first. Otherwise it launches an explicit screen instead of only finishing:
     * the search results with the same search key and parameter when opened from search, or else
     * the main screen with the tab for the book type. It then saves the position and clears the
     * caches.
     */
    @Override
    public void onBackPressed() {
        if(isShowZoom) {
            SetViewReadBook();
        } else {
            if(State != null) {
                Intent intent = new Intent(this, SearchResultActivity.class);
                intent.putExtra("BOOKTYPE", BookType);
                intent.putExtra("BOOKCODE", "ALL_BOOK");
                intent.putExtra("SEARCH_KEY", State);
                intent.putExtra("SEARCH_PARAMS_1", Param1);

                ActivityTransitionLauncher.with(this).from(findViewById(R.id.readScreen)).launch(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);

                // Private books open the main screen with no FRAGMENT_STATE extra; an unknown type
                // does the same.
                switch (BookType) {
                    case ("private"): break;
                    case ("public")  : intent.putExtra("FRAGMENT_STATE", "LIBRARY"); break;
                    case ("share")   : intent.putExtra("FRAGMENT_STATE", "COLLABS"); break;
                }

                ActivityTransitionLauncher.with(this).from(findViewById(R.id.readScreen)).launch(intent);
            }

            setCurrentIndex();
            ClearMemoryUsed();
        }
    }

    /**
     * Drops the decoded page cache and the page lists; the curl view then reports zero pages until
     * a reload refills them.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ClearMemoryUsed();
    }

    /**
     * Builds the page list from the table for BookType, appends one cache entry per page with an
     * empty Base64 value at the same index, and stores the current hash list for the sync
     * comparison. mDecodeImage must be empty on entry, since add(i, map) inserts and shifts any
     * old entries, so callers clear it first.
     */
    private List<ObjPageSimple> GetPageData() {
        List<MstPagePrivate> dataPrivatePages;
        List<MstPagePublic> dataPublicPages;
        List<MstPageShare> dataSharePages;
        ArrayList<ObjPageSimple> mPageArrayList = new ArrayList<ObjPageSimple>();

        if(mPageArrayList.size() > 0) mPageArrayList.clear();

        // Get All Page
        switch(BookType) {
            case ("private"):
            {
                // The database is opened before each query.
                mDataBase.open();

                // Get All Page
                dataPrivatePages = mDataBase.getPagebyBookCode(BookCode);

                for (MstPagePrivate Page : dataPrivatePages) {
                    ObjPageSimple mPage = new ObjPageSimple();

                    mPage.setPagenumber(Page.getPagenumber());
                    mPage.setPagehash(Page.getPagehash());

                    mPageArrayList.add(mPage);
                }
                break;
            }
            case ("public"):
            {
                mDataBase.open();

                // Get All Page
                dataPublicPages = mDataBase.getPublicPagebyBookCode(BookCode);

                for (MstPagePublic Page : dataPublicPages) {
                    ObjPageSimple mPage = new ObjPageSimple();

                    mPage.setPagenumber(Page.getPagenumber());
                    mPage.setPagehash(Page.getPagehash());

                    mPageArrayList.add(mPage);
                }
                break;
            }
            case ("share"):
            {
                mDataBase.open();

                // Get All Page
                dataSharePages = mDataBase.getSharePagebyBookCode(BookCode);

                for (MstPageShare Page : dataSharePages) {
                    ObjPageSimple mPage = new ObjPageSimple();

                    mPage.setPagenumber(Page.getPagenumber());
                    mPage.setPagehash(Page.getPagehash());

                    mPageArrayList.add(mPage);
                }
                break;
            }
        }

        // With an empty cache on entry, entries are added in list order, so mDecodeImage.get(i)
        // describes mPageData.get(i).
        int count = mPageArrayList.size();

        // When Finished Assign Data
        for (int i = 0; i < count; i++) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put(HISTORY_HASH_KEY, mPageArrayList.get(i).getPagehash());
            map.put(HISTORY_BASE64_KEY, "");

            mDecodeImage.add(i, map);
        }

        // Snapshot that onSyncPageSuccess compares with the hashes stored after a server fetch.
        mHashCurrentData = GetPageHashData();

        return mPageArrayList;
    }

    /**
     * Returns only the page hashes of the book, in the order the database returns them;
     * onSyncPageSuccess compares these lists as text, so a change in order counts as a change,
     * just like an added or removed page.
     */
    private List<String> GetPageHashData() {
        List<MstPagePrivate> dataPrivatePages;
        List<MstPagePublic> dataPublicPages;
        List<MstPageShare> dataSharePages;

        ArrayList<String> mPageHashList = new ArrayList<String>();
        if(mPageHashList.size() > 0) mPageHashList.clear();

        // Get All Page
        switch(BookType) {
            case ("private"):
            {
                mDataBase.open();
                dataPrivatePages = mDataBase.getPagebyBookCode(BookCode);

                for (MstPagePrivate Page : dataPrivatePages) {
                    mPageHashList.add(Page.getPagehash());
                }
                break;
            }
            case ("public"):
            {
                mDataBase.open();
                dataPublicPages = mDataBase.getPublicPagebyBookCode(BookCode);

                for (MstPagePublic Page : dataPublicPages) {
                    mPageHashList.add(Page.getPagehash());
                }
                break;
            }
            case ("share"):
            {
                mDataBase.open();
                dataSharePages = mDataBase.getSharePagebyBookCode(BookCode);

                for (MstPageShare Page : dataSharePages) {
                    mPageHashList.add(Page.getPagehash());
                }
                break;
            }
        }

        return mPageHashList;
    }

    /**
     * Page cache parallel to mPageData: entry i holds page i's hash and the Base64 of its decoded
     * bytes, or "" when it is not decoded yet. It is filled lazily by mDecodeOneFile, the prefetch
     * methods and the download callback.
     */
    ArrayList<HashMap<String, String>> mDecodeImage = new ArrayList<HashMap<String, String>>();
    /**
     * Page numbers and hashes in reading order, the source of the curl view's page count.
     */
    private List<ObjPageSimple> mPageData         = new ArrayList<ObjPageSimple>();
    /**
     * Hash list from the last load, compared with a fresh one after a sync.
     */
    private List<String> mHashCurrentData         = new ArrayList<String>();
    /**
     * Items of the popup grid, shared by the page menu and the bookmark picker; each builder
     * clears it before adding.
     */
    private List<ObjMenu> mMenuList               = new ArrayList<ObjMenu>();
    /**
     * First attachment of the current page, set when the attachment indicator is tapped and used
     * by the remove handlers.
     */
    private MstAttach mObjectAttach               = new MstAttach();
    /**
     * Hash of the current page, set by onSwitchPage and sent with bookmark updates and local page
     * deletion.
     */
    private String mHashPage;

    /**
     * Returns the bitmap for one page. An empty list gives null. A missing file gives the
     * empty-page drawable watermarked with the loading text and, when online, starts a download
     * that calls onDownloadPageSuccess. For an existing file, a cached Base64 value is decoded
     * directly; otherwise the file is read, passed through FileDecoding, decoded and cached. A
     * read or decode error is swallowed and leaves null.
     */
    private Bitmap mDecodeOneFile(List<ObjPageSimple> mImageData, int index) {
        Bitmap BitmapPage = null;

        if(mImageData.size() > 0) {

            // inSampleSize follows the value getFileSize returns: above 1000 it is 5, above 300 it
            // is 2, otherwise 1; for example 2000 gives 5, 500 gives 2 and 200 gives 1. A sample
            // size of 2 halves each side of the decoded bitmap.
            long imageSize                  = ClassImage.getFileSize(PathImagePage + mImageData.get(index).getPagehash());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable           = true;

            if(imageSize > 1000)      options.inSampleSize = 5;
            else if(imageSize > 5000) options.inSampleSize = 4;
            else if(imageSize > 300)  options.inSampleSize = 2;
            else                      options.inSampleSize = 1;

            File mPageFile                = new File(PathImagePage, mImageData.get(index).getPagehash());

            if(mPageFile.exists()) {
                //Check if first index is not File exist and null
                if(index == 0 && !MD5.checkMD5(mImageData.get(index).getPagehash(), mPageFile)) {
                    BitmapPage              = BitmapFactory.decodeResource(getResources(), R.drawable.page_empty);
                    BitmapPage              = ClassImage.setPageWaterMark(BitmapPage, getResources().getString(R.string.loading));
                } else if(mDecodeImage.get(index).get(HISTORY_BASE64_KEY).contentEquals("")) {
                    try {
                        byte[] mOriginalData        = mImageClass.getDataFromFile(mPageFile);
                        byte[] mDecodeData          = mDecodeClass.FileDecoding(mOriginalData);

                        BitmapPage                  = BitmapFactory.decodeByteArray(mDecodeData, 0, mDecodeData.length, options);
                        // Caching the Base64 lets the next request for this page skip the file
                        // read and FileDecoding.
                        mBase64History              = Base64.encodeToString(mDecodeData, Base64.DEFAULT);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(HISTORY_HASH_KEY, mDecodeImage.get(index).get(HISTORY_HASH_KEY));
                        map.put(HISTORY_BASE64_KEY, mBase64History);

                        mDecodeImage.set(index, map);
                    } catch (IOException e) {
                        /* Do Nothing*/
                    } catch (Exception e) {
                        /* Do Nothing*/
                    }
                } else {
                    // Cache hit: only the Base64 text is decoded, with no file access.
                    byte[] mDecodeData      = Base64.decode(mDecodeImage.get(index).get(HISTORY_BASE64_KEY), Base64.DEFAULT);
                    BitmapPage              = BitmapFactory.decodeByteArray(mDecodeData, 0, mDecodeData.length, options);

                    mBase64History          = mDecodeImage.get(index).get(HISTORY_BASE64_KEY);
                }
            } else {
                BitmapPage                = BitmapFactory.decodeResource(getResources(), R.drawable.page_empty);
                BitmapPage                = ClassImage.setPageWaterMark(BitmapPage, getResources().getString(R.string.loading));

                // A download starts each time a missing page is requested while online.
                if(Utility.isNetworkConnected()) {
                    File mPagefolder      = new File(ClassFile.GetAppDirectory() + "/content/" + DataUser.getUserId() + "/books", BookCode);
                    GetImageFile.onGetPageImage(BookCode, BookType, mImageData.get(index).getPagehash(), mPagefolder, onDownloadPageSuccess(mImageData.get(index).getPagehash(), index));
                }
            }
        }

        return BitmapPage;
    }

    /**
     * Builds the callback for a finished page download. It hides the overlay and spinner, decodes
     * the new file into the cache entry at index and, for index 0, rebuilds the curl view, since
     * the first page was drawn as a placeholder. Other pages use the cache the next time the curl
     * view requests them, and read errors leave the entry empty.
     */
    private Runnable onDownloadPageSuccess (final String PageHash, final int index) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {

                inflaterLayout.setVisibility(View.GONE);
                onHideLoading();

                File mPageFile = new File(PathImagePage, PageHash);
                try {
                    byte[] mOriginalData = mImageClass.getDataFromFile(mPageFile);
                    byte[] mDecodeData   = mDecodeClass.FileDecoding(mOriginalData);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(HISTORY_HASH_KEY, mDecodeImage.get(index).get(HISTORY_HASH_KEY));
                    map.put(HISTORY_BASE64_KEY, Base64.encodeToString(mDecodeData, Base64.DEFAULT));

                    mDecodeImage.set(index, map);
                    mBase64History = mDecodeImage.get(index).get(HISTORY_BASE64_KEY);

                } catch (IOException e) {
                    /* Do Nothing*/
                } catch (Exception e) {
                    /* Do Nothing*/
                }

                if(index == 0) initCurlView(index);
            }
        };

        return aRunnable;
    }

    /**
     * Prefetches a window around index: the first page decodes itself and the next two, the last
     * page decodes itself and the two before, and any other page does both. For example, index 5
     * of 10 decodes 5, 6, 7, then 4, 3 (5 is cached by then); index 9 decodes 9, 8, 7. A one-page
     * book takes the first branch.
     */
    private void DecodeMultiImage(int index) {
        if(index == 0) {
            DecodeAfter(index);
        } else if(index == (mPageData.size() - 1)) {
            DecodeBefore(index);
        } else {
            DecodeAfter(index);
            DecodeBefore(index);
        }

    }

    /**
     * Decodes index, index-1 and index-2 into the cache, skipping positions below 0, pages already
     * cached and files not yet on disk. A failed decode leaves the entry "", so a later pass tries
     * again.
     */
    private void DecodeBefore(int index) {
        int ArrayIndex;
        String mBase64Image;

        for(int i = 0; i <= 2; i++) {
            ArrayIndex = index - i;

            if(ArrayIndex >= 0) {
                if(mDecodeImage.get(ArrayIndex).get(HISTORY_BASE64_KEY).contentEquals("")) {
                    File mPageFile = new File(PathImagePage, mPageData.get(ArrayIndex).getPagehash());

                    if(mPageFile.exists()) {
                        try {
                            byte[] mOriginalData        = mImageClass.getDataFromFile(mPageFile);
                            byte[] mDecodeData          = mDecodeClass.FileDecoding(mOriginalData);

                            mBase64Image                = Base64.encodeToString(mDecodeData, Base64.DEFAULT);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(HISTORY_HASH_KEY, mPageData.get(ArrayIndex).getPagehash());
                            map.put(HISTORY_BASE64_KEY, mBase64Image);

                            mDecodeImage.set(ArrayIndex, map);
                        } catch (IOException e) {
                            /* Do Nothing*/
                        } catch (Exception e) {
                            /* Do Nothing*/
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors DecodeBefore upward: index, index+1 and index+2, bounded by the page count.
     */
    private void DecodeAfter(int index) {
        int ArrayIndex;
        String mBase64Image;

        for(int i = 0; i <= 2; i++) {
            ArrayIndex = index + i;

            if(ArrayIndex < mPageData.size()) {
                if(mDecodeImage.get(ArrayIndex).get(HISTORY_BASE64_KEY).contentEquals("")) {
                    File mPageFile = new File(PathImagePage, mPageData.get(ArrayIndex).getPagehash());
                    if(mPageFile.exists()) {
                        try {
                            byte[] mOriginalData        = mImageClass.getDataFromFile(mPageFile);
                            byte[] mDecodeData          = mDecodeClass.FileDecoding(mOriginalData);

                            mBase64Image                = Base64.encodeToString(mDecodeData, Base64.DEFAULT);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(HISTORY_HASH_KEY, mPageData.get(ArrayIndex).getPagehash());
                            map.put(HISTORY_BASE64_KEY, mBase64Image);

                            mDecodeImage.set(ArrayIndex, map);
                        } catch (IOException e) {
                            /* Do Nothing*/
                        } catch (Exception e) {
                            /* Do Nothing*/
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides zoom, the reading layout and the curl view and shows the spinner; it is paired with
     * onShowCurlview around the first decode.
     */
    private void onHideCurlview() {
        mZoomLayout.setVisibility(View.GONE);
        mZoomLayout.setEnabled(false);

        mReadLayout.setVisibility(View.GONE);
        mReadLayout.setEnabled(false);

        mPageCurlView.setVisibility(View.GONE);
        mPageCurlView.setEnabled(false);

        onVisibleLoading();
    }

    /**
     * Shows the reading layout and curl view and hides the spinner.
     */
    private void onShowCurlview() {
        mReadLayout.setVisibility(View.VISIBLE);
        mReadLayout.setEnabled(true);

        mPageCurlView.setVisibility(View.VISIBLE);
        mPageCurlView.setEnabled(true);

        onInVisibleLoading();
    }

    /**
     * Finds the position of the page number from the search results in the page-number array for a
     * private or public book; a shared book, or no match, gives 0. For example, numbers
     * {"0","2","5"} and "5" give 2.
     */
    private int getSearchIndex(String PageNumber) {
        int mIndex = 0;

        switch(BookType) {
            case ("private") :
            {
                String[] privatePageNumbers = PageActionTask.GetPrivatePageIndex(BookCode);

                for (int i = 0; i < privatePageNumbers.length; i++)
                {
                    if(privatePageNumbers[i].contentEquals(String.valueOf(PageNumber))) {
                        mIndex = i;
                        break;
                    }
                }
                break;
            }
            case ("public") :
            {
                String[] publicPageNumbers = PageActionTask.GetPublicPageIndex(BookCode);

                for (int i = 0; i < publicPageNumbers.length; i++)
                {
                    if(publicPageNumbers[i].contentEquals(String.valueOf(PageNumber))) {
                        mIndex = i;
                        break;
                    }
                }
                break;
            }
        }

        return mIndex;
    }

    /**
     * Reads the stored last-read index of the book for its type; the stored text must parse as an
     * int, otherwise Integer.valueOf throws NumberFormatException. An unknown type gives 0.
     */
    private int getCurrentIndex() {
        int mIndex = 0;

        switch(BookType) {
            case ("private") :
            {
                ObjBookPrivate mPrivateBook = new ObjBookPrivate(BookCode);
                mIndex = Integer.valueOf(mPrivateBook.getBookIndex());
                break;
            }
            case ("public") :
            {
                ObjBookPublic mPublicBook = new ObjBookPublic(BookCode);
                mIndex = Integer.valueOf(mPublicBook.getBooklastpage());
                break;
            }
            case ("share") :
            {
                ObjBookShare mShareBook = new ObjBookShare(BookCode);
                mIndex = Integer.valueOf(mShareBook.getBookIndex());
                break;
            }
        }

        return mIndex;
    }

    /**
     * Saves the reading position: the current page number is located in the page-number array for
     * the book type, and its position is stored as text. For example, numbers {"0","3","7"} and
     * page "7" store "2"; a page number that is not found stores "0".
     */
    private void setCurrentIndex() {
        mDataBase.open();

        String[] privatePageNumbers;
        String[] publicPageNumbers;
        String[] sharePageNumbers;

        int indexPrivate = 0, indexPublic = 0, indexShare = 0;

        switch(BookType) {
            case ("private") :
            {
                privatePageNumbers = PageActionTask.GetPrivatePageIndex(BookCode);

                for (int i = 0; i < privatePageNumbers.length; i++)
                {
                    if(privatePageNumbers[i].contentEquals(mPageNumber)) {
                        indexPrivate = i;
                        break;
                    }
                }

                mDataBase.UpdatePrivateBookIndex(BookCode, String.valueOf(indexPrivate));
                break;
            }
            case ("public") :
            {
                publicPageNumbers = PageActionTask.GetPublicPageIndex(BookCode);

                for (int i = 0; i < publicPageNumbers.length; i++)
                {
                    if(publicPageNumbers[i].contentEquals(mPageNumber)) {
                        indexPublic = i;
                        break;
                    }
                }

                mDataBase.UpdatePublicBookIndex(BookCode, String.valueOf(indexPublic));
                break;
            }
            case ("share") :
            {
                sharePageNumbers = PageActionTask.GetSharePageIndex(BookCode);

                for (int i = 0; i < sharePageNumbers.length; i++)
                {
                    if(sharePageNumbers[i].contentEquals(mPageNumber)) {
                        indexShare = i;
                        break;
                    }
                }

                mDataBase.UpdateShareBookIndex(BookCode, String.valueOf(indexShare));
                break;
            }
        }
    }

    /**
     * Opens the action grid: sets MENU_VIEW, shows the overlay, builds the item list for the book
     * type and binds a new adapter with no icon padding.
     */
    private void onClickButtonMenu(){
        stateView = MENU_VIEW;
        RefreshView();

        switch(BookType) {
            case ("private") : CreatePrivateMenu(); break;
            case ("public")  : CreatePublicMenu(); break;
            case ("share")   : CreateShareMenu(); break;
        }

        MenuAdapter mAdapter = new MenuAdapter(mMenuList, 0);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Binds ObjMenu items to grid cells and sends each cell's click to the action for its id; the
     * same adapter serves the page menu and the bookmark picker.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

        List<ObjMenu> mItems;
        int padding;

        public MenuAdapter(List<ObjMenu> itemData, int mPadding) {
            this.mItems = itemData;
            this.padding = mPadding;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MenuAdapter.ViewHolder viewHolder, int position) {
            final ObjMenu Menu  = mItems.get(position);

            viewHolder.menuIcon.setImageDrawable(Menu.getmMenuImage());
            viewHolder.menuIcon.setPadding(padding, padding, padding, padding);

            viewHolder.menuLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Camera and gallery attachments need a connection and show the connection
                    // message otherwise; the bookmark ids run onUpdateBookmark at once.
                    switch (Menu.getmMenuId()){
                        case(MENU_EDIT) :
                            onClickMenuEdit();
                            break;
                        case(MENU_BOOKMARK) :
                            onClickMenuBookmark();
                            break;
                        case(MENU_EMAIL) :
                            onClickMenuShareEmail();
                            break;
                        case(MENU_SHARE) :
                            onClickMenuShareApps();
                            break;
                        case(MENU_CAMERA) :
                            if(Utility.isNetworkConnected()) {
                                onClickMenuAttachCamera();
                            } else {
                                // Check Wifi Only
                                String mMessage = "";
                                if(Utility.isWifiOnly()) {
                                    mMessage = getResources().getString(R.string.msg_conection_error);
                                } else {
                                    mMessage = getResources().getString(R.string.msg_conection_error);
                                }

                                CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                            }
                            break;
                        case(MENU_GALLERY) :
                            if(Utility.isNetworkConnected()) {
                                onClickMenuAttachGallery();
                            } else {
                                // Check Wifi Only
                                String mMessage = "";
                                if(Utility.isWifiOnly()) {
                                    mMessage = getResources().getString(R.string.msg_conection_error);
                                } else {
                                    mMessage = getResources().getString(R.string.msg_conection_error);
                                }

                                CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                            }
                            break;
                        case(MENU_DELETE) :
                            onClickMenuDelete();
                            break;
                        case(MENU_SHARE_O2O):
                            onClickMenuShareO2O();
                            break;
                        case(MENU_UNSHARE_O2O):
                            onClickMenuUnShareO2O();
                            break;
                        case(BOOKMARK_0) :
                            onUpdateBookmark(String.valueOf(0)).run();
                            break;
                        case(BOOKMARK_1) :
                            onUpdateBookmark(String.valueOf(1)).run();
                            break;
                        case(BOOKMARK_2) :
                            onUpdateBookmark(String.valueOf(2)).run();
                            break;
                        case(BOOKMARK_3) :
                            onUpdateBookmark(String.valueOf(3)).run();
                            break;
                        case(BOOKMARK_4) :
                            onUpdateBookmark(String.valueOf(4)).run();
                            break;
                        case(BOOKMARK_5) :
                            onUpdateBookmark(String.valueOf(5)).run();
                            break;
                        case(BOOKMARK_6) :
                            onUpdateBookmark(String.valueOf(6)).run();
                            break;
                    }
                }
            });
        }

        /**
         * The list passed in is mMenuList itself, not a copy, so its contents define the cells.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView menuIcon;
            public RelativeLayout menuLayOut;

            public ViewHolder(View itemView) {
                super(itemView);

                menuLayOut = (RelativeLayout) itemView.findViewById(R.id.image_layout);

                menuIcon = (ImageView) itemView.findViewById(R.id.menu_image);

                // The zoom-out animation plays once when a cell's holder is created, not on
                // rebinding.
                Animation zoomOutMenu = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomout_anim);

                menuLayOut.startAnimation(zoomOutMenu);
            }
        }
    }

    /**
     * Private books get nine actions in a three-column grid of three rows: edit, bookmark, email,
     * O2O share, O2O unshare, share to apps, camera attachment, gallery attachment and delete.
     */
    private void CreatePrivateMenu() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        if(mMenuList.size() > 0) mMenuList.clear();

        ObjMenu mMenu = new ObjMenu();
        mMenu.setmMenuId(MENU_EDIT);
        mMenu.setmMenuImage(getResources().getDrawable(R.drawable.menu_edit));
        mMenuList.add(mMenu);

        ObjMenu mMenu1 = new ObjMenu();
        mMenu1.setmMenuId(MENU_BOOKMARK);
        mMenu1.setmMenuImage(getResources().getDrawable(R.drawable.menu_bookmark_page_transparent));
        mMenuList.add(mMenu1);

        ObjMenu mMenu2 = new ObjMenu();
        mMenu2.setmMenuId(MENU_EMAIL);
        mMenu2.setmMenuImage(getResources().getDrawable(R.drawable.menu_email_page));
        mMenuList.add(mMenu2);

        ObjMenu mMenu7 = new ObjMenu();
        mMenu7.setmMenuId(MENU_SHARE_O2O);
        mMenu7.setmMenuImage(getResources().getDrawable(R.drawable.menu_email_o2o));
        mMenuList.add(mMenu7);

        ObjMenu mMenu8 = new ObjMenu();
        mMenu8.setmMenuId(MENU_UNSHARE_O2O);
        mMenu8.setmMenuImage(getResources().getDrawable(R.drawable.menu_unshare_o2o));
        mMenuList.add(mMenu8);

        ObjMenu mMenu3 = new ObjMenu();
        mMenu3.setmMenuId(MENU_SHARE);
        mMenu3.setmMenuImage(getResources().getDrawable(R.drawable.menu_share_via_apps));
        mMenuList.add(mMenu3);

        ObjMenu mMenu4 = new ObjMenu();
        mMenu4.setmMenuId(MENU_CAMERA);
        mMenu4.setmMenuImage(getResources().getDrawable(R.drawable.menu_attachment_from_camera));
        mMenuList.add(mMenu4);
        
        ObjMenu mMenu5 = new ObjMenu();
        mMenu5.setmMenuId(MENU_GALLERY);
        mMenu5.setmMenuImage(getResources().getDrawable(R.drawable.menu_attachment_from_library_transparent));
        mMenuList.add(mMenu5);
        
        ObjMenu mMenu6 = new ObjMenu();
        mMenu6.setmMenuId(MENU_DELETE);
        mMenu6.setmMenuImage(getResources().getDrawable(R.drawable.menu_delete_transparent));
        mMenuList.add(mMenu6);
    }

    /**
     * Public books get only edit and bookmark, in two columns.
     */
    private void CreatePublicMenu() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        if(mMenuList.size() > 0) mMenuList.clear();

        ObjMenu mMenu = new ObjMenu();
        mMenu.setmMenuId(MENU_EDIT);
        mMenu.setmMenuImage(getResources().getDrawable(R.drawable.menu_edit));
        mMenuList.add(mMenu);

        ObjMenu mMenu1 = new ObjMenu();
        mMenu1.setmMenuId(MENU_BOOKMARK);
        mMenu1.setmMenuImage(getResources().getDrawable(R.drawable.menu_bookmark_page_transparent));
        mMenuList.add(mMenu1);
    }

    /**
     * Shared books get edit, bookmark and O2O unshare in three columns.
     */
    private void CreateShareMenu() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        if(mMenuList.size() > 0) mMenuList.clear();

        ObjMenu mMenu = new ObjMenu();
        mMenu.setmMenuId(MENU_EDIT);
        mMenu.setmMenuImage(getResources().getDrawable(R.drawable.menu_edit));
        mMenuList.add(mMenu);

        ObjMenu mMenu1 = new ObjMenu();
        mMenu1.setmMenuId(MENU_BOOKMARK);
        mMenu1.setmMenuImage(getResources().getDrawable(R.drawable.menu_bookmark_page_transparent));
        mMenuList.add(mMenu1);

        ObjMenu mMenu2 = new ObjMenu();
        mMenu2.setmMenuId(MENU_UNSHARE_O2O);
        mMenu2.setmMenuImage(getResources().getDrawable(R.drawable.menu_unshare_o2o));
        mMenuList.add(mMenu2);
    }

    /**
     * Shows the overlay parts for stateView. NORMAL_VIEW hides the overlay; MENU_VIEW shows the
     * grid on a transparent background with the image parts hidden; ATTACHMENT_VIEW hides the grid
     * and shows the attachment image with its buttons, the delete icon and a show animation.
     */
    private void RefreshView() {
        Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_anim);

        switch(stateView) {
            case(NORMAL_VIEW) : {
                inflaterLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                break;
            }
            case (MENU_VIEW) : {
                inflaterLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);

                mRecyclerView.setVisibility(View.VISIBLE);

                mImageLayout.setVisibility(View.GONE);
                mRecyclerView.setBackgroundColor(Color.TRANSPARENT);

                mImagePopupView.setVisibility(View.GONE);
                mLayoutPopupButton.setVisibility(View.GONE);
                break;
            }
            case (ATTACHMENT_VIEW) : {
                inflaterLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);

                mImageLayout.setVisibility(View.VISIBLE);
                mImagePopupView.setVisibility(View.VISIBLE);
                // Setting a null listener still makes the image clickable, so taps on it are
                // consumed and do not reach the overlay's close handler.
                mImagePopupView.setOnClickListener(null);
                mImageLayout.startAnimation(showAnim);

                mLayoutPopupButton.setVisibility(View.VISIBLE);
                btnAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp));

                break;
            }
            default:
                inflaterLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the overlay in two steps: the close animation for the current state starts now, and a
     * Timer fires after animationTimerLong (400 ms) to reset stateView to NORMAL_VIEW and hide the
     * overlay on the main thread.
     */
    private void onOutsideClick() {
        Animation zoominMenu   = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomin_anim);

        Animation HideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_anim);

        switch(stateView) {
            case(NORMAL_VIEW) : {
                inflaterLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                break;
            }
            case(MENU_VIEW) : {
                mRecyclerView.startAnimation(zoominMenu);
                break;
            }
            case(ATTACHMENT_VIEW) : {
                mImageLayout.startAnimation(HideAnim);
                break;
            }
        }

        // A new Timer and a new task are made on each call, and the task runs once.
        mAnimationTimer = new Timer();
        buildAnimationTask();
        mAnimationTimer.schedule(animationTask, animationTimerLong);
    }

    /**
     * Makes a fresh TimerTask each time, since a TimerTask can be scheduled only once; the task
     * posts to animationHandler because Timer runs on its own thread and views must be changed on
     * the main thread.
     */
    public void buildAnimationTask(){
        animationTask = new TimerTask() {
            public void run() {
                animationHandler.post(new Runnable() {
                    public void run() {
                        stateView = NORMAL_VIEW;

                        inflaterLayout.setVisibility(View.GONE);
                        menuLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Add-page button at full alpha and enabled; onHideAddButton disables it at 30% alpha.
     */
    private void onShowAddButton() {
        ivAddPage.setEnabled(true);
        ivAddPage.setAlpha(1f);
    }

    private void onHideAddButton() {
        ivAddPage.setEnabled(false);
        ivAddPage.setAlpha(0.3f);
    }

    /**
     * Shows the floating menu button with the more-menu icon; onHideMenuButton hides and disables
     * it.
     */
    private void onShowMenuButton() {
        mFabLayout.setVisibility(View.VISIBLE);
        buttonMenu.setEnabled(true);
        buttonMenu.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.call_more_menu));
    }

    private void onHideMenuButton() {
        mFabLayout.setVisibility(View.GONE);
        buttonMenu.setEnabled(false);
    }

    /**
     * Refreshes the info, attachment and bookmark icons for the current page by book type; an
     * unknown type changes nothing.
     */
    private void RefreshIndicator() {
        switch(BookType) {
            case ("private") :
                RefreshIndicatorPrivate();
                break;
            case ("public")  :
                RefreshIndicatorPublic();
                break;
            case ("share")   :
                RefreshIndicatorShare();
                break;
        }
    }

    /**
     * Info stays off for private books. For any page but "0", the menu shows, the attachment icon
     * is on when the page has at least one attachment, and the bookmark icon reflects the first
     * row for the page: "1" to "6" give that icon at full alpha, any other value gives the first
     * icon dimmed. Page "0" turns the menu, attachment and bookmark off. The lookup expects at
     * least one row for the page.
     */
    private void RefreshIndicatorPrivate() {
        List<MstPagePrivate> dataBookmark;
        String Bookmark;

        ivInfo.setEnabled(false);
        ivInfo.setAlpha(0.3f);

        if(!mPageNumber.contentEquals("0")) {

            onShowMenuButton();

            List<MstAttach> AttachList              = mDataBase.GetAttachByBookIDAndPageNumber(BookCode, mPageNumber);

            if(AttachList.size() > 0) {
                ivAttachment.setEnabled(true);
                ivAttachment.setAlpha(1f);
            } else {
                ivAttachment.setEnabled(false);
                ivAttachment.setAlpha(0.3f);
            }

            dataBookmark      = mDataBase.getPagebyBookCodeAndPage(mPageNumber, BookCode);
            Bookmark          = dataBookmark.get(0).getBookmark();

            switch (Bookmark) {
                case ("1") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                    break;
                case ("2") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_2));
                    break;
                case ("3") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_3));
                    break;
                case ("4") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_4));
                    break;
                case ("5") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_5));
                    break;
                case ("6") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_6));
                    break;
                default:
                    ivBookmark.setAlpha(0.3f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                    break;
            }
        } else {
            onHideMenuButton();

            ivAttachment.setEnabled(false);
            ivAttachment.setAlpha(0.3f);

            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
            ivBookmark.setEnabled(false);
            ivBookmark.setAlpha(0.3f);
        }
    }

    /**
     * Works like the private case, except that the attachment icon stays off for public books.
     */
    private void RefreshIndicatorPublic() {
        List<MstPagePublic> dataBookmark;
        String Bookmark;

        ivInfo.setEnabled(false);
        ivInfo.setAlpha(0.3f);

        if(!mPageNumber.contentEquals("0")) {
            onShowMenuButton();

            ivAttachment.setEnabled(false);
            ivAttachment.setAlpha(0.3f);

            dataBookmark      = mDataBase.getPublicPagebyBookCodeAndPage(mPageNumber, BookCode);
            Bookmark          = dataBookmark.get(0).getBookmark();

            switch (Bookmark) {
                case ("1") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                    break;
                case ("2") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_2));
                    break;
                case ("3") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_3));
                    break;
                case ("4") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_4));
                    break;
                case ("5") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_5));
                    break;
                case ("6") :
                    ivBookmark.setAlpha(1f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_6));
                    break;
                default:
                    ivBookmark.setAlpha(0.3f);
                    ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                    break;
            }
        } else {
            onHideMenuButton();

            ivAttachment.setEnabled(false);
            ivAttachment.setAlpha(0.3f);

            ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
            ivBookmark.setEnabled(false);
            ivBookmark.setAlpha(0.3f);
        }
    }

    /**
     * The book with code 999999999999998 follows the private rules and also enables the info icon
     * on pages other than "0"; any other shared book hides add page, attachment, bookmark and
     * info.
     */
    private void RefreshIndicatorShare() {
        List<MstPageShare> dataBookmark;
        String Bookmark;

        if(BookCode.contentEquals("999999999999998")) {
            if(!mPageNumber.contentEquals("0")) {
                onShowMenuButton();

                List<MstAttach> AttachList              = mDataBase.GetAttachByBookIDAndPageNumber(BookCode, mPageNumber);

                if(AttachList.size() > 0) {
                    ivAttachment.setEnabled(true);
                    ivAttachment.setAlpha(1f);
                } else {
                    ivAttachment.setEnabled(false);
                    ivAttachment.setAlpha(0.3f);
                }

                dataBookmark      = mDataBase.getSharePagebyBookCodeAndPage(mPageNumber, BookCode);
                Bookmark          = dataBookmark.get(0).getBookmark();

                switch (Bookmark) {
                    case ("1") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                        break;
                    case ("2") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_2));
                        break;
                    case ("3") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_3));
                        break;
                    case ("4") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_4));
                        break;
                    case ("5") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_5));
                        break;
                    case ("6") :
                        ivBookmark.setAlpha(1f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_6));
                        break;
                    default:
                        ivBookmark.setAlpha(0.3f);
                        ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                        break;
                }

                ivInfo.setEnabled(true);
                ivInfo.setAlpha(1f);
            } else {
                onHideMenuButton();

                ivAttachment.setEnabled(false);
                ivAttachment.setAlpha(0.3f);

                ivBookmark.setImageDrawable(getResources().getDrawable(R.drawable.indicator_bookmark_1));
                ivBookmark.setEnabled(false);
                ivBookmark.setAlpha(0.3f);

                ivInfo.setEnabled(false);
                ivInfo.setAlpha(0.3f);
            }
        } else {
            onHideMenuButton();

            ivAddPage.setEnabled(false);
            ivAddPage.setVisibility(View.GONE);

            ivAttachment.setEnabled(false);
            ivAttachment.setVisibility(View.GONE);

            ivBookmark.setEnabled(false);
            ivBookmark.setVisibility(View.GONE);

            ivInfo.setEnabled(false);
            ivInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a dialog with the owner and share date of the current page, read from the first share
     * row for the page. On a tablet whose height/width is at most 1.35 the width is 60% of the
     * height, otherwise 70% of the width. For example, a 1600x2560 tablet has ratio 1.6, giving
     * 1120px, and the title gets 85% of that, 952px. Phones give the title the full 70% width.
     */
    private void onClickIndicatorInfo() {
        float mHeight       = Utility.getScreenHeight();
        float mWidth        = Utility.getScreenWidth();
        float mScreenRatio  = mHeight/mWidth;

        // Initialize Dimens
        if(Utility.isTabletDevice(this)) {
            if(mScreenRatio <= 1.35) {
                mWidth = (int) (0.6 * Utility.getScreenHeight());
            }
            else {
                mWidth = (int) (0.7 * Utility.getScreenWidth());
            }
        } else {
            mWidth = (int) (0.7 * Utility.getScreenWidth());
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutView         = inflater.inflate(R.layout.popup_info, null, true);

        TextView mInfoTitle     = (TextView)layoutView.findViewById(R.id.InfoTitle);
        TextView mOwner         = (TextView)layoutView.findViewById(R.id.viewOwner);
        TextView mDate          = (TextView)layoutView.findViewById(R.id.viewDate);

        mInfoTitle.setText(getResources().getString(R.string.title_share_info));

        // The share date is formatted for the device locale.
        Locale mLocale          = getResources().getConfiguration().locale;

        List<MstPageShare> SharePage = mDataBase.getSharePagebyBookCodeAndPage(mPageNumber, BookCode);
        MstPageShare mPage = SharePage.get(0);

        mOwner.setText(": " + mPage.getOwner());
        mDate.setText(": " + Utility.localizeTime(mPage.getSharedate(), mLocale));

        // Initialize Dimens
        int widthLayout = 0;
        if(Utility.isTabletDevice(this))
        {
            widthLayout = (int) (0.85 * mWidth);
        }
        else
        {
            widthLayout = (int) (1.0 * mWidth);
        }

        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(widthLayout, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mInfoTitle.setLayoutParams(Params);

        AlertDialog.Builder popupInfo = new AlertDialog.Builder(this, R.style.SearchDialogTheme);
        popupInfo.setView(layoutView);
        popupInfo.setCancelable(true);
        popupInfo.show();
    }

    /**
     * Shows the first attachment of the current page: from the shared attach folder when the file
     * is present, from a download when online, or else it hides the spinner and overlay and shows
     * the connection message. RefreshIndicator enables this icon only when the page has an
     * attachment, so get(0) finds one.
     */
    private void onClickIndicatorAttach() {
        onShowLoading();

        List<MstAttach> AttachList = mDataBase.GetAttachByBookIDAndPageNumber(BookCode, mPageNumber);
        mObjectAttach = AttachList.get(0);

        String mAttachHash        = mObjectAttach.getAttachImage();
        // Attachments of all books share one folder, <app dir>/content/<user id>/books/attach,
        // keyed by image name.
        File mAttachFolder        = new File(ClassFile.GetAppDirectory() + "/content/" + DataUser.getUserId() + "/books", "attach");
        File mAttachFile          = new File(mAttachFolder.toString(), mAttachHash);

        if(mAttachFile.exists()) {
            onDownloadAttachSuccess(mAttachFolder.toString(), mAttachHash).run();
        } else {
            if(Utility.isNetworkConnected()) {
                DownloadAttachTask AttachDownloadTask = new DownloadAttachTask(mAttachFolder, mAttachHash);
                AttachDownloadTask.execute();
            } else {
                onHideLoading();

                inflaterLayout.setVisibility(View.GONE);
                CustomDialog.InformationDialog(ReadBookActivity.this, "", getResources().getString(R.string.msg_conection_error));
            }
        }
    }

    /**
     * Fetches a missing attachment in the background with GetImageFile, always as a "private"
     * book; the callback decodes it. The spinner hides when the background call returns, and the
     * decode task shows it again.
     */
    private class DownloadAttachTask extends AsyncTask<Void, Void, Void> {

        File mAttachFolder;
        String mAttachHash;

        DownloadAttachTask(File attachFolder, String attachHash) {
            this.mAttachFolder = attachFolder;
            this.mAttachHash = attachHash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onShowLoading();
        }

        @Override
        protected Void doInBackground(Void... args) {
            GetImageFile.onGetPageAttach(BookCode, "private", mAttachHash, mAttachFolder, onDownloadAttachSuccess(mAttachFolder.toString(), mAttachHash));
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            onHideLoading();
        }
    }

    /**
     * Callback used both for attachments already on disk and for finished downloads; it starts a
     * DecodingAttachTask on the folder and file name.
     */
    private Runnable onDownloadAttachSuccess(final String PathAttachPage, final String mAttachHash) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                DecodingAttachTask AttachDecodeTask = new DecodingAttachTask(PathAttachPage, mAttachHash);
                AttachDecodeTask.execute();
            }
        };

        return aRunnable;
    }

    /**
     * Decodes the attachment off the main thread, fits it in the page box at its own ratio, then
     * shrinks both sides to 80%. For example, with a 1032x1433 page and a 3000x4000 image: width
     * 1032, height 4000*1032/3000 = 1376, which fits, and 80% gives 825x1100. A 1000x3000 image
     * would need 3096, so the height becomes 1433 and the width 477, then 381x1146. A failed
     * decode leaves both sides at 0.
     */
    private class DecodingAttachTask extends AsyncTask<Void, Void, Void> {

        String PathAttachPage, mAttachHash;

        Bitmap mBitmap;
        int mHeightImage, mWidthImage;

        DecodingAttachTask(String pathAttachPage, String attachHash) {
            this.PathAttachPage = pathAttachPage;
            this.mAttachHash = attachHash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onShowLoading();
        }

        @Override
        protected Void doInBackground(Void... args) {
            mBitmap = ClassImage.DecodeImage(PathAttachPage, mAttachHash);
            if(mBitmap != null) {
                mWidthImage  = mImageWidth;
                mHeightImage = (mBitmap.getHeight() * mWidthImage)/mBitmap.getWidth();

                if(mHeightImage > mImageHeight) {
                    mHeightImage  = mImageHeight;
                    mWidthImage   = (mBitmap.getWidth() * mHeightImage)/mBitmap.getHeight();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            // The popup shows the attachment at 80% of the fitted size on each side.
            mWidthImage       = (int)(mWidthImage * 0.8);
            mHeightImage      = (int)(mHeightImage * 0.8);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(mWidthImage, mHeightImage);
            mImagePopupView.setLayoutParams(imageParams);
            mImagePopupView.setImageBitmap(mBitmap);

            // ATTACHMENT_VIEW is set only after the image is in place, so RefreshView's show
            // animation runs on the finished popup.
            stateView = ATTACHMENT_VIEW;
            RefreshView();

            onHideLoading();
        }
    }

    /**
     * Shows the overlay with the grid hidden and the spinner on; isLoading makes overlay taps
     * ignored until onHideLoading.
     */
    private void onShowLoading() {
        isLoading = true;

        inflaterLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        onVisibleLoading();
    }

    /**
     * Only stops the spinner and clears isLoading; the overlay stays as it is, for the caller to
     * close or fill.
     */
    private void onHideLoading() {
        isLoading = false;
        onInVisibleLoading();
    }

    /**
     * Ends a swipe refresh: this runnable refreshes the indicators and stops the swipe
     * spinner.
     */
    Runnable onRefreshDone = new Runnable() {
        @Override
        public void run() {
            RefreshIndicator();

            mRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Asks the server to delete the current attachment by its id, passing onRemoveAttachSuccess
     * and this runnable itself to PageActionTask; offline it shows a warning.
     */
    private Runnable onRemoveAttach = new Runnable() {
        @Override
        public void run() {
            if(Utility.isNetworkConnected()) {
                final  String mAttachID = mObjectAttach.getAttachID();
                PageActionTask.onRemoveAttach(ReadBookActivity.this, BookCode, BookType, mAttachID,
                        onRemoveAttachSuccess, onRemoveAttach);
            } else {
                CustomDialog.InformationDialog(ReadBookActivity.this, "WARNING", getResources().getString(R.string.msg_conection_error));
            }
        }
    };

    /**
     * After the server delete, closes the overlay, removes the local attachment through PageTask
     * under the "private" type, and re-reads the indicators so the attachment icon dims when none
     * is left.
     */
    private Runnable onRemoveAttachSuccess = new Runnable() {
        @Override
        public void run() {
            stateView = NORMAL_VIEW;
            RefreshView();

            PageTask.DeletePageAttach("private", BookCode, mPageNumber, mObjectAttach.getAttachImage());

            RefreshIndicator();

            Toast.makeText(ReadBookActivity.this, getResources().getString(R.string.DELETE_ATTACHMENT_SUCCES), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shared books cannot remove attachments and get an information dialog; other types confirm
     * before onRemoveAttach runs.
     */
    private void onClickRemoveAttach() {
        if(BookType.contentEquals("share")) {
            CustomDialog.InformationDialog(ReadBookActivity.this, "",getResources().getString(R.string.msg_attach_not_remove));
        } else {
            CustomDialog.ConfirmationDialog(this, "", getResources().getString(R.string.DELETE_ATTACHMENT_ASK),
                getResources().getString(R.string.button_delete), onRemoveAttach,
                getResources().getString(R.string.button_cancel), null);
        }
    }

    /**
     * Opens the editor for the current page, like the action button, but animates from the reading
     * screen.
     */
    private void onClickMenuEdit() {
        mCurrentHash = mDecodeImage.get(mCurrentIndex).get(HISTORY_HASH_KEY);

        Intent intent = new Intent(this, EditPageActivity.class);

        intent.putExtra("BOOKCODE", BookCode);
        intent.putExtra("BOOKTYPE", BookType);
        intent.putExtra("PAGEHASH_KEY", mCurrentHash);
        intent.putExtra("PAGENUMBER_KEY", mPageNumber);
        intent.putExtra("BOOKNAME", bookName);

        ActivityTransitionLauncher.with(this).from(findViewById(R.id.readScreen)).launch(intent);
        ClearMemoryUsed();
    }

    /**
     * Swaps the grid to the bookmark picker: four columns with bookmarks 1 to 6 followed by the
     * remove choice, so two rows. Icon padding is 1% of mLayoutWidth; for example, 1080 gives
     * 10px.
     */
    private void onClickMenuBookmark() {
        stateView = MENU_VIEW;
        RefreshView();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        if(mMenuList.size() > 0) mMenuList.clear();

        ObjMenu mBookmark1 = new ObjMenu();
        mBookmark1.setmMenuId(BOOKMARK_1);
        mBookmark1.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_1));
        mMenuList.add(mBookmark1);

        ObjMenu mBookmark2 = new ObjMenu();
        mBookmark2.setmMenuId(BOOKMARK_2);
        mBookmark2.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_2));
        mMenuList.add(mBookmark2);

        ObjMenu mBookmark3 = new ObjMenu();
        mBookmark3.setmMenuId(BOOKMARK_3);
        mBookmark3.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_3));
        mMenuList.add(mBookmark3);

        ObjMenu mBookmark4 = new ObjMenu();
        mBookmark4.setmMenuId(BOOKMARK_4);
        mBookmark4.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_4));
        mMenuList.add(mBookmark4);

        ObjMenu mBookmark5 = new ObjMenu();
        mBookmark5.setmMenuId(BOOKMARK_5);
        mBookmark5.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_5));
        mMenuList.add(mBookmark5);

        ObjMenu mBookmark6 = new ObjMenu();
        mBookmark6.setmMenuId(BOOKMARK_6);
        mBookmark6.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_6));
        mMenuList.add(mBookmark6);

        ObjMenu mBookmark0 = new ObjMenu();
        mBookmark0.setmMenuId(BOOKMARK_0);
        mBookmark0.setmMenuImage(getResources().getDrawable(R.drawable.indicator_bookmark_remove));
        mMenuList.add(mBookmark0);

        int padding = 0;
        padding = (int) (0.01 * mLayoutWidth);

        MenuAdapter mAdapter = new MenuAdapter(mMenuList, padding);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Applies a bookmark locally first, so the indicator updates even offline, then sends it to
     * the server when online, with a new copy of this runnable as the final callback. Offline
     * changes are kept only in the local database.
     */
    private Runnable onUpdateBookmark(final String BookmarkID) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                onUpdateBookmarkSuccess(BookmarkID).run();

                if(Utility.isNetworkConnected()) {
                    PageActionTask.onBookmarkPage(ReadBookActivity.this, BookCode, BookType, mPageNumber, mHashPage, BookmarkID, null, onUpdateBookmark(BookmarkID));
                }
            }
        };
        return aRunnable;
    }

    /**
     * Writes the bookmark value to the page table for the book type, closes the overlay and
     * refreshes the indicators, which then show the new icon.
     */
    private Runnable onUpdateBookmarkSuccess( final String BookmarkID) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                switch (BookType) {
                    case ("private"): mDataBase.UpdateBookmarkPage(BookmarkID, mPageNumber, BookCode); break;
                    case ("public") : mDataBase.UpdatePublicBookmarkPage(BookmarkID, mPageNumber, BookCode); break;
                    case ("share")  : mDataBase.UpdateShareBookmarkPage(BookmarkID, mPageNumber, BookCode); break;
                }

                stateView = NORMAL_VIEW;
                RefreshView();

                RefreshIndicator();
            }
        };

        return aRunnable;
    }

    /**
     * Closes the grid and marks the dialog's result as an email share, which onSharePage reads.
     */
    private void onClickMenuShareEmail() {
        stateView = NORMAL_VIEW;
        ShareState = EMAIL_SELECT;
        RefreshView();

        ShareDialog();
    }

    /**
     * Opens the same dialog, marked as an O2O share.
     */
    private void onClickMenuShareO2O() {
        stateView = NORMAL_VIEW;
        ShareState = O2O_SELECT;
        RefreshView();

        ShareDialog();
    }

    /**
     * Private books list the page's shares for selection. Shared books build a single-entry JSON
     * array from the page's first share row, e.g. [{"SHARE_ID":id,"SHARE_TYPE":"permanent"}], and
     * confirm the removal with the unshare-all flag "false". Public books only close the grid.
     */
    private void onClickMenuUnShareO2O() {
        stateView = NORMAL_VIEW;
        RefreshView();

        switch(BookType) {
            case ("private") : onUnSharePagePrivate().run();
                break;
            case ("share") :
            {
                List<MstSharePage> mUnShareList = mDataBase.getSharePagebyBookIDAndPage(BookCode, mPageNumber);
                List<MstPageShare> SharePage = mDataBase.getSharePagebyBookCodeAndPage(mPageNumber, BookCode);

                JSONArray jsonArr = new JSONArray();

                if(SharePage.size() > 0) {
                    JSONObject jObjectData = new JSONObject();
                    try {
                        jObjectData.put("SHARE_ID", SharePage.get(0).getShareID());
                        jObjectData.put("SHARE_TYPE", "permanent");

                        jsonArr.put(jObjectData);
                    } catch (JSONException e) {

                    }
                }

                String UnShareList = jsonArr.toString();

                CustomDialog.ConfirmationDialog(this, "", getResources().getString(R.string.confirmation_unshare_page),
                        getResources().getString(R.string.button_remove), onUnSharePage(mUnShareList, UnShareList, "false"),
                        getResources().getString(R.string.button_cancel), null);

                break;
            }
        }
    }

    /**
     * Decodes the current page file and hands it to other apps: ClassImage.getImageUri gives a Uri
     * for the bitmap, which is sent with ACTION_SEND as image/jpeg through a chooser. Any failure
     * is swallowed and nothing opens.
     */
    private void onClickMenuShareApps() {
        stateView = NORMAL_VIEW;
        RefreshView();

        Bitmap BitmapShare;
        byte[] fileShare;

        try {
            mCurrentHash = mDecodeImage.get(mCurrentIndex).get(HISTORY_HASH_KEY);

            File ShareFile = new File(PathImagePage, mCurrentHash);

            fileShare = mImageClass.getDataFromFile(ShareFile);
            byte[] decodedData = mDecodeClass.FileDecoding(fileShare);
            BitmapShare = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);

            Uri uri = mImageClass.getImageUri(this, BitmapShare);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");

            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.label_share_partner)));

        } catch (IOException e) {
            /* Do Nothing*/
        } catch (Exception e) {
            /* Do Nothing*/
        }
    }

    /**
     * Takes an attachment photo. With the camera permission and a camera app present, the capture
     * writes to a file Uri from createImageFile and returns to onActivityResult as
     * PICK_CAMERA_REQUEST; without the permission it asks with PERMISSIONS_REQUEST_ATTACHCAMERA.
     */
    private void onClickMenuAttachCamera() {

        stateView = NORMAL_VIEW;
        RefreshView();

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                Uri photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Log.d("Error", ex.toString());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    photoURI = photoFile;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, PICK_CAMERA_REQUEST);
                }
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_ATTACHCAMERA);
        }
    }

    /**
     * Picks an image for an attachment through the system chooser with ACTION_GET_CONTENT; the
     * result arrives in onActivityResult as PICK_GALLERY_REQUEST.
     */
    private void onClickMenuAttachGallery() {
        stateView = NORMAL_VIEW;
        RefreshView();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.label_select_image)),PICK_GALLERY_REQUEST);
    }

    /**
     * Closes the grid and asks for confirmation before onDeletePage runs.
     */
    private void onClickMenuDelete() {
        stateView = NORMAL_VIEW;
        RefreshView();

        CustomDialog.ConfirmationDialog(this, "", getResources().getString(R.string.confirmation_delete_page),
            getResources().getString(R.string.button_delete), onDeletePage,
            getResources().getString(R.string.button_cancel), null);
    }

    /**
     * Online, asks the server to delete the current page, with onDeletePageSuccess and itself as
     * callbacks; offline, shows the connection message.
     */
    private Runnable onDeletePage = new Runnable() {
        @Override
        public void run() {
            if(Utility.isNetworkConnected()) {
                PageActionTask.onDeletePage(ReadBookActivity.this, BookCode, BookType, mPageNumber, onDeletePageSuccess, onDeletePage);
            } else {
                String mMessage = "";
                if(Utility.isWifiOnly()) {
                    mMessage = getResources().getString(R.string.msg_conection_error);
                } else {
                    mMessage = getResources().getString(R.string.msg_conection_error);
                }

                CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
            }
        }
    };

    /**
     * After the server delete, removes the page and its first attachment locally, reloads the page
     * list and cache, and shows the previous position; for example, deleting the page at index 4
     * shows index 3.
     */
    private Runnable onDeletePageSuccess = new Runnable() {
        @Override
        public void run() {
            // Delete page
            PageTask.DeleteBookPage(BookType, BookCode, mPageNumber, mHashPage);

            // Delete Attachment
            List<MstAttach> AttachList = mDataBase.GetAttachByBookIDAndPageNumber(BookCode, mPageNumber);

            if(AttachList.size() > 0) {
                MstAttach Attach = AttachList.get(0);
                PageTask.DeletePageAttach(BookType, BookCode, mPageNumber, Attach.getAttachImage());
            }

            // The cache must be empty before GetPageData, which inserts entries by index.
            if(mDecodeImage.size() > 0) mDecodeImage.clear();
            if(mPageData.size() > 0) mPageData.clear();
            if(mHashCurrentData.size() > 0) mHashCurrentData.clear();

            mPageData        = GetPageData();
            initCurlView(mCurrentIndex - 1);

            Toast.makeText(ReadBookActivity.this, getResources().getString(R.string.msg_deletepage_success), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds the share dialog: addresses go into mShareList from the text field, the Enter key or
     * the contact picker, and the list is shown through ShareListAdapter. The buttons get empty
     * handlers that are overridden after show(), so a button tap does not close the dialog by
     * itself and validation can keep it open.
     */
    private void ShareDialog() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_sharelist, null, true);

        AddContact                 = (ImageView)popupView.findViewById(R.id.addEmail);
        EmailInput                 = (EditText)popupView.findViewById(R.id.input_email);

        mRecyclerShare             = (RecyclerView) popupView.findViewById(R.id.share_recycler);
        mRecyclerShare.setHasFixedSize(true);
        mRecyclerShare.setLayoutManager(new LinearLayoutManager(GlobalApplication.getContext()));

        mShareList                 = new ArrayList<>();

        EmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String StringEmail       = EmailInput.getText().toString();

                if(!StringEmail.contentEquals("")) {
                    String lastChar      = StringEmail.substring(StringEmail.length() - 1);

                    if(lastChar.equals(" ") || lastChar.equals(",") || lastChar.equals(";") || lastChar.equals(":")) {
                        AddEmailtoList(StringEmail.replace(lastChar,""));
                    }
                }
            }
        });

        EmailInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down submits the text; returning false lets the key event go on to
                // the field.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        AddEmailtoList(EmailInput.getText().toString());
                    }
                }
                return false;
            }
        });

        AddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContact();
            }
        });

        AlertDialog.Builder SharePopup = new AlertDialog.Builder(this);
        SharePopup.setView(popupView);
        SharePopup.setPositiveButton(getResources().getString(R.string.label_share), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        SharePopup.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        // Not cancelable, so only the two buttons close it.
        ShareDialog = SharePopup.create();
        ShareDialog.setCancelable(false);
        ShareDialog.show();

        // With nothing typed and nothing listed, shows a warning. Otherwise pending text is added
        // first, with a trailing separator trimmed, and the share runs when the list holds any
        // address; an invalid pending address is marked in the field while the addresses already
        // listed are still sent.
        ShareDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String StringEmail  = EmailInput.getText().toString();

                // Check input and share list empty
                if (StringEmail.length() == 0 && mShareList.size() == 0) {
                    CustomDialog.InformationDialog(ReadBookActivity.this, "WARNING", getResources().getString(R.string.msg_email_empty));
                } else {
                    if (StringEmail.length() > 0) {
                        String lastChar = StringEmail.substring(StringEmail.length() - 1);

                        if (lastChar.equals(" ") || lastChar.equals(",") || lastChar.equals(";") || lastChar.equals(":")) {
                            AddEmailtoList(StringEmail.replace(lastChar, ""));
                        } else {
                            AddEmailtoList(StringEmail);
                        }
                    }

                    if (mShareList.size() > 0) {
                        String Destination = SetEmailShareList();
                        onSharePage(Destination).run();
                    }
                }
            }
        });

        // Cancel, later relabelled Close, dismisses the dialog and resets the overlay and
        // indicators.
        ShareDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.dismiss();

                stateView = NORMAL_VIEW;
                RefreshView();

                RefreshIndicator();
            }
        });
    }

    private String SetEmailShareList() {
        StringBuilder strDest = new StringBuilder();

        List<ObjShare> ShareList = mShareAdapter.getShareList();
        int mCount               = ShareList.size();

        for (int i = 0; i < mCount; i++) {
            strDest.append(ShareList.get(i).getEmail());
            strDest.append("; ");
        }

        return strDest.toString();
    }

    /**
     * A valid new address is added, the adapter rebuilt and the field cleared; a duplicate or
     * invalid one is put back in the field with an error and the cursor at its end.
     */
    private void AddEmailtoList(String DestinationEmail) {

        if(Utility.EmailValidation(DestinationEmail)) {
            ObjShare mShare = new ObjShare();
            mShare.setEmail(DestinationEmail);
            mShare.setState("SHARE_SELECT");

            if(!Utility.CheckEmailExist(mShareList, DestinationEmail)) {
                mShareList.add(mShare);

                mShareAdapter = new ShareListAdapter(this, mShareList, "VIEW_PAGE");
                mRecyclerShare.setAdapter(mShareAdapter);

                EmailInput.setText("");
                EmailInput.setError(null);
                EmailInput.setSelection(0);
            } else {
                EmailInput.setText(DestinationEmail);
                EmailInput.setError(getResources().getString(R.string.msg_email_already));
                EmailInput.setSelection(DestinationEmail.length());
            }
        } else {
            EmailInput.setText(DestinationEmail);
            EmailInput.setError(getResources().getString(R.string.msg_email_invalid));
            EmailInput.setSelection(DestinationEmail.length());
        }
    }

    /**
     * Sends the share chosen from the menu with the address list and the locale text (such as
     * "en_US"); the email share also sends the current page hash. Offline, shows the connection
     * message; a ShareState outside the two values sends nothing.
     */
    private Runnable onSharePage(final String Email) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if(Utility.isNetworkConnected()) {
                    String Language = getResources().getConfiguration().locale.toString();

                    switch(ShareState) {
                        case(O2O_SELECT) :
                            PageActionTask.onShareO2O(ReadBookActivity.this, BookCode, mPageNumber, Email, Language, onSharePageSuccess(), onSharePage(Email));
                            break;
                        case(EMAIL_SELECT) :
                            mCurrentHash = mDecodeImage.get(mCurrentIndex).get(HISTORY_HASH_KEY);
                            PageActionTask.onShareEmail(ReadBookActivity.this, BookCode, mPageNumber, Email, Language, mCurrentHash, onSharePageSuccess(), onSharePage(Email));
                            break;
                    }
                } else {
                    String mMessage = "";
                    if(Utility.isWifiOnly()) {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    } else {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }

                    CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                }
            }
        };

        return aRunnable;
    }

    /**
     * Keeps the dialog open as a confirmation: hides Share, relabels Cancel as Close, and disables
     * the text field and the contact button.
     */
    private Runnable onSharePageSuccess() {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                stateView = NORMAL_VIEW;
                RefreshView();

                RefreshIndicator();

                Toast.makeText(ReadBookActivity.this, getResources().getString(R.string.msg_share_success), Toast.LENGTH_LONG).show();
                ShareDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);

                Button NegativeButton = ShareDialog.getButton(Dialog.BUTTON_NEGATIVE);
                NegativeButton.setText(getResources().getString(R.string.button_close));
                NegativeButton.invalidate();

                EmailInput.setEnabled(false);
                AddContact.setEnabled(false);
            }
        };

        return aRunnable;
    }

    /**
     * Closes the overlay and lists the page's shares in UnShareDialog, or warns when there are
     * none.
     */
    private Runnable onUnSharePagePrivate() {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                stateView = NORMAL_VIEW;
                RefreshView();

                List<MstSharePage> mUnShareList = mDataBase.getSharePagebyBookIDAndPage(BookCode, mPageNumber);

                if(mUnShareList.size() > 0) {
                    UnShareDialog(mUnShareList);
                } else {
                    CustomDialog.InformationDialog(ReadBookActivity.this, "WARNING", getResources().getString(R.string.msg_cannot_unshare_page));
                }
            }
        };

        return aRunnable;
    }

    /**
     * Shows the page's shares for selection. Unshare with nothing selected asks to unshare them
     * all through UnshareAll, with the flag "true". With a selection, it builds a JSON array of
     * their SHARE_ID and SHARE_TYPE and copies of those rows tagged with BookCode, and sends them
     * with "false".
     */
    private void UnShareDialog(final List<MstSharePage> mUnShareList) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_unsharelist, null, true);

        RecyclerView mRecyclerUnShare      = (RecyclerView) popupView.findViewById(R.id.unshare_recycler);
        mRecyclerUnShare.setHasFixedSize(true);
        mRecyclerUnShare.setLayoutManager(new LinearLayoutManager(GlobalApplication.getContext()));

        final UnSharePageListAdapter mUnShareAdapter = new UnSharePageListAdapter(this, mUnShareList);
        mRecyclerUnShare.setAdapter(mUnShareAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.button_unshare), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final List<MstSharePage> UnShareSelectedList = new ArrayList<MstSharePage>();

                final List<MstSharePage> MstShareList = mUnShareAdapter.getUnshareList();

                JSONArray jsonArr = new JSONArray();

                int mCount = MstShareList.size();
                for (int i = 0; i < mCount; i++) {
                    MstSharePage mUnShare = MstShareList.get(i);

                    if(mUnShare.isSelected()) {
                        JSONObject jObjectData = new JSONObject();
                        try {
                            jObjectData.put("SHARE_ID", mUnShare.getShareId());
                            jObjectData.put("SHARE_TYPE", mUnShare.getShareType());

                            jsonArr.put(jObjectData);
                        } catch (JSONException e) {

                        }

                        MstSharePage NewShare = new MstSharePage();
                        NewShare.setShareBookId(BookCode);
                        NewShare.setShareId(mUnShare.getShareId());
                        NewShare.setShareType(mUnShare.getShareType());

                        UnShareSelectedList.add(NewShare);
                    }
                }

                String UnShareList = jsonArr.toString();

                if(jsonArr.length() == 0) {
                    CustomDialog.ConfirmationDialog(ReadBookActivity.this, getResources().getString(R.string.label_information),
                            getResources().getString(R.string.msg_unshare_all),
                            getResources().getString(R.string.button_yes), UnshareAll(mUnShareList),
                            getResources().getString(R.string.button_no), null);
                } else {
                    CustomDialog.ConfirmationDialog(ReadBookActivity.this, getResources().getString(R.string.label_information),
                            getResources().getString(R.string.UNSHARE_PAGE_ASK_OWNER),
                            getResources().getString(R.string.button_yes), onUnSharePage(UnShareSelectedList, UnShareList, "false"),
                            getResources().getString(R.string.button_no), null);
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
            }
        });

        builder.show();
    }

    /**
     * Turns every share of the page into the JSON list (two shares give two objects) and runs the
     * unshare with the flag "true".
     */
    private Runnable UnshareAll(final List<MstSharePage> UnShareSelectedList) {
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArr = new JSONArray();

                int mCount = UnShareSelectedList.size();

                for (int i = 0; i < mCount; i++) {
                    MstSharePage mUnShare = UnShareSelectedList.get(i);

                    JSONObject jObjectData = new JSONObject();
                    try {
                        jObjectData.put("SHARE_ID", mUnShare.getShareId());
                        jObjectData.put("SHARE_TYPE", mUnShare.getShareType());

                        jsonArr.put(jObjectData);
                    } catch (JSONException e) {

                    }
                }

                String UnShareList = jsonArr.toString();

                onUnSharePage(UnShareSelectedList, UnShareList, "true").run();
            }
        };

        return mRun;
    }

    /**
     * Online, sends the unshare list and flag for the current page, with the success handler bound
     * to the same local list and a fresh copy of itself; offline, shows the connection message.
     */
    private Runnable onUnSharePage(final List<MstSharePage> UnShareSelectedList, final String UnshareList, final String UnshareAll) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if(Utility.isNetworkConnected()) {
                    PageActionTask.onUnShareO2O(ReadBookActivity.this, BookCode, mPageNumber, UnshareList, UnshareAll, onUnSharePageSuccess(UnShareSelectedList), onUnSharePage(UnShareSelectedList, UnshareList, UnshareAll));
                } else {
                    String mMessage = "";
                    if(Utility.isWifiOnly()) {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    } else {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }

                    CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                }
            }
        };

        return aRunnable;
    }

    /**
     * After the server confirms: private books delete each given share row locally by id and type;
     * shared books delete the page and its first attachment locally, reload the list and step back
     * one page, as a page delete does. Both then close the overlay, refresh the indicators and
     * confirm with a toast.
     */
    private Runnable onUnSharePageSuccess(final List<MstSharePage> UnShareSelectedList) {
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                switch(BookType) {
                    case ("private") :
                        //Delete selected from sharelist
                        int mCount = UnShareSelectedList.size();

                        for (int i = 0; i < mCount; i++) {
                            MstSharePage mShare = UnShareSelectedList.get(i);
                            mDataBase.deleteSharePagebyShareId(mShare.getShareId(), mShare.getShareType());
                        }
                        break;
                    case ("share") :
                        // Delete page
                        mCurrentHash = mDecodeImage.get(mCurrentIndex).get(HISTORY_HASH_KEY);

                        PageTask.DeleteBookPage("share", BookCode, mPageNumber, mCurrentHash);

                        // Delete Attachment
                        List<MstAttach> dataAllAttach = mDataBase.GetAttachByBookIDAndPageNumber(BookCode, mPageNumber);

                        if(dataAllAttach.size() > 0) {
                            MstAttach Attach = dataAllAttach.get(0);
                            PageTask.DeletePageAttach("share", BookCode, mPageNumber, Attach.getAttachImage());
                        }

                        if(mDecodeImage.size() > 0) mDecodeImage.clear();
                        if(mPageData.size() > 0) mPageData.clear();
                        if(mHashCurrentData.size() > 0) mHashCurrentData.clear();

                        mPageData        = GetPageData();
                        initCurlView(mCurrentIndex - 1);

                        break;
                }

                stateView = NORMAL_VIEW;
                RefreshView();

                RefreshIndicator();

                Toast.makeText(ReadBookActivity.this, getResources().getString(R.string.msg_unshare_success), Toast.LENGTH_LONG).show();
            }
        };

        return mRun;
    }

    /**
     * Opens the contact picker limited to email rows; the chosen row arrives as
     * LOAD_EMAIL_RESULTS. An exception while starting, such as no app to handle the intent, is
     * ignored.
     */
    private void getContact() {
        try{
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            startActivityForResult(intent, LOAD_EMAIL_RESULTS);
        } catch(Exception e) {

        }
    }

    /**
     * A grant continues the action that asked for the permission. A refusal asks again with the
     * same code, unless the user chose not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    GotoCamera();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_CAMERA);
                }

                break;
            }

            case PERMISSIONS_REQUEST_ATTACHCAMERA: {
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Names the photo with a timestamp and ".jpg", kept in photoFileName for the
                    // upload name.
                    String timeStamp    = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
                    photoFileName       = timeStamp + ".jpg";

                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    photoURI            = ClassImage.getPhotoFileCamera(photoFileName);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intentCamera, PICK_CAMERA_REQUEST);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_ATTACHCAMERA);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns the Uri of <external storage>/Android/data/<package>/content/<user
     * id>/books/attach/<timestamp>.jpg for the camera to write to; only the name is made here,
     * since Uri.fromFile creates no file.
     */
    private Uri createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
        photoFileName = timeStamp + ".jpg";

        String AppDirectory = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + GlobalApplication.getContext().getPackageName()
                + "/content/" + DataUser.getUserId() + "/books/attach/";

        return Uri.fromFile(new File(AppDirectory, photoFileName));
    }

    /**
     * Handles three results: a gallery image or a camera photo becomes JPEG bytes at quality 80
     * and is uploaded as an attachment of the current page, and a picked contact adds its email
     * address to the share list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap mBitmap;

        if (resultCode == RESULT_OK && data != null && data.getData() != null && requestCode == PICK_GALLERY_REQUEST) {
            Uri selectedImageUri = data.getData();
            try {
                mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

                // Landscape images are turned 90 degrees to portrait; for example, 4000x3000
                // becomes 3000x4000.
                if(mBitmap.getWidth() > mBitmap.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] mBitmapData = bos.toByteArray();

                // The upload name is the current time in the pattern yyyyMMddHHmmss plus ".JPG".
                String mFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".JPG";
                onUploadAttachment(mBitmapData, mFileName).run();
            } catch (IOException e) {
                //
            }
        } else  if(requestCode == PICK_CAMERA_REQUEST && resultCode == RESULT_OK) {

            // ClassImage.rotateBitmapOrientation reads the photo written at photoURI; the upload
            // name appends ".JPG" to photoFileName, which already ends in ".jpg", and the
            // temporary photo is deleted once the upload call returns.
            mBitmap      = ClassImage.rotateBitmapOrientation(photoURI.getPath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] mBitmapData = bos.toByteArray();

            onUploadAttachment(mBitmapData, photoFileName + ".JPG").run();

            //Delete temp photo file
            ClassFile.deleteFiles((photoURI.getPath()));
        }

        if(requestCode == LOAD_EMAIL_RESULTS && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            // Phone.DATA names the generic data column, which in an email row holds the address,
            // so the first row's value is added as an address.
            if (c.moveToFirst()) {
                AddEmailtoList(c.getString(c.getColumnIndex(Phone.DATA)));
            }
        }
    }

    /**
     * Opens AddPageActivity for this book and empties the caches as the activity is left.
     */
    private void GotoCamera() {
        Intent intent = new Intent(this, AddPageActivity.class);

        intent.putExtra("BOOKCODE", BookCode);
        intent.putExtra("BOOKTYPE", BookType);
        intent.putExtra("BOOKNAME", bookName);

        ActivityTransitionLauncher.with(this).from(findViewById(R.id.pageCurl)).launch(intent);
        ClearMemoryUsed();
    }

    /**
     * Online, shows the spinner and uploads the bytes under the given name for the current page,
     * with success, failure and a fresh copy of itself as callbacks; offline, shows a warning.
     */
    private Runnable onUploadAttachment(final byte[] mBitmapData, final String mFileName) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if(Utility.isNetworkConnected()) {
                    onVisibleLoading();
                    PageActionTask.UploadPageAttachment(ReadBookActivity.this, BookCode, BookType, mPageNumber, mBitmapData, mFileName, onUploadAttachmentSuccess, onUploadAttachmentFailed, onUploadAttachment(mBitmapData, mFileName));
                } else {
                    CustomDialog.InformationDialog(ReadBookActivity.this, "WARNING", getResources().getString(R.string.msg_conection_error));
                }
            }
        };

        return aRunnable;
    }

    /**
     * Hides the spinner, closes the overlay and re-reads the indicators so the attachment icon
     * reflects the upload.
     */
    private Runnable onUploadAttachmentSuccess = new Runnable() {
        @Override
        public void run() {
            onInVisibleLoading();
            stateView = NORMAL_VIEW;
            RefreshView();
            RefreshIndicator();

            Toast.makeText(ReadBookActivity.this,getResources().getString(R.string.msg_attach_success), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A failed upload only stops the spinner.
     */
    private Runnable onUploadAttachmentFailed = new Runnable() {
        @Override
        public void run() {
            onInVisibleLoading();
        }
    };

    /**
     * Re-fetches the page list from the server, with onSyncPageSuccess and a fresh copy of itself
     * as callbacks, and shows the refresh spinner for a swipe; offline, shows the connection
     * message and stops the spinner.
     */
    private Runnable onSyncPage(final boolean isSwipe) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {

                if(Utility.isNetworkConnected()){
                    PageTask.onGetPageList(ReadBookActivity.this, false, BookCode, BookType, onSyncPageSuccess, onSyncPage(isSwipe));
                    if(isSwipe){
                        mRefreshLayout.setRefreshing(true);
                    }
                } else {
                    // Check Wifi Only
                    String mMessage = "";
                    if(Utility.isWifiOnly()) {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    } else {
                        mMessage = getResources().getString(R.string.msg_conection_error);
                    }

                    CustomDialog.InformationDialog(ReadBookActivity.this, "", mMessage);
                    mRefreshLayout.setRefreshing(false);
                }
            }
        };

        return aRunnable;
    }

    /**
     * Compares the stored hash list with the one now in the database as text, e.g. "[a, b]"
     * against "[a, b, c]". On any difference it clears the cache and lists, reloads them, clamps
     * the index to the new last page and rebuilds the curl view. It then stops the refresh spinner
     * and refreshes the indicators.
     */
    private Runnable onSyncPageSuccess = new Runnable() {

        @Override
        public void run() {

            List<String> mHashNewData = GetPageHashData();

            String OldPage = mHashCurrentData.toString();
            String NewPage = mHashNewData.toString();

            if(!OldPage.contentEquals(NewPage)) {

                if(mDecodeImage.size() > 0) mDecodeImage.clear();
                if(mPageData.size() > 0) mPageData.clear();
                if(mHashCurrentData.size() > 0) mHashCurrentData.clear();

                mPageData        = GetPageData();
                if(mCurrentIndex >= mPageData.size()) mCurrentIndex = mPageData.size() - 1;
                initCurlView(mCurrentIndex);
            }

            onRefreshDone.run();
            RefreshIndicator();
        }
    };

    /**
     * Turns the spinner on and sets isLoading; onInVisibleLoading reverses both.
     */
    private void onVisibleLoading() {
        isLoading = true;
        mLoadingLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void onInVisibleLoading() {
        isLoading = false;
        mLoadingLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs after GetStatusTask: a status of "P" hides the banner and removes its child views, and
     * any other value loads and shows an ad.
     */
    private Runnable CheckAds = new Runnable() {
        @Override
        public void run() {
            status      = GetStatusTask.status;

            if(status.equals("P")) {
                adView.setVisibility(View.GONE);
                adView.removeAllViews();
            } else {
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Offline variant of CheckAds that uses each locally stored user's state; with several users
     * the last one in the list decides the final state, and with none the banner is left
     * untouched.
     */
    private void RefreshHomeAds() {
        List<MstUser> datauser = mDataBase.getAllUser();

        for ( MstUser user : datauser ) {
            if(user.getUserState().contentEquals("P")) {
                adView.setVisibility(View.GONE);
                adView.removeAllViews();
            } else {
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties the page cache, page lists and menu list, and asks the VM for a garbage collection,
     * which System.gc only requests.
     */
    private void ClearMemoryUsed() {
        if(mDecodeImage.size() > 0) mDecodeImage.clear();
        if(mPageData.size() > 0) mPageData.clear();
        if(mHashCurrentData.size() > 0) mHashCurrentData.clear();
        if(mMenuList.size() > 0) mMenuList.clear();

        System.gc();
    }
}

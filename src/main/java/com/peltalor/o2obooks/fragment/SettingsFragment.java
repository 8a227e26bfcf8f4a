/*
 * Shows a settings screen where the user picks camera, flash and sync options and links or unlinks
 * "facebook" and "path" accounts. onCreateView builds the three spinner lists, and
 * checkLocalSetting selects each spinner's stored value from the local setting table, writing a
 * default when a key has no row. The account switches act when the finger lifts: they either
 * remove an existing link through ConnectSocMedTask or start a login, which is a Facebook SDK
 * session for "facebook" and a WebView popup that hands back a code for "path". Each
 * ConnectSocMedTask call gets onCheckSosmedSuccess, which sets both switches from ObjUser, plus a
 * second Runnable that repeats the same step. Session lifecycle calls are forwarded to a
 * UiLifecycleHelper created in onCreateView.
 */
package com.peltalor.o2obooks.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstSetting;
import com.peltalor.o2obooks.object.ObjSpinnerItem;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.ConnectSocMedTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.view.spinner.NiceSpinnerRight;
import com.peltalor.o2obooks.view.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Most of the behaviour sits in onItemSelected and onDismiss. Switch changes are handled by the
 * touch listeners set in InitAccount, not by onCheckedChanged, which is empty.
 */
public class SettingsFragment extends Fragment implements Request.Callback,
        ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnDismissListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so every instance of this fragment shares one handler. It holds one settings row per
     * key: "CAMERA", "FLASH" or "SYNC".
     */
    private static DatabaseHandler mDataBase = new DatabaseHandler();

    private Context mContext;
    private ViewGroup mRootView;
    private NiceSpinnerRight mSpinnerCamera, mSpinnerSync, mSpinnerFlash;
    private RelativeLayout mFlashLayout;

    /**
     * List order equals spinner position. onItemSelected and checkLocalSetting turn positions into
     * item ids by indexing these lists, so each list must be filled before attachDataSource and
     * must keep its order.
     */
    private List<ObjSpinnerItem> mObjSpinnerCamera = new ArrayList<>();
    private List<ObjSpinnerItem> mObjSpinnerSync = new ArrayList<>();
    private List<ObjSpinnerItem> mObjSpinnerFlash = new ArrayList<>();

    private TextView mLabelFlash;
    private ImageView mIconFlash, imgFacebook, imgPath;
    private SwitchButton switchFacebook, switchPath;

    /**
     * Created in onCreateView. The lifecycle overrides call it without a null check, and only
     * onActivityResult and myCallBack guard against null.
     */
    private UiLifecycleHelper mUiLifecycleHelper;
    private Session session;
    /**
     * Restored from and written back to the saved-instance Bundle under "user_skipped_login".
     */
    private boolean userSkippedLogin = false;
    /**
     * Gates onSessionStateChange: only while this is true does an opened session send its token to
     * the server. It is set before login and on each activity result, and cleared once the token
     * is sent, so later state changes only refresh the switches.
     */
    private boolean mFbLoginClicked = false;

    /**
     * Every session state change reported by the SDK or the helper is routed to
     * onSessionStateChange.
     */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container is not passed as parent; the inflated tree is returned as the fragment's
        // view.
        mRootView = (ViewGroup)inflater.inflate(R.layout.setting_fragment, null);
        mContext = getActivity();

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.nav_menu_setting));
        ((MainActivity)getActivity()).SetMenuInvisible();

        // Order matters. InitAccount must run first because the spinner-data methods use the views
        // it finds. checkLocalSetting needs all three lists filled so it can map stored ids to
        // positions.
        InitAccount();
        SpinnerCameraData();
        SpinnerFlashData();
        SpinnerSyncData();

        checkLocalSetting();

        // Online, linked accounts are first refreshed from the server. Offline, the switches are
        // set straight from the local ObjUser.
        if(Utility.isNetworkConnected()){
            onProgressCheckSosmedServer.run();
        }else{
            onCheckSosmedSuccess.run();
        }

        if(savedInstanceState != null) {
            userSkippedLogin = savedInstanceState.getBoolean("user_skipped_login");
        }

        // The helper is given mFacebookCallback, so session changes it reports reach
        // onSessionStateChange.
        mUiLifecycleHelper = new UiLifecycleHelper(getActivity(), mFacebookCallback);
        mUiLifecycleHelper.onCreate(savedInstanceState);

        return mRootView;
    }

    /**
     * Finds the views, hides the camera row, rounds the two account icons and wires the spinner
     * and switch listeners.
     */
    private void InitAccount(){

        final RelativeLayout mCameraLayout 	= (RelativeLayout) mRootView.findViewById(R.id.layoutCamera);
        mCameraLayout.setVisibility(View.GONE);

        mFlashLayout = (RelativeLayout) mRootView.findViewById(R.id.layoutFlash);

        mSpinnerCamera 	= (NiceSpinnerRight) mRootView.findViewById(R.id.camera_spinner);
        mIconFlash = (ImageView)mRootView.findViewById(R.id.iconFlash);
        mLabelFlash = (TextView)mRootView.findViewById(R.id.viewFlash);
        mSpinnerFlash 	= (NiceSpinnerRight) mRootView.findViewById(R.id.flash_spinner);
        mSpinnerSync  	= (NiceSpinnerRight) mRootView.findViewById(R.id.sync_spinner);

        imgFacebook = (ImageView)mRootView.findViewById(R.id.iconFacebook);
        imgPath = (ImageView)mRootView.findViewById(R.id.iconPath);
        switchFacebook = (SwitchButton)mRootView.findViewById(R.id.switch_facebook);
        switchPath = (SwitchButton)mRootView.findViewById(R.id.switch_path);

        // Corner radius is 2% of screen width, truncated by the cast. For example, a width of 1080
        // gives 0.02 * 1080 = 21.6, so the radius is 21.
        int radius = (int)(0.02 * Utility.getScreenWidth());

        Bitmap BitmapFB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fb);
        BitmapFB = ClassImage.getRoundedCornerBitmap(BitmapFB,radius);
        imgFacebook.setImageBitmap(BitmapFB);

        Bitmap BitmapPath = BitmapFactory.decodeResource(getResources(), R.drawable.ic_path);
        BitmapPath = ClassImage.getRoundedCornerBitmap(BitmapPath,radius);
        imgPath.setImageBitmap(BitmapPath);

        mSpinnerCamera.setOnItemSelectedListener(this);
        mSpinnerFlash.setOnItemSelectedListener(this);
        mSpinnerSync.setOnItemSelectedListener(this);

        // Returning false lets the switch still handle the touch and flip itself.
        // SetConnectFacebook runs on ACTION_UP, and the switch is later set again from ObjUser by
        // onCheckSosmedSuccess.
        switchFacebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        SetConnectFacebook();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Same touch handling as the facebook switch, but ACTION_UP runs SetConnectPath.
        switchPath.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        SetConnectPath();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Item ids are what gets stored in the database, and item names are the display text. Index 1
     * ("M") must stay at that position because checkLocalSetting's default selects index 1 for
     * camera.
     */
    private void SpinnerCameraData() {

        ObjSpinnerItem NewCamera = new ObjSpinnerItem();
        NewCamera.setItemid("A");
        NewCamera.setItemName(getResources().getString(R.string.label_auto));
        mObjSpinnerCamera.add(NewCamera);

        ObjSpinnerItem NewCamera1 = new ObjSpinnerItem();
        NewCamera1.setItemid("M");
        NewCamera1.setItemName(getResources().getString(R.string.label_manual));
        mObjSpinnerCamera.add(NewCamera1);

        mSpinnerCamera.attachDataSource(mObjSpinnerCamera);

    }

    private void SpinnerFlashData() {

        ObjSpinnerItem NewFlash = new ObjSpinnerItem();
        NewFlash.setItemid("O");
        NewFlash.setItemName(getResources().getString(R.string.label_flash_off));
        mObjSpinnerFlash.add(NewFlash);

        // Asks PackageManager whether the device reports the camera-flash feature.
        boolean hasFlash = mContext.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // With a flash the list holds three items ("O", "A", "F"). Without one it holds only "O"
        // and the flash row is hidden, so only index 0 can be selected.
        if(hasFlash){//device has flash, set flash on enable

            mSpinnerFlash.setAlpha(1);
            mSpinnerFlash.SetTouchEnable(true);
            mIconFlash.setAlpha(1f);
            mLabelFlash.setAlpha(1);

            ObjSpinnerItem NewFlash1 = new ObjSpinnerItem();
            NewFlash1.setItemid("A");
            NewFlash1.setItemName(getResources().getString(R.string.label_auto));
            mObjSpinnerFlash.add(NewFlash1);

            ObjSpinnerItem NewFlash2 = new ObjSpinnerItem();
            NewFlash2.setItemid("F");
            NewFlash2.setItemName(getResources().getString(R.string.label_flash_on));
            mObjSpinnerFlash.add(NewFlash2);

        }else{//device doesn't have flash, set flash on disable

            mSpinnerFlash.setAlpha(0.7f);
            mSpinnerFlash.SetTouchEnable(false);
            mIconFlash.setAlpha(0.5f);
            mLabelFlash.setAlpha(0.55f);

            mFlashLayout.setVisibility(View.GONE);
        }

        // Attached only after the list is complete for this device.
        mSpinnerFlash.attachDataSource(mObjSpinnerFlash);
    }

    private void SpinnerSyncData() {

        ObjSpinnerItem NewSync = new ObjSpinnerItem();
        NewSync.setItemid("A");
        NewSync.setItemName(getResources().getString(R.string.label_sync_all));
        mObjSpinnerSync.add(NewSync);

        ObjSpinnerItem NewSync1 = new ObjSpinnerItem();
        NewSync1.setItemid("W");
        NewSync1.setItemName(getResources().getString(R.string.label_wifi_only));
        mObjSpinnerSync.add(NewSync1);

        mSpinnerSync.attachDataSource(mObjSpinnerSync);
    }

    /**
     * For each key, an existing row selects the position whose item id equals the stored value; a
     * null value or no match leaves index 0. A missing row selects a default and writes it: "M" at
     * index 1 for camera, and the first item's id for flash and sync. Example: a stored FLASH of
     * "F" selects index 2 on a device with a flash, but index 0 on one without, because the list
     * there holds only "O".
     */
    private void checkLocalSetting() {

        List<MstSetting> CameraSetting = mDataBase.getSetting("CAMERA");
        int CameraIndex = 0;
        if (CameraSetting.size() > 0){
            String CameraValue = CameraSetting.get(0).getSettingValue();
            if(CameraValue != null){
                // The loop has no break, so the last matching item would win; the ids within each
                // list are distinct, so at most one matches.
                for(int i =0;i<mObjSpinnerCamera.size();i++){
                    if(mObjSpinnerCamera.get(i).getItemid().contentEquals(CameraValue)) {
                        CameraIndex = i;
                    }
                }
            }
            mSpinnerCamera.setSelectedIndex(CameraIndex);
        }else{
            // Index 1 and "M" written below must stay in step with the order built in
            // SpinnerCameraData.
            mSpinnerCamera.setSelectedIndex(1);
            mDataBase.addSetting(new MstSetting("CAMERA","M"));
        }

        List<MstSetting> FlashSetting = mDataBase.getSetting("FLASH");
        int FlashIndex = 0;
        if (FlashSetting.size() > 0){
            String FlashValue = FlashSetting.get(0).getSettingValue();
            if(FlashValue != null){
                for(int i =0;i<mObjSpinnerFlash.size();i++){
                    if(mObjSpinnerFlash.get(i).getItemid().contentEquals(FlashValue)) {
                        FlashIndex = i;
                    }
                }
            }
            mSpinnerFlash.setSelectedIndex(FlashIndex);
        }else{
            mSpinnerFlash.setSelectedIndex(0);
            // The first flash id is "O" on every device, because SpinnerFlashData always adds it
            // first.
            mDataBase.addSetting(new MstSetting("FLASH",mObjSpinnerFlash.get(0).getItemid()));
        }

        List<MstSetting> SyncSetting = mDataBase.getSetting("SYNC");
        int SyncIndex = 0;
        if (SyncSetting.size() > 0){
            String SyncValue = SyncSetting.get(0).getSettingValue();
            if(SyncValue != null){
                for(int i =0;i<mObjSpinnerSync.size();i++){
                    if(mObjSpinnerSync.get(i).getItemid().contentEquals(SyncValue)) {
                        SyncIndex = i;
                    }
                }
            }
            mSpinnerSync.setSelectedIndex(SyncIndex);
        }else{
            mSpinnerSync.setSelectedIndex(0);
            mDataBase.addSetting(new MstSetting("SYNC",mObjSpinnerSync.get(0).getItemid()));
        }

    }

    /**
     * Updates the row if one exists and inserts otherwise, keeping one CAMERA row.
     * checkLocalSetting then re-selects all three spinners from the database.
     */
    private void SetCamera(String CameraValue) {

        List<MstSetting> CameraSetting = mDataBase.getSetting("CAMERA");
        if (CameraSetting.size() > 0){
            mDataBase.UpdateSetting(new MstSetting("CAMERA",CameraValue));
        }else{
            mDataBase.addSetting(new MstSetting("CAMERA",CameraValue));
        }

        checkLocalSetting();
    }

    /**
     * Same update-or-insert and reload as SetCamera, for the FLASH key; the value is an id taken
     * from mObjSpinnerFlash.
     */
    private void SetFlash(String FlashValue) {

        List<MstSetting> FlashSetting = mDataBase.getSetting("FLASH");
        if (FlashSetting.size() > 0){
            mDataBase.UpdateSetting(new MstSetting("FLASH",FlashValue));
        }else{
            mDataBase.addSetting(new MstSetting("FLASH",FlashValue));
        }

        checkLocalSetting();
    }


    /**
     * Same update-or-insert and reload as SetCamera, for the SYNC key.
     */
    private void SetSync(String SyncValue) {

        List<MstSetting> SyncSetting = mDataBase.getSetting("SYNC");
        if (SyncSetting.size() > 0){
            mDataBase.UpdateSetting(new MstSetting("SYNC",SyncValue));
        }else{
            mDataBase.addSetting(new MstSetting("SYNC",SyncValue));
        }

        checkLocalSetting();
    }

    /**
     * Offline, an error dialog is shown whose action runs onCheckSosmedSuccess, putting the switch
     * back to the stored state. Online, the linked state decides between unlinking and starting a
     * login.
     */
    private void SetConnectFacebook() {

        if(Utility.isNetworkConnected()){

            ObjUser mUserinfo = new ObjUser();

            if(mUserinfo.getUserSosmed().contains("facebook")){
                // The local session token is cleared before the server removal. Any Throwable,
                // such as no active session being available, is swallowed so the removal still
                // runs.
                try{Session.getActiveSession().closeAndClearTokenInformation();}catch (Throwable t ){}
                onSosmedRemove("facebook").run();
            }else{
                // Set before the login starts, so the opened-session callback knows to send the
                // token.
                mFbLoginClicked = true;
                startLoginFacebook();
            }

        }else{
            CustomDialog.InformationWithAction(mContext,getResources().getString(R.string.msg_conection_error),onCheckSosmedSuccess);
        }
    }

    /**
     * Same shape as SetConnectFacebook, except that linking first asks the server for a URL
     * through onGetPathUrl before the popup is shown.
     */
    private void SetConnectPath(){
        if(Utility.isNetworkConnected()){

            ObjUser mUserinfo = new ObjUser();

            if(mUserinfo.getUserSosmed().contains("path")){
                onSosmedRemove("path").run();
            }else{
                onGetPathUrl.run();
            }

        }else{
            CustomDialog.InformationWithAction(mContext,getResources().getString(R.string.msg_conection_error),onCheckSosmedSuccess);
        }
    }

    /**
     * Sets the switch from whether the user's sosmed value, read through a new ObjUser, contains
     * "facebook".
     */
    private void checkLocalFaceBook(){

        ObjUser mUserinfo = new ObjUser();
        if(mUserinfo.getUserSosmed().contains("facebook")){
            switchFacebook.setChecked(true);
        }else{
            switchFacebook.setChecked(false);
        }

    }

    /**
     * Same as checkLocalFaceBook, for "path".
     */
    private void checkLocalPath(){

        ObjUser mUserinfo = new ObjUser();
        if(mUserinfo.getUserSosmed().contains("path")){
            switchPath.setChecked(true);
        }else{
            switchPath.setChecked(false);
        }

    }

/*------------------------------------facebook section-----------------------------------------*/

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Shows the authorization error but does not return, so the state handling below still
        // runs and refreshes the switches.
        if(exception instanceof FacebookAuthorizationException) {
            Toast.makeText(getActivity(), "FacebookAuthorizationException "+exception.getMessage(),Toast.LENGTH_LONG).show();
        }

        // Only an opened session after a user-started login sends its access token to the server.
        // Any other state, closed or failed included, just refreshes the switches. The flag is
        // cleared first so a repeated opened callback does not send again.
        if (state.isOpened() && mFbLoginClicked) {
            mFbLoginClicked = false;
            String facebookKey = session.getAccessToken();
            onSosmedConnect("facebook",facebookKey).run();
        } else {
            onCheckSosmedSuccess.run();
        }
    }

    /**
     * Builds a new Session each call, keeps it in the session field, and uses the SDK's
     * SSO-with-fallback login behaviour. The session is made active and opened for publishing only
     * when its state is CREATED or CREATED_TOKEN_LOADED, or when allowLoginUI is true; otherwise
     * this returns null.
     */
    private Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        session = new Session.Builder(activity).build();

        if (SessionState.CREATED.equals(session.getState())
                || SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
                || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForPublish(openRequest);
            return session;
        }
        return null;
    }

    /**
     * Requests publish_actions and email permissions. allowLoginUI is false, so whether the
     * session opens depends on the new session's state.
     */
    public void loginFacebook(Activity activity){
        List<String> permission = new ArrayList<String>();
        permission.add("publish_actions");
        permission.add("email");
        openActiveSession(activity,false, mFacebookCallback,permission);
    }

    private void startLoginFacebook(){
        loginFacebook(getActivity());
    }

    /**
     * The stop, resume and pause overrides each call the base first, then forward to the helper.
     */
    @Override
    public void onStop() {
        super.onStop();
        mUiLifecycleHelper.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiLifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiLifecycleHelper.onPause();
    }

    /**
     * Saves the helper's state along with userSkippedLogin, which onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiLifecycleHelper.onSaveInstanceState(outState);
        outState.putBoolean("user_skipped_login", userSkippedLogin);
    }

    @Override
    public void onCompleted(Response response) {
        Toast.makeText(getActivity(), "FacebookResponse onCompleted "+response.toString(),Toast.LENGTH_LONG);
    }

    /**
     * Forwards login activity results to the helper and sets mFbLoginClicked, so a session opened
     * by this result triggers the server connect. Nothing happens if the helper was not created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mUiLifecycleHelper!=null) {
            super.onActivityResult(requestCode, resultCode, data);
            mFbLoginClicked = true;
            mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does the same as onActivityResult, but is callable from outside the fragment.
     */
    public void myCallBack(int requestCode, int resultCode, Intent data) {
        if(mUiLifecycleHelper!=null) {
            super.onActivityResult(requestCode, resultCode, data);
            mFbLoginClicked = true;
            mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
/*------------------------------------path section-----------------------------------------*/

    public void onShowPathPopup() {

        // Builds a dialog around a WebView that loads ConnectSocMedTask.pathURL. Dismissing the
        // dialog, for any reason, refreshes the switches through onDismiss.
        View layoutView = LayoutInflater.from(getActivity()).inflate(
                R.layout.popup_sosmed, null, true);

        final RelativeLayout mProgressLayout = (RelativeLayout)layoutView.findViewById(R.id.LayoutProgressBar);
        final WebView mConnectView = (WebView)layoutView.findViewById(R.id.viewSosmed);
        mConnectView.loadUrl(ConnectSocMedTask.pathURL);

        // Tablets with height/width at or below 1.35 get 75% of the width, taller tablets 90%, and
        // phones the full width. Example: a 1280x800 landscape tablet gives 800/1280 = 0.625, so
        // 960; in portrait, 1280/800 = 1.6, so 720.
        int widthLayout;
        if (Utility.isTabletDevice(mContext)){
            if ((float) Utility.getScreenHeight()/Utility.getScreenWidth() <= 1.35){
                widthLayout = (int) (0.75 * Utility.getScreenWidth());
            }else{
                widthLayout = (int) (0.9 * Utility.getScreenWidth());
            }
        }else{
            widthLayout = Utility.getScreenWidth();
        }

        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(
                widthLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
        mConnectView.setLayoutParams(Params);

        AlertDialog.Builder popupConnect = new AlertDialog.Builder(getActivity());
        popupConnect.setView(layoutView);
        popupConnect.setCancelable(true);

        // The builder's dismiss listener exists only from API 17. The listener set on the dialog
        // itself below covers every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            popupConnect.setOnDismissListener(this);
        }
        final AlertDialog mPopup  = popupConnect.create();
        mPopup.setOnDismissListener(this);
        mPopup.setCancelable(true);

        mPopup.show();

        // Form and password saving are turned off. JavaScript is required for the script injected
        // in onPageFinished.
        WebSettings webSettings = mConnectView.getSettings();

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);

        mConnectView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress overlay shows for each page load and is hidden again in
                // onPageFinished.
                mProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String host = Uri.parse(url).getHost();
                // The decline URL closes the popup, and onDismiss then refreshes the switches.
                if(url.contains("https://partner.path.com/oauth2/decline?")){
                    mPopup.dismiss();
                }else if (host != null && (host.equals("partner.path.com") || host.equals(Uri.parse(ConnectSocMedTask.pathURL).getHost())
                        || host.equals(Uri.parse(RestServiceV1.getBaseUrl()).getHost()))){
                    // Allowed hosts are the partner host, the host of pathURL and the host of the
                    // REST base URL. A URL without a host goes to the else branch.
                    view.loadUrl(url);
                }else{
                    // Only Path's and the server's pages open here, so no other site reaches the
                    // "droid" bridge.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // After every page load, the inner HTML of the first p_code element is passed to
                // droid.print. On a page with no such element the script fails on undefined and
                // print is not called.
                String ht ="javascript:window.droid.print(document.getElementsByTagName('p_code')[0].innerHTML);";
                mConnectView.loadUrl(ht);
                mProgressLayout.setVisibility(View.GONE);
            }

        });

        // Data handling in print: an empty string refreshes the switches. Non-empty text without a
        // newline is sent to the server as the "path" code, then the popup closes. Text that
        // contains a newline is ignored.
        class MyJavaScriptInterface {
            @JavascriptInterface
            public void print(final String data) {
                // The bridge is called on a background thread; the views change on the main one.
                mConnectView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!data.contentEquals("")){
                            if(!data.contains("\n")){
                                onSosmedConnect("path",data).run();
                                mPopup.dismiss();
                            }
                        }else{
                            onCheckSosmedSuccess.run();
                        }
                    }
                });
            }
        }

        // Registered under "droid", the name the injected script calls as window.droid.
        mConnectView.addJavascriptInterface(new MyJavaScriptInterface(), "droid");
    }
/*------------------------------------general section-----------------------------------------*/

    private Runnable onProgressCheckSosmedServer  = new Runnable() {
        @Override
        public void run() {
            // Asks the server for the linked accounts, passing onCheckSosmedSuccess and this same
            // Runnable.
            ConnectSocMedTask.onCheckSocMed(
                    onCheckSosmedSuccess,
                    onProgressCheckSosmedServer
            );
        }
    };

    /**
     * The common closing step, run after server calls, dialog dismissal, the offline error dialog
     * and non-login session changes. It sets both switches from ObjUser.
     */
    private Runnable onCheckSosmedSuccess  = new Runnable() {
        @Override
        public void run() {
            checkLocalFaceBook();
            checkLocalPath();
        }
    };

    private Runnable onGetPathUrl  = new Runnable() {
        @Override
        public void run() {
            // Requests the "path" URL from the server; onConnectPathUrl then shows the popup, and
            // this Runnable is passed as the repeat step.
            ConnectSocMedTask.onGetPathUrl(
                    "path",
                    onConnectPathUrl,
                    onGetPathUrl
            );
        }
    };

    private Runnable onConnectPathUrl  = new Runnable() {
        @Override
        public void run() {
            onShowPathPopup();
        }
    };

    /**
     * Returns a Runnable that sends the account type and code to the server; the code is the
     * access token for "facebook" or the page's code for "path". The repeat Runnable is built only
     * when run executes, so building one does not recurse.
     */
    private Runnable onSosmedConnect(final String sosmedType,final String authCode) {
        Runnable aRunnable;
        aRunnable = new Runnable()    {
            @Override
            public void run() {
                ConnectSocMedTask.onConnectSocMed(
                        mContext,
                        sosmedType,
                        authCode,
                        onCheckSosmedSuccess,
                        onSosmedConnect(sosmedType,authCode)
                );
            }
        };
        return aRunnable;
    }

    /**
     * Same pattern as onSosmedConnect, for unlinking an account type.
     */
    private Runnable onSosmedRemove(final String sosmedType) {
        Runnable aRunnable;
        aRunnable = new Runnable()    {
            @Override
            public void run() {
                ConnectSocMedTask.onDeleteSocMed(
                        sosmedType,
                        onCheckSosmedSuccess,
                        onSosmedRemove(sosmedType)
                );
            }
        };
        return aRunnable;
    }

/*--------------------------------------listener section--------------------------------------*/

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, whether decline, back or success, re-syncs the switches, undoing a switch
        // flip that did not lead to a link.
        onCheckSosmedSuccess.run();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // pos indexes the list attached to the spinner that fired. The camera test is a separate
        // if while flash and sync form an if/else; the ids differ, so at most one branch runs.
        if (parent.getId() == R.id.camera_spinner) {
            String CameraValue = mObjSpinnerCamera.get(pos).getItemid();
            SetCamera(CameraValue);
        }
        if (parent.getId() == R.id.flash_spinner) {
            String FlashValue = mObjSpinnerFlash.get(pos).getItemid();
            SetFlash(FlashValue);
        } else if (parent.getId() == R.id.sync_spinner) {
            String SyncValue = mObjSpinnerSync.get(pos).getItemid();
            SetSync(SyncValue);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}

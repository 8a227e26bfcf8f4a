/*
 * Runs one sign-in screen that switches between login, account creation and password reset using a
 * string state held in StateView, and showDisplay re-lays out the same fields after every change.
 * The main button checks the input, reads the system locale's country and sends the Retrofit call
 * that matches the current state. Each reply arrives on a callback that dismisses a shared
 * progress dialog and shows a dialog or switches the view. A successful login keeps its reply in
 * mLoginSuccessResult, asks for four runtime permissions on Android 6.0 and later, then saves the
 * user locally and runs a chain of Runnables that ends by opening MainActivity.
 */
package com.peltalor.o2obooks.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstCountry;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjSpinnerItem;
import com.peltalor.o2obooks.response.EmailCheckResponse;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.ConnectSocMedTask;
import com.peltalor.o2obooks.rest.GetStatusTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.rest.UserTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.Response;

public class SigninActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Static and set in onCreate; the Retrofit callbacks and Runnables use it as the context for
     * dialogs and for the dashboard Intent.
     */
    private static Context mContext;
    /**
     * Static slot for one progress dialog: onShowLoading replaces it and onHideLoading dismisses
     * whatever it holds. Show and hide calls must therefore alternate, or an earlier dialog is
     * left with no reference.
     */
    private static ProgressDialog mLoadingDialog;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out this
     * screen's request.
     */
    private final int REQUEST_CODE_PERMISSIONS = 123;
    private DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * The three view states are strings, so StateView is compared with switch and contentEquals
     * rather than with ==.
     */
    private static final String VIEW_LOGIN = "0";
    private static final String VIEW_CREATE = "1";
    private static final String VIEW_FORGOT = "2";
    /**
     * Current screen mode; it starts at login and is changed only by the two text links and by
     * successful registration or reset replies.
     */
    private String StateView = VIEW_LOGIN;

    private EditText mUserEmailText, mPasswordText;
    private RelativeLayout mPasswordLayOut, mForgotLayOut, mBottomLayOut;
    private TextView mLoginButton, mViewForgot, mViewCreate;
    /**
     * Set by the login callback before its result code is checked, then read later by
     * AfterLoginFunction for the user id, auth and state.
     */
    private LoginResponse.mObjLogin mLoginSuccessResult;
    /**
     * Refreshed from the fields by validate; mCountryID is filled just before a request is sent
     * and is used only by registration.
     */
    private String mUserEmail, mPassword, mCountryID;

    //METHOD CLASS
    ClassFile mFileClass = new ClassFile();

    //DEFINE FONTS
    Typeface NormalFont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_signin);
        // Locks the screen to portrait, either way up as the sensor reports.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Must be assigned before any dialog or loading call, since those read the static context.
        mContext = this;
        mUserEmailText = (EditText) findViewById(R.id.input_user);
        mPasswordText = (EditText) findViewById(R.id.input_password);
        mPasswordLayOut = (RelativeLayout) findViewById(R.id.support_password);
        mForgotLayOut = (RelativeLayout) findViewById(R.id.support_forgot);
        mLoginButton = (TextView) findViewById(R.id.btn_login);
        mViewForgot = (TextView) findViewById(R.id.txtview_forgot);
        mViewCreate = (TextView) findViewById(R.id.txtview_create);
        mBottomLayOut = (RelativeLayout) findViewById(R.id.support_bottom);

        // Applies the initial login layout; the views must already be looked up, because
        // showDisplay uses all of them.
        showDisplay();

        mUserEmailText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) { //Key EnterPress = 66
                // Acts only on key down, so a single Enter press is handled once and not again on
                // key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            mUserEmail = mUserEmailText.getText().toString();
                            if (Utility.EmailValidation(mUserEmail)) {
                                mUserEmailText.setError(null);
                                // Checks the address with the server only while creating an
                                // account; in the login or forgot view a well-formed address just
                                // clears the error.
                                if (StateView.contentEquals(VIEW_CREATE) && Utility.isNetworkConnected())
                                    mEmailCheckFunction();
                            } else {
                                mUserEmailText.requestFocus();
                                mUserEmailText.setError(getResources().getString(R.string.msg_email_invalid));
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Returning false lets the field still receive the key, so Enter keeps its normal
                // behaviour.
                return false;
            }
        });

        mViewForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateView = VIEW_FORGOT;
                showDisplay();
            }
        });

        // Works as a toggle: from login it opens account creation, and from creation or forgot it
        // returns to login.
        mViewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (StateView) {
                    case VIEW_LOGIN:
                        StateView = VIEW_CREATE;
                        break;
                    case VIEW_CREATE:
                        StateView = VIEW_LOGIN;
                        break;
                    case VIEW_FORGOT:
                        StateView = VIEW_LOGIN;
                        break;
                }

                showDisplay();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate sets field errors itself, so a false result just leaves the screen
                // showing them.
                if(validate()) {
                    PackageManager packageManager = getPackageManager();
                    Resources resources = null;
                    try
                    {
                        resources = packageManager.getResourcesForApplication("android");
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                    }
                    // The country comes from the system "android" package's configuration, not
                    // from this app's. For example, a device locale of en_US gives "US".
                    mCountryID = resources.getConfiguration().locale.getCountry();

                    // With no network, nothing is sent and no loading dialog is shown; StateView
                    // picks which of the three calls runs.
                    if (Utility.isNetworkConnected()) {
                        switch (StateView) {
                            case VIEW_LOGIN:
                                mLoginFunction();
                                break;
                            case VIEW_CREATE:
                                mRegistrationFunction();
                                break;
                            case VIEW_FORGOT:
                                mResetFunction();
                                break;
                        }
                    } else
                        CustomDialog.InformationDialog(mContext, "WARNING", getResources().getString(R.string.msg_conection_error));
                }
            }
        });
    }

    /**
     * Empty override, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    void CountryInitialize() {
        mDataBase.open();
        List<MstCountry> CountryData = mDataBase.getCountry();
        for (MstCountry Country: CountryData) {
            ObjSpinnerItem CountryItem = new ObjSpinnerItem();
            CountryItem.setItemid(Country.getmCountryCode());
            CountryItem.setItemName(Country.getmCountryName());
        }
    }

    /**
     * Reapplies fonts, clears both field errors and replays the fade and flip animations on each
     * call, then sets the button text and which helper panels show for StateView.
     */
    void showDisplay() {
        NormalFont = mFileClass.GetNormalFont();
        mUserEmailText.setTypeface(NormalFont);
        mPasswordText.setTypeface(NormalFont);
        mLoginButton.setTypeface(NormalFont);
        mViewForgot.setTypeface(NormalFont);
        mViewCreate.setTypeface(NormalFont);
        mUserEmailText.setError(null);
        mPasswordText.setError(null);

        // Only the forgot view hides the password panel, which is why validate skips the password
        // check in that state.
        switch (StateView) {
            case VIEW_LOGIN:
                YoYo.with(Techniques.FadeIn)
                        .duration(1000)
                        .playOn(findViewById(R.id.support_bottom));
                YoYo.with(Techniques.FlipInX)
                        .duration(1000)
                        .playOn(findViewById(R.id.btn_login));
                mLoginButton.setText(getResources().getString(R.string.button_login));
                mViewCreate.setText(getResources().getString(R.string.button_create_view));
                showPassword();
                showForgot();
                break;
            case VIEW_CREATE:
                YoYo.with(Techniques.FadeIn)
                        .duration(1000)
                        .playOn(findViewById(R.id.support_bottom));
                YoYo.with(Techniques.FlipInX)
                        .duration(1000)
                        .playOn(findViewById(R.id.btn_login));
                mLoginButton.setText(getResources().getString(R.string.button_create_account));
                mViewCreate.setText(getResources().getString(R.string.button_login_view));
                showPassword();
                hideForgot();
                break;
            case VIEW_FORGOT:
                YoYo.with(Techniques.FadeIn)
                        .duration(1000)
                        .playOn(findViewById(R.id.support_bottom));
                YoYo.with(Techniques.FlipInX)
                        .duration(1000)
                        .playOn(findViewById(R.id.btn_login));
                mLoginButton.setText(getResources().getString(R.string.button_reset_password));
                mViewCreate.setText(getResources().getString(R.string.button_back_login));
                hidePassword();
                hideForgot();
                break;
        }
    }

    /**
     * INVISIBLE keeps the panel's space in the layout, so switching views does not shift the other
     * controls.
     */
    void hidePassword() {
        mPasswordLayOut.setVisibility(View.INVISIBLE);
        mPasswordLayOut.setEnabled(false);
    }

    void showPassword() {
        mPasswordLayOut.setVisibility(View.VISIBLE);
        mPasswordLayOut.setEnabled(true);
    }

    void hideForgot() {
        mForgotLayOut.setVisibility(View.INVISIBLE);
        mForgotLayOut.setEnabled(false);
    }

    void showForgot() {
        mForgotLayOut.setVisibility(View.VISIBLE);
        mForgotLayOut.setEnabled(true);
    }

    /**
     * Builds an unstarted int animator that sets the layout's height to each animated value. For
     * example, ofInt(0, 200) grows the height from 0 to 200 pixels; the caller sets the duration
     * and starts it.
     */
    private ValueAnimator slideAnimator(int start, int end, final RelativeLayout mLayout) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
                layoutParams.height = value;
                mLayout.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    /**
     * Reads both fields into mUserEmail and mPassword, and each problem sets an error on its
     * field. All checks run before returning, so an empty email and an empty password are both
     * flagged in one pass.
     */
    public boolean validate() {
        boolean valid = true;

        mUserEmail = mUserEmailText.getText().toString();
        mPassword = mPasswordText.getText().toString();

        if (mUserEmail.isEmpty() || mUserEmail.length() == 0) {
            mUserEmailText.setError(getResources().getString(R.string.msg_email_empty));
            valid = false;
        } else {
            if (Utility.EmailValidation(mUserEmail)) {
                mUserEmailText.setError(null);
            } else {
                mUserEmailText.setError(getResources().getString(R.string.msg_email_invalid));
                mUserEmailText.requestFocus();
                valid = false;
            }
        }

        // The forgot view hides the password field, so an empty password is allowed there.
        if(!StateView.contentEquals(VIEW_FORGOT)) {
            if (mPassword.isEmpty() || mPassword.length() == 0) {
                mPasswordText.setError(getResources().getString(R.string.msg_password_empty));
                valid = false;
            } else {
                mPasswordText.setError(null);
            }
        }

        return valid;
    }

    /**
     * Asks the server whether mUserEmail can be used for a new account. Only a 200 reply with
     * validity "0" has a visible effect: an "already registered" error on the email field.
     */
    public void mEmailCheckFunction() {
        RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
        Call<EmailCheckResponse> ServiceCall = service.getEmailCheck(mUserEmail);
        ServiceCall.enqueue(new retrofit.Callback<EmailCheckResponse>() {
            @Override
            public void onResponse(Response<EmailCheckResponse> response) {
                EmailCheckResponse Result = response.body();
                // A reply with no body is sent down the failure path, which here does nothing.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                EmailCheckResponse.mObjEmailCheck mEmailCheckResult = Result.getResultData();

                switch (ResultCode) {
                    case 200:
                        String mValidity = mEmailCheckResult.getmValidity();
                        switch(mValidity){
                            case "0":
                                mUserEmailText.setError(getResources().getString(R.string.msg_email_already));
                                mUserEmailText.requestFocus();
                                break;
                            case "1" :
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Sends the email, password and country taken by the button handler. On success it switches
     * back to the login view and shows a dialog naming the registered address. On failure it shows
     * the message for the server's error code.
     */
    public void mRegistrationFunction() {
        onShowLoading(getResources().getString(R.string.sending));

        RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
        Call<GeneralResponse> ServiceCall = service.postRegistration(mUserEmail, mPassword, mCountryID);
        ServiceCall.enqueue(new retrofit.Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                // A missing body goes through onFailure so the loading dialog is still dismissed
                // and the generic error is shown.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch (ResultCode) {
                    case 200:
                        onHideLoading();

                        // StateView must change before showDisplay so the login layout is the one
                        // drawn.
                        StateView = VIEW_LOGIN;
                        showDisplay();
                        CustomDialog.InformationDialog(mContext, "INFO", getResources().getString(R.string.msg_reg_success, mUserEmail));
                        break;
                    default:
                        onHideLoading();
                        // Every non-200 result expects result data with an error code; that code
                        // picks the message through Utility.errorMessage.
                        GeneralResponse.mObjGeneral mRegistrationResult = Result.getResultData();
                        String FailedCode = mRegistrationResult.getmCode();
                        CustomDialog.InformationDialog(SigninActivity.this, "INFO", Utility.errorMessage(SigninActivity.this, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onHideLoading();

                CustomDialog.InformationDialog(SigninActivity.this, "INFO", getResources().getString(getResources().getIdentifier("G00004", "string", getPackageName())));
            }
        });
    }

    /**
     * Sends only the email, since the forgot view has no password; the reply handling mirrors
     * registration.
     */
    public void mResetFunction() {
        onShowLoading(getResources().getString(R.string.sending));

        RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
        Call<GeneralResponse> ServiceCall = service.postPasswordReset(mUserEmail);
        ServiceCall.enqueue(new retrofit.Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> response) {
                GeneralResponse Result = response.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch (ResultCode) {
                    case 200:
                        onHideLoading();
                        // After a successful reset request the screen returns to login so the user
                        // can sign in with the emailed password.
                        StateView = VIEW_LOGIN;
                        showDisplay();
                        CustomDialog.InformationDialog(mContext, "INFO", getResources().getString(R.string.msg_reset_password));
                        break;
                    default:
                        onHideLoading();
                        GeneralResponse.mObjGeneral mResetResult = Result.getResultData();
                        String FailedCode = mResetResult.getmCode();
                        CustomDialog.InformationDialog(SigninActivity.this, "INFO", Utility.errorMessage(SigninActivity.this, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onHideLoading();

                CustomDialog.InformationDialog(SigninActivity.this, "INFO", getResources().getString(getResources().getIdentifier("G00004", "string", getPackageName())));
            }
        });
    }

    /**
     * Posts the email and password. A 200 result goes on to the permission step, and any other
     * code shows an error message from the code in the reply data.
     */
    public void mLoginFunction() {
        onShowLoading(getResources().getString(R.string.loading));

        RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
        Call<LoginResponse> ServiceCall = service.postLogin(mUserEmail, mPassword);
        ServiceCall.enqueue(new retrofit.Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response) {
                LoginResponse Result = response.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                // Stored before the result code is read because the same object serves both
                // branches: AfterLoginFunction reads the user data on success, and the error code
                // is read on failure.
                mLoginSuccessResult = Result.getResultData();
                int ResultCode = Result.getResultState();
                switch (ResultCode) {
                    case 200:
                        onHideLoading();
                        // The loading dialog is dismissed first because AfterLoginFunction opens a
                        // new one into the same static slot.
                        PermissionCheck();
                        break;
                    default:
                        onHideLoading();
                        String FailedCode = mLoginSuccessResult.getmCode();
                        // The server's failure code is used as the name of a string resource. A
                        // code with no string of that name shows G00001.
                        CustomDialog.InformationDialog(SigninActivity.this, "INFO", Utility.errorMessage(SigninActivity.this, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onHideLoading();

                CustomDialog.InformationDialog(SigninActivity.this, "INFO", getResources().getString(getResources().getIdentifier("G00004", "string", getPackageName())));
            }
        });
    }

    //PERMISSION FUNCTION
    private void PermissionCheck(){
        // Runtime permissions exist only from API 23 (Marshmallow); earlier versions grant them at
        // install, so the flow goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> permissionsList = new ArrayList<String>();
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.CAMERA);
            permissionsList.add(Manifest.permission.READ_CONTACTS);
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_PERMISSIONS);
        }
        else {
            // On older devices the user is saved and the data chain starts with no prompt.
            AfterLoginFunction();
        }
    }

    /**
     * Login continues only when all four permissions asked for in PermissionCheck come back
     * granted; otherwise a warning is shown and the screen stays on sign-in.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_PERMISSIONS:
                // Every permission starts as granted, and the loop then overwrites each entry that
                // the system returned. A permission missing from the result arrays therefore
                // counts as granted, and empty arrays let the login go on.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                // permissions and grantResults are parallel arrays. For example, if CAMERA is
                // denied its entry becomes PERMISSION_DENIED (-1) and the check below fails.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Continue only if all requested permissions are granted
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    AfterLoginFunction();
                } else {
                    CustomDialog.InformationDialog(mContext, "WARNING", getResources().getString(R.string.msg_permission_deny));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens a loading dialog that stays up until mGotoDashboard dismisses it after launching
     * MainActivity.
     */
    private void AfterLoginFunction(){
        onShowLoading(getResources().getString(R.string.loading));

        mDataBase.open();
        // Saves the logged-in user with the id, auth and state from the login reply and the
        // entered email; all other fields are stored as empty strings.
        mDataBase.addUser(new MstUser(mLoginSuccessResult.getmUserId(),
                mLoginSuccessResult.getmAuth(),
                mLoginSuccessResult.getmState(),"","","",
                mUserEmail, "", "", "","", "", "", ""));

        // Starts the chain by handing onGetUserprofile to the status task as its first argument.
        GetStatusTask.onGetStatus(onGetUserprofile, null);
    }

    /**
     * Requests the profile, passing itself as the last argument, then runs onGetBookList as soon
     * as that call returns instead of from a callback.
     */
    private Runnable onGetUserprofile = new Runnable() {
        @Override
        public void run() {
            UserTask.onGetUserProfile(SigninActivity.this, false, null, onGetUserprofile);
            onGetBookList.run();
        }
    };

    /**
     * Requests the book list; mGotoDashboard fills both runnable slots before the last argument,
     * so either one leads to the dashboard.
     */
    private Runnable onGetBookList = new Runnable() {
        @Override
        public void run() {
            BookTask.onGetBookList(SigninActivity.this, true, mGotoDashboard, mGotoDashboard, onGetBookList);
        }
    };

    //CHECK SOCIAL MEDIA SERVER
    private Runnable onProgressCheckSosmedServer = new Runnable() {
        @Override
        public void run() {
            // Runs the social-media check and passes itself as the second argument.
            ConnectSocMedTask.onCheckSocMed(null, onProgressCheckSosmedServer);
        }
    };

    //GOTO DASHBOARD
    private Runnable mGotoDashboard = new Runnable() {
        @Override
        public void run() {
            // The social-media check is started before the dashboard is launched.
            onProgressCheckSosmedServer.run();

            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The transition animates from the root layout view loginLayout, which must exist in
            // view_signin.
            ActivityTransitionLauncher.with(SigninActivity.this).from(findViewById(R.id.loginLayout)).launch(intent); //ROOT LAYOUT PARENT OF CURRENT PARENT
            // Dismisses the dialog opened in AfterLoginFunction only after the launch call has
            // been made.
            onHideLoading();
        }
    };

    /**
     * Uses the static context and overwrites mLoadingDialog, so only the most recent dialog can be
     * dismissed.
     */
    private void onShowLoading(String Message){
        mLoadingDialog = ProgressDialog.show(mContext, "", Message);
    }

    /**
     * Assumes onShowLoading has already run; every caller in this class pairs it with a show made
     * earlier in the same flow.
     */
    private void onHideLoading(){
        mLoadingDialog.dismiss();
    }
}

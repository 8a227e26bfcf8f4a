/*
 * Provides a screen for adding a book by title and a 15-character code, split across three
 * five-character fields that are either typed or filled from a QR scan. Save runs validate, which
 * also stores the three code parts in fields that the save handler joins, so validate must run
 * first. When the device is online, save starts a chain of runnables: the create request, then the
 * market list fetch, then the book list refresh, and finally a toast and a transition to
 * MainActivity on its BOOK fragment. Separately, onCreate decides whether to load and show an
 * interstitial ad, from the remote status when online or from locally stored users when offline.
 */
package com.peltalor.o2obooks.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.rest.BookActionTask;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.GetLibraryTask;
import com.peltalor.o2obooks.rest.GetStatusTask;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddBookActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private EditText inputBookTitle, inputCode1, inputCode2, inputCode3;
    private Button scanButton;
    private ImageView createButton;
    /**
     * Copied from GetStatusTask.status when CheckAds runs; an ad is loaded only when it is not
     * "P".
     */
    String  status;

    /**
     * Set by validate from the three code fields and joined without separators when a book is
     * saved.
     */
    private String mCode1,mCode2, mCode3;

    private AdRequest adRequest;
    private InterstitialAd interstitial;
    private String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private DatabaseHandler mDataBase=new DatabaseHandler();


    /**
     * Second link of the save chain: fetches the market list and passes onCreateBookSuccess along
     * as the next step.
     */
    private Runnable onCheckMarket=new Runnable() {
        @Override
        public void run() {

            GetLibraryTask.onGetMarketList(AddBookActivity.this,onCreateBookSuccess);
        }
    };
    /**
     * Third link: refreshes the book list, passing mShowBook as the next step and itself as an
     * extra runnable.
     */
    private Runnable onCreateBookSuccess = new Runnable() {
        @Override
        public void run() {

            BookTask.onGetBookList(AddBookActivity.this,true, mShowBook, null,onCreateBookSuccess);


        }
    };
    /**
     * Last link: confirms the add with a toast, then opens MainActivity on its BOOK fragment with
     * a transition animated from this layout.
     */
    private Runnable mShowBook = new Runnable() {
        @Override
        public void run() {

            Toast.makeText(AddBookActivity.this, getResources().getString(R.string.msg_addbook_success), Toast.LENGTH_LONG).show();

            Intent intent = new Intent(AddBookActivity.this,MainActivity.class);
            intent.putExtra("FRAGMENT_STATE", "BOOK");
            ActivityTransitionLauncher.with(AddBookActivity.this).from(findViewById(R.id.addbookLayout)).launch(intent);


        }
    };
    /**
     * Passed as the callback of the online status check; it reads the static status rather than a
     * parameter, so it sees whatever GetStatusTask last stored.
     */
    private Runnable CheckAds=new Runnable() {
        @Override
        public void run() {
            status=GetStatusTask.status;
            if(!status.equals("P")) {
                interstitial.loadAd(adRequest);
                // The listener shows the interstitial as soon as loading finishes, so the ad
                // appears without further user action.
                interstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        interstitial.show();
                    }
                });

            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_addbook);
        // Locks the screen to portrait but lets the sensor choose between its normal and
        // upside-down forms.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        initialize();


        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        adRequest = new AdRequest.Builder().build();
        Bundle bundle = new Bundle();

        AdMobExtras extras = new AdMobExtras(bundle);
        // Replaces the plain request built just above, so every later ad load uses this one, which
        // carries an empty extras bundle.
        adRequest = new AdRequest.Builder().addNetworkExtras(extras).build();




        // When online, the ad decision waits for the remote status; when offline, it falls back to
        // the users stored in the local database.
        if(Utility.isNetworkConnected()) {
            GetStatusTask.onGetStatus(CheckAds,null);
        }
        else{
            RefreshAddAds();
        }

    }

    @Override
    public void onBackPressed(){

        onHideKeyboard();

        // Back does not finish the activity but launches MainActivity on its BOOK fragment, the
        // same target mShowBook uses after a successful add.
        Intent intent = new Intent(this,MainActivity.class);
        intent.putExtra("FRAGMENT_STATE", "BOOK");
        ActivityTransitionLauncher.with(this).from(findViewById(R.id.addbookLayout)).launch(intent);
    }

    private void initialize(){

        mToolbar = (Toolbar) findViewById(R.id.addbook_toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        inputBookTitle = (EditText) findViewById(R.id.input_booktitle);
        inputCode1 = (EditText) findViewById(R.id.input_bookcode1);
        inputCode2 = (EditText) findViewById(R.id.input_bookcode2);
        inputCode3 = (EditText) findViewById(R.id.input_bookcode3);
        scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onHideKeyboard();

                // Scans QR codes only, with the custom ScannerActivity, no beep and no prompt; the
                // result comes back through onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(AddBookActivity.this);
                integrator.setCaptureActivity(ScannerActivity.class);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt("");
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();

            }
        });

        createButton = (ImageView) findViewById(R.id.btn_save);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onHideKeyboard();

                // validate runs first because it fills mCode1 to mCode3, which the next lines
                // concatenate.
                if (validate()) {



                    if (Utility.isNetworkConnected()) {
                        // The three parts are joined directly, e.g. "ABCDE", "FGHIJ" and "KLMNO"
                        // become "ABCDEFGHIJKLMNO".
                        String BookCode=mCode1+mCode2+mCode3;
                        String BookTitle=inputBookTitle.getText().toString();
                        onCreateBook(BookCode,BookTitle).run();
                    }
                    else {
                        String mMessage;
                        // Both branches pick the same connection error message, so offline saves
                        // always show that dialog.
                        if (Utility.isWifiOnly()) {
                            mMessage = getResources().getString(R.string.msg_conection_error);
                        } else {
                            mMessage = getResources().getString(R.string.msg_conection_error);
                        }

                        CustomDialog.InformationDialog(AddBookActivity.this, "", mMessage);
                    }



                }

            }
        });


        initializeInput();


    }

    /**
     * Builds, but does not run, the first link of the save chain for the given code and title.
     * Each run hands the create task onCheckMarket as the next step, plus a freshly built runnable
     * for the same code and title. That nested runnable is created only when run executes, so
     * building one does not recurse endlessly.
     */
    private Runnable onCreateBook (final String mBookCode, final String mBookTitle ){


        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {


                BookActionTask.onCreateBook(AddBookActivity.this,mBookCode,mBookTitle,onCheckMarket,onCreateBook(mBookCode,mBookTitle));




            }
        };

        return aRunnable;

    }

    /**
     * Wires automatic focus movement across the three code fields. Each StringBuilder stays empty
     * until its field first reaches five characters. While it is empty, afterTextChanged keeps
     * focus on that field. Once five characters are present, the whole text is appended, and focus
     * moves on to the next field, or to the save button after the third.
     */
    private void initializeInput(){
        final StringBuilder sb1 = new StringBuilder();
        inputCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scanning sets all three fields to five characters each, so this check fires for
                // each field in turn and focus ends on the save button.
                if(inputCode1.length() == 5){
                    sb1.append(s);
                    inputCode1.clearFocus();
                    inputCode2.requestFocus();
                    inputCode2.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(sb1.length() == 1)  { sb1.deleteCharAt(0); }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Re-requests focus after every edit until this field has once reached five
                // characters.
                if(sb1.length() == 0) {
                    inputCode1.requestFocus();
                }

            }
        });

        final StringBuilder sb2 = new StringBuilder();
        inputCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(inputCode2.length() == 5){
                    sb2.append(s);
                    inputCode2.clearFocus();
                    inputCode3.requestFocus();
                    inputCode3.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(sb2.length() == 1)  { sb2.deleteCharAt(0); }

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(sb2.length() == 0) {
                    inputCode2.requestFocus();
                }

            }
        });


        final StringBuilder sb3 = new StringBuilder();
        inputCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Unlike the other two fields, the last field does not clear its own focus or show
                // another cursor; it only hands focus to the save button.
                if(inputCode3.length() == 5) {
                    sb3.append(s);
                    createButton.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(sb3.length() == 1)  { sb3.deleteCharAt(0); }

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(sb3.length() == 0) {
                    inputCode3.requestFocus();
                }

            }
        });

    }

    /**
     * Checks every field, not just the first empty one, so all empty fields get an error marker at
     * once. Returns false if any field is empty. Field lengths are not checked, so a code shorter
     * than 15 characters still passes.
     */
    public boolean validate() {
        boolean valid = true;

        String mBookTitle = inputBookTitle.getText().toString();
        mCode1 = inputCode1.getText().toString();
        mCode2 = inputCode2.getText().toString();
        mCode3 = inputCode3.getText().toString();

        if (mBookTitle.isEmpty() || mBookTitle.length() == 0) {
            inputBookTitle.setError(getResources().getString(R.string.msg_booktitle_empty));
            valid = false;
        } else {
            inputBookTitle.setError(null);
        }

        if (mCode1.isEmpty() || mCode1.length() == 0) {
            inputCode1.setError(getResources().getString(R.string.msg_bookcode_incomplete));
            valid = false;
        } else {
            inputCode1.setError(null);
        }

        if (mCode2.isEmpty() || mCode2.length() == 0) {
            inputCode2.setError(getResources().getString(R.string.msg_bookcode_incomplete));
            valid = false;
        } else {
            inputCode2.setError(null);
        }

        if (mCode3.isEmpty() || mCode3.length() == 0) {
            inputCode3.setError(getResources().getString(R.string.msg_bookcode_incomplete));
            valid = false;
        } else {
            inputCode3.setError(null);
        }

        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){


        // Returns null when this result did not come from the scanner, which sends it on to the
        // superclass below.
        IntentResult mResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);

        if (mResult!=null) {

            String ScannedCode = mResult.getContents();

            // Null content, such as a cancelled scan, is ignored without any message.
            if (ScannedCode!=null) {

                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");
                Matcher matcher = pattern.matcher(ScannedCode);


                // Needs exactly 15 letters or digits. For example, "AB12CD34EF56GH7" splits into
                // "AB12C", "D34EF" and "56GH7", while a 14-character code or one containing "-"
                // shows the warning dialog instead.
                if (matcher.matches() && ScannedCode.length()==15) {
                    inputCode1.setText(ScannedCode.substring(0, 5));
                    inputCode2.setText(ScannedCode.substring(5, 10));
                    inputCode3.setText(ScannedCode.substring(10, 15));
                } else {
                    CustomDialog.InformationDialog(this, "WARNING", getResources().getString(R.string.msg_book_invalid));
                }

            }

        }
        else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    private void onHideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard against each input's window token in turn.
        inputMethodManager.hideSoftInputFromWindow(inputBookTitle.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(inputCode1.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(inputCode2.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(inputCode3.getWindowToken(), 0);

    }

    /**
     * Offline ad decision: loops over every user stored in the local database and loads an ad for
     * each one whose state is not "P". An empty user list therefore loads no ad.
     */
    private void RefreshAddAds(){



        List<MstUser> datauser = mDataBase.getAllUser();
        for(MstUser cn : datauser) {
            if (!cn.getUserState().contentEquals("P")) {
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        interstitial.show();
                    }
                });
            }
        }
    }

}

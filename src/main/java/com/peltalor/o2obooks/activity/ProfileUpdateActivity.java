/*
 * Lets the user edit their profile fields and send them to the server. onCreate sets up the
 * toolbar and the inputs, fills the inputs from an ObjUser, and wires the save button so that
 * onUpdateProfile runs only when a network connection is reported. onUpdateProfile reads the form,
 * shows a progress dialog and posts the fields through Retrofit. Its callback closes the dialog
 * and then either writes the edited fields into the local user row and returns to MainActivity, or
 * shows an error dialog. mUserinfo links the two steps: it supplies the credentials for the call
 * and every stored field the form does not edit.
 */
package com.peltalor.o2obooks.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Form for the profile fields ProfileFragment shows (name, address, birth date, gender L/P,
 * country, city), filled from the stored user. Save sends them to the server, writes them into the
 * local user row and opens MainActivity on the profile again.
 */
public class ProfileUpdateActivity extends AppCompatActivity {
    private EditText mInputName, mInputAddress, mInputBirth, mInputCountry, mInputCity;
    private RadioButton mGenderMale, mGenderFemale;
    /**
     * Read in onCreate to fill the form, and read again after a successful save for the auth
     * token, the id and every column the form leaves alone.
     */
    private ObjUser mUserinfo;
    /**
     * Kept as a field so that both callback branches can dismiss the dialog shown before the
     * request.
     */
    private ProgressDialog mLoadingDialog;
    private DatabaseHandler mDataBase = new DatabaseHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_profile_update);
        // Locks the screen to portrait, either way up depending on the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.profileupdate_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.profile_title));
        // The toolbar's up arrow acts like the back key, so it leaves the form without saving.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mInputName = (EditText) findViewById(R.id.input_profile_name);
        mInputAddress = (EditText) findViewById(R.id.input_profile_address);
        mInputBirth = (EditText) findViewById(R.id.input_profile_birth);
        mInputCountry = (EditText) findViewById(R.id.input_profile_country);
        mInputCity = (EditText) findViewById(R.id.input_profile_city);
        mGenderMale = (RadioButton) findViewById(R.id.radio_gender_male);
        mGenderFemale = (RadioButton) findViewById(R.id.radio_gender_female);
        mGenderMale.setText(getResources().getString(R.string.label_gender_male));
        mGenderFemale.setText(getResources().getString(R.string.label_gender_female));

        // The inputs show whatever this object's getters return; no data is fetched from the
        // server here.
        mUserinfo = new ObjUser();
        mInputName.setText(mUserinfo.getUserName());
        mInputAddress.setText(mUserinfo.getUserAddress());
        mInputBirth.setText(mUserinfo.getBirthDate());
        mInputCountry.setText(mUserinfo.getCountry());
        mInputCity.setText(mUserinfo.getCity());
        // Gender is kept as "L" or "P". Any other value, null included, leaves both buttons
        // unchecked, because equals is called on the literal.
        mGenderMale.setChecked("L".equals(mUserinfo.getGender()));
        mGenderFemale.setChecked("P".equals(mUserinfo.getGender()));

        Button mSave = (Button) findViewById(R.id.btn_profile_save);
        mSave.setText(getResources().getString(R.string.button_save));
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a warning dialog is shown, and the form keeps the
                // user's edits.
                if (Utility.isNetworkConnected()) {
                    onUpdateProfile();
                } else {
                    CustomDialog.InformationDialog(ProfileUpdateActivity.this, "WARNING", getResources().getString(R.string.msg_conection_error));
                }
            }
        });
    }

    /**
     * The order is fixed: read the form, show the dialog, then enqueue. The callback's dismiss
     * relies on mLoadingDialog already being set.
     */
    private void onUpdateProfile() {
        final String mName = mInputName.getText().toString();
        final String mAddress = mInputAddress.getText().toString();
        final String mBirthDate = mInputBirth.getText().toString();
        final String mCountry = mInputCountry.getText().toString();
        final String mCity = mInputCity.getText().toString();
        // This reverses the mapping in onCreate. With neither button checked an empty gender is
        // sent and, after a success, stored.
        final String mGender = mGenderMale.isChecked() ? "L" : mGenderFemale.isChecked() ? "P" : "";
        mLoadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.sending));

        // The auth token and user id come from mUserinfo. The form values follow them in the order
        // postUpdateProfile declares its parameters.
        Call<GeneralResponse> ServiceCall = RestServiceV1.getClient().postUpdateProfile(mUserinfo.getUserAuth(), mUserinfo.getUserId(),
                mName, mAddress, mBirthDate, mGender, mCountry, mCity);
        // enqueue runs the request in the background and calls one of the two methods below when
        // it ends.
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                mLoadingDialog.dismiss();
                GeneralResponse Result = mResponse.body();
                // A missing body, for example on an unsuccessful HTTP reply, is handled like a
                // network failure and shows the generic message.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                // 200 here is the result state inside the body, checked separately from the HTTP
                // status.
                if (Result.getResultState() == 200) {
                    // Builds the whole row: the six edited fields come from the form strings and
                    // the rest are copied from mUserinfo in constructor order. UpdateUser
                    // overwrites every column of the row with this user id.
                    mDataBase.UpdateUser(new MstUser(mUserinfo.getUserId(), mUserinfo.getUserAuth(), mUserinfo.getUserState(), mUserinfo.getUserSosmed(),
                            mUserinfo.getUserExpdate(), mName, mUserinfo.getUserEmail(), mAddress, mBirthDate, mGender, mCountry, mCity,
                            mUserinfo.getRegisterDate(), mUserinfo.getBookCountryId()));
                    // CLEAR_TOP replaces the MainActivity this form was opened from.
                    Intent intent = new Intent(ProfileUpdateActivity.this, MainActivity.class);
                    intent.putExtra("FRAGMENT_STATE", "PROFILE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Starts MainActivity with a transition that grows from the toolbar view.
                    ActivityTransitionLauncher.with(ProfileUpdateActivity.this).from(findViewById(R.id.profileupdate_toolbar)).launch(intent);
                    // Finishing removes the form, so back from the profile does not reopen it.
                    finish();
                } else {
                    // On a refused update the local row is left unchanged. The server's code is
                    // turned into readable text by Utility.errorMessage.
                    String FailedCode = Result.getResultData().getmCode();
                    CustomDialog.InformationDialog(ProfileUpdateActivity.this, "INFO", Utility.errorMessage(ProfileUpdateActivity.this, FailedCode));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                // The message is looked up by resource name at run time rather than through an R
                // field.
                CustomDialog.InformationDialog(ProfileUpdateActivity.this, "INFO", getResources().getString(getResources().getIdentifier("G00004", "string", getPackageName())));
            }
        });
    }
}

/*
 * Shows the account's email, name, address, birth date, gender and registration date, and opens
 * ProfileUpdateActivity with a shared-element transition from the edit link. Views and locale are
 * bound first. When online, UserTask fetches the profile and then calls onGetProfileSuccess to
 * fill the views or onExpiredAuth to retry; offline, the views are filled at once. Both callbacks
 * check isAdded, since the fetch can finish after the fragment is detached.
 */
package com.peltalor.o2obooks.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ProfileUpdateActivity;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.UserTask;
import com.peltalor.o2obooks.utility.Utility;

import java.util.Locale;

public class ProfileFragment extends Fragment {
    private TextView mAccountName;
    private TextView mAccountGender;
    private TextView mAccountAddress;
    private TextView mAccountBirth;
    private TextView mAccountRegister;
    private TextView mEmailName;
    private TextView mEditView;
    private Context mContext;
    private ViewGroup mRootView;
    private Locale mLocale;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.profile_fragment, null);

        mContext = getActivity();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.nav_menu_profile));
        ((MainActivity) getActivity()).SetMenuInvisible();
        // Must come before SetUserProfile, which writes into the views and uses the locale bound
        // here.
        InitUserDescription();
        if (Utility.isNetworkConnected()) {
            UserTask.onGetUserProfile(mContext,false,onGetProfileSuccess(),onExpiredAuth());
        }else{
            SetUserProfile();
        }
        return mRootView;
    }
    /**
     * Each call returns a new runnable. On expiry it repeats the fetch with fresh callbacks, so
     * retries continue for as long as the server keeps reporting expiry while the device is
     * online. Offline, it only shows a connection-error toast.
     */
    Runnable onExpiredAuth(){
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                // The answer may come after the user has left this screen.
                if (!isAdded()) {
                    return;
                }
                if(Utility.isNetworkConnected()){
                    UserTask.onGetUserProfile(mContext,false,onGetProfileSuccess(),onExpiredAuth());
                }else{
                    Toast.makeText(mContext, getResources().getString(R.string.msg_conection_error), Toast.LENGTH_LONG).show();
                }

            }
        };
        return mRun;
    }
    /**
     * Skips the update when detached, because getResources needs an attached host.
     */
    Runnable onGetProfileSuccess(){
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    SetUserProfile();
                }
            }
        };
        return mRun;
    }
    private void  InitUserDescription() {
        mEditView = (TextView) mRootView.findViewById(R.id.viewUserEdit);
        mEmailName = (TextView) mRootView.findViewById(R.id.viewAccountEmail);
        mAccountName = (TextView) mRootView.findViewById(R.id.viewAccountName);
        mAccountAddress = (TextView) mRootView.findViewById(R.id.viewAccountAddress);
        mAccountBirth = (TextView) mRootView.findViewById(R.id.viewAccountBirthDate);
        mAccountGender = (TextView) mRootView.findViewById(R.id.viewAccountGender);
        mAccountRegister = (TextView) mRootView.findViewById(R.id.viewAccountRegister);
        // Captured once here; both dates are localized with it.
        mLocale = getResources().getConfiguration().locale;
        mEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileUpdateActivity.class);
                // The profileScreen view is the source of the shared transition animation.
                ActivityTransitionLauncher.with(getActivity()).from(mRootView.findViewById(R.id.profileScreen)).launch(intent);
            }
        });
    }
    /**
     * Reads a new ObjUser on each call. A null or empty name, address or birth date shows
     * label_unset, while the email is set as given with no fallback.
     */
    private void SetUserProfile(){
        ObjUser mUserinfo=new ObjUser();
        mEmailName.setText(mUserinfo.getUserEmail());
        String mName = "", BirthDate = "", Gender = "", Address = "";
        if (mUserinfo.getUserName() != null) {
            switch (mUserinfo.getUserName()) {
                case "":
                    mName = getResources().getString(R.string.label_unset);
                    break;
                default:
                    mName = mUserinfo.getUserName();
                    break;
            }
            mAccountName.setText(mName);
        }else{
            mAccountName.setText(getResources().getString(R.string.label_unset));
        }

        if (mUserinfo.getUserAddress() != null) {
            switch (mUserinfo.getUserAddress()) {
                case "":
                    Address = getResources().getString(R.string.label_unset);
                    break;
                default:
                    Address = mUserinfo.getUserAddress();
                    break;

            }
            mAccountAddress.setText(Address);
        }else{
            mAccountAddress.setText(getResources().getString(R.string.label_unset));
        }

        // Uses contentEquals instead of a switch, with the same result: "" gives label_unset and
        // anything else is localized.
        if (mUserinfo.getBirthDate() != null) {
            if (mUserinfo.getBirthDate().contentEquals("")) {
                BirthDate = getResources().getString(R.string.label_unset);
            } else {
                BirthDate = Utility.localizeDateYYMMDD(mUserinfo.getBirthDate(), mLocale);
            }
            mAccountBirth.setText(BirthDate);
        }else{
            mAccountBirth.setText(getResources().getString(R.string.label_unset));
        }
        // Gender code "L" maps to male and "P" to female; any other non-null code, including "",
        // shows label_unset.
        if (mUserinfo.getGender() != null) {
            switch (mUserinfo.getGender()) {
                case "L":
                    Gender = getResources().getString(R.string.label_gender_male);
                    break;
                case "P":
                    Gender = getResources().getString(R.string.label_gender_female);
                    break;
                default:
                    Gender = getResources().getString(R.string.label_unset);
                    break;

            }
            mAccountGender.setText(Gender);
        }else{
            mAccountGender.setText(getResources().getString(R.string.label_unset));
        }
        // Null and empty register dates both display label_unset.
        if (mUserinfo.getRegisterDate()!=null && !mUserinfo.getRegisterDate().contentEquals("")) {
            mAccountRegister.setText(Utility.localizeDateYYMMDD(mUserinfo.getRegisterDate(), mLocale));

        }else{
            mAccountRegister.setText(getResources().getString(R.string.label_unset));
        }
    }
}

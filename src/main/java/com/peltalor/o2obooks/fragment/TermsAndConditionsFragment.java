/*
 * Shows the terms and conditions fetched through GetTermsTask, with a loading overlay and an error
 * message that retries the fetch when tapped. onCreateView binds the views, reads the device
 * locale and runs the fetch Runnable at once. The fetch hands GetTermsTask two callback Runnables:
 * one renders the shared static result as HTML, the other repeats the request while the network is
 * connected. Every Runnable uses the view fields set in onCreateView, so they must run after it.
 */
package com.peltalor.o2obooks.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.rest.GetTermsTask;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class TermsAndConditionsFragment extends Fragment {
	private TextView tvTermsConditions, mViewMessage;
	private ViewGroup mRootView;
	private Context mContext;
	/**
	 * String form of mLocale, such as en_US, sent with every terms request.
	 */
	private String Locale;
	private Locale mLocale;
	private ProgressBar mProgressBar;
	private RelativeLayout mLayoutProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				getResources().getString(R.string.nav_menu_terms));
		((MainActivity) getActivity()).SetMenuInvisible();
		mRootView = (ViewGroup) inflater.inflate(
				R.layout.terms_conditions_fragment, null);
		mContext = getActivity();
		tvTermsConditions = (TextView) mRootView
				.findViewById(R.id.tvTermsConditions);
		mViewMessage = (TextView) mRootView.findViewById(R.id.view_message);

		mProgressBar = (ProgressBar) mRootView
				.findViewById(R.id.progressBar);
		mLayoutProgress = (RelativeLayout) mRootView
				.findViewById(R.id.LayoutProgressBar);

		mLocale = mContext.getResources().getConfiguration().locale;
		Locale = mLocale.toString();

		// The message starts hidden and disabled, so only an empty result makes it visible and
		// tappable.
		onHideErrorMessage();
		// run() is called directly, so the network check and the request start happen on the
		// calling thread.
		onGetConditions().run();

		mViewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGetConditions().run();
			}
		});
		return mRootView;
	}

	private void onHideErrorMessage() {
		mViewMessage.setEnabled(false);
		mViewMessage.setVisibility(View.GONE);
	}

	private void onShowErrorMessage(String Message) {
		mViewMessage.setEnabled(true);
		mViewMessage.setVisibility(View.VISIBLE);
		mViewMessage.setText(Message);
	}

	private void onShowLoading() {
		mLayoutProgress.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void onHideLoading() {
		mLayoutProgress.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}

	Runnable onGetConditions() {
		Runnable mRun = new Runnable() {
			@Override
			public void run() {
				// When offline, a dialog is shown and the loading overlay is never shown.
				if (Utility.isNetworkConnected()) {
					onShowLoading();
					GetTermsTask.onGetTerms(Locale, onFinishAction(),
							onExpiredAuth());
				} else {
					String mMessage;
					if (Utility.isWifiOnly()) {
						mMessage = getResources().getString(
								R.string.msg_conection_error);
					} else {
						mMessage = getResources().getString(
								R.string.msg_conection_error);
					}
					CustomDialog.InformationDialog(mContext, "", mMessage);
				}
			}
		};
		return mRun;
	}

	Runnable onFinishAction() {
		Runnable mRun = new Runnable() {
			@Override
			public void run() {
				onHideLoading();

				// The result is read from GetTermsTask's static field, not passed in; an empty
				// string counts as a failure and shows the retry message.
				if (!GetTermsTask.termsAndCondition.equals("")) {
					// The terms arrive as Base64-encoded HTML
					byte[] data = Base64.decode(
							GetTermsTask.termsAndCondition, Base64.DEFAULT);
					String text = "";
					// If decoding fails, text stays empty, so the view is cleared and the error
					// message stays hidden.
					try {
						text = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					tvTermsConditions.setText(Html.fromHtml(text));
					onHideErrorMessage();
				} else {
					onShowErrorMessage(getResources().getString(
							R.string.msg_conection_error));
				}
			}
		};
		return mRun;
	}

	Runnable onExpiredAuth() {
		Runnable mRun = new Runnable() {
			@Override
			public void run() {
				// Each repeat passes a fresh onExpiredAuth, so a repeated request gets the same
				// handling; when offline, loading is hidden and a toast is shown instead.
				if (Utility.isNetworkConnected()) {
					GetTermsTask.onGetTerms(Locale, onFinishAction(),
							onExpiredAuth());
				} else {
					onHideLoading();
					Toast inet = Toast.makeText(
							mContext,
							getResources().getString(
									R.string.msg_conection_error),
							Toast.LENGTH_LONG);
					inet.show();
				}
			}
		};
		return mRun;
	}
}

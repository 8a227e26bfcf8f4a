/*
 * Shows help images as swipeable pages with a row of dot indicators. Setup reads how many help
 * rows the local database holds and hands that count to onGetHelpImage. With stored rows it shows
 * them at once and then requests a fresh list; with none, it requests the list with a loading
 * flag. Each request gets onShowHelpImage as its success action, which rebuilds the name array,
 * pager adapter, dots and page listener from the database, while CurrentPosition carries the shown
 * page across rebuilds.
 */
package com.peltalor.o2obooks.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstHelp;
import com.peltalor.o2obooks.rest.GetHelpTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class HelpFragment extends Fragment {
	
	private Context mContext;
	ClassFile mFileClass=new ClassFile();
	DatabaseHandler mDataBase=new DatabaseHandler();
	private ViewGroup mRootView;
	private TextView mErrorMessage;
	private LinearLayout mIndicator;
	private ViewPager mViewPager;
	private Locale mLocale;
	/**
	 * The configuration locale in toString form, such as en_US, which is sent with every help
	 * request.
	 */
	private String Locale;
	/**
	 * screenRatio is height divided by width, read once in onCreateView; a 1200 by 1600 tablet
	 * gives 0.75 and so takes the smaller dot factor.
	 */
	private float height,width,screenRatio;
	private int CurrentPosition=0;
	private String[] HelpString;
	private Runnable onShowHelpImage = new Runnable() {
		public void run() {
			if(HelpString!=null){
				HelpString = null;
			}
			mDataBase.open();
			List<MstHelp> dataHelpAll = mDataBase.getHelp();
			int mDataSize=dataHelpAll.size();
			HelpString = new String[mDataSize];
			if(mDataSize>0){
				int i=0;
				for (MstHelp Help : dataHelpAll) {
					HelpString[i]=Help.getmHelpImage();
			 		i=i+1;
			 	}
				dataHelpAll.clear();
			}
			final ImagePagerAdapter mPagerAdapter=new ImagePagerAdapter(HelpString);
			mViewPager.setAdapter(mPagerAdapter);
			// A refresh keeps the page that was shown, whose dot stays selected.
			mViewPager.setCurrentItem(CurrentPosition, false);
			// Dots are cleared only when the page count changed; with an unchanged count the old
			// dots stay and the add check below drops the new ones, so three pages before and
			// after keep the same three views.
			if(mIndicator.getChildCount()!=mPagerAdapter.getCount()){
				mIndicator.removeViews(0, mIndicator.getChildCount());
			}
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				ImageButton imgDot = new ImageButton(mContext);
				// The tag is the page index, which onPageSelected uses to find this dot again.
				imgDot.setTag(i);
				imgDot.setImageResource(R.drawable.dot_selector);
				imgDot.setBackgroundResource(0);
				imgDot.setPadding(5, 5, 5, 5);
				
				final int indicatorSize;
		        // Dot side is a fraction of screen width: a 1600-wide tablet with ratio at most
		        // 1.35 gets 40 pixels, a 1080-wide phone gets 43.
		        if(Utility.isTabletDevice(mContext)){
		        	if(screenRatio<=1.35){
		        		indicatorSize = (int)((Utility.getScreenWidth())*0.025);
		        	}else{
		        		indicatorSize = (int)((Utility.getScreenWidth())*0.032);
		        	}
		        }else{
		        	indicatorSize = (int)((Utility.getScreenWidth())*0.040);
		        }
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
				imgDot.setLayoutParams(params);
						
				if (i == CurrentPosition) {
					imgDot.setSelected(true);
				}
						
				if(mIndicator.getChildCount()<mPagerAdapter.getCount()){
					mIndicator.addView(imgDot);
				}
			}
			
			
			// The listener of an earlier run counts that run's pages and dots.
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				public void onPageSelected(int pos) {
					// change the circle
					for (int i = 0; i < mPagerAdapter.getCount(); i++) {
						if (i == pos) {
							ImageView imgDot = (ImageView) mIndicator.findViewWithTag(i);
							imgDot.setSelected(true);
						} else if(CurrentPosition!=pos){
							ImageView imgDot = (ImageView) mIndicator.findViewWithTag(i);
							imgDot.setSelected(false);
						}
					}
					CurrentPosition=pos;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		mRootView=(ViewGroup) inflater.inflate(R.layout.help_fragment, null,false);
        mViewPager=(ViewPager)mRootView.findViewById(R.id.help_pager);
		mErrorMessage = (TextView)mRootView.findViewById(R.id.view_error);
		mIndicator=(LinearLayout)mRootView.findViewById(R.id.help_indicator);
		mContext=getActivity();
		mLocale = mContext.getResources().getConfiguration().locale;
		Locale=mLocale.toString();
		
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.nav_menu_help));
        ((MainActivity) getActivity()).SetMenuInvisible();
        
        height = Utility.getScreenHeight();
		width = Utility.getScreenWidth();
		screenRatio=height/width;
		
		onHideErrorMessage();
		// Only the row count is used here; the image names are read again inside onShowHelpImage.
		List<MstHelp> dataHelpAll = mDataBase.getHelp();
		onGetHelpImage(dataHelpAll.size());
		// Clicking the error view repeats the same count check and load path; it starts hidden and
		// disabled.
		mErrorMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<MstHelp> dataHelpAll = mDataBase.getHelp();
				onGetHelpImage(dataHelpAll.size());
			}
		});
		
		return mRootView;
	}
	
	public void onGetHelpImage(int Size){
		// With stored rows the pages appear at once and any network request runs without the
		// loading flag; with none, the request runs with it, and when offline only a dialog is
		// shown.
		if(Size>0){
			onShowHelpImage.run();	
			if(Utility.isNetworkConnected()){
				mOnGetHelpList(false,onShowHelpImage).run();
			}
		}else{
			if(Utility.isNetworkConnected()){
				mOnGetHelpList(true,onShowHelpImage).run();
			}else{
				String mMessage;
				if(Utility.isWifiOnly()){
					mMessage=getResources().getString(R.string.msg_conection_error);
				}else{
					mMessage=getResources().getString(R.string.msg_conection_error);
				}
				CustomDialog.InformationDialog(mContext, "", mMessage);
			}
		}	
	}
	
	private Runnable mOnGetHelpList(final boolean isLoading, final Runnable mSuccessAction) {
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
            	// The last argument is a new runnable with the same flag and action, so running it
            	// sends this same request again.
            	GetHelpTask.onGetHelpList(mContext,isLoading,Locale,"H",mSuccessAction,mOnGetHelpList(isLoading, mSuccessAction));
            }
        };
        return aRunnable;
    }
	
	private void onHideErrorMessage(){
		mErrorMessage.setEnabled(false);
		mErrorMessage.setVisibility(View.INVISIBLE);
	}
	
	private void onShowErrorMessage(){
		mErrorMessage.setEnabled(true);
		mErrorMessage.setVisibility(View.VISIBLE);
	}
	
	public class ImagePagerAdapter extends PagerAdapter {
		
		private File mHelpFolder;
		private String AppDirectory;
		private final String[] mImageData;
		
		public ImagePagerAdapter(String[] imagList) {
			mImageData=imagList;
		}

		@Override
		public int getCount() {
			return mImageData.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so comparing identity
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup parent, int pos) {
			final ImageView mSliderImage=new ImageView(mContext);
			final String mImageItem=mImageData[pos];
			// Padding is a 25th of screen width, using integer division, so a width of 1080 gives
			// 43 pixels on each side.
			int mImagePadding=Utility.getScreenWidth()/25;
			
			mSliderImage.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

			AppDirectory=ClassFile.GetAppDirectory();
			mHelpFolder=new File(AppDirectory, "Help");
			File HelpImage=new File(mHelpFolder,mImageItem);
			
			// A file missing from the Help folder under the app directory leaves the page as an
			// empty padded view.
			if (HelpImage.exists()) {
				Bitmap mHelpBitmap;
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				mHelpBitmap = BitmapFactory.decodeFile(HelpImage.getAbsolutePath(), bmOptions);
				mSliderImage.setImageBitmap(mHelpBitmap);
			}
			parent.addView(mSliderImage);
			return mSliderImage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}

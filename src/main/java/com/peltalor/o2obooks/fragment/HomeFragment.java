/*
 * Hosts the home screen's tabbed pager of book lists and a banner ad. A stored market flag decides
 * whether the pager holds two pages (private and shared books) or three (adding public library
 * books). A runnable reads that flag, picks the start page from the FRAGMENT_STATE argument, and
 * rebuilds the adapter and tab icons. It runs once at creation and again when the market list
 * fetch calls it back. Tab selection and the start-page choice both go through the Set…View
 * methods, which record the mode in MainActivity.fragmentState and show or hide the activity's
 * menu depending on whether the matching book table has rows.
 */
package com.peltalor.o2obooks.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstBookPublic;
import com.peltalor.o2obooks.database.MstBookShare;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.fragment.childFragment.PrivateBookFragment;
import com.peltalor.o2obooks.fragment.childFragment.PublicBookFragment;
import com.peltalor.o2obooks.fragment.childFragment.ShareBookFragment;
import com.peltalor.o2obooks.rest.GetLibraryTask;
import com.peltalor.o2obooks.rest.GetStatusTask;
import com.peltalor.o2obooks.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Static, so one handler serves every instance of this fragment.
     */
    private static DatabaseHandler mDataBase = new DatabaseHandler();
    private Context mContext;
    private ViewGroup mRootView;
    /**
     * Static and reassigned on each onCreateView, so the static drag helpers below act on the most
     * recently created pager.
     */
    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    private ViewPagerAdapter adapter;
    /**
     * Index of the page to open: 0 private, 1 shared, 2 public. It keeps its previous value when
     * no FRAGMENT_STATE argument is given.
     */
    private int mPos=0;
    Bundle bundle;
    SharedPreferences sharedPref;
    /**
     * Copy of FLAG_MARKET: "1" selects the three-page layout and any other value the two-page one.
     * Every layout method reads it, so it must be refreshed before they run.
     */
    String flagSharedPref="0";
    private AdView adView;
    private AdRequest adRequest;
    /**
     * Last FRAGMENT_STATE argument seen; being static, it outlives this instance.
     */
    public static String mState;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        ((MainActivity) getActivity()).SetMenuPrivate();
        mRootView = (ViewGroup) inflater.inflate(R.layout.home_fragment, null);
        mContext = getActivity();
        bundle = this.getArguments();
        sharedPref =mContext.getSharedPreferences("PREFS_MARKET", Context.MODE_PRIVATE);

        viewPager = (ViewPager) mRootView.findViewById(R.id.HomeViewpager);
        tabLayout = (TabLayout) mRootView.findViewById(R.id.homeTabs);
        // Linked before any adapter exists; the tabs are filled when the runnable below sets one.
        tabLayout.setupWithViewPager(viewPager);
        // Builds the pager at once from the stored flag, so the screen works offline. The fetch
        // below may run the same runnable again after the flag is updated.
        onCheckMarketSuccess.run();
        if (Utility.isNetworkConnected()) {
            GetLibraryTask.onGetMarketList(mContext, onCheckMarketSuccess);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions match the pages added in setupViewPager. In the two-page layout
                // only 0 and 1 exist, and any other position falls back to the private view.
                if(flagSharedPref.contentEquals("1")) {
                    viewPager.setCurrentItem(tab.getPosition());
                    switch (tab.getPosition()) {
                        case 0:
                            SetPrivateView();
                            break;
                        case 1:
                            SetShareView();
                            break;
                        case 2:
                            SetPublicView();
                            break;
                        default:
                            SetPrivateView();
                            break;
                    }
                }else{
                    viewPager.setCurrentItem(tab.getPosition());
                    switch (tab.getPosition()) {
                        case 0:
                            SetPrivateView();
                            break;
                        case 1:
                            SetShareView();
                            break;
                        default:
                            SetPrivateView();
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The banner is created in code and added to the flip_ads container at full width.
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        RelativeLayout layout = (RelativeLayout)mRootView.findViewById(R.id.flip_ads);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(adView,params);
        Bundle nonPersonalizedAdsBundle = new Bundle();
        AdMobExtras ext = new AdMobExtras(nonPersonalizedAdsBundle);
        adRequest = new AdRequest.Builder()
                .addNetworkExtras(ext)
                .build();
        // Online, the server's status decides the banner's visibility through CheckAds; offline,
        // the stored users decide it through RefreshHomeAds.
        if (Utility.isNetworkConnected()) {
            GetStatusTask.onGetStatus(CheckAds,null);
        }else{
            RefreshHomeAds();
        }
        return mRootView;
    }
    /**
     * Sets the banner once for each stored user in turn, so with several users the last one's
     * state wins. User state "P" hides the banner and clears its child views; any other state
     * loads an ad and shows it. With no stored users nothing changes and no ad is loaded.
     */
    private void RefreshHomeAds() {
        List<MstUser> datauser = mDataBase.getAllUser();
        for (MstUser mstUser : datauser) {
            if (mstUser.getUserState().contentEquals("P")) {

                adView.setVisibility(View.GONE);
                adView.removeAllViews();

            } else {
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }

        }

    }
    /**
     * Callback for the status request. It reads the static GetStatusTask.status, so it must run
     * only after that request has set it. "P" hides the banner, and anything else loads and shows
     * it.
     */
    private Runnable CheckAds = new Runnable() {
        @Override
        public void run() {
            if(GetStatusTask.status.equals("P")){
                adView.setVisibility(View.GONE);
                adView.removeAllViews();
            }else{
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable onCheckMarketSuccess = new Runnable() {
        @Override
        public void run() {
            // A missing key yields "", which is not "1", so the two-page layout is used.
            flagSharedPref=sharedPref.getString("FLAG_MARKET","");
            if(flagSharedPref.contentEquals("1")) {
                // Example: FRAGMENT_STATE "COLLABS" sets mPos to 1 and the shared view, and the
                // pager then opens on its second page. With no argument, mPos and the menus stay
                // as they were.
                if (bundle.getString("FRAGMENT_STATE") != null) {
                    mState = bundle.getString("FRAGMENT_STATE");
                    switch (mState) {
                        case "BOOK":
                            mPos=0;
                            SetPrivateView();
                            break;
                        case "COLLABS":
                            mPos=1;
                            SetShareView();
                            break;
                        case "LIBRARY":
                            mPos=2;
                            SetPublicView();
                            break;
                        default:
                            mPos=0;
                            SetPrivateView();
                            break;
                    }
                }
            }else{
                // Without the market flag there is no library page, so "LIBRARY" falls to the
                // default and opens page 0.
                if (bundle.getString("FRAGMENT_STATE") != null) {
                    mState = bundle.getString("FRAGMENT_STATE");
                    switch (mState) {
                        case "BOOK":
                            mPos=0;
                            SetPrivateView();
                            break;
                        case "COLLABS":
                            mPos=1;
                            SetShareView();
                            break;

                        default:
                            mPos=0;
                            SetPrivateView();
                            break;
                    }
                }

            }
            // Adapter first, icons second: the tabs are rebuilt from the adapter's pages, and
            // getTabAt(2) returns a tab only once a third page exists.
            setupViewPager(viewPager);
            setupTabIcons();
        }
    };
    /**
     * Sets selector icons by position. It must run after setupViewPager with the same flag value,
     * since it assumes the tab count that call produced.
     */
    private void setupTabIcons() {
        if(flagSharedPref.contentEquals("1")) {
            tabLayout.getTabAt(0).setIcon(mContext.getResources().getDrawable(R.drawable.ic_book_selector));
            tabLayout.getTabAt(1).setIcon(mContext.getResources().getDrawable(R.drawable.ic_collabs_selector));
            tabLayout.getTabAt(2).setIcon(mContext.getResources().getDrawable(R.drawable.ic_library_selector));
        }else{
            tabLayout.getTabAt(0).setIcon(mContext.getResources().getDrawable(R.drawable.ic_book_selector));
            tabLayout.getTabAt(1).setIcon(mContext.getResources().getDrawable(R.drawable.ic_collabs_selector));
        }

    }

    /**
     * Builds a new adapter with fresh child fragments on each call, replacing the previous pages,
     * then jumps to page mPos.
     */
    private void setupViewPager(ViewPager viewPager) {
        if(flagSharedPref.contentEquals("1")) {
            adapter = new ViewPagerAdapter(getChildFragmentManager());
            adapter.addFragment(new PrivateBookFragment(), "");
            adapter.addFragment(new ShareBookFragment(), "");
            adapter.addFragment(new PublicBookFragment(), "");

            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(mPos);
        }else{
            adapter = new ViewPagerAdapter(getChildFragmentManager());
            adapter.addFragment(new PrivateBookFragment(), "");
            adapter.addFragment(new ShareBookFragment(), "");
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(mPos);
        }

    }
    /**
     * Holds the page fragments in insertion order. getItem returns the same instance each time,
     * and the page count is the list size.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The title is discarded; the tabs get icons instead.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);

        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs show icons only, so no title is returned in any layout
            if (!Utility.isTabletDevice(mContext)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            }
            return null;
        }
    }
    /**
     * Marks private mode in MainActivity.fragmentState and shows the activity's private-book menu
     * only when the private book table has at least one row.
     */
    private void SetPrivateView(){
        MainActivity.fragmentState="private";
        List<MstBookPrivate> databooks = mDataBase.getAllBook();
        if(databooks.size()>0){
            ((MainActivity) getActivity()).SetMenuPrivate();
        }else{
            ((MainActivity) getActivity()).HideMenuPrivate();
        }

    }
    /**
     * Same pattern for public library books, using the public menu items.
     */
    private void SetPublicView(){
        MainActivity.fragmentState="public";
        List<MstBookPublic> databooks = mDataBase.getAllLibraryBook();
        if(databooks.size()>0){
            ((MainActivity) getActivity()).SetMenuPublic();
        }else{
            ((MainActivity) getActivity()).HideMenuPublic();
        }
    }
    /**
     * Same pattern for shared books. When there are none, it also shows ShareBookFragment's static
     * empty-message view with the empty-share text, so ShareBookFragment must have set that view
     * up before this runs.
     */
    private void SetShareView(){
        MainActivity.fragmentState="share";
        List<MstBookShare> databooks = mDataBase.getAllShareBook();
        if(databooks.size()>0){
            ((MainActivity) getActivity()).SetMenuShare();
        }else{
            ((MainActivity) getActivity()).HideMenuShare();
            ShareBookFragment.ViewEmptyShare.setVisibility(View.VISIBLE);
            ShareBookFragment.ViewEmptyShare.setEnabled(true);
            ShareBookFragment.ViewEmptyShare.setText(getResources().getString(R.string.msg_empty_bookshare));
        }
    }

    /**
     * Runs an immediate begin/end fake-drag pair on the shared pager; while the user is dragging
     * it, nothing happens.
     */
    public static void setDisableViewPager() {
        // beginFakeDrag refuses while the user drags the pager; there is then no drag to end.
        if (viewPager.beginFakeDrag()) {
            viewPager.endFakeDrag();
        }
    }
    /**
     * Ends a fake drag already in progress, or else starts one and ends it at once. If neither is
     * possible, the pager is left alone.
     */
    public static void setEnableViewPager() {
        if(viewPager.isFakeDragging() || viewPager.beginFakeDrag())
        {
            viewPager.endFakeDrag();
        }
    }
}

/*
 * Turns toolbar taps into one of three flows. The first is a dropdown icon grid, the action menu
 * or the search menu, which share one list and one adapter. The second is a two-step book action:
 * picking an action stores its id in actionSelect, locks navigation and swaps the more icon for a
 * cancel icon until cancel, back or the tabs reset it. The third is direct launches of the add,
 * search-result and options pages. The static fields are shared with the book tabs, which read the
 * current tab, the action id and the sort state, so onCreate resets them for each new activity.
 */
package com.peltalor.o2obooks.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstBookPublic;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.database.MstTag;
import com.peltalor.o2obooks.fragment.HelpFragment;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.fragment.ProfileFragment;
import com.peltalor.o2obooks.fragment.SettingsFragment;
import com.peltalor.o2obooks.fragment.TermsAndConditionsFragment;
import com.peltalor.o2obooks.fragment.childFragment.PrivateBookFragment;
import com.peltalor.o2obooks.fragment.childFragment.PublicBookFragment;
import com.peltalor.o2obooks.fragment.childFragment.ShareBookFragment;
import com.peltalor.o2obooks.object.ObjMenu;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.utility.ClassFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard: a toolbar with search, add, sort and the action menu over a container that shows
 * HomeFragment on the FRAGMENT_STATE tab ("PROFILE" shows the profile instead) and, from the
 * options menu, the help, profile, settings and terms pages. The statics are the state the book
 * tabs read and reset.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The current home tab, which is "private", "public" or "share". It picks the tab that sort
     * reaches, the icons in the action menu and the books the search menu reads tags from. With
     * any other value, sort does nothing, the action menu is empty and the search grid holds only
     * the bookmarks.
     */
    public static String fragmentState = "private";
    public static Activity MainContext;
    public static Toolbar toolbar;
    public static ImageView MenuSort;
    public static ImageView mMenuButton;
    public static View mFragmentLayout;
    /**
     * isShowMenu is true while the icon grid is visible. isSelectMenu is true from picking an
     * action until SetEnableSlideFragment or a cancel, and while it is true the options menu
     * ignores taps.
     */
    public static boolean isShowMenu, isSelectMenu;
    /**
     * What a tap on a book does: 0 opens it; private 20 rename, 21 delete, 22 archive, 23 restore,
     * 24 share, 25 unshare; public 31 delete; share 41 leave. The ids of the action grid are these
     * values.
     */
    public static int actionSelect = 0;
    /**
     * Each tab's sort order, flipped by onClickSort and compared with contentEquals. Each starts
     * ascending, so the first tap on sort sorts that tab descending.
     */
    public static String PrivateSortState = "PRIVATE_SORT_ASC";
    public static String PublicSortState = "PUBLIC_SORT_ASC";
    public static String ShareSortState = "SHARE_SORT_ASC";
    /**
     * Kept static so that the static EnableSelect can reach them; they point at the views of the
     * most recently created activity.
     */
    private static TextView mMenuSearch, mMenuAdd;
    private static RecyclerView mMenuRecycler;
    public ObjUser mUserinfo;

    /**
     * Search grid ids: 1 to 6 are the bookmark colours, TAG_MENU + i is the tag mTagList.get(i).
     */
    private static final int TAG_MENU = 100;
    /**
     * The bookmark at index i gets grid id i + 1, so the ids are 1 to 6. A tap sends that number
     * as a string to the bookmark search.
     */
    private static final int[] BOOKMARKS = {R.drawable.indicator_bookmark_1, R.drawable.indicator_bookmark_2,
            R.drawable.indicator_bookmark_3, R.drawable.indicator_bookmark_4, R.drawable.indicator_bookmark_5,
            R.drawable.indicator_bookmark_6};
    /**
     * Holds the items of whichever grid was built last; each build clears it first, and
     * MenuAdapter shows this same list.
     */
    private List<ObjMenu> mMenuList = new ArrayList<ObjMenu>();
    /**
     * Tag names in the order they were added to the search grid; position i is what grid id
     * TAG_MENU + i opens.
     */
    private List<String> mTagList = new ArrayList<String>();
    private static DatabaseHandler mDataBase = new DatabaseHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // These statics outlive any one activity, so selection and menu state from an earlier
        // instance are cleared here.
        MainContext = this;
        mUserinfo = new ObjUser();
        isShowMenu = false;
        isSelectMenu = false;
        actionSelect = 0;

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        mFragmentLayout = findViewById(R.id.main_container);
        mMenuRecycler = (RecyclerView) findViewById(R.id.main_menu_recycler);
        mMenuSearch = (TextView) findViewById(R.id.main_search);
        mMenuAdd = (TextView) findViewById(R.id.main_add);
        MenuSort = (ImageView) findViewById(R.id.main_sort);
        mMenuButton = (ImageView) findViewById(R.id.main_more);
        MenuSort.setImageDrawable(getResources().getDrawable(R.drawable.call_sort_desc));
        mMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.call_more_menu));

        // The more button does one thing, chosen in this order: it cancels a pending action, hides
        // an open grid, or else opens the action menu.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionSelect != 0) {
                    onCancelSelect();
                } else if (isShowMenu) {
                    onHideMenu();
                } else {
                    onShowActionMenu();
                }
            }
        });
        // The search button toggles: it closes any open grid (action or search), and otherwise
        // opens the search grid.
        mMenuSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowMenu) {
                    onHideMenu();
                } else {
                    onShowSearchMenu();
                }
            }
        });
        mMenuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AddBookActivity.class);
                ActivityTransitionLauncher.with(MainActivity.this).from(mFragmentLayout).launch(intent);
            }
        });
        MenuSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSort();
            }
        });

        // Without the extra, the home page opens with "BOOK"; "PROFILE" skips home entirely.
        String mState = getIntent().getStringExtra("FRAGMENT_STATE");
        if ("PROFILE".equals(mState)) {
            ShowFragment(new ProfileFragment());
        } else {
            ShowHome(mState == null ? "BOOK" : mState);
        }
    }

    private void ShowHome(String mState) {
        Bundle mBundle = new Bundle();
        mBundle.putString("FRAGMENT_STATE", mState);
        Fragment mHome = new HomeFragment();
        mHome.setArguments(mBundle);
        ShowFragment(mHome);
    }

    /**
     * Any pending action and open grid are cleared before the swap, so the new page never starts
     * with a cancel icon or a stale grid.
     */
    private void ShowFragment(Fragment mFragment) {
        if (actionSelect != 0) {
            onCancelSelect();
        }
        onHideMenu();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 to 4 are the cases of the switch in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.main_home);
        menu.add(0, 1, 0, R.string.nav_menu_help);
        menu.add(0, 2, 0, R.string.nav_menu_profile);
        menu.add(0, 3, 0, R.string.nav_menu_setting);
        menu.add(0, 4, 0, R.string.nav_menu_terms);
        return true;
    }

    /**
     * Navigation is locked while a book is being chosen for an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isSelectMenu) {
            switch (item.getItemId()) {
                case 0:
                    ShowHome("BOOK");
                    break;
                case 1:
                    ShowFragment(new HelpFragment());
                    break;
                case 2:
                    ShowFragment(new ProfileFragment());
                    break;
                case 3:
                    ShowFragment(new SettingsFragment());
                    break;
                case 4:
                    ShowFragment(new TermsAndConditionsFragment());
                    break;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer at a time: a pending action first, then an open grid, then any
        // non-home page returns to home, and only on home does it leave the activity.
        if (actionSelect != 0) {
            onCancelSelect();
        } else if (isShowMenu) {
            onHideMenu();
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment)) {
            ShowHome("BOOK");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The Facebook login of SettingsFragment is opened on this activity, so its result is passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (mFragment instanceof SettingsFragment) {
            ((SettingsFragment) mFragment).myCallBack(requestCode, resultCode, data);
        }
    }

    public void SetMenuPrivate() {
        SetHomeMenu(View.VISIBLE);
    }

    public void HideMenuPrivate() {
        SetHomeMenu(View.GONE);
    }

    public void SetMenuPublic() {
        SetHomeMenu(View.VISIBLE);
    }

    public void HideMenuPublic() {
        SetHomeMenu(View.GONE);
    }

    public void SetMenuShare() {
        SetHomeMenu(View.VISIBLE);
    }

    public void HideMenuShare() {
        SetHomeMenu(View.GONE);
    }

    /**
     * add is hidden after SetHomeMenu has made it visible, so the later call wins and all four
     * buttons are gone.
     */
    public void SetMenuInvisible() {
        SetHomeMenu(View.GONE);
        mMenuAdd.setVisibility(View.GONE);
    }

    /**
     * Home tabs always offer add; sort, search and the action menu only when the tab has books.
     */
    private void SetHomeMenu(int mVisibility) {
        // The grid is closed because the buttons that toggle it may be about to disappear.
        onHideMenu();
        MenuSort.setVisibility(mVisibility);
        mMenuSearch.setVisibility(mVisibility);
        mMenuButton.setVisibility(mVisibility);
        mMenuAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the normal toolbar after a book action (the tabs reset the flags, icon and title).
     */
    public static void EnableSelect() {
        // The more button is not touched here, since the icon swap in onCancelSelect covers it.
        MenuSort.setVisibility(View.VISIBLE);
        mMenuSearch.setVisibility(View.VISIBLE);
        mMenuAdd.setVisibility(View.VISIBLE);
    }

    /**
     * A book has been picked for the action, so the navigation menu works again.
     */
    public static void SetEnableSlideFragment() {
        isSelectMenu = false;
    }

    /**
     * Sets the action id the tabs read on a book tap, and hides sort, search and add so only the
     * cancel button stays.
     */
    private void onSelectAction(int mAction, int mTitle) {
        actionSelect = mAction;
        isSelectMenu = true;
        toolbar.setTitle(getResources().getString(mTitle));
        mMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_black_24dp));
        MenuSort.setVisibility(View.GONE);
        mMenuSearch.setVisibility(View.GONE);
        mMenuAdd.setVisibility(View.GONE);
        // For archive and restore, the private tab is rebuilt while actionSelect already holds 22
        // or 23, so it lists only the books that action can apply to.
        if (mAction == 22 || mAction == 23) {
            onRefreshPrivate();
        }
    }

    private void onCancelSelect() {
        // The action is saved before actionSelect is zeroed, because the refresh below must happen
        // after the reset.
        int mAction = actionSelect;
        isShowMenu = false;
        isSelectMenu = false;
        actionSelect = 0;
        mMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.call_more_menu));
        toolbar.setTitle(getResources().getString(R.string.app_name));
        EnableSelect();
        // Refreshing after the reset makes the private tab load with actionSelect 0 and list all
        // books again.
        if (mAction == 22 || mAction == 23) {
            onRefreshPrivate();
        }
    }

    /**
     * The child fragment of HomeFragment of that class, or null.
     */
    private Fragment getTab(Class<?> mClass) {
        // Only works while home is shown; the tabs are child fragments of HomeFragment, so they
        // are searched in its child fragment manager.
        Fragment mHome = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (mHome instanceof HomeFragment) {
            for (Fragment mTab : mHome.getChildFragmentManager().getFragments()) {
                if (mClass.isInstance(mTab)) {
                    return mTab;
                }
            }
        }
        return null;
    }

    /**
     * Re-creates the private tab's view; its onCreateView loads the books actionSelect asks for
     * (22 non-archived only, 23 archived only, 0 all).
     */
    private void onRefreshPrivate() {
        Fragment mTab = getTab(PrivateBookFragment.class);
        if (mTab != null) {
            // Detaching and attaching again destroys and rebuilds the tab's view, which reruns
            // onCreateView and its book query.
            mTab.getFragmentManager().beginTransaction().detach(mTab).attach(mTab).commit();
        }
    }

    /**
     * The state string flips before the tab sorts. For example, PrivateSortState
     * "PRIVATE_SORT_ASC" becomes "PRIVATE_SORT_DSC" and SortingTitleDSCPrivate runs; the next tap
     * restores ASC and calls the ascending method.
     */
    private void onClickSort() {
        switch (fragmentState) {
            case "private":
                PrivateBookFragment mPrivate = (PrivateBookFragment) getTab(PrivateBookFragment.class);
                if (PrivateSortState.contentEquals("PRIVATE_SORT_ASC")) {
                    PrivateSortState = "PRIVATE_SORT_DSC";
                    mPrivate.SortingTitleDSCPrivate();
                } else {
                    PrivateSortState = "PRIVATE_SORT_ASC";
                    mPrivate.SortingTitleASCPrivate();
                }
                break;
            case "public":
                PublicBookFragment mPublic = (PublicBookFragment) getTab(PublicBookFragment.class);
                if (PublicSortState.contentEquals("PUBLIC_SORT_ASC")) {
                    PublicSortState = "PUBLIC_SORT_DSC";
                    mPublic.SortingTitleDSCPublic();
                } else {
                    PublicSortState = "PUBLIC_SORT_ASC";
                    mPublic.SortingTitleASCPublic();
                }
                break;
            case "share":
                ShareBookFragment mShare = (ShareBookFragment) getTab(ShareBookFragment.class);
                if (ShareSortState.contentEquals("SHARE_SORT_ASC")) {
                    ShareSortState = "SHARE_SORT_DSC";
                    mShare.SortingTitleDSCShare();
                } else {
                    ShareSortState = "SHARE_SORT_ASC";
                    mShare.SortingTitleASCShare();
                }
                break;
        }
    }

    private void AddMenu(int mId, Drawable mImage) {
        ObjMenu mMenu = new ObjMenu();
        mMenu.setmMenuId(mId);
        mMenu.setmMenuImage(mImage);
        mMenuList.add(mMenu);
    }

    private void onShowActionMenu() {
        // Each id added here is later both the grid id and the actionSelect value; onClickMenu
        // maps each one to its toolbar title.
        mMenuList.clear();
        switch (fragmentState) {
            case "private":
                AddMenu(20, getResources().getDrawable(R.drawable.menu_edit));
                AddMenu(21, getResources().getDrawable(R.drawable.menu_delete_transparent));
                AddMenu(22, getResources().getDrawable(R.drawable.menu_archive));
                AddMenu(23, getResources().getDrawable(R.drawable.menu_restore));
                AddMenu(24, getResources().getDrawable(R.drawable.menu_email_o2o));
                AddMenu(25, getResources().getDrawable(R.drawable.menu_unshare_o2o));
                break;
            case "public":
                AddMenu(31, getResources().getDrawable(R.drawable.menu_delete_transparent));
                break;
            case "share":
                AddMenu(41, getResources().getDrawable(R.drawable.menu_unshare_o2o));
                break;
        }
        // Three columns, so the six private actions take two rows.
        onShowMenu(3);
    }

    /**
     * The six bookmark colours, then every tag found on the pages of this tab's books that has a
     * row in the tag table, shown with its image from cover/Tag.
     */
    private void onShowSearchMenu() {
        // Both lists are cleared together so that tag ids again start at TAG_MENU and match
        // mTagList positions.
        mMenuList.clear();
        mTagList.clear();
        for (int i = 0; i < BOOKMARKS.length; i++) {
            AddMenu(i + 1, getResources().getDrawable(BOOKMARKS[i]));
        }
        // Pages of every book of the tab are read, and their tags, including null and repeated
        // ones, are collected before filtering.
        List<String> mPageTags = new ArrayList<String>();
        if (fragmentState.contentEquals("private")) {
            for (MstBookPrivate mBook : mDataBase.getAllBook()) {
                for (MstPagePrivate mPage : mDataBase.getPagebyBookCode(mBook.getBookcode())) {
                    mPageTags.add(mPage.getPagetag());
                }
            }
        } else if (fragmentState.contentEquals("public")) {
            for (MstBookPublic mBook : mDataBase.getAllLibraryBook()) {
                for (MstPagePublic mPage : mDataBase.getPublicPagebyBookCode(mBook.getBookcode())) {
                    mPageTags.add(mPage.getPagetag());
                }
            }
        }
        for (String mTag : mPageTags) {
            // Null tags, repeats and tags without a row in the tag table are skipped. For example,
            // page tags "a", "b", "a" with rows for both give mTagList [a, b] and ids 100 and 101.
            if (mTag != null && !mTagList.contains(mTag)) {
                List<MstTag> mTagRow = mDataBase.getTagbyID(mTag);
                if (mTagRow.size() > 0) {
                    mTagList.add(mTag);
                    // The id uses the index the tag has just taken, which is size minus one after
                    // the add.
                    AddMenu(TAG_MENU + mTagList.size() - 1,
                            Drawable.createFromPath(ClassFile.GetAppDirectory() + "/cover/Tag/" + mTagRow.get(0).gettagimage()));
                }
            }
        }
        // Four columns: the six bookmarks fill one row and a half, then the tags follow.
        onShowMenu(4);
    }

    private void onShowMenu(int mColumn) {
        isShowMenu = true;
        // A new layout manager and adapter on each show picks up the column count and the rebuilt
        // list.
        mMenuRecycler.setLayoutManager(new GridLayoutManager(this, mColumn));
        mMenuRecycler.setAdapter(new MenuAdapter(mMenuList));
        mMenuRecycler.setVisibility(View.VISIBLE);
    }

    private void onHideMenu() {
        isShowMenu = false;
        mMenuRecycler.setVisibility(View.GONE);
    }

    private void onClickMenu(int mId) {
        // The grid closes on any tap, before the item's action runs.
        onHideMenu();
        switch (mId) {
            case 20:
                onSelectAction(mId, R.string.main_select_rename);
                break;
            case 21:
            case 31:
                onSelectAction(mId, R.string.main_select_delete);
                break;
            case 22:
                onSelectAction(mId, R.string.main_select_archive);
                break;
            case 23:
                onSelectAction(mId, R.string.main_select_restore);
                break;
            case 24:
                onSelectAction(mId, R.string.main_select_share);
                break;
            case 25:
                onSelectAction(mId, R.string.main_select_unshare);
                break;
            case 41:
                onSelectAction(mId, R.string.main_select_leave);
                break;
            default:
                // Any id not listed above is a search id: ids below TAG_MENU are bookmark numbers
                // 1 to 6, and the rest index mTagList, so 101 searches mTagList.get(1).
                if (mId < TAG_MENU) {
                    onOpenSearch("SEARCH_BOOKMARK", String.valueOf(mId));
                } else {
                    onOpenSearch("SEARCH_TAGGING", mTagList.get(mId - TAG_MENU));
                }
                break;
        }
    }

    /**
     * Opens the results over all books of the current tab, with the extras ReadBookActivity uses.
     */
    private void onOpenSearch(String mKey, String mParam) {
        Intent intent = new Intent(this, SearchResultActivity.class);
        // The current tab's type, with "ALL_BOOK" in place of a book code, makes the search run
        // over every book of the tab.
        intent.putExtra("BOOKTYPE", fragmentState);
        intent.putExtra("BOOKCODE", "ALL_BOOK");
        intent.putExtra("SEARCH_KEY", mKey);
        intent.putExtra("SEARCH_PARAMS_1", mParam);
        ActivityTransitionLauncher.with(this).from(mFragmentLayout).launch(intent);
    }

    /**
     * Grid of ObjMenu icons (R.layout.menu_item), as ReadBookActivity builds its menu; a tap runs
     * the item's id.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

        List<ObjMenu> mItems;

        public MenuAdapter(List<ObjMenu> itemData) {
            this.mItems = itemData;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Final so that the click listener can read the item's id when it fires.
            final ObjMenu Menu = mItems.get(position);
            viewHolder.menuIcon.setImageDrawable(Menu.getmMenuImage());
            viewHolder.menuLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMenu(Menu.getmMenuId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView menuIcon;
            public View menuLayOut;

            public ViewHolder(View itemView) {
                super(itemView);
                // menuLayOut is the area that takes taps, and menuIcon is the image inside it.
                menuLayOut = itemView.findViewById(R.id.image_layout);
                menuIcon = (ImageView) itemView.findViewById(R.id.menu_image);
            }
        }
    }
}

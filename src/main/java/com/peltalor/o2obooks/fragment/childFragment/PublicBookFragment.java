/*
 * Shows the books kept in the local database as a grid of cover thumbnails with titles, three to a
 * row, which can be refreshed by a swipe. onCreateView builds the swipe layout and the grid, then
 * runs ShowLibrary, which reads every library book, orders them by title according to
 * MainActivity.PublicSortState and installs a new LibraryAdapter. A swipe runs onGetBook, which
 * shows the spinner and hands BookTask ShowLibrary and HideLoading as callbacks. A tapped book
 * either opens in the reader, has its pages fetched first, or, in delete mode, is confirmed,
 * deleted on the server and then removed from the database and disk.
 */
package com.peltalor.o2obooks.fragment.childFragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.squareup.picasso.Picasso;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPublic;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.BookActionTask;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.PageTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.view.ImageLoadedCallback;
import com.peltalor.o2obooks.view.MarginDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PublicBookFragment extends Fragment {
    /**
     * Keys of the per-book maps that the two sorting methods build and read back.
     */
    private static final String BOOK_ID = "BOOK_ID";
    private static final String BOOK_NAME = "BOOK_NAME";
    private static final String BOOK_IMAGE = "BOOK_IMAGE";

    /**
     * Shared helper used for the app directory path, page-file counts and folder deletion.
     */
    private static ClassFile FileClass = new ClassFile();
    private String AppDirectory;
    /**
     * Cover images live in AppDirectory/cover/<userId>; static, so each onCreateView or
     * GeneralInitialise call on any instance reassigns it.
     */
    private static File UserCoverFolder;
    ObjUser mUserinfo = new ObjUser();


    private static com.peltalor.o2obooks.database.DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Books in display order; replaced by ShowLibrary, by both sorting methods and by
     * onDeleteSuccess, and handed as-is to each new LibraryAdapter.
     */
    List<MstBookPublic> databooks = new ArrayList<>();
    /**
     * Scratch list used only while sorting; each sort clears it first, so entries from an earlier
     * sort never leak in.
     */
    ArrayList<HashMap<String, String>> PublicArrayList = new ArrayList<>();
    private Activity mContext;
    private ViewGroup RootView;
    /**
     * Static, like RecyclerView and Adapter below, so it holds the views of the most recently
     * created fragment view; the static HideLoading acts on it.
     */
    public static SwipeRefreshLayout RefreshLayoutPublic;
    private static RecyclerView RecyclerView;
    private static LibraryAdapter Adapter;
    /**
     * Column count, used both by the grid layout manager and by the adapter's cell-width
     * calculation, so the two stay in step.
     */
    private static int mColoumn = 3;
    /**
     * Horizontal margin taken from MarginDecoration; it pads both sides of the list and is
     * subtracted when sizing cells.
     */
    private int RecyclerPadding;

    //------------- Layout Action

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RootView = (ViewGroup) inflater.inflate(R.layout.publicbook_fragment, null);
        RefreshLayoutPublic = (SwipeRefreshLayout) RootView.findViewById(R.id.libraryfragment_swipelayout);

        mContext = getActivity();
        AppDirectory = FileClass.GetAppDirectory();
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();

        // Built after AppDirectory is set; onBindViewHolder resolves every cover file against this
        // folder.
        UserCoverFolder = new File(AppDirectory + "/cover", mUserinfo.getUserId());

        // Order matters: ShowLibrary sets the grid's adapter and stops the spinner, so both views
        // must be initialised before it runs.
        initSwipeRefresh();
        initRecyclerView();
        ShowLibrary.run();

        return RootView;
    }

    /**
     * Resets the user, context, directory, padding and cover folder; mContext comes from
     * MainActivity.MainContext rather than getActivity(), and the sort methods then use it to load
     * the sort icon.
     */
    private void GeneralInitialise() {
        mUserinfo = new ObjUser();
        mContext = MainActivity.MainContext;
        AppDirectory = FileClass.GetAppDirectory();
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();
        UserCoverFolder = new File(AppDirectory + "/cover", mUserinfo.getUserId());
    }

    private void initRecyclerView() {
        RecyclerView = (RecyclerView) RootView.findViewById(R.id.library_recycler);
        RecyclerView.addItemDecoration(new MarginDecoration());
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setPadding(RecyclerPadding, 0, RecyclerPadding, 0);
        // Grid with mColoumn columns.
        RecyclerView.setLayoutManager(new GridLayoutManager(GlobalApplication.getContext(), mColoumn));
    }

    private void initSwipeRefresh() {
        RefreshLayoutPublic.setColorSchemeColors(Color.RED, Color.GREEN, Color.YELLOW);
        // The pull distance, in pixels, that triggers a refresh.
        RefreshLayoutPublic.setDistanceToTriggerSync(70);
        RefreshLayoutPublic.setSize(SwipeRefreshLayout.DEFAULT);

        RefreshLayoutPublic.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                onGetBook();
            }
        });
    }

    /**
     * Static runnable that stops the spinner; ShowLibrary ends with it and it is also passed to
     * BookTask as a callback.
     */
    private static Runnable HideLoading = new Runnable() {
        @Override
        public void run() {
            RefreshLayoutPublic.setRefreshing(false);
        }
    };


    private void onShowLoading() {
        RefreshLayoutPublic.setRefreshing(true);
    }

    /**
     * Entry point for a swipe: the spinner shows at once, and ShowLibrary or HideLoading later
     * stops it.
     */
    public void onGetBook() {
        onShowLoading();
        onGetBookList().run();
    }

    /**
     * Each call builds a new runnable; when run online it passes BookTask ShowLibrary, HideLoading
     * and a further new runnable that repeats this same request.
     */
    private Runnable onGetBookList() {
        final Runnable mRun = new Runnable() {
            @Override
            public void run() {
                if (Utility.isNetworkConnected()) {
                    BookTask.onGetBookList(mContext, false, ShowLibrary, HideLoading, onGetBookList());
                } else {
                    // Offline: nothing is requested, so the spinner must be stopped here before
                    // the warning is shown.
                    RefreshLayoutPublic.setRefreshing(false);
                    CustomDialog.InformationDialog(getActivity(), "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                }
            }
        };
        return mRun;
    }

    /**
     * Reloads from the database on every run. With no books the current adapter is left in place
     * and only the spinner stops; a sort state that is neither value keeps database order.
     */
    private Runnable ShowLibrary = new Runnable() {
        public void run() {
            databooks = mDataBase.getAllLibraryBook();
            if (databooks.size() > 0) {
                if (MainActivity.PublicSortState.contentEquals("PUBLIC_SORT_ASC")) {
                    getDataSortingASCPublic();
                } else if (MainActivity.PublicSortState.contentEquals("PUBLIC_SORT_DSC")) {
                    getDataSortingDSCPublic();
                }
                Adapter = new LibraryAdapter(databooks);
                RecyclerView.setAdapter(Adapter);
            }
            HideLoading.run();
        }
    };


    /*
         * ==========================================================
         *                     CODE FOR SORTING DATA LIBRARY
         * ==========================================================
         */
    public void getDataSortingASCPublic() {
        GeneralInitialise();
        PublicArrayList.clear();

        // Sorts after each insertion; since Collections.sort is stable, the final order matches a
        // single sort after the loop.
        for (MstBookPublic Public : databooks) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BOOK_ID, Public.getBookcode());
            map.put(BOOK_NAME, Public.getBookname());
            map.put(BOOK_IMAGE, Public.getBookcoverHash());
            PublicArrayList.add(map);

            Collections.sort(PublicArrayList, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> mapping1, HashMap<String, String> mapping2) {
                    // Names are uppercased, then compared as integers when both parse, otherwise
                    // as strings. Example: "9" vs "10" parse, so 9 comes first; "10" vs "a" throws
                    // on "A", so the string compare puts "10" before "A".
                    String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                    String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                    int compareTo;
                    try {
                        compareTo = Integer.valueOf(valueOne).compareTo(Integer.valueOf(valueTwo));
                    } catch (NumberFormatException e) { // one or both are letters
                        compareTo = valueOne.compareTo(valueTwo);
                    }
                    return compareTo;
                }
            });
        }

        // Rebuilds each book from the map with only code, name and cover hash set; any other field
        // is whatever a new MstBookPublic holds.
        List<MstBookPublic> sorted = new ArrayList<MstBookPublic>();

        for (int i = 0; i < PublicArrayList.size(); i++) {
            MstBookPublic BookPublicSort = new MstBookPublic();
            BookPublicSort.setBookcode(PublicArrayList.get(i).get(BOOK_ID));
            BookPublicSort.setBookname(PublicArrayList.get(i).get(BOOK_NAME));
            BookPublicSort.setBookcoverHash(PublicArrayList.get(i).get(BOOK_IMAGE));
            sorted.add(BookPublicSort);
        }

        databooks = sorted;
        // After an ascending sort the toolbar sort button shows the call_sort_desc drawable.
        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_desc));
    }

    /**
     * Reloads from the database, sorts ascending and installs a new adapter. databooks is the same
     * list object the current adapter holds, so clear() empties that adapter's items too.
     */
    public void SortingTitleASCPublic() {
        if (databooks.size() > 0) {
            databooks.clear();
        }

        databooks = mDataBase.getAllLibraryBook();
        getDataSortingASCPublic();

        Adapter = new LibraryAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }

    /**
     * Mirror of the ascending sort with the operands swapped in both branches.
     */
    public void getDataSortingDSCPublic() {

        GeneralInitialise();
        PublicArrayList.clear();

        for (MstBookPublic Public : databooks) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BOOK_ID, Public.getBookcode());
            map.put(BOOK_NAME, Public.getBookname());
            map.put(BOOK_IMAGE, Public.getBookcoverHash());
            PublicArrayList.add(map);

            Collections.sort(PublicArrayList, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> mapping1, HashMap<String, String> mapping2) {
                    String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                    String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                    int compareTo;
                    try {
                        // Example: "9" vs "10" gives 10.compareTo(9) > 0, so "10" is placed before
                        // "9".
                        compareTo = Integer.valueOf(valueTwo).compareTo(Integer.valueOf(valueOne));
                    } catch (NumberFormatException e) { // one or both are letters
                        compareTo = valueTwo.compareTo(valueOne);
                    }
                    return compareTo;
                }
            });
        }

        List<MstBookPublic> sorted = new ArrayList<MstBookPublic>();

        for (int i = 0; i < PublicArrayList.size(); i++) {
            MstBookPublic BookPublicSort = new MstBookPublic();
            BookPublicSort.setBookcode(PublicArrayList.get(i).get(BOOK_ID));
            BookPublicSort.setBookname(PublicArrayList.get(i).get(BOOK_NAME));
            BookPublicSort.setBookcoverHash(PublicArrayList.get(i).get(BOOK_IMAGE));
            sorted.add(BookPublicSort);
        }

        databooks = sorted;
        // After a descending sort the button shows call_sort_asc.
        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_asc));
    }

    /**
     * Descending counterpart of SortingTitleASCPublic, with the same effect of clearing the shared
     * list.
     */
    public void SortingTitleDSCPublic() {
        if (databooks.size() > 0) {
            databooks.clear();
        }

        databooks = mDataBase.getAllLibraryBook();
        getDataSortingDSCPublic();

        Adapter = new LibraryAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }

    // ----------------------------------------  LibraryAdapter -----------------------------------------------------


    public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder> {

        /**
         * Holds the caller's list itself, not a copy, so changes made through databooks are seen
         * here.
         */
        List<MstBookPublic> mItems;
        private final int mLayoutWidth;
        private final int mLayoutHeight;

        public LibraryAdapter(List<MstBookPublic> itemData) {
            mItems = itemData;
            // horizontal space taken by item margins and list padding
            int mWasteSize = ((mColoumn * 2) + 2) * RecyclerPadding;
            // Example: a 1080-pixel screen with padding 10 wastes 8 × 10 = 80, so the width is
            // (1080 − 80) / 3 = 333 after integer division and the height is 333 × 25 / 18 = 462.
            mLayoutWidth = (Utility.getScreenWidth() - mWasteSize) / mColoumn;
            mLayoutHeight = ((mLayoutWidth * 25) / 18);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated against the grid without attaching; RecyclerView attaches it itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            MstBookPublic Library = mItems.get(i);

            // Each cover file is named by the book's cover hash inside the user's cover folder.
            File mImageFile = new File(UserCoverFolder.toString(), Library.getBookcoverHash());

            // The spinner shows while Picasso loads and is hidden only in onSuccess here.
            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
            // Decoded at the cell size, so large covers are scaled down to fit.
            Picasso.with(GlobalApplication.getContext())
                    .load(mImageFile).resize(mLayoutWidth, mLayoutHeight)
                    .into(viewHolder.imgThumbnail, new ImageLoadedCallback(viewHolder.mProgressBar) {
                        @Override
                        public void onSuccess() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });


            viewHolder.txtBookTitle.setText(Library.getBookname());

            viewHolder.bookLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            viewHolder.bookLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's position at click time: a removal above it moves it without a
                    // new bind.
                    final int mPosistion = viewHolder.getAdapterPosition();
                    // Position read at click time, so it indexes mItems as it currently stands.
                    MstBookPublic Book = mItems.get(mPosistion);
                    // MainActivity.actionSelect picks the mode: 0 opens the book, 31 starts a
                    // delete, and any other value makes a tap do nothing.
                    switch (MainActivity.actionSelect) {
                        case 0: // normal mode: open the book
                            // Pages are stored under content/<userId>/books/<bookcode>/.
                            String PageFolder = AppDirectory + "/content/" + mUserinfo.getUserId() + "/books/" + Book.getBookcode() + "/";
                            // At least one stored file counts as downloaded, so the reader opens
                            // straight away; otherwise pages are fetched first, but only when
                            // online.
                            if (FileClass.getFileCount(PageFolder) >= 1) {
                                mGotoReadBook(Book.getBookcode(), Book.getBookname()).run();
                            } else {
                                if (Utility.isNetworkConnected()) {
                                    onGetPage(Book.getBookcode(), Book.getBookname()).run();
                                } else {
                                    CustomDialog.InformationDialog(getActivity(), "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                                }
                            }
                            break;
                        case 31: // delete mode
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            // Delete runs onDeleteProgress for this position; Cancel runs
                            // showNormalMenu.
                            CustomDialog.ConfirmationDialog(mContext, "",
                                    mContext.getResources().getString(R.string.confirmation_delete),
                                    mContext.getResources().getString(R.string.button_delete), onDeleteProgress(mPosistion),
                                    mContext.getResources().getString(R.string.button_cancel), showNormalMenu);
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Asks PageTask for the book's pages as type "public", with the reader launch as the
         * follow-up and a new request runnable for the same book as the last callback.
         */
        private Runnable onGetPage(final String BookCode, final String BookName) {
            final Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    PageTask.onGetPageList(mContext, true, BookCode, "public", mGotoReadBook(BookCode, BookName), onGetPage(BookCode, BookName));
                }
            };
            return mRun;
        }

        /**
         * Resets MainActivity's shared menu state; setting actionSelect back to 0 makes later taps
         * open books again. It also restores the menu icon and title.
         */
        Runnable showNormalMenu = new Runnable() {
            @Override
            public void run() {
                MainActivity.isShowMenu = false;
                MainActivity.isSelectMenu = false;
                MainActivity.actionSelect = 0;
                MainActivity.mMenuButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_more_menu));
                MainActivity.toolbar.setTitle(mContext.getResources().getString(R.string.app_name));
                MainActivity.EnableSelect();
            }
        };

        /**
         * Reads the book code when run, not when built. Online, it asks the server to delete the
         * book with onDeleteSuccess as the follow-up; offline, it only warns and deletes nothing.
         */
        Runnable onDeleteProgress(final int mPos) {
            final Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()) {
                        String BookCode = mItems.get(mPos).getBookcode();
                        BookActionTask.onDeleteBook(mContext, BookCode, "public", onDeleteSuccess(mPos), onDeleteProgress(mPos));
                    } else {
                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                    }
                }
            };
            return mRun;
        }

        /**
         * Local cleanup once the server delete succeeds: the book row and its page rows, then its
         * page folder, then the list is rebuilt.
         */
        Runnable onDeleteSuccess(final int mPos) {
            final Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    String BookCode = mItems.get(mPos).getBookcode();
                    mDataBase.open();
                    mDataBase.deleteLibraryBook(BookCode);
                    mDataBase.DeletePublicBookPage(BookCode);

                    // The same content/<userId>/books/<bookcode> folder that the open check counts
                    // files in.
                    File PageFolder = new File(AppDirectory + "/content/" + mUserinfo.getUserId() + "/books", BookCode);
                    if (PageFolder.exists()) {
                        FileClass.deleteFiles(PageFolder.toString());
                    }

                    // Re-sorting reloads the books and installs a new adapter, replacing the
                    // static Adapter.
                    if (MainActivity.PublicSortState.contentEquals("PUBLIC_SORT_ASC")) {
                        SortingTitleASCPublic();
                    } else if (MainActivity.PublicSortState.contentEquals("PUBLIC_SORT_DSC")) {
                        SortingTitleDSCPublic();
                    }

                    // Reloaded after the re-sort. If books remain, this adapter's items are
                    // replaced and the removal at mPos is animated; if none remain, an adapter
                    // with the empty list is installed so the grid shows nothing.
                    databooks = mDataBase.getAllLibraryBook();
                    if (databooks.size() > 0) {

                        List<MstBookPublic> mBookList = databooks;
                        mItems.clear();
                        mItems.addAll(mBookList);
                        notifyItemRemoved(mPos);
                    } else {
                        Adapter = new LibraryAdapter(databooks);
                        RecyclerView.setAdapter(Adapter);
                    }
                    // Leaves delete mode whatever the outcome above.
                    showNormalMenu.run();
                }
            };
            return mRun;
        }


        /**
         * Fixes every thumbnail to the adapter's computed cell size and starts with the spinner
         * hidden until a bind shows it.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout bookLayOut;
            public RelativeLayout bookImageLayOut;
            public ImageView imgThumbnail;
            public TextView txtBookTitle;
            public final ProgressBar mProgressBar;

            public ViewHolder(View itemView) {
                super(itemView);
                bookLayOut = (RelativeLayout) itemView.findViewById(R.id.book_layout);
                bookImageLayOut = (RelativeLayout) itemView.findViewById(R.id.book_imagelayout);
                imgThumbnail = (ImageView) itemView.findViewById(R.id.book_carditem_image);
                // Fixed layout params make every cell the same size whatever the cover image's own
                // dimensions.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mLayoutWidth, mLayoutHeight);
                imgThumbnail.setLayoutParams(layoutParams);
                txtBookTitle = (TextView) itemView.findViewById(R.id.book_title);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens ReadBookActivity with BOOKCODE, BOOKTYPE "public" and BOOKNAME, animated from
     * MainActivity.mFragmentLayout, then requests garbage collection.
     */
    private Runnable mGotoReadBook(final String BookCode, final String bookName) {
        final Runnable mRun = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, ReadBookActivity.class);
                intent.putExtra("BOOKCODE", BookCode);
                intent.putExtra("BOOKTYPE", "public");
                intent.putExtra("BOOKNAME", bookName);
                ActivityTransitionLauncher.with(mContext)
                        .from(MainActivity.mFragmentLayout)
                        .launch(intent);
                System.gc();
            }
        };
        return mRun;
    }


}

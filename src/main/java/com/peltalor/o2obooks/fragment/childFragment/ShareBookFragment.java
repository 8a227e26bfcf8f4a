/*
 * Shows the current user's shared books from the local database as a three-column grid of covers
 * and titles, and lets the user refresh, sort, open or unshare them. onCreateView builds the views
 * and runs ShowBook. ShowBook reads the database, applies the sort order held in
 * MainActivity.ShareSortState and installs a new BookAdapter. A swipe or a tap on the empty view
 * goes through BookTask, with ShowBook and HideLoading as callbacks. The sort methods rewrite the
 * shared databooks list, and BookAdapter handles taps according to MainActivity.actionSelect: it
 * opens the reader (fetching pages through PageTask when none are stored) or unshares through
 * BookActionTask and then cleans the database and page files.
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
import com.peltalor.o2obooks.database.MstBookShare;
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

public class ShareBookFragment extends Fragment {

    /* Define Field */
    private ViewGroup RootView;
    private Activity mContext;
    /**
     * Static, so every instance of this fragment shares one list view; the last onCreateView to
     * run replaces it, and ShowBook and the sort methods act on whichever was set last.
     */
    private static RecyclerView RecyclerView;
    /**
     * Keys of the per-book maps built by the sort methods; the same keys are read back when the
     * maps are turned into MstBookShare objects again.
     */
    private static final String BOOK_ID = "BOOK_ID";
    private static final String BOOK_NAME = "BOOK_NAME";
    private static final String BOOK_IMAGE = "BOOK_IMAGE";
    private static final String BOOK_STATE = "BOOK_STATE";
    /**
     * Public and static, so this is the spinner from the most recent onCreateView; HideLoading and
     * the offline branch of onGetBookList stop it.
     */
    public static SwipeRefreshLayout RefreshLayout;
    private String AppDirectory;
    private int RecyclerPadding;
    /**
     * Replaced whenever the list is reloaded or sorted: a new adapter is set rather than the old
     * one being notified.
     */
    private static BookAdapter Adapter;
    /**
     * Number of grid columns; both the layout manager and the cover size sum in BookAdapter use
     * it, so changing it resizes the covers too.
     */
    private static int mColoumn = 3;
    /**
     * Stays visible while the database holds no shared book; ShowBook hides it once there is at
     * least one, and tapping it asks the server for the list.
     */
    public static TextView ViewEmptyShare;
    ObjUser mUserinfo = new ObjUser();
    /**
     * Folder with the user's cover images, AppDirectory + "/cover" with the user id as child;
     * onBindViewHolder looks up each book's cover file in it.
     */
    private static File UserCoverFolder;
    private static ClassFile FileClass = new ClassFile();
    /**
     * The list ShowBook and the sort methods work on; after a sort it is replaced by a new list,
     * which is then the very list object the new BookAdapter holds.
     */
    List<MstBookShare> databooks = new ArrayList<>();
    /**
     * Scratch list of maps reused by both sort methods and cleared at the start of each sort.
     */
    ArrayList<HashMap<String, String>> ShareArrayList = new ArrayList<>();
    private static DatabaseHandler mDataBase = new DatabaseHandler();

    /* OnCreated */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RootView = (ViewGroup) inflater.inflate(R.layout.book_fragment, null);
        RefreshLayout = (SwipeRefreshLayout) RootView.findViewById(R.id.bookfragment_swipelayout);
        ViewEmptyShare = (TextView) RootView.findViewById(R.id.view_bookempty);
        /* Initialise Variable */
        mContext = getActivity();
        AppDirectory = FileClass.GetAppDirectory();
        // RecyclerPadding must be set here, before initRecyclerView uses it for the list padding
        // and before any BookAdapter derives the cover width from it.
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();
        UserCoverFolder = new File(AppDirectory +"/cover", mUserinfo.getUserId());

        initSwipeRefresh();
        initRecyclerView();

        // Shows what the database already holds at once, without waiting for the network; it needs
        // initRecyclerView to have run, because it sets the adapter on RecyclerView.
        ShowBook.run();

        ViewEmptyShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected()) {
                    // Passes true here, while the swipe path passes false; ShowBook and
                    // HideLoading go along as callbacks together with a fresh onGetBookList
                    // runnable.
                    BookTask.onGetBookList(mContext, true, ShowBook, HideLoading, onGetBookList());
                }else {
                    CustomDialog.InformationDialog(getActivity(),"WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                }
            }
        });

        return RootView;
    }

    /**
     * Stops the swipe spinner; ShowBook runs it at the end whether or not any book was found.
     */
    private Runnable HideLoading = new Runnable() {
        @Override
        public void run() {
            RefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Reloads the shared books from the database and, only when there is at least one, sorts them
     * and installs a new adapter. With an empty result the old adapter and the empty view are left
     * as they are. A sort state other than the two known values keeps database order.
     */
    private Runnable ShowBook = new Runnable() {
        @Override
        public void run() {
            databooks = mDataBase.getAllShareBook();
            if (databooks.size() > 0) {
                if (MainActivity.ShareSortState.contentEquals("SHARE_SORT_ASC")){
                    getDataSortingASCShare();
                }else if (MainActivity.ShareSortState.contentEquals("SHARE_SORT_DSC")){
                    getDataSortingDSCShare();
                }
                Adapter = new BookAdapter(databooks);
                RecyclerView.setAdapter(Adapter);
                ViewEmptyShare.setVisibility(View.GONE);
            }
            HideLoading.run();
        }
    };

    /**
     * Resets the user object, takes the context from MainActivity.MainContext and recomputes the
     * paths and padding; the sort methods call it first, so mContext is set when they change the
     * sort icon even if they run before onCreateView.
     */
    private void GeneralInitialise() {
        mUserinfo = new ObjUser();
        mContext = MainActivity.MainContext;
        AppDirectory = FileClass.GetAppDirectory();
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();
        UserCoverFolder = new File(AppDirectory +"/cover", mUserinfo.getUserId());
    }

    /*===================================================================================================================================================================
    Define Class to initialise recycleView and SwipeRefresh
    ===================================================================================================================================================================*/
    /* Recycler View */
    private void initRecyclerView() {
        RecyclerView = (RecyclerView) RootView.findViewById(R.id.book_recycler);
        RecyclerView.addItemDecoration(new MarginDecoration());
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setPadding(RecyclerPadding, 0, RecyclerPadding, 0);
        // One grid row holds mColoumn cells, three covers per row with the current value.
        RecyclerView.setLayoutManager(new GridLayoutManager(GlobalApplication.getContext(), mColoumn));
    }

    /* Swipe Refresh */
    private void initSwipeRefresh() {
        RefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.YELLOW);
        RefreshLayout.setDistanceToTriggerSync(70);
        RefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down refreshes through onGetBook, which turns the spinner on itself.
                onGetBook();
            }
        });
    }

    /* Show Loading*/
    private void onShowLoading() {
        RefreshLayout.setRefreshing(true);
    }

    /*===================================================================================================================================================================
    Define Class to get Data in website
    ===================================================================================================================================================================*/
    /* Get Book */
    public void onGetBook() {
        // The spinner is switched on before the request and switched off by HideLoading or by the
        // offline branch below.
        onShowLoading();
        onGetBookList().run();
    }

    /* Get Book List */
    private Runnable onGetBookList() {
        // Each call builds a new runnable; the inner onGetBookList call only creates another
        // runnable when this one runs, so building it never recurses. Offline, the spinner is
        // stopped here because no request will stop it.
        final Runnable mRun = new Runnable() {
            @Override
            public void run() {
                if (Utility.isNetworkConnected()) {
                    BookTask.onGetBookList(mContext, false, ShowBook, HideLoading, onGetBookList());
                } else {
                    RefreshLayout.setRefreshing(false);
                    CustomDialog.InformationDialog(getActivity(),"WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                }
            }
        };

        return mRun;
    }

    /*===================================================================================================================================================================
    Define Class to get share Book data and sorting Ascending
    ===================================================================================================================================================================*/
    /* Get Data sort Acsending */
    public void getDataSortingASCShare() {
        // Copies each book into a map, sorts the maps by upper-cased title, then rebuilds
        // MstBookShare objects from the maps and puts them in databooks.
        GeneralInitialise();

        ShareArrayList.clear();
        for (MstBookShare cn : databooks) {
            HashMap<String, String> map = new HashMap<>();
            map.put(BOOK_ID, cn.getBookcode());
            map.put(BOOK_NAME, cn.getBookname());
            map.put(BOOK_IMAGE, cn.getBookcover());
            map.put(BOOK_STATE, cn.getBookstate());

            ShareArrayList.add(map);

            // The sort runs after each added entry whose code is not 999999999999999; an entry
            // with that code stays where it was appended until a later entry triggers another
            // sort, so if it comes last it stays at the end.
            if (!cn.getBookcode().equalsIgnoreCase("999999999999999")) {
                Collections.sort(ShareArrayList, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> mapping1, HashMap<String, String> mapping2) {
                        String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                        String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                        int compareTo;
                        try {
                            // Titles that both parse as integers compare by value, so "9" comes
                            // before "10"; if either fails to parse, the upper-cased strings
                            // compare, so "apple" sorts before "Banana" as "APPLE" before
                            // "BANANA".
                            compareTo = Integer.valueOf(valueOne).compareTo(Integer.valueOf(valueTwo));
                        } catch (NumberFormatException e) {
                            compareTo = valueOne.compareTo(valueTwo);
                        }

                        return compareTo;
                    }
                });
            }
        }

        List<MstBookShare> sorted = new ArrayList<>();

        // Only the code, title, cover and state are carried into the new objects.
        for (int i = 0; i < ShareArrayList.size(); i++) {
            MstBookShare BookShareSort = new MstBookShare();
            BookShareSort.setBookcode(ShareArrayList.get(i).get(BOOK_ID));
            BookShareSort.setBookname(ShareArrayList.get(i).get(BOOK_NAME));
            BookShareSort.setBookcover(ShareArrayList.get(i).get(BOOK_IMAGE));
            BookShareSort.setBookstate(ShareArrayList.get(i).get(BOOK_STATE));
            sorted.add(BookShareSort);
        }

        databooks = sorted;

        // After an ascending sort the menu icon is set to the descending drawable; the descending
        // method sets the ascending one.
        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_desc));
    }

    /* Sorting Title */
    public void SortingTitleASCShare() {
        // databooks may be the list the current adapter holds, so clearing it also empties that
        // adapter's items before the new adapter replaces it.
        if (databooks.size() > 0)
            databooks.clear();
        databooks = mDataBase.getAllShareBook();

        getDataSortingASCShare();

        Adapter = new BookAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }
    /*===================================================================================================================================================================
    Define Class to get Share Book data and sorting Descending
    ===================================================================================================================================================================*/
    /* Get Data sort Descending */
    public void getDataSortingDSCShare() {
        // Works like the ascending method with the operands swapped, so "10" comes before "9" and
        // "BANANA" before "APPLE"; the entry with code 999999999999999 is skipped as a sort
        // trigger in the same way.
        GeneralInitialise();

        ShareArrayList.clear();
        for (MstBookShare cn : databooks) {
            HashMap<String, String> map = new HashMap<>();
            map.put(BOOK_ID, cn.getBookcode());
            map.put(BOOK_NAME, cn.getBookname());
            map.put(BOOK_IMAGE, cn.getBookcover());
            map.put(BOOK_STATE, cn.getBookstate());

            ShareArrayList.add(map);

            if (!cn.getBookcode().equalsIgnoreCase("999999999999999")) {
                Collections.sort(ShareArrayList, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> mapping1, HashMap<String, String> mapping2) {
                        String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                        String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                        int compareTo;
                        try {
                            compareTo = Integer.valueOf(valueTwo).compareTo(Integer.valueOf(valueOne));
                        } catch (NumberFormatException e) {
                            compareTo = valueTwo.compareTo(valueOne);
                        }

                        return compareTo;
                    }
                });
            }
        }

        List<MstBookShare> sorted = new ArrayList<>();

        for (int i = 0; i < ShareArrayList.size(); i++) {
            MstBookShare BookShareSort = new MstBookShare();
            BookShareSort.setBookcode(ShareArrayList.get(i).get(BOOK_ID));
            BookShareSort.setBookname(ShareArrayList.get(i).get(BOOK_NAME));
            BookShareSort.setBookcover(ShareArrayList.get(i).get(BOOK_IMAGE));
            BookShareSort.setBookstate(ShareArrayList.get(i).get(BOOK_STATE));
            sorted.add(BookShareSort);
        }

        databooks = sorted;

        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_asc));
    }

    /* Sorting Title */
    public void SortingTitleDSCShare() {
        // databooks may be the current adapter's list, so this clear also empties that adapter
        // until the new one is set below.
        if (databooks.size() > 0)
            databooks.clear();
        databooks = mDataBase.getAllShareBook();

        getDataSortingDSCShare();

        Adapter = new BookAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }

    /*===================================================================================================================================================================
    Define Class to Fragment Adapter
    ===================================================================================================================================================================*/
    public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> {
        /**
         * Puts MainActivity back in normal mode: it clears the menu flags, sets actionSelect to 0
         * so taps open books again, restores the menu icon and app title and calls EnableSelect.
         * It runs when an unshare is cancelled, refused or done.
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
         * The list passed to the constructor, kept rather than copied, so changes made to that
         * list through databooks show up here.
         */
        List<MstBookShare> mItems;
        private final int mLayoutWidth;
        private final int mLayoutHeight;

        public BookAdapter(List<MstBookShare> itemData) {
            mItems = itemData;
            // Eight paddings are taken off the screen width for three columns, (3 * 2 + 2). With a
            // 1080 px screen and 10 px padding that is 80, so each cover is (1080 - 80) / 3 = 333
            // px wide and 333 * 25 / 18 = 462 px high, because integer division drops the
            // remainders.
            int mWasteSize = ((mColoumn * 2) + 2) * RecyclerPadding;
            mLayoutWidth = (Utility.getScreenWidth() - mWasteSize) / mColoumn;
            mLayoutHeight = (mLayoutWidth * 25) / 18;
        }


        //create new views (invoked by the layout manager)
        @Override
        public BookAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            //inflate your layout and pass it to view holder
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_item, viewGroup, false);
            ViewHolder viewHolder = new BookAdapter.ViewHolder(v);
            return viewHolder;
        }

        //replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            //get element from your dataset at this position
            //replacethe contents of the view with that element
            final MstBookShare Book = mItems.get(i);

            File mImageFile = new File(UserCoverFolder.toString(), Book.getBookcover());
            // When the cover file is there, the spinner shows until Picasso calls onSuccess, and
            // the image is resized to the cell size computed in the constructor.
            if (mImageFile.exists()) {
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                Picasso.with(GlobalApplication.getContext()).load(mImageFile).resize(mLayoutWidth, mLayoutHeight).into(viewHolder.imgThumbnail, new ImageLoadedCallback(viewHolder.mProgressBar){
                    @Override
                    public void onSuccess() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // A recycled cell drops the cover and spinner of the book it showed before.
                Picasso.with(GlobalApplication.getContext()).cancelRequest(viewHolder.imgThumbnail);
                viewHolder.imgThumbnail.setImageDrawable(null);
                viewHolder.mProgressBar.setVisibility(View.GONE);
            }

            viewHolder.txtBookTitle.setText(Book.getBookname());

            viewHolder.bookLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's position at click time: a removal above it moves it without a
                    // new bind.
                    final int mPosistion = viewHolder.getAdapterPosition();
                    final MstBookShare Book = mItems.get(mPosistion);
                    // actionSelect picks what a tap does: 0 opens the book, 41 asks to unshare it,
                    // and any other value does nothing.
                    switch (MainActivity.actionSelect){
                        case 0:
                            String PageFolder = AppDirectory + "/content/" + mUserinfo.getUserId() + "/books/" + Book.getBookcode() + "/";
                            // The book opens straight away when its page folder holds at least one
                            // file; otherwise its pages are fetched first, which needs a network
                            // connection.
                            if (FileClass.getFileCount(PageFolder) >= 1) {
                                mGotoReadBook(Book.getBookcode(), Book.getBookname()).run();
                            }else {
                                if (Utility.isNetworkConnected()) {
                                    onGetPage(Book.getBookcode(), Book.getBookname()).run();
                                }else {
                                    CustomDialog.InformationDialog(getActivity(),"WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                                }
                            }
                            break;
                        case 41:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            // The book with code 999999999999998 cannot be unshared: the menu is
                            // reset and a warning shown. For any other book, the confirm button
                            // runs onDeleteProgress for the clicked position and cancel runs
                            // showNormalMenu.
                            if (!Book.getBookcode().contentEquals("999999999999998")) {
                                CustomDialog.ConfirmationDialog(mContext,
                                        "",
                                        mContext.getResources().getString(R.string.confirmation_unshare_book),
                                        mContext.getResources().getString(R.string.button_unshare),
                                        onDeleteProgress(mPosistion),
                                        mContext.getResources().getString(R.string.button_cancel),
                                        showNormalMenu);
                            }else {
                                showNormalMenu.run();
                                CustomDialog.InformationDialog(getActivity(),
                                        "WARNING",
                                        mContext.getResources().getString(R.string.msg_cannot_unshare));
                            }
                            break;
                    }
                }
            });
        }
        //returning the items that the recyclerview needs to display
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Asks PageTask for the book's pages of type "share", giving mGotoReadBook to open the
         * reader and a fresh onGetPage for the same book as the last argument; that runnable is
         * only built, so nothing recurses until it runs.
         */
        private Runnable onGetPage(final String BookCode, final String BookName) {
            final Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    PageTask.onGetPageList(mContext, true, BookCode,"share", mGotoReadBook(BookCode, BookName), onGetPage(BookCode, BookName));
                }
            };

            return mRun;
        }

        /**
         * Holds a position, not a book: the code is read from mItems when the runnable runs, so
         * the position must still point at the same book then. Offline it only warns and does not
         * reset the menu.
         */
        Runnable onDeleteProgress(final int mPos) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()) {
                        String BookCode = mItems.get(mPos).getBookcode();
                        BookActionTask.onDeleteBook(mContext, BookCode, "share", onDeleteSuccess(mPos), onDeleteProgress(mPos));
                    }else {
                        CustomDialog.InformationDialog(mContext,
                                "WARNING",
                                mContext.getResources().getString(R.string.msg_conection_error));
                    }
                }
            };

            return mRun;
        }

        /**
         * Removes the book's share row and its page rows from the database, then its page folder
         * under the user's content/books folder, so a later tap cannot find stale pages and open
         * them.
         */
        Runnable onDeleteSuccess(final int mPos) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    String BookCode = mItems.get(mPos).getBookcode();

                    mDataBase.open();
                    mDataBase.DeleteShareBook(BookCode);
                    mDataBase.DeleteShareBookPage(BookCode);

                    File PageFolder = new File(AppDirectory + "/content/" + mUserinfo.getUserId() + "/books", BookCode);

                    if (PageFolder.exists()) {
                        String PathDelete = PageFolder.toString();
                        FileClass.deleteFiles(PathDelete);
                    }

                    // When the sort state is one of the two known values, re-sorting reloads the
                    // database and sets a new adapter on RecyclerView, so this adapter is then no
                    // longer the one on screen.
                    if (MainActivity.ShareSortState.contentEquals("SHARE_SORT_ASC")){
                        SortingTitleASCShare();
                    }else if (MainActivity.ShareSortState.contentEquals("SHARE_SORT_DSC")){
                        SortingTitleDSCShare();
                    }
                    databooks = mDataBase.getAllShareBook();

                    // With books left, this adapter's items are replaced by the fresh list and the
                    // removal at mPos is announced; with none left, a new empty adapter is set
                    // instead.
                    if (databooks.size() > 0) {
                        List<MstBookShare> mBookList = databooks;

                        mItems.clear();
                        mItems.addAll(mBookList);
                        notifyItemRemoved(mPos);
                    } else {
                        Adapter = new BookAdapter(databooks);
                        RecyclerView.setAdapter(Adapter);
                    }

                    showNormalMenu.run();
                }
            };

            return mRun;
        }

        //provide reference ti the views for each data item
        //complex data items may need more than one view per items, an you provide acces to all damn views for a data item in view holder
        class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout bookLayOut;
            public RelativeLayout bookImageLayOut;
            public ImageView imgThumbnail;
            public TextView txtBookTitle;
            public final ProgressBar mProgressBar;

            /**
             * Fixes the cover image view to the cell size computed in BookAdapter, so every cell
             * shows the same cover size; the spinner starts invisible, and onBindViewHolder shows
             * it only while a cover loads.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                bookLayOut = (RelativeLayout) itemView.findViewById(R.id.book_layout);
                bookImageLayOut = (RelativeLayout) itemView.findViewById(R.id.book_imagelayout);

                imgThumbnail = (ImageView) itemView.findViewById(R.id.book_carditem_image);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mLayoutWidth, mLayoutHeight);
                imgThumbnail.setLayoutParams(layoutParams);

                txtBookTitle = (TextView) itemView.findViewById(R.id.book_title);

                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private Runnable mGotoReadBook(final String BookCode, final String bookName){
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                // Opens ReadBookActivity with the book code, the name and the type "share",
                // animating from MainActivity.mFragmentLayout; System.gc only asks the VM to
                // collect garbage.
                Intent intent = new Intent(mContext, ReadBookActivity.class);
                intent.putExtra("BOOKCODE", BookCode);
                intent.putExtra("BOOKTYPE", "share");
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

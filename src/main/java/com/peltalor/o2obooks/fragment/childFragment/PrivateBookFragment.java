/*
 * Shows the signed-in user's private books as a three-column grid of covers read from the local
 * database, and acts on a tapped book according to MainActivity.actionSelect: opening it for
 * reading, renaming, deleting, archiving, restoring, sharing by email or removing shares. Each
 * network call goes through BookTask, PageTask or BookActionTask with a success runnable and a
 * fresh runnable of the same request as its last argument. Success runnables update the database
 * and downloaded files, re-sort by MainActivity.PrivateSortState, and most end in showNormalMenu,
 * which resets MainActivity's menu state and reloads the grid. The grid, adapter, refresh layout,
 * empty view and cover folder sit in static fields that each onCreateView overwrites. The share
 * dialog keeps its email list and widgets in fragment fields that AddEmailtoList and
 * onActivityResult also use.
 */
package com.peltalor.o2obooks.fragment.childFragment;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.squareup.picasso.Picasso;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.adapter.UnShareBookListAdapter;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstShare;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.object.ObjBookPrivate;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.rest.BookActionTask;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.PageTask;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateBookFragment extends Fragment {

    /**
     * Keys of the per-book maps the sort methods build and read back. Only these four book fields
     * pass through a map; the rest are fetched again by book code.
     */
    private static final String BOOK_ID = "BOOK_ID";
    private static final String BOOK_NAME = "BOOK_NAME";
    private static final String BOOK_IMAGE = "BOOK_IMAGE";
    private static final String BOOK_STATE = "BOOK_STATE";

    /**
     * Target states passed to onUpdateSuccess. ARCHIVE_BOOK equals the "D" state that binding and
     * clicks test for archived books, while RESTORE_BOOK makes onUpdateSuccess store state "A",
     * not its own letter.
     */
    public static final String ARCHIVE_BOOK = "D";
    public static final String NORMAL_BOOK = "N";
    public static final String SHARE_BOOK = "S";
    public static final String UNSHARE_BOOK = "U";
    public static final String RESTORE_BOOK = "R";

    /**
     * Replaced in onCreateView by MainActivity's user, whose id names the per-user cover and
     * content folders.
     */
    ObjUser mUserinfo = new ObjUser();

    /**
     * Horizontal margin taken from MarginDecoration. It pads the grid's sides and enters
     * BookAdapter's cell-width formula, so both stay consistent.
     */
    private int RecyclerPadding;

    private String AppDirectory;
    /**
     * Static path <app dir>/cover/<user id>. Every bind resolves cover file names against it, so
     * onCreateView or GeneralInitialise must set it before the first bind.
     */
    private static File UserCoverFolder;

    /**
     * Request code for the contact picker started from ShareDialog; onActivityResult ignores
     * results with any other code.
     */
    private static int LOAD_EMAIL_RESULTS = 11;
    private static ClassFile FileClass = new ClassFile();
    private static ClassImage ImageClass = new ClassImage();
    private static DatabaseHandler mDataBase = new DatabaseHandler();

    private ViewGroup RootView;
    private Activity mContext;
    /**
     * Grid column count. Both the GridLayoutManager and BookAdapter's cell-size formula use it, so
     * changing it here keeps the two in step.
     */
    private static int mColoumn = 3;

    /**
     * Static grid and adapter. Every Show and Sort method builds a new BookAdapter and sets it
     * here, and onCreateView rebinds the grid to each newly inflated view.
     */
    private static RecyclerView RecyclerView;
    private List<ObjShare> mShareList;
    private static BookAdapter Adapter;
    /**
     * Current list behind the grid. Show methods reload it from the database, sort methods swap in
     * a new sorted list, and onUpdateSuccess and onDeleteSuccess copy it into the adapter.
     */
    List<MstBookPrivate> databooks = new ArrayList<>();

    /**
     * Public and static so the static HideLoading runnable can reach them; onCreateView reassigns
     * both from each new view.
     */
    public static SwipeRefreshLayout RefreshLayout;
    public static TextView ViewEmpty;

    /**
     * Rebuilt by AddEmailtoList on each added address; SetEmailShareList reads the addresses from
     * it when a share is sent.
     */
    private ShareListAdapter mShareAdapter;
    /**
     * Share-dialog widgets, set by each ShareDialog call. AddEmailtoList and onActivityResult work
     * on whichever dialog opened last.
     */
    public static RecyclerView mRecyclerShare;
    private AlertDialog ShareDialog;
    private EditText EmailInput;
    private ImageView AddContact;

    /**
     * Stops the pull-to-refresh spinner. BookTask receives it, and ShowBook runs it at its end.
     */
    private static Runnable HideLoading = new Runnable() {
        @Override
        public void run() {
            RefreshLayout.setRefreshing(false);
        }
    };

    public PrivateBookFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout params are not resolved against a
        // container.
        RootView = (ViewGroup) inflater.inflate(R.layout.book_fragment, null);
        RefreshLayout = (SwipeRefreshLayout) RootView.findViewById(R.id.bookfragment_swipelayout);
        ViewEmpty = (TextView) RootView.findViewById(R.id.view_bookempty);
        // Context and user must be set before the cover folder path and the first Show runnable,
        // which both depend on them.
        mContext = this.getActivity();
        mUserinfo = ((MainActivity) getActivity()).mUserinfo;
        AppDirectory = FileClass.GetAppDirectory();
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();
        UserCoverFolder = new File(AppDirectory + "/cover", mUserinfo.getUserId());
        initSwipeRefresh();
        initRecyclerView();
        // A non-zero actionSelect of 22 loads only non-archived books and 23 only archived ones;
        // any other non-zero value loads no list. Zero shows every book.
        if (MainActivity.actionSelect != 0) {
            switch (MainActivity.actionSelect) {
                case 22:
                    ShowBookNonArchived.run();
                    break;
                case 23:
                    ShowBookArchived.run();
                    break;
            }
        } else {
            ShowBook.run();
        }
        return RootView;
    }

    /**
     * Refreshes context, paths and padding from MainActivity and the current user without touching
     * views. Both sort methods call it first, so mContext is set before they read the sort icon
     * resources.
     */
    private void GeneralInitialise() {
        mContext = MainActivity.MainContext;
        AppDirectory = FileClass.GetAppDirectory();
        RecyclerPadding = new MarginDecoration().getmHorizontalmargin();
        UserCoverFolder = new File(AppDirectory + "/cover", mUserinfo.getUserId());
    }

    private void initRecyclerView() {
        // MarginDecoration spaces the cells and the same margin pads the sides, which matches the
        // width BookAdapter subtracts when sizing cells.
        RecyclerView = (RecyclerView) RootView.findViewById(R.id.book_recycler);
        RecyclerView.addItemDecoration(new MarginDecoration());
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setPadding(RecyclerPadding, 0, RecyclerPadding, 0);
        RecyclerView.setLayoutManager(new GridLayoutManager(GlobalApplication.getContext(), mColoumn));
    }

    private void initSwipeRefresh() {
        RefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.YELLOW);
        // The pull distance is given in pixels.
        RefreshLayout.setDistanceToTriggerSync(70);
        RefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the list from the server. The spinner the layout shows stays
                // until HideLoading or the offline branch clears it.
                onGetBook();
            }
        });
    }

    private void onShowLoading() {
        RefreshLayout.setRefreshing(true);
    }

    /**
     * The spinner is shown first so both the success path and the offline path of onGetBookList
     * have something to clear.
     */
    public void onGetBook() {
        onShowLoading();
        onGetBookList().run();
    }

    /**
     * Builds the request without running it. The inner onGetBookList() call is only evaluated
     * inside run, so building does not recurse. The task receives ShowBook for success,
     * HideLoading, and a fresh runnable of the same request.
     */
    private Runnable onGetBookList() {
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                if (Utility.isNetworkConnected()) {
                    BookTask.onGetBookList(mContext, false, ShowBook, HideLoading, onGetBookList());
                } else {
                    // Offline: the spinner is cleared here because no task will run HideLoading.
                    RefreshLayout.setRefreshing(false);
                    CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                }
            }
        };
        return mRun;
    }

    /**
     * Scratch list of per-book maps. Both sort methods reuse it and clear it at the start of each
     * run.
     */
    ArrayList<HashMap<String, String>> PrivateArrayList = new ArrayList<HashMap<String, String>>();

    /**
     * Loads every book, applies the saved sort order and shows the grid. With no books the grid
     * empties and the empty view shows.
     */
    public Runnable ShowBook = new Runnable() {
        @Override
        public void run() {
            databooks = mDataBase.getAllBook();
            if (databooks.size() > 0) {
                // With a PrivateSortState other than these two values, the database order is kept.
                if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                    getDataSortingASCPrivate();
                }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                    getDataSortingDSCPrivate();
                }
                ViewEmpty.setVisibility(View.GONE);
            } else {
                ViewEmpty.setVisibility(View.VISIBLE);
            }
            Adapter = new BookAdapter(databooks);
            RecyclerView.setAdapter(Adapter);
            // Ends the spinner started by onGetBook. When no refresh is showing, this call has no
            // effect.
            HideLoading.run();
        }
    };

    /**
     * Unlike ShowBook, this leaves the empty view as it is when the list is empty and does not
     * touch the spinner.
     */
    public Runnable ShowBookArchived = new Runnable() {
        @Override
        public void run() {
            databooks = mDataBase.getAllArchivedBook();
            if (databooks.size() > 0) {
                if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                    getDataSortingASCPrivate();
                }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                    getDataSortingDSCPrivate();
                }
                ViewEmpty.setVisibility(View.GONE);
            }
            Adapter = new BookAdapter(databooks);
            RecyclerView.setAdapter(Adapter);
        }
    };

    /**
     * Loads only non-archived books, sorted by PrivateSortState. Like ShowBookArchived, it leaves
     * the empty view alone when nothing is found and does not stop the spinner.
     */
    public Runnable ShowBookNonArchived = new Runnable() {
        @Override
        public void run() {
            databooks = mDataBase.getAllNonArchivedBook();
            if (databooks.size() > 0) {
                if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                    getDataSortingASCPrivate();
                }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                    getDataSortingDSCPrivate();
                }
                ViewEmpty.setVisibility(View.GONE);
            }
            Adapter = new BookAdapter(databooks);
            RecyclerView.setAdapter(Adapter);
        }
    };

    /**
     * Same as ShowBookNonArchived, but over the books the database returns as shared.
     */
    public Runnable ShowBookShared = new Runnable() {
        @Override
        public void run() {
            databooks = mDataBase.getAllSharedBook();
            if (databooks.size() > 0) {
                if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                    getDataSortingASCPrivate();
                }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                    getDataSortingDSCPrivate();
                }
                ViewEmpty.setVisibility(View.GONE);
            }
            Adapter = new BookAdapter(databooks);
            RecyclerView.setAdapter(Adapter);
        }
    };

    ///***********************************************************
    ///  Method for Sorting Private Book Ascending Order
    ///***********************************************************
    public void getDataSortingASCPrivate() {
        // Sorts databooks by title, ascending, then replaces databooks with newly built
        // MstBookPrivate objects. Code, name, cover and state come from the maps. Expiry, index,
        // share count and add value are read again through ObjBookPrivate for each code, so the
        // rebuilt rows carry what ObjBookPrivate returns. An empty databooks yields an empty list.
        List<MstBookPrivate> sorted;
        GeneralInitialise();
        if(PrivateArrayList.size()>0){
            PrivateArrayList.clear();
        }
        for (MstBookPrivate cn : databooks) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BOOK_ID, cn.getBookcode());
            map.put(BOOK_NAME, cn.getBookname());
            map.put(BOOK_IMAGE, cn.getBookcover());
            map.put(BOOK_STATE, cn.getBookstate());
            PrivateArrayList.add(map);
            // The list is re-sorted after each map is added, except when the added book's code is
            // this constant. Such a book stays at the tail only if it is added last; an earlier
            // one is moved by the next sort.
            if(!cn.getBookcode().equalsIgnoreCase("999999999999999")){
                Collections.sort(PrivateArrayList, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> mapping1,HashMap<String, String> mapping2) {
                        // Titles are upper-cased, so case is ignored, and must not be null. When
                        // both titles parse as integers they compare numerically ("9" before
                        // "10"). Otherwise, even when only one parses, they compare as strings
                        // ("10" before "A", "ABC" before "abd").
                        String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                        String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                        int compareTo;
                        try {
                            compareTo=Integer.valueOf(valueOne).compareTo(Integer.valueOf(valueTwo));
                        } catch(NumberFormatException e) {
                            compareTo=valueOne.compareTo(valueTwo);
                        }
                        return compareTo;
                    }
                });
            }
        }
        sorted = new ArrayList<MstBookPrivate>();
        // Rebuilds the book rows in the sorted order of the maps.
        int mCount = PrivateArrayList.size();
        for (int i = 0; i < mCount; i++) {
            MstBookPrivate BookPrivateSort = new MstBookPrivate();
            BookPrivateSort.setBookcode(PrivateArrayList.get(i).get(BOOK_ID));
            BookPrivateSort.setBookname(PrivateArrayList.get(i).get(BOOK_NAME));
            BookPrivateSort.setBookcover(PrivateArrayList.get(i).get(BOOK_IMAGE));
            BookPrivateSort.setBookstate(PrivateArrayList.get(i).get(BOOK_STATE));
            ObjBookPrivate mBook = new ObjBookPrivate(PrivateArrayList.get(i).get(BOOK_ID));
            BookPrivateSort.setBookexpired(mBook.getBookExpired());
            BookPrivateSort.setBookindex(mBook.getBookIndex());
            BookPrivateSort.setSharecount(mBook.getShareCount());
            BookPrivateSort.setBookAdd(mBook.getBookAdd());
            sorted.add(BookPrivateSort);
        }
        databooks = sorted;
        // The ascending sort sets the call_sort_desc icon on MainActivity.MenuSort; the descending
        // sort sets call_sort_asc.
        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_desc));
    }

    ///***********************************************************
    ///  Method for Sorting Private Book Ascending Order
    ///***********************************************************
    public void SortingTitleASCPrivate() {
        // Sorts the full book list from the database, whatever filtered list was showing, and
        // binds it through a new adapter. PrivateSortState is not changed here.
        if(databooks.size() > 0){
            databooks.clear();
        }
        databooks = mDataBase.getAllBook();
        getDataSortingASCPrivate();
        Adapter = new BookAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }

    ///***********************************************************
    ///  Method for Sorting Class Private Book Descending Order
    ///***********************************************************
    public void getDataSortingDSCPrivate() {
        // Mirror of getDataSortingASCPrivate with the comparator's operands swapped, so "10" comes
        // before "9" and "B" before "a".
        List<MstBookPrivate> sorted;
        GeneralInitialise();
        if(PrivateArrayList.size()>0){
            PrivateArrayList.clear();
        }
        for (MstBookPrivate cn : databooks) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(BOOK_ID, cn.getBookcode());
            map.put(BOOK_NAME, cn.getBookname());
            map.put(BOOK_IMAGE, cn.getBookcover());
            map.put(BOOK_STATE, cn.getBookstate());
            PrivateArrayList.add(map);
            // The same code constant skips the re-sort here as in the ascending sort.
            if(!cn.getBookcode().equalsIgnoreCase("999999999999999")){
                Collections.sort(PrivateArrayList, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> mapping1,HashMap<String, String> mapping2) {
                        String valueOne = mapping1.get(BOOK_NAME).toUpperCase();
                        String valueTwo = mapping2.get(BOOK_NAME).toUpperCase();
                        int compareTo;
                        try {
                            compareTo=Integer.valueOf(valueTwo).compareTo(Integer.valueOf(valueOne));
                        } catch(NumberFormatException e) {
                            compareTo=valueTwo.compareTo(valueOne);
                        }
                        return compareTo;
                    }
                });
            }
        }
        sorted = new ArrayList<MstBookPrivate>();
        int mCount = PrivateArrayList.size();
        for (int i = 0; i < mCount; i++) {
            MstBookPrivate BookPrivateSort = new MstBookPrivate();
            BookPrivateSort.setBookcode(PrivateArrayList.get(i).get(BOOK_ID));
            BookPrivateSort.setBookname(PrivateArrayList.get(i).get(BOOK_NAME));
            BookPrivateSort.setBookcover(PrivateArrayList.get(i).get(BOOK_IMAGE));
            BookPrivateSort.setBookstate(PrivateArrayList.get(i).get(BOOK_STATE));
            ObjBookPrivate mBook = new ObjBookPrivate(PrivateArrayList.get(i).get(BOOK_ID));
            BookPrivateSort.setBookexpired(mBook.getBookExpired());
            BookPrivateSort.setBookindex(mBook.getBookIndex());
            BookPrivateSort.setSharecount(mBook.getShareCount());
            BookPrivateSort.setBookAdd(mBook.getBookAdd());
            sorted.add(BookPrivateSort);
        }
        databooks = sorted;
        MainActivity.MenuSort.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_sort_asc));
    }

    ///***********************************************************
    ///  Method for Sorting Private Book Descending Order
    ///***********************************************************
    public void SortingTitleDSCPrivate() {
        // Same as SortingTitleASCPrivate, but in descending order.
        if(databooks.size() > 0){
            databooks.clear();
        }
        databooks = mDataBase.getAllBook();
        getDataSortingDSCPrivate();
        Adapter = new BookAdapter(databooks);
        RecyclerView.setAdapter(Adapter);
    }

    /**
     * Grid adapter over a list of books. Its click handler, dialogs and success runnables use
     * BookName, BookState and BookShare as scratch for the next database update. They refer to a
     * book by its position in mItems, read again each time a runnable executes.
     */
    public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> {

        List<MstBookPrivate> mItems = new ArrayList<>();
        private final int mLayoutWidth;
        private final int mLayoutHeight;

        /**
         * BookName also carries the new title from the rename dialog to onUpdateTitle and to
         * onUpdateSuccess's NORMAL_BOOK case, which does not set it itself.
         */
        private String BookName;
        private String BookState;
        private String BookShare;
        private String ViewState;

        /**
         * Keeps the given list object as mItems, so it is shared with databooks until a sort or
         * reload replaces databooks. Cell size: with 3 columns the waste is 8 paddings. For a
         * 1080-pixel screen and padding 12, width = (1080 - 96) / 3 = 328 and height = 328 * 25 /
         * 18 = 455 in integer division.
         */
        public BookAdapter(List<MstBookPrivate> itemData) {
            if (mItems.size() > 0) {
                mItems.clear();
            }
            mItems = itemData;
            int mWasteSize = (mColoumn * 2 + 2) * RecyclerPadding;
            mLayoutWidth = (Utility.getScreenWidth() - mWasteSize) / mColoumn;
            mLayoutHeight = (mLayoutWidth * 25) / 18;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
            MstBookPrivate Book = mItems.get(i);
            // Cover file names are relative to the user's cover folder; a name with no file behind
            // it gives a blank archived cover.
            final File mImageFile = new File(UserCoverFolder.toString(), Book.getBookcover());
            // Archived covers are decoded, watermarked and scaled synchronously. A recycled view
            // drops the load and spinner of the book it showed before, and shows no cover when
            // the file is missing.
            if (Book.getBookstate().contentEquals("D")) {
                Picasso.with(GlobalApplication.getContext()).cancelRequest(viewHolder.imgThumbnail);
                viewHolder.mProgressBar.setVisibility(View.GONE);
                if (mImageFile.exists()) {
                    Bitmap mCoverBitmap = ImageClass.getBitmapfromPath(mImageFile.toString());
                    mCoverBitmap = new ClassImage().setWaterMark(mCoverBitmap, "D");
                    mCoverBitmap = Bitmap.createScaledBitmap(mCoverBitmap, mLayoutWidth, mLayoutHeight, true);
                    viewHolder.imgThumbnail.setImageBitmap(mCoverBitmap);
                } else {
                    viewHolder.imgThumbnail.setImageDrawable(null);
                }
            } else {
                // Non-archived covers load through Picasso at cell size. The callback is built
                // with this holder's spinner, and its onSuccess hides that spinner once the image
                // is in place.
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                Picasso.with(GlobalApplication.getContext())
                        .load(mImageFile)
                        .resize(mLayoutWidth, mLayoutHeight)
                        .into(viewHolder.imgThumbnail, new ImageLoadedCallback(viewHolder.mProgressBar) {
                            @Override
                            public void onSuccess() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(android.view.View.GONE);
                                }
                            }
                        });
            }
            viewHolder.txtBookTitle.setText(Book.getBookname());
            viewHolder.bookLayOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's position at click time: a removal above it moves it without a
                    // new bind.
                    final int mPosistion = viewHolder.getAdapterPosition();
                    final MstBookPrivate Book = mItems.get(mPosistion);
                    String BookState = Book.getBookstate();
                    // Tap behaviour follows MainActivity.actionSelect. Every non-zero case first
                    // calls SetEnableSlideFragment and setDisableViewPager. Paths that end the
                    // action run showNormalMenu, which sets actionSelect back to 0. Any other
                    // value ignores the tap.
                    switch (MainActivity.actionSelect) {
                        case 0:
                            // Archived books ignore this tap. With at least one downloaded page
                            // file, the reader opens at once. Otherwise the page list is fetched
                            // first when online, and the reader opens on its success.
                            if (!BookState.contentEquals("D")) {
                                String PageFolder = AppDirectory + "/content/" + mUserinfo.getUserId() + "/books/" + Book.getBookcode() + "/";
                                int mCount = FileClass.getFileCount(PageFolder);
                                if (mCount >= 1) {
                                    mGotoReadBook(Book.getBookcode(), Book.getBookname()).run();
                                } else {
                                    if (Utility.isNetworkConnected()) {
                                        onGetPage(Book.getBookcode(), Book.getBookname()).run();
                                    } else {
                                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                                    }
                                }
                            }
                            break;
                        case 20:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            // An archived book cannot be renamed: the menu is reset instead, with
                            // no message.
                            if (!BookState.contentEquals("D")) {
                                EditTextDialog(mPosistion);
                            } else {
                                showNormalMenu.run();
                            }
                            break;
                        case 21:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            // Delete asks first. Confirming runs onDeleteProgress for this
                            // position; cancelling resets the menu.
                            CustomDialog.ConfirmationDialog(mContext, "", mContext.getResources().getString(R.string.confirmation_delete), mContext.getResources().getString(R.string.button_delete), onDeleteProgress(mPosistion),
                                    mContext.getResources().getString(R.string.button_cancel), showNormalMenu);
                            break;
                        case 22:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            if(!BookState.contentEquals("D")){
                                // Building the onUpdateSuccess runnable already runs ShowBook, so
                                // the grid and databooks reload as this confirmation opens, before
                                // any choice.
                                CustomDialog.ConfirmationDialog(mContext, "", mContext.getResources().getString(R.string.confirmation_archive), mContext.getResources().getString(R.string.button_archive), onUpdateSuccess(mPosistion, ARCHIVE_BOOK),
                                        mContext.getResources().getString(R.string.button_cancel), showNormalMenu);
                            }else{
                                showNormalMenu.run();
                                CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_cannot_archive));
                            }
                            break;
                        case 23:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            if(BookState.contentEquals("D")){
                                // Restore makes no server call. It updates the local row directly.
                                onUpdateSuccess(mPosistion, RESTORE_BOOK).run();
                            }else{
                                showNormalMenu.run();
                                CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_cannot_restore));
                            }
                            break;
                        case 24:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            ShareDialog(Book.getBookcode());
                            break;
                        case 25:
                            MainActivity.SetEnableSlideFragment();
                            HomeFragment.setDisableViewPager();
                            // Unshare works from the share rows stored locally for this book. With
                            // none, a warning shows instead of the dialog.
                            List<MstShare> mShareList = mDataBase.getSharebyBookID(Book.getBookcode());
                            if(mShareList.size() > 0){
                                UnShareDialog(mShareList, mPosistion);
                            }else{
                                showNormalMenu.run();
                                CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_cannot_unshare));
                            }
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
         * Fixes the cover view to the computed cell size. The spinner starts invisible until a
         * bind sets it.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView imgThumbnail;
            public RelativeLayout bookLayOut;
            public RelativeLayout bookImageLayOut;
            public TextView txtBookTitle;
            public final ProgressBar mProgressBar;

            public ViewHolder(View itemView) {
                super(itemView);
                bookLayOut = (RelativeLayout) itemView.findViewById(R.id.book_layout);
                bookImageLayOut = (RelativeLayout) itemView.findViewById(R.id.book_imagelayout);
                imgThumbnail = (ImageView) itemView.findViewById(R.id.book_carditem_image);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mLayoutWidth, mLayoutHeight);
                imgThumbnail.setLayoutParams(layoutParams);
                txtBookTitle = (TextView) itemView.findViewById(R.id.book_title);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                mProgressBar.setVisibility(android.view.View.INVISIBLE);
            }
        }

        /**
         * Returns MainActivity to its default menu state: no action selected, default menu icon
         * and app title, selection enabled. It then reloads every book and replaces the adapter.
         * Cancel and most success paths end here.
         */
        private Runnable showNormalMenu = new Runnable() {
            @Override
            public void run() {
                MainActivity.isShowMenu = false;
                MainActivity.isSelectMenu = false;
                MainActivity.actionSelect = 0;
                MainActivity.mMenuButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_more_menu));
                MainActivity.toolbar.setTitle(mContext.getResources().getString(R.string.app_name));
                MainActivity.EnableSelect();
                ShowBook.run();
            }
        };

        /**
         * Fetches the book's pages as "private"; on success mGotoReadBook opens the reader. The
         * last argument is a new runnable for the same request.
         */
        private Runnable onGetPage(final String BookCode, final String BookName) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    PageTask.onGetPageList(mContext, true, BookCode, "private", mGotoReadBook(BookCode, BookName), onGetPage(BookCode, BookName));
                }
            };
            return mRun;
        }


        /**
         * Builds the runnable that saves a state change for the book at mPos. It writes a new row
         * that copies cover, expiry, index and add value from the old one, taking name, state and
         * share count from the adapter fields set by the switch.
         */
        private Runnable onUpdateSuccess(final int mPos, final String mState) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    MstBookPrivate Book = mItems.get(mPos);
                    switch (mState) {
                        // Keeps state and share count from the row, and saves the title held in
                        // BookName.
                        case NORMAL_BOOK:
                            BookState = Book.getBookstate();
                            BookShare = Book.getSharecount();
                            break;

                        // Sets state "D" and removes the book's downloaded pages from the database
                        // and disk, so opening it after a restore needs a new download.
                        case ARCHIVE_BOOK:
                            BookName = Book.getBookname();
                            BookState = ARCHIVE_BOOK;
                            BookShare = Book.getSharecount();
                            mDataBase.DeleteBookPage(Book.getBookcode());
                            File PageFolder = new File(AppDirectory + "/content/" + mUserinfo.getUserId() + "/books", Book.getBookcode());
                            if (PageFolder.exists()) {
                                String PathDelete = PageFolder.toString();
                                FileClass.deleteFiles(PathDelete);
                            }
                            break;

                        // Adds one to the stored share count: "2" becomes "3". A count that is not
                        // an integer throws NumberFormatException.
                        case SHARE_BOOK:
                            int ShareCount = Integer.parseInt(Book.getSharecount()) + 1;
                            BookName = Book.getBookname();
                            BookState = Book.getBookstate();
                            BookShare = "" + ShareCount;
                            break;
                        // Resets the share count to "0" and confirms with a toast.
                        case UNSHARE_BOOK:
                            BookName = Book.getBookname();
                            BookState = Book.getBookstate();
                            BookShare = "0";
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_unsharebook_success), Toast.LENGTH_LONG).show();
                            break;

                        // Stores state "A" and keeps name and share count.
                        case RESTORE_BOOK:
                            BookName = Book.getBookname();
                            BookState = "A";
                            BookShare = Book.getSharecount();
                            break;
                    }
                    mDataBase.open();
                    mDataBase.UpdateBook(new MstBookPrivate(Book.getBookcode(), BookName, Book.getBookcover(), BookState, Book.getBookexpired(),
                            Book.getBookindex(), BookShare, Book.getBookAdd()));
                    ///
                    ///  Sorting Ascending/Descending Private Book
                    ///
                    if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                        getDataSortingASCPrivate();
                    }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                        getDataSortingDSCPrivate();
                    }
                    // Copies the current databooks into mItems and rebinds every row.
                    // showNormalMenu then reloads every book from the database and sets a new
                    // adapter.
                    List<MstBookPrivate> mBookList = databooks;
                    mItems.clear();
                    mItems.addAll(mBookList);
                    notifyDataSetChanged();
                    showNormalMenu.run();
                }
            };
            // ShowBook runs when this factory is called, not when the returned runnable runs.
            // Every caller therefore reloads the grid and databooks at the moment it builds the
            // runnable.
            ShowBook.run();
            return mRun;
        }

        /**
         * Rename dialog prefilled with the current title. On tablets, the width comes from
         * height/width. For a screen 1600 wide and 2560 high the ratio is 1.6, giving 70% of the
         * width, 1120. For 2560 wide and 1600 high it is 0.625, at most 1.35, giving 50%, 1280.
         * Phones fill the width.
         */
        private void EditTextDialog(final int mPos) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View alertView = inflater.inflate(R.layout.dialog_edittext, null, true);
            final TextView mTitle = (TextView) alertView.findViewById(R.id.MessageTitle);
            final EditText mText = (EditText) alertView.findViewById(R.id.input_text);
            mTitle.setText(mContext.getResources().getString(R.string.CHANGE_TITLE));
            mText.setText(mItems.get(mPos).getBookname());
            // Puts the cursor at the end of the prefilled title.
            mText.setSelection(mText.getText().length());
            RelativeLayout mLayout = (RelativeLayout) alertView.findViewById(R.id.dialog_layout);
            RelativeLayout.LayoutParams Params;
            float height = Utility.getScreenHeight();
            float width = Utility.getScreenWidth();
            float screenRatio = height / width;
            if (Utility.isTabletDevice(mContext)) {
                int widthLayout;
                if (screenRatio <= 1.35) {
                    widthLayout = ((int) (0.50 * Utility.getScreenWidth()));
                } else {
                    widthLayout = ((int) (0.70 * Utility.getScreenWidth()));
                }
                Params = new RelativeLayout.LayoutParams(widthLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
                mLayout.setLayoutParams(Params);
                mTitle.setLayoutParams(Params);
            } else {
                Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mTitle.setLayoutParams(Params);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(alertView);
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getResources().getString(R.string.button_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The menu resets and the grid reloads before the title is read. The
                            // title then stays in BookName for onUpdateTitle and onUpdateSuccess.
                            // Only a zero-length title is rejected; whitespace is not trimmed.
                            showNormalMenu.run();
                            BookName = mText.getText().toString();
                            if (BookName.length() == 0) {
                                CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_booktitle_empty));
                            } else {
                                if (Utility.isNetworkConnected()){
                                    String BookCode = mItems.get(mPos).getBookcode();
                                    onUpdateTitle(mPos, BookCode).run();
                                }else{
                                    CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                                }
                            }
                        }
                    });
            builder.setNegativeButton(mContext.getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            builder.setCancelable(true);
                            showNormalMenu.run();
                        }
                    });
            AlertDialog mPopup = builder.create();
            // Not cancelable, so back presses and outside taps do not close it; only the two
            // buttons do.
            mPopup.setCancelable(false);
            mPopup.show();
        }

        /**
         * Sends BookName for BookCode, and on success onUpdateSuccess(mPos, NORMAL_BOOK) saves it
         * locally. Connectivity is checked again inside run because the copy passed as the last
         * argument may run later.
         */
        private Runnable onUpdateTitle(final int mPos, final String BookCode) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()){
                        BookActionTask.onUpdateBookTitle(mContext, BookCode, BookName, onUpdateSuccess(mPos, NORMAL_BOOK), onUpdateTitle(mPos, BookCode));
                    }else{
                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                    }
                }
            };
            return mRun;
        }

        /**
         * Deletes on the server first; the local row, pages and files go only in onDeleteSuccess.
         * BookCode is read from mItems inside run, so it is whichever book sits at mPos at that
         * moment.
         */
        private Runnable onDeleteProgress(final int mPos) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()){
                        String BookCode = mItems.get(mPos).getBookcode();
                        BookActionTask.onDeleteBook(mContext, BookCode, "private", onDeleteSuccess(mPos), onDeleteProgress(mPos));
                    }else{
                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                    }
                }
            };
            return mRun;
        }

        /**
         * Removes the book's row, its page rows and its downloaded folder.
         */
        private Runnable onDeleteSuccess(final int mPos) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    String BookCode = mItems.get(mPos).getBookcode();
                    mDataBase.open();
                    mDataBase.DeleteBook(BookCode);
                    mDataBase.DeleteBookPage(BookCode);
                    File PageFolder = new File(AppDirectory + "/content/" + mUserinfo.getUserId() + "/books", BookCode);
                    if (PageFolder.exists()) {
                        String PathDelete = PageFolder.toString();
                        FileClass.deleteFiles(PathDelete);
                    }
                    ///
                    ///  Sorting Ascending/Descending Private Book
                    ///
                    if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_ASC")){
                        getDataSortingASCPrivate();
                    }else if(MainActivity.PrivateSortState.contentEquals("PRIVATE_SORT_DSC")){
                        getDataSortingDSCPrivate();
                    }
                    databooks = mDataBase.getAllBook();
                    // With books left, mItems takes the reloaded list and only the tapped row
                    // animates out. With none, a new adapter over the empty list is set. Either
                    // way, showNormalMenu then reloads and replaces the adapter.
                    if(databooks.size() > 0){
                        List<MstBookPrivate> mBookList = databooks;
                        mItems.clear();
                        mItems.addAll(mBookList);
                        notifyItemRemoved(mPos);
                    }else{
                        Adapter = new BookAdapter(databooks);
                        RecyclerView.setAdapter(Adapter);
                    }
                    showNormalMenu.run();
                }
            };
            return mRun;
        }

        /**
         * Share dialog for one book. Addresses collect in a fresh mShareList when the user types a
         * separator, presses Enter, picks a contact or presses Share. AddEmailtoList checks each
         * one.
         */
        private void ShareDialog(final String BookCode) {
            View popupView = LayoutInflater.from(mContext).inflate(R.layout.dialog_sharelist, null, true);
            AddContact = (ImageView) popupView.findViewById(R.id.addEmail);
            EmailInput = (EditText) popupView.findViewById(R.id.input_email);
            mRecyclerShare = (RecyclerView) popupView.findViewById(R.id.share_recycler);
            mRecyclerShare.setHasFixedSize(true);
            mRecyclerShare.setLayoutManager(new LinearLayoutManager(GlobalApplication.getContext()));
            mShareList = new ArrayList<>();
            //event onChange
            EmailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    String StringEmail = EmailInput.getText().toString();
                    if (!StringEmail.contentEquals("")) {
                        String lastChar = StringEmail.substring(StringEmail.length() - 1);
                        if (lastChar.equals(" ") || lastChar.equals(",") || lastChar.equals(";") || lastChar.equals(":")) {
                            AddEmailtoList(StringEmail.replace(lastChar, ""));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            //event onSeparator Enter
            EmailInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter commits the typed text. Returning false lets the key event go on to
                    // other handlers.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            AddEmailtoList(EmailInput.getText().toString());
                        }
                    }
                    return false;
                }
            });
            AddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the contact picker limited to email entries; the choice arrives in
                    // onActivityResult under LOAD_EMAIL_RESULTS.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(intent, LOAD_EMAIL_RESULTS);
                }
            });
            AlertDialog.Builder SharePopup = new AlertDialog.Builder(mContext);
            SharePopup.setView(popupView);
            // Placeholder listeners. The working ones are set on the buttons after show, so a
            // click does not dismiss the dialog on its own.
            SharePopup.setPositiveButton(mContext.getResources().getString(R.string.label_share),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            SharePopup.setNegativeButton(mContext.getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            ShareDialog = SharePopup.create();
            ShareDialog.setCancelable(false);
            ShareDialog.show();
            // With nothing typed and no address collected, a warning shows. Otherwise pending text
            // is committed first, and the share is sent only if the list then holds an address. An
            // invalid pending entry alone therefore sends nothing and shows its field error.
            ShareDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String StringEmail = EmailInput.getText().toString();
                    String Destination;
                    if (StringEmail.length() == 0 && mShareList.size() == 0) {
                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_email_empty));
                    } else {
                        if (StringEmail.length() > 0) {
                            String lastChar = StringEmail.substring(StringEmail.length() - 1);
                            if (lastChar.equals(" ") || lastChar.equals(",") || lastChar.equals(";") || lastChar.equals(":")) {
                                AddEmailtoList(StringEmail.replace(lastChar, ""));
                            } else {
                                AddEmailtoList(StringEmail);
                            }
                        }
                        if (mShareList.size() > 0) {
                            Destination = SetEmailShareList();
                            onShareBook(BookCode, Destination).run();
                        }
                    }
                }
            });
            // Cancel, or Close after a successful share, resets the menu and closes the dialog.
            ShareDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNormalMenu.run();
                    ShareDialog.dismiss();
                }
            });

        }

        /**
         * Sends the joined addresses with the device locale string, such as "en_US", as the
         * language; onShareBookSuccess runs on success. Offline, a connection message shows
         * instead.
         */
        private Runnable onShareBook(final String BookCode, final String Email) {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()){
                        String Language = mContext.getResources().getConfiguration().locale.toString();
                        BookActionTask.onShareBook(mContext, BookCode, Email, Language, onShareBookSuccess(), onShareBook(BookCode, Email));
                    }else{
                        String mMessage;
                        if(Utility.isWifiOnly()){
                            mMessage = mContext.getResources().getString(R.string.msg_conection_error);
                        }else{
                            mMessage = mContext.getResources().getString(R.string.msg_conection_error);
                        }
                        CustomDialog.InformationDialog(mContext, "", mMessage);
                    }
                }
            };
            return aRunnable;
        }

        /**
         * Reloads the grid and turns the dialog into a read-only result: Share hidden, Cancel
         * relabelled Close, input and contact picker disabled. The dialog stays open until Close.
         */
        private Runnable onShareBookSuccess() {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    ShowBook.run();
                    ShareDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    Button NegativeButton = ShareDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    NegativeButton.setText(mContext.getResources().getString(R.string.button_close));
                    NegativeButton.invalidate();
                    EmailInput.setEnabled(false);
                    AddContact.setEnabled(false);
                }
            };
            return aRunnable;
        }

        ////  UNSHARE BOOK  ////

        private void UnShareDialog(final List<MstShare> mShareList, final int mPos) {
            // The mShareList parameter is the book's local share rows and hides the fragment's
            // email list of the same name. The Unshare button resets the menu, then asks for
            // confirmation.
            View popupView = LayoutInflater.from(mContext).inflate(R.layout.dialog_unsharelist, null, true);
            RecyclerView mRecyclerShare = (RecyclerView) popupView.findViewById(R.id.unshare_recycler);
            mRecyclerShare.setHasFixedSize(true);
            mRecyclerShare.setLayoutManager(new LinearLayoutManager(GlobalApplication.getContext()));
            final UnShareBookListAdapter mShareAdapter = new UnShareBookListAdapter(mContext, mShareList);
            mRecyclerShare.setAdapter(mShareAdapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(popupView);
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getResources().getString(R.string.button_unshare),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showNormalMenu.run();
                            final String BookCode = mItems.get(mPos).getBookcode();
                            final List<MstShare> UnShareSelectedList = new ArrayList<MstShare>();
                            final List<MstShare> MstShareList = mShareAdapter.getUnshareList();
                            // Each selected row becomes an object with SHARE_ID and SHARE_TYPE in
                            // a JSON array, plus a copy tagged with the book code. With no row
                            // selected, the user is asked whether to remove every share; otherwise
                            // only the selected ones go, with the "false" flag.
                            JSONArray jsonArr = new JSONArray();
                            int mCount = MstShareList.size();
                            for (int i = 0; i < mCount; i++) {
                                MstShare mShare = MstShareList.get(i);
                                if (mShare.isSelected()) {
                                    JSONObject jObjectData = new JSONObject();
                                    try {
                                        jObjectData.put("SHARE_ID", mShare.getShareId());
                                        jObjectData.put("SHARE_TYPE", mShare.getShareType());
                                        jsonArr.put(jObjectData);
                                    } catch (JSONException e) {
                                    }
                                    MstShare NewShare = new MstShare();
                                    NewShare.setShareBookId(BookCode);
                                    NewShare.setShareId(mShare.getShareId());
                                    NewShare.setShareType(mShare.getShareType());
                                    UnShareSelectedList.add(NewShare);
                                }
                            }
                            final String UnShareList = jsonArr.toString();
                            if(jsonArr.length() == 0){
                                CustomDialog.ConfirmationDialog(mContext, mContext.getResources().getString(R.string.label_information),
                                        mContext.getResources().getString(R.string.msg_unshare_all), mContext.getResources().getString(R.string.button_yes), UnshareAll(BookCode, mShareList),
                                        mContext.getResources().getString(R.string.button_no), null);
                            }else{
                                CustomDialog.ConfirmationDialog(mContext, mContext.getResources().getString(R.string.label_information),
                                        mContext.getResources().getString(R.string.UNSHARE_ASK_OWNER), mContext.getResources().getString(R.string.button_yes), onUnshareProgress(BookCode, UnShareSelectedList, UnShareList, "false"),
                                        mContext.getResources().getString(R.string.button_no), null);
                            }
                        }
                    });
            builder.setNegativeButton(mContext.getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            builder.setCancelable(true);
                            showNormalMenu.run();
                        }
                    });
            builder.show();
        }

        /**
         * Builds the same JSON from every share row of the book and sends it with the "true" flag.
         * These rows are also what onUnshareSuccess deletes locally.
         */
        private Runnable UnshareAll(final String BookID, final List<MstShare> UnShareSelectedList) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    JSONArray jsonArr = new JSONArray();
                    int mCount = UnShareSelectedList.size();
                    for (int i = 0; i < mCount; i++) {
                        MstShare mShare = UnShareSelectedList.get(i);
                        JSONObject jObjectData = new JSONObject();
                        try {
                            jObjectData.put("SHARE_ID", mShare.getShareId());
                            jObjectData.put("SHARE_TYPE", mShare.getShareType());
                            jsonArr.put(jObjectData);
                        } catch (JSONException e) {
                        }
                    }
                    String UnShareList = jsonArr.toString();
                    onUnshareProgress(BookID, UnShareSelectedList, UnShareList, "true").run();
                }
            };
            return mRun;
        }

        /**
         * Sends the owner's unshare request, passing the JSON list and flag through unchanged. The
         * last argument is a new runnable for the same request.
         */
        private Runnable onUnshareProgress(final String BookID, final List<MstShare> UnShareSelectedList, final String UnShareList, final String UnShareAll) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    if (Utility.isNetworkConnected()){
                        BookActionTask.onUnShareBookOwner(mContext, BookID, UnShareList, UnShareAll, onUnshareSuccess(UnShareSelectedList),
                                onUnshareProgress(BookID, UnShareSelectedList, UnShareList, UnShareAll));
                    }else{
                        CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                    }
                }
            };
            return mRun;
        }

        /**
         * After success, deletes each listed share from the local database by id and type, then
         * shows a toast. The grid is not reloaded here.
         */
        private Runnable onUnshareSuccess(final List<MstShare> UnShareSelectedList) {
            Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    int mCount = UnShareSelectedList.size();
                    for (int i = 0; i < mCount; i++) {
                        MstShare mShare = UnShareSelectedList.get(i);
                        mDataBase.deleteSharebyShareId(mShare.getShareId(), mShare.getShareType());
                    }
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_unsharebook_success), Toast.LENGTH_LONG).show();
                }
            };
            return mRun;
        }
    }

    /**
     * Opens ReadBookActivity with the code, the "private" type and the name as extras, animated
     * from MainActivity.mFragmentLayout. System.gc() only requests a collection.
     */
    private Runnable mGotoReadBook(final String BookCode, final String bookName) {
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, ReadBookActivity.class);
                intent.putExtra("BOOKCODE", BookCode);
                intent.putExtra("BOOKTYPE", "private");
                intent.putExtra("BOOKNAME", bookName);
                ActivityTransitionLauncher.with(mContext).from(MainActivity.mFragmentLayout).launch(intent);
                System.gc();
            }
        };
        return mRun;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful pick from the contact picker. loadInBackground runs the query
        // on the calling thread. The first row's email address, Email.DATA1, goes through
        // AddEmailtoList, so the share dialog's widgets must still be set.
        super.onActivityResult(requestCode, resultCode, data);
        // check request code
        if (requestCode == LOAD_EMAIL_RESULTS && resultCode == Activity.RESULT_OK) {
            // get data
            Uri contactData = data.getData();
            // create cursor loader
            CursorLoader loader = new CursorLoader(mContext, contactData, null, null, null, null);
            // perform query on cursor
            Cursor c = loader.loadInBackground();
            // check move to first
            if (c.moveToFirst()) {
                // get email from cursor
                AddEmailtoList(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
            }
            c.close();
        }
    }

    private String SetEmailShareList() {
        StringBuilder strDest = new StringBuilder();
        List<ObjShare> ShareList = mShareAdapter.getShareList();

        int mCount = ShareList.size();
        for (int i = 0; i < mCount; i++) {
            strDest.append(ShareList.get(i).getEmail());
            strDest.append("; ");
        }
        return strDest.toString();
    }

    private void AddEmailtoList(String DestinationEmail) {
        // A valid address not yet listed is added, the list adapter is rebuilt and the field
        // cleared. An invalid or duplicate address goes back into the field with an error and the
        // cursor at its end. That setText re-runs the text watcher, which acts again only if the
        // restored text ends in a separator.
        if (Utility.EmailValidation(DestinationEmail)) {
            ObjShare mShare = new ObjShare();
            mShare.setEmail(DestinationEmail);
            mShare.setState("SHARE_SELECT");
            if (!Utility.CheckEmailExist(mShareList, DestinationEmail)) {
                mShareList.add(mShare);
                mShareAdapter = new ShareListAdapter(mContext, mShareList, "VIEW_BOOK");
                mRecyclerShare.setAdapter(mShareAdapter);
                EmailInput.setText("");
                EmailInput.setError(null);
                EmailInput.setSelection(0);

            } else {
                EmailInput.setText(DestinationEmail);
                EmailInput.setError(mContext.getResources().getString(R.string.msg_email_already));
                EmailInput.setSelection(DestinationEmail.length());
            }
        } else {
            EmailInput.setText(DestinationEmail);
            EmailInput.setError(mContext.getResources().getString(R.string.msg_email_invalid));
            EmailInput.setSelection(DestinationEmail.length());
        }
    }
}

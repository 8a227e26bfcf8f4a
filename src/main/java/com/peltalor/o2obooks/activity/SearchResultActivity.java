/*
 * Shows the pages that a bookmark or tag search found, grouped by book. onCreate reads the intent
 * extras, sets the toolbar title and starts SearchTask, then sizes the page tiles from the screen
 * width. SearchTask queries the database off the main thread and turns each matching page's image
 * file, or a placeholder, into a Base64 string. It fills mSearchMainList, which onPostExecute
 * hands to ViewMainAdapter. That adapter gives each book a row whose inner grid, ViewAdapter,
 * decodes each string into a tile; tapping a tile opens the reader at that page, and leaving
 * clears the lists.
 */
package com.peltalor.o2obooks.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstBookPublic;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.object.ObjSearch;
import com.peltalor.o2obooks.object.ObjSearchMain;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends AppCompatActivity  {
    private Toolbar mToolbar;
    private RelativeLayout mLoadingLayout;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerMain;
    private ObjUser mUserinfo = new ObjUser();
    private DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * One entry per book that has hits. It is written on the background thread by
     * SetDataSearchMainPrivate or SetDataSearchMainPublic and read on the main thread from
     * onPostExecute on. The adapters hold this same list object, so clearing it empties what they
     * show.
     */
    private List<ObjSearchMain> mSearchMainList = new ArrayList<ObjSearchMain>();
    private List<String> SearchList = new ArrayList<String>();
    private String BookType;
    private String mTitle;
    private SearchTask mSearchTask = null;
    /**
     * Tile size in pixels, set in onCreate after initialize has started the task. onPostExecute
     * runs on the main thread only after onCreate returns, so both values are set before any tile
     * is built or scaled.
     */
    private int mLayoutWidth;
    private int mLayoutHeight;
    /**
     * Grid column count per book row: 4 on tablets, 3 otherwise.
     */
    private int Coloumn;
    /**
     * Tile aspect ratio, assigned in initialize as 18:25. initialize must run before onCreate
     * computes mLayoutHeight; before that these are 0, and the division by WidthRatio would throw.
     */
    int WidthRatio;
    int HeightRatio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_seach_result);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        initialize();

        // Tablets use 80% of the screen width across 4 columns, phones 90% across 3. For example,
        // a 1080 px phone gives (0.90 * 1080) / 3 = 324 px per tile.
        boolean isTablet = Utility.isTabletDevice(this);
        if (isTablet) {
            Coloumn = 4;
            mLayoutWidth = (int) ((0.80 * Utility.getScreenWidth()) / Coloumn);
        } else {
            Coloumn = 3;
            mLayoutWidth = (int) ((0.90 * Utility.getScreenWidth()) / Coloumn);
        }
        // Height follows the 18:25 ratio with integer division. The 324 px phone tile gives 25 *
        // 324 / 18 = 450 px; a 1600 px tablet gives 320 px wide and 8000 / 18 = 444 px high.
        mLayoutHeight = HeightRatio * mLayoutWidth / WidthRatio;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // Maps the book type to the MainActivity fragment to reopen. Any other value adds no
        // FRAGMENT_STATE extra.
        switch (BookType) {
            case "private":
                intent.putExtra("FRAGMENT_STATE", "BOOK");
                break;
            case "public":
                intent.putExtra("FRAGMENT_STATE", "LIBRARY");
                break;
            case "share":
                intent.putExtra("FRAGMENT_STATE", "COLLABS");
                break;
        }
        ActivityTransitionLauncher.with(this).from(findViewById(R.id.search_recycler)).launch(intent);
        // Runs after the launch call, so the outgoing transition starts before the lists are
        // emptied and the grid redrawn.
        ClearMemoryUsed();
    }

    private void initialize() {
        mToolbar = (Toolbar) findViewById(R.id.search_toolbar);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.LayoutProgressBar);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mRecyclerMain = (RecyclerView) findViewById(R.id.searchmain_recycler);
        Intent intent = getIntent();
        // BOOKTYPE and BOOKCODE are read for every launch. BOOKCODE may be a real book id or
        // "ALL_BOOK", which searches every book of that type.
        BookType = intent.getStringExtra("BOOKTYPE");
        String BookCode = intent.getStringExtra("BOOKCODE");
        // The search only starts when SEARCH_KEY is present. Without it no task runs, mTitle stays
        // null and the result list is never given an adapter.
        if (intent.getStringExtra("SEARCH_KEY") != null) {
            String State = intent.getStringExtra("SEARCH_KEY");
            String Parameter1 = intent.getStringExtra("SEARCH_PARAMS_1");
            // The title must be set here, on the main thread, because setTitle below reads mTitle. The
            // background task assigns it again later, but the toolbar is not updated from that.
            GetToolbarTitle(State,Parameter1);
            // The task captures the values it needs at construction and does not read the intent
            // again.
            mSearchTask = new SearchTask(BookType, BookCode,State, Parameter1);
            mSearchTask.execute((Void) null);
        }

        WidthRatio = 18;
        HeightRatio = 25;

        // The title is applied here once. A later change to mTitle does not reach the toolbar
        // unless setTitle is called again.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Outer list with one row per book. Items is the list object passed in, not a copy, so later
     * changes to mSearchMainList show up here after a notify call.
     */
    public class ViewMainAdapter extends RecyclerView.Adapter<ViewMainAdapter.ViewHolder> {
        List<ObjSearchMain> Items;
        String BookType;
        String State;
        String Parameter;

        public ViewMainAdapter(List<ObjSearchMain> mItemData ,String mBookType,String mState,String mParameter) {
            Items = mItemData;
            BookType = mBookType;
            State = mState;
            Parameter = mParameter;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.searchmain_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ObjSearchMain SearchMain = Items.get(position);
            viewHolder.searchHeader.setText(SearchMain.getBookTitle());
            // Each bind builds a new inner adapter for that book's pages. It passes this adapter's
            // State and Parameter and the row's book title, which the reader intent needs later.
            ViewAdapter mAdapter = new ViewAdapter (SearchMain.getSerachBook(),State,Parameter,SearchMain.getBookTitle());
            viewHolder.mRecyclerPage.setAdapter(mAdapter);
        }

        @Override
        public int getItemCount() {
            return Items.size();
        }

        public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {
            List<ObjSearch> Items;
            String State;
            String Parameter;
            String BookTitle;

            public ViewAdapter(List<ObjSearch> mItemData ,String mState,String mParameter,String mBookTitle) {
                Items = mItemData;
                State = mState;
                Parameter = mParameter;
                BookTitle = mBookTitle;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_item, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder(v);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, int position) {
                final ObjSearch Search = Items.get(position);
                // Every bind decodes the Base64 string again and rebuilds the bitmap. Nothing is
                // cached between binds, so scrolling back re-decodes.
                byte[] mDecodeData = Base64.decode(Search.getPageHash(), Base64.DEFAULT);
                Bitmap pageBitmap = BitmapFactory.decodeByteArray(mDecodeData, 0,mDecodeData.length);
                // The decoded image is replaced by a copy scaled to the tile size with filtering.
                // This way full-size page images and the placeholder show at the same size.
                pageBitmap = Bitmap.createScaledBitmap(pageBitmap, mLayoutWidth, mLayoutHeight, true);
                viewHolder.pageImage.setImageBitmap(pageBitmap);
                // The caption is the page number from the database row, which is also sent as
                // BOOKINDEX when the tile is tapped.
                viewHolder.searchTitle.setText(Search.getPageNumber());
                viewHolder.searchLayOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String Index = Search.getPageNumber();
                        Intent intent = new Intent(SearchResultActivity.this, ReadBookActivity.class);
                        // BookType here resolves to the enclosing ViewMainAdapter's field, which
                        // SearchTask set from mBookType.
                        intent.putExtra("BOOKTYPE", BookType);
                        // The book id comes from the page row, not from the outer row. For one
                        // book these match because the book's query filters by that id.
                        intent.putExtra("BOOKCODE", Search.getBookID());
                        intent.putExtra("BOOKNAME", BookTitle);
                        intent.putExtra("READSTATE", State);
                        intent.putExtra("SEARCH_PARAMS_1", Parameter);
                        intent.putExtra("BOOKINDEX", Index);
                        // findViewById on the activity returns the first view with this id. The
                        // outer ViewHolder uses the same id for each row's page grid, so this is the first
                        // row's grid, not the tapped tile.
                        ActivityTransitionLauncher.with(SearchResultActivity.this).from(findViewById(R.id.search_recycler)).launch(intent);
                        ClearMemoryUsed();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return Items.size();
            }

            class ViewHolder extends RecyclerView.ViewHolder {
                public RelativeLayout searchLayOut;
                public ImageView pageImage;
                public TextView searchTitle;

                public ViewHolder(View itemView) {
                    super(itemView);
                    searchLayOut = (RelativeLayout) itemView.findViewById(R.id.search_layout);
                    pageImage = (ImageView) itemView.findViewById(R.id.search_image);
                    // Fixed width and height match the bitmap scaled in onBindViewHolder, so the
                    // image view never resizes between binds.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mLayoutWidth, mLayoutHeight);
                    pageImage.setLayoutParams(layoutParams);
                    searchTitle = (TextView) itemView.findViewById(R.id.searchTitle);
                    // The fade-in starts when a holder is created, not on each bind. Recycled
                    // tiles do not replay it.
                    Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.showimage_anim);
                    searchLayOut.startAnimation(showAnim);
                }
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout searchLayOut;
            public TextView searchHeader;
            public RecyclerView mRecyclerPage;

            public ViewHolder(View itemView) {
                super(itemView);
                searchLayOut = (RelativeLayout) itemView.findViewById(R.id.searchmain_layout);
                searchHeader = (TextView) itemView.findViewById(R.id.searchHeader);
                mRecyclerPage = (RecyclerView) itemView.findViewById(R.id.search_recycler);
                // The page grid uses Coloumn columns, fixed for the life of this activity since
                // onCreate sets it once.
                mRecyclerPage.setHasFixedSize(true);
                mRecyclerPage.setLayoutManager(new GridLayoutManager(SearchResultActivity.this, Coloumn));
            }
        }
    }

    /**
     * Runs the database search and file reads off the main thread. onPreExecute and onPostExecute
     * run on the main thread and handle the loading view and adapter.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        String mBookType;
        String mBookCode;
        String mState;
        String mParameter1;
        SearchTask(String BookType,String BookCode,String State,String Parameter1) {
            mBookType = BookType;
            mBookCode = BookCode;
            mState = State;
            mParameter1 = Parameter1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and shows the progress view until onPostExecute reverses it.
            onShowLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Book type becomes a flag: public is 1, private is 0, share is 2, and anything else
            // is -1.
            int Flag = 0;
            switch (mState) {
                case "SEARCH_BOOKMARK":
                    mTitle = getResources().getString(R.string.label_search_result)
                            + "  ( "
                            + getResources().getString(R.string.label_bookmark)
                            + " )";
                    break;
                case "SEARCH_TAGGING":
                    mTitle = getResources().getString(R.string.label_search_result)
                            + "  ( "
                            + getResources().getString(R.string.label_tag)
                            + " )";
                    break;
            }

            switch (mBookType) {
                case "public":
                    Flag = 1;
                    break;
                case "private":
                    Flag = 0;
                    break;
                case "share":
                    Flag = 2;
                    break;
                default:
                    Flag = -1;
                    break;
            }

            // Only flags 0 and 1 run a query. For any other flag mSearchMainList keeps its earlier
            // contents, which are empty on a fresh activity.
            switch (Flag) {
                case 0: {
                    SetDataSearchMainPrivate(mState,mBookCode,mParameter1);
                    break;
                }case 1: {
                    SetDataSearchMainPublic(mState,mBookCode,mParameter1);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Adapter, size flag and layout manager are set together on the main thread, after the
            // background work has finished writing mSearchMainList.
            ViewMainAdapter mAdapter = new ViewMainAdapter(mSearchMainList,mBookType,mState,mParameter1);
            mRecyclerMain.setAdapter(mAdapter);
            mRecyclerMain.setHasFixedSize(true);
            mRecyclerMain.setLayoutManager(new LinearLayoutManager(SearchResultActivity.this));
            onHideLoading();
        }
    }

    /**
     * Returns the private pages that match a bookmark or tag. A null book code, or a state other
     * than SEARCH_BOOKMARK or SEARCH_TAGGING, gives an empty list. "ALL_BOOK" runs the query
     * across books; any other code limits it to that book. mParameter1 is the bookmark or tag
     * value passed to the query.
     */
    public static  List<MstPagePrivate> getDataSearchPrivate(String mState,String mBookCode,String mParameter1){
        DatabaseHandler mDataBase = new DatabaseHandler();
        List<MstPagePrivate> ListPage = new ArrayList<MstPagePrivate>();
        if (mBookCode != null) {
            switch (mState) {
                case "SEARCH_BOOKMARK":
                    if (mBookCode.contentEquals("ALL_BOOK")) {
                        ListPage = mDataBase.getPagebyBookmark(mParameter1);
                    } else {
                        ListPage = mDataBase.getPagebyBookmarkAndBookid(mParameter1, mBookCode);
                    }
                    break;
                case "SEARCH_TAGGING":
                    if (mBookCode.contentEquals("ALL_BOOK")) {
                        ListPage = mDataBase.getPagebyTag(mParameter1);
                    } else {
                        ListPage = mDataBase.getPagebyTagAndBookid(mParameter1, mBookCode);
                    }
                    break;
            }
        }
        return ListPage;
    }

    private List<ObjSearch> SetDataSearchPrivate(String mState,String mBookCode, String mParameter1) {
        // Page images are read from the app directory under content/<user id>/books/<book code>/.
        // The file name is the page's getPagehash value. The user id comes from mUserinfo, which
        // this class only ever sets to a new ObjUser.
        String PathImagePage = ClassFile.GetAppDirectory() + "/content/" + mUserinfo.getUserId() + "/books/" + mBookCode + "/";
        List<ObjSearch> mSearchList = new ArrayList<ObjSearch>();
        List<MstPagePrivate> ListPage = getDataSearchPrivate(mState,mBookCode,mParameter1);
        // With no matching rows the loop is skipped and an empty list is returned.
        // SetDataSearchMainPrivate then drops the book in ALL_BOOK mode.
        int Count = ListPage.size();
        if (mSearchList.size() > 0) {
            mSearchList.clear();
        }
        if (Count > 0) {
            for (int i = 0; i < Count; i++) {
                ObjSearch mSearch = new ObjSearch();
                MstPagePrivate mPage = ListPage.get(i);
                // Title and description are set empty here. The book title shown comes from the
                // ObjSearchMain row instead.
                mSearch.setBookTitle("");
                mSearch.setBookID(mPage.getBookcode());
                mSearch.setPageNumber(mPage.getPagenumber());
                mSearch.setDescription("");
                File mPageFile = new File(PathImagePage, mPage.getPagehash());
                if (mPageFile.exists()) {
                    try {
                        byte[] mOriginalData = ClassImage.getDataFromFile(mPageFile);
                        // The file bytes pass through MD5.FileDecoding before being Base64-encoded
                        // for the adapter. On any exception the placeholder below is set instead.
                        mSearch.setPageHash(Base64.encodeToString(MD5.FileDecoding(mOriginalData), Base64.DEFAULT));
                    } catch (IOException e) {
                    } catch (Exception e) {
                    }
                }
                if (mSearch.getPageHash() == null) {
                    // When the page file is absent or unreadable, a watermarked placeholder is
                    // encoded the same way, so onBindViewHolder decodes both cases alike. PNG
                    // ignores the quality value of 100.
                    Bitmap mBitmapPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_empty);
                    ClassImage classImage = new ClassImage();
                    mBitmapPage = classImage.setPageWaterMark(mBitmapPage, getResources().getString(R.string.loading));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapPage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    mSearch.setPageHash(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                }
                // Index i always equals the current size, so this appends and keeps the query's
                // order.
                mSearchList.add(i, mSearch);
            }
        }
        return mSearchList;
    }

    /**
     * The list is cleared first so a second search does not keep books from the first. With
     * ALL_BOOK it runs one query per private book and adds a row only for books with hits. For
     * example, three books with 2, 0 and 5 hits give two rows.
     */
    private void SetDataSearchMainPrivate(String mState,String mBookCode,String mParameter1) {
        if (mSearchMainList.size() > 0) {
            mSearchMainList.clear();
        }
        // The bookmark and tag query runs per book id even in ALL_BOOK mode, because each id is
        // passed down in turn. This keeps every row's pages to the one book it names.
        if (mBookCode.contentEquals("ALL_BOOK")){
            List<MstBookPrivate> mDataBooks = mDataBase.getAllBook();
            int mCount = mDataBooks.size();
            for (int i = 0; i < mCount; i++) {
                String mBookID = mDataBooks.get(i).getBookcode();
                List<ObjSearch> searchresult = SetDataSearchPrivate(mState,mBookID,mParameter1);
                if (searchresult.size() > 0) {
                    ObjSearchMain mSearchMain = new ObjSearchMain();
                    mSearchMain.setBookID(mBookID);
                    mSearchMain.setBookTitle(mDataBooks.get(i).getBookname());
                    mSearchMain.setSearchBook(searchresult);
                    mSearchMainList.add(mSearchMain);
                }
            }
        } else {
            // A single-book search always adds exactly one row, even when it has no pages. get(0)
            // expects the book to have at least one row in the book table.
            ObjSearchMain mSearchMain = new ObjSearchMain();
            mSearchMain.setBookID(mBookCode);
            mSearchMain.setBookTitle(mDataBase.getAllBookByID(mBookCode).get(0).getBookname());
            mSearchMain.setSearchBook(SetDataSearchPrivate(mState,mBookCode,mParameter1));
            mSearchMainList.add(mSearchMain);
        }
    }

    /**
     * Public-library counterpart of getDataSearchPrivate, with the same rules for a null code, an
     * unknown state and "ALL_BOOK".
     */
    public static  List<MstPagePublic> getDataSearchPublic(String mState,String mBookCode,String mParameter1){
        DatabaseHandler mDataBase = new DatabaseHandler();
        List<MstPagePublic> ListPage = new ArrayList<MstPagePublic>();
        if (mBookCode != null) {
            switch (mState) {
                case "SEARCH_BOOKMARK":
                    if (mBookCode.contentEquals("ALL_BOOK")) {
                        ListPage = mDataBase.getPublicPagebyBookmark(mParameter1);
                    } else {
                        ListPage = mDataBase.getPagePublicbyBookmarkAndBookid(mParameter1, mBookCode);
                    }
                    break;
                case "SEARCH_TAGGING":
                    if (mBookCode.contentEquals("ALL_BOOK")) {
                        ListPage = mDataBase.getPagePublicbyTag(mParameter1);
                    } else {
                        ListPage = mDataBase.getPagePublicbyTagAndBookid(mParameter1, mBookCode);
                    }
                    break;
            }
        }
        return ListPage;
    }

    /**
     * Mirrors SetDataSearchPrivate but reads public page rows. It reads images from the same
     * content/<user id>/books/<book code>/ layout and uses the same watermarked placeholder when a
     * file is absent or fails to decode.
     */
    private List<ObjSearch> SetDataSearchPublic(String mState,String mBookCode, String mParameter1) {
        String PathImagePage = ClassFile.GetAppDirectory() + "/content/" + mUserinfo.getUserId() + "/books/" + mBookCode + "/";
        List<ObjSearch> mSearchList = new ArrayList<ObjSearch>();
        List<MstPagePublic> ListPage = getDataSearchPublic(mState,mBookCode,mParameter1);
        int Count = ListPage.size();
        if (mSearchList.size() > 0) {
            mSearchList.clear();
        }
        if (Count > 0) {
            for (int i = 0; i < Count; i++) {
                ObjSearch mSearch = new ObjSearch();
                MstPagePublic mPage = ListPage.get(i);
                mSearch.setBookTitle("");
                mSearch.setBookID(mPage.getBookcode());
                mSearch.setPageNumber(mPage.getPagenumber());
                mSearch.setDescription("");
                File mPageFile = new File(PathImagePage, mPage.getPagehash());
                if (mPageFile.exists()) {
                    try {
                        byte[] mOriginalData = ClassImage.getDataFromFile(mPageFile);
                        mSearch.setPageHash(Base64.encodeToString(MD5.FileDecoding(mOriginalData), Base64.DEFAULT));
                    } catch (IOException e) {
                    } catch (Exception e) {
                    }
                }
                if (mSearch.getPageHash() == null) {
                    Bitmap mBitmapPage = BitmapFactory.decodeResource(getResources(), R.drawable.page_empty);
                    ClassImage classImage = new ClassImage();
                    mBitmapPage = classImage.setPageWaterMark(mBitmapPage, getResources().getString(R.string.loading));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapPage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    mSearch.setPageHash(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                }
                // As in the private version, index i equals the list size, so pages keep their
                // query order.
                mSearchList.add(i, mSearch);
            }
        }
        return mSearchList;
    }

    /**
     * Mirrors SetDataSearchMainPrivate using the library book table. ALL_BOOK keeps only books
     * with hits; a single book always yields one row and expects getLibraryByID to return at least
     * one entry.
     */
    private void SetDataSearchMainPublic(String mState,String mBookCode,String mParameter1) {
        if (mSearchMainList.size() > 0) {
            mSearchMainList.clear();
        }
        if (mBookCode.contentEquals("ALL_BOOK")){
            List<MstBookPublic> mDataBooks = mDataBase.getAllLibraryBook();
            int mCount = mDataBooks.size();
            for (int i = 0; i < mCount; i++) {
                String mBookID = mDataBooks.get(i).getBookcode();
                List<ObjSearch> searchresult = SetDataSearchPublic(mState,mBookID,mParameter1);
                if (searchresult.size() > 0) {
                    ObjSearchMain mSearchMain = new ObjSearchMain();
                    mSearchMain.setBookID(mBookID);
                    mSearchMain.setBookTitle(mDataBooks.get(i).getBookname());
                    mSearchMain.setSearchBook(searchresult);
                    mSearchMainList.add(mSearchMain);
                }
            }
        } else {
            ObjSearchMain mSearchMain = new ObjSearchMain();
            mSearchMain.setBookID(mBookCode);
            mSearchMain.setBookTitle(mDataBase.getLibraryByID(mBookCode).get(0).getBookname());
            mSearchMain.setSearchBook(SetDataSearchPublic(mState,mBookCode,mParameter1));
            mSearchMainList.add(mSearchMain);
        }
    }

    /**
     * Called just after launching another activity from back or a tile tap. Emptying the shared
     * lists drops the Base64 page strings they hold.
     */
    private void ClearMemoryUsed() {
        if (mSearchMainList.size() > 0) {
            mSearchMainList.clear();
        }

        if (SearchList.size() > 0) {
            SearchList.clear();
        }
        // The grid shows these lists, so it is told they are empty.
        if (mRecyclerMain.getAdapter() != null) {
            // Both adapters share mSearchMainList, so the refresh redraws the outer list with zero
            // rows.
            mRecyclerMain.getAdapter().notifyDataSetChanged();
        }

        // Only asks the runtime to collect garbage; the call may do nothing.
        System.gc();
    }

    /**
     * Shows the progress overlay and hides the list. onHideLoading does the exact inverse.
     */
    private void onShowLoading(){
        mLoadingLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerMain.setVisibility(View.GONE);
    }

    private void onHideLoading(){
        mLoadingLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mRecyclerMain.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the toolbar title from the search state. Any other state leaves mTitle unchanged,
     * which is null if nothing set it before. doInBackground repeats the same two cases.
     */
    private void GetToolbarTitle(String mState,String mParameter1){
        switch (mState) {
            case "SEARCH_BOOKMARK":
                mTitle = getResources().getString(R.string.label_search_result)
                        + "  ( "
                        + getResources().getString(R.string.label_bookmark)
                        + " )";
                break;
            case "SEARCH_TAGGING":
                mTitle = getResources().getString(R.string.label_search_result)
                        + "  ( "
                        + getResources().getString(R.string.label_tag)
                        + " )";
                break;
        }
    }

}

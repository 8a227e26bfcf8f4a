/*
 * Maps the app's Mst record classes to rows of a SQLite database and back. Each table is described
 * once, as a String[] holding its name and its columns. onCreate builds the schema from those
 * arrays, and the generic select, values, insert, update, set and delete helpers address columns
 * by their position in them. So a record's row(...) array and its constructor call must keep the
 * same column order. Each public method pairs a where clause with its arguments and turns the
 * result into a list, which is empty when nothing matches. Updates only change rows that already
 * exist; nothing here inserts when an update matches no row.
 */
package com.peltalor.o2obooks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltalor.o2obooks.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The local SQLite store, one table per Mst class, every column TEXT. Instances are cheap handles:
 * all of them share one process-wide helper and connection, which each method fetches itself, so
 * open() is optional and close() leaves the shared connection open for the other handles.
 */
public class DatabaseHandler {

    private static final String DB_NAME = "o2obooks.db";
    /**
     * Raising this number makes Helper.onUpgrade run on the next open, which drops and rebuilds
     * every table.
     */
    private static final int DB_VERSION = 1;

    // Each table is its name followed by its columns, in the order of the Mst constructor.
    private static final String[] USER = {"mst_user", "user_id", "user_auth", "user_state", "user_sosmed", "user_expdate", "user_name", "user_email", "user_address", "birth_date", "gender", "country", "city", "register_date", "book_country_id"};
    /**
     * The tables have no keys or constraints. Adding a record whose id already exists stores a
     * second row, and the get methods then return both.
     */
    private static final String[] HASH = {"mst_hash", "hash_id", "hash_content"};
    private static final String[] HASH_BOOK = {"mst_hash_book", "hash_book_id", "hash_book_content"};
    private static final String[] BOOK = {"mst_book_private", "bookcode", "bookname", "bookcover", "bookstate", "bookexpired", "bookindex", "sharecount", "bookadd"};
    private static final String[] LIBRARY = {"mst_book_public", "bookcode", "bookname", "bookcover_hash", "expirystate", "booklastpage", "bookpublish_year", "bookauthor", "bookkeyword", "bookcategory1", "bookcategory2", "bookadd", "description", "page", "download_state", "archive_state"};
    private static final String[] SHARE_BOOK = {"mst_book_share", "bookcode", "bookname", "bookcover", "bookstate", "bookowner", "bookindex", "bookadd"};
    private static final String[] PAGE = {"mst_page_private", "pagenumber", "pagehash", "bookmark", "bookcode", "pagetag", "pagegroup", "sharestate", "attachstate", "owner", "sharedate"};
    private static final String[] PUBLIC_PAGE = {"mst_page_public", "pagenumber", "pagehash", "bookmark", "bookcode", "pagetag", "pagegroup", "sharestate", "attachstate", "owner", "sharedate"};
    private static final String[] SHARE_PAGE = {"mst_page_share", "pagenumber", "pagehash", "bookmark", "bookcode", "pagetag", "pagegroup", "sharestate", "attachstate", "owner", "sharedate", "share_id"};
    private static final String[] SHARE = {"mst_share_book", "share_id", "book_id", "share_dest", "share_date", "share_type"};
    private static final String[] SHARE_HISTORY = {"mst_share_page", "share_id", "book_id", "page_number", "share_dest", "share_date", "share_type"};
    private static final String[] ATTACH = {"mst_attach", "attach_id", "book_id", "page_no", "attach_order", "attach_image"};
    private static final String[] COUNTRY = {"mst_country", "country_id", "country_code", "country_name"};
    private static final String[] HELP = {"mst_help", "help_id", "help_image", "help_text"};
    private static final String[] TAG = {"mst_tag", "tag_id", "tag_image", "tag_desc"};
    private static final String[] STORAGE = {"mst_storage", "space_id", "max_storage", "space_used", "over_limit", "last_sync", "percentage"};
    private static final String[] SETTING = {"mst_setting", "setting_key", "setting_value"};
    /**
     * onCreate and onUpgrade loop over this array, so a table missing from it is never created or
     * dropped.
     */
    private static final String[][] TABLES = {USER, HASH, HASH_BOOK, BOOK, LIBRARY, SHARE_BOOK, PAGE, PUBLIC_PAGE, SHARE_PAGE, SHARE, SHARE_HISTORY, ATTACH, COUNTRY, HELP, TAG, STORAGE, SETTING};

    /**
     * Every column is TEXT, so ordering by the raw value would put "10" before "2". Casting sorts
     * page numbers numerically: 2 comes before 10.
     */
    private static final String PAGE_ORDER = "CAST(pagenumber AS INTEGER)";
    /**
     * Its arguments are always passed as the page number first, then the book code.
     */
    private static final String BOOK_PAGE = "pagenumber=? AND bookcode=?";

    /**
     * The context mHelper was built with. db() compares against it to know when the helper must be
     * replaced.
     */
    private static Helper mHelper;
    private static Context mHelperContext;

    public DatabaseHandler() {
    }

    /**
     * Only forces the database to be created or opened now; every method would open it on first
     * use anyway.
     */
    public void open() {
        db();
    }

    // The connection is shared by every handle, so closing one handle leaves it open.
    public void close() {
    }

    // A new application context (a new test run in the same process) gets a new helper.
    private static synchronized SQLiteDatabase db() {
        Context context = GlobalApplication.getContext();
        if (mHelper == null || mHelperContext != context) {
            // The old helper is closed before it is replaced, so its connection is not left open.
            if (mHelper != null) mHelper.close();
            mHelper = new Helper(context);
            mHelperContext = context;
        }
        // The first call creates the file and runs Helper.onCreate. After that SQLiteOpenHelper
        // returns its cached open connection.
        return mHelper.getWritableDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Passing null uses SQLite's default cursor factory.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (");
                for (int i = 1; i < table.length; i++) {
                    // For SETTING this builds "CREATE TABLE mst_setting (setting_key TEXT,
                    // setting_value TEXT)"; the comma goes before every column except the first.
                    sql.append(i > 1 ? ", " : "").append(table[i]).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading keeps no local data: every table is dropped and created empty.
            for (String[] table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table[0]);
            }
            onCreate(db);
        }
    }

    /**
     * Passing null columns makes the query return every column in creation order. That is why
     * column i of the cursor lines up with table[i + 1]. The order argument is a raw ORDER BY
     * clause; null leaves the row order up to SQLite.
     */
    private static List<String[]> select(String[] table, String where, String order, String... args) {
        List<String[]> rows = new ArrayList<String[]>();
        Cursor cursor = db().query(table[0], null, where, args, null, null, order);
        try {
            while (cursor.moveToNext()) {
                // One slot per column; the name in table[0] is not counted. USER rows get 14
                // slots.
                String[] row = new String[table.length - 1];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
        return rows;
    }

    /**
     * values[i] goes into column table[i + 1]. For example, values(SETTING, "k", "v") gives
     * setting_key=k and setting_value=v. Passing fewer values fills only the leading columns.
     * Passing more values than there are columns throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String[] table, String... values) {
        ContentValues content = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            content.put(table[i + 1], values[i]);
        }
        return content;
    }

    private static void insert(String[] table, String... values) {
        // The row id returned by SQLiteDatabase.insert is not used.
        db().insert(table[0], null, values(table, values));
    }

    // Writes the given values over the first columns of the table's rows that match.
    private static void update(String[] table, String[] values, String where, String... args) {
        // Every row that matches is rewritten, not just the first. A null where clause rewrites
        // every row in the table.
        db().update(table[0], values(table, values), where, args);
    }

    /**
     * Unlike update, this changes one named column and leaves the others in the matching rows as
     * they are.
     */
    private static void set(String[] table, String column, String value, String where, String... args) {
        ContentValues content = new ContentValues();
        content.put(column, value);
        db().update(table[0], content, where, args);
    }

    private static void delete(String[] table, String where, String... args) {
        db().delete(table[0], where, args);
    }

    // ---- user ----

    private static String[] row(MstUser u) {
        // The order must match the USER columns: index 0 is user_id and index 13 is
        // book_country_id.
        return new String[]{u.getUserId(), u.getUserAuth(), u.getUserState(), u.getUserSosmed(), u.getUserExpdate(), u.getUserName(), u.getUserEmail(), u.getUserAddress(), u.getBirthDate(), u.getGender(), u.getCountry(), u.getCity(), u.getRegisterDate(), u.getBookCountryId()};
    }

    public List<MstUser> getAllUser() {
        List<MstUser> list = new ArrayList<MstUser>();
        for (String[] r : select(USER, null, null)) {
            // r[i] holds the i-th USER column, passed straight into the MstUser constructor.
            list.add(new MstUser(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13]));
        }
        return list;
    }

    public void addUser(MstUser user) {
        // Nothing checks for an existing user row, so calling this twice stores two rows.
        insert(USER, row(user));
    }

    public void UpdateUser(MstUser user) {
        // The row is found by its own id, and user_id is rewritten with the same value. If no row
        // has that id, nothing is stored.
        update(USER, row(user), "user_id=?", user.getUserId());
    }

    /**
     * Only user_sosmed changes; the rest of the user row is untouched.
     */
    public void UpdateSosmed(String userId, String sosmed) {
        set(USER, "user_sosmed", sosmed, "user_id=?", userId);
    }

    // ---- hashes ----

    public List<MstHash> getHash(String hashId) {
        // Usually holds one entry. It is empty when the id is unknown, or longer if the same id
        // was added more than once.
        List<MstHash> list = new ArrayList<MstHash>();
        for (String[] r : select(HASH, "hash_id=?", null, hashId)) {
            list.add(new MstHash(r[0], r[1]));
        }
        return list;
    }

    public void addHash(MstHash hash) {
        insert(HASH, hash.gethashid(), hash.gethashcontent());
    }

    public void UpdateHash(MstHash hash) {
        // Keyed by the record's own hash_id, so only hash_content can actually change.
        update(HASH, new String[]{hash.gethashid(), hash.gethashcontent()}, "hash_id=?", hash.gethashid());
    }

    // Sets the hash of one private page.
    public void UpdateHash(String pageNumber, String bookCode, String pageHash) {
        set(PAGE, "pagehash", pageHash, BOOK_PAGE, pageNumber, bookCode);
    }

    /**
     * In this table the id is a book code, as the DeleteBookPage methods show by deleting with
     * one.
     */
    public List<MstHashBook> getHashBook(String bookId) {
        List<MstHashBook> list = new ArrayList<MstHashBook>();
        for (String[] r : select(HASH_BOOK, "hash_book_id=?", null, bookId)) {
            list.add(new MstHashBook(r[0], r[1]));
        }
        return list;
    }

    public void addHashBook(MstHashBook hash) {
        insert(HASH_BOOK, hash.gethashbookid(), hash.gethashbookcontent());
    }

    public void UpdateHashBook(MstHashBook hash) {
        update(HASH_BOOK, new String[]{hash.gethashbookid(), hash.gethashbookcontent()}, "hash_book_id=?", hash.gethashbookid());
    }

    // ---- private books ----

    private static String[] row(MstBookPrivate b) {
        // Same order as the BOOK columns, bookcode first and bookadd last.
        return new String[]{b.getBookcode(), b.getBookname(), b.getBookcover(), b.getBookstate(), b.getBookexpired(), b.getBookindex(), b.getSharecount(), b.getBookAdd()};
    }

    private static List<MstBookPrivate> books(List<String[]> rows) {
        List<MstBookPrivate> list = new ArrayList<MstBookPrivate>();
        for (String[] r : rows) {
            list.add(new MstBookPrivate(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
        }
        return list;
    }

    public List<MstBookPrivate> getAllBook() {
        return books(select(BOOK, null, null));
    }

    public List<MstBookPrivate> getAllBookByID(String bookCode) {
        return books(select(BOOK, "bookcode=?", null, bookCode));
    }

    public List<MstBookPrivate> getAllArchivedBook() {
        // Returns private books whose bookstate is exactly "D".
        return books(select(BOOK, "bookstate=?", null, "D"));
    }

    public List<MstBookPrivate> getAllNonArchivedBook() {
        // A row with a NULL bookstate appears in neither this list nor the one above, because in
        // SQL NULL<>'D' is not true.
        return books(select(BOOK, "bookstate<>?", null, "D"));
    }

    // Books the owner has shared with someone.
    public List<MstBookPrivate> getAllSharedBook() {
        // The count is compared as text, so only "0" and the empty string are left out. A NULL
        // sharecount is also left out, since NOT IN gives no true result for NULL.
        return books(select(BOOK, "sharecount NOT IN (?, ?)", null, "0", ""));
    }

    public void addBook(MstBookPrivate book) {
        insert(BOOK, row(book));
    }

    public void UpdateBook(MstBookPrivate book) {
        // Keyed by bookcode, so every column except the code itself can be rewritten.
        update(BOOK, row(book), "bookcode=?", book.getBookcode());
    }

    public void UpdatePrivateBookIndex(String bookCode, String index) {
        set(BOOK, "bookindex", index, "bookcode=?", bookCode);
    }

    public void DeleteBook(String bookCode) {
        // Only the book row is removed. Its pages stay until DeleteBookPage is called.
        delete(BOOK, "bookcode=?", bookCode);
    }

    // ---- private pages ----

    private static String[] row(MstPagePrivate p) {
        // Same order as the PAGE columns, the page number first and sharedate last.
        return new String[]{p.getPagenumber(), p.getPagehash(), p.getBookmark(), p.getBookcode(), p.getPagetag(), p.getPagegroup(), p.getSharestate(), p.getAttachstate(), p.getOwner(), p.getSharedate()};
    }

    private static List<MstPagePrivate> pages(String where, String... args) {
        List<MstPagePrivate> list = new ArrayList<MstPagePrivate>();
        // Every private-page query returns pages in numeric page order.
        for (String[] r : select(PAGE, where, PAGE_ORDER, args)) {
            list.add(new MstPagePrivate(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]));
        }
        return list;
    }

    public List<MstPagePrivate> getPagebyBookCode(String bookCode) {
        return pages("bookcode=?", bookCode);
    }

    public List<MstPagePrivate> getPagebyBookCodeAndPage(String pageNumber, String bookCode) {
        // Note the argument order: page number first, then book code, to match BOOK_PAGE.
        return pages(BOOK_PAGE, pageNumber, bookCode);
    }

    public List<MstPagePrivate> getPagebyBookmark(String bookmark) {
        // Searches across all private books, not only one.
        return pages("bookmark=?", bookmark);
    }

    public List<MstPagePrivate> getPagebyBookmarkAndBookid(String bookmark, String bookCode) {
        return pages("bookmark=? AND bookcode=?", bookmark, bookCode);
    }

    public List<MstPagePrivate> getPagebyTag(String tag) {
        // Matches the whole pagetag value exactly, not a part of it.
        return pages("pagetag=?", tag);
    }

    public List<MstPagePrivate> getPagebyTagAndBookid(String tag, String bookCode) {
        return pages("pagetag=? AND bookcode=?", tag, bookCode);
    }

    public void addPage(MstPagePrivate page) {
        // Page numbers are not checked for uniqueness within a book; a repeated add stores a
        // second row.
        insert(PAGE, row(page));
    }

    public void UpdatePage(MstPagePrivate page) {
        // The row is found by its page number and book code, so those two columns cannot be
        // changed through this method.
        update(PAGE, row(page), BOOK_PAGE, page.getPagenumber(), page.getBookcode());
    }

    public void UpdateBookmarkPage(String bookmark, String pageNumber, String bookCode) {
        set(PAGE, "bookmark", bookmark, BOOK_PAGE, pageNumber, bookCode);
    }

    public void UpdateAttachPage(String pageNumber, String bookCode, String attachState) {
        set(PAGE, "attachstate", attachState, BOOK_PAGE, pageNumber, bookCode);
    }

    public void DeletePageByBookAndPage(String pageNumber, String bookCode) {
        // Removes only the matching page; the book's page-list hash in HASH_BOOK is kept.
        delete(PAGE, BOOK_PAGE, pageNumber, bookCode);
    }

    /** Also drops the book's page-list hash, so the next page sync fetches the list again. */
    public void DeleteBookPage(String bookCode) {
        delete(PAGE, "bookcode=?", bookCode);
        delete(HASH_BOOK, "hash_book_id=?", bookCode);
    }

    // ---- public books ----

    private static String[] row(MstBookPublic b) {
        // Same order as the LIBRARY columns, bookcode first and archive_state last.
        return new String[]{b.getBookcode(), b.getBookname(), b.getBookcoverHash(), b.getExpirystate(), b.getBooklastpage(), b.getBookpublishYear(), b.getBookauthor(), b.getBookkeyword(), b.getBookcategory1(), b.getBookcategory2(), b.getBookAdd(), b.getDescription(), b.getPage(), b.getDownloadState(), b.getArchiveState()};
    }

    private static List<MstBookPublic> libraryBooks(List<String[]> rows) {
        List<MstBookPublic> list = new ArrayList<MstBookPublic>();
        for (String[] r : rows) {
            list.add(new MstBookPublic(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14]));
        }
        return list;
    }

    public List<MstBookPublic> getAllLibraryBook() {
        return libraryBooks(select(LIBRARY, null, null));
    }

    public List<MstBookPublic> getLibraryByID(String bookCode) {
        // Returns an empty list when the book has not been stored locally.
        return libraryBooks(select(LIBRARY, "bookcode=?", null, bookCode));
    }

    public void addLibraryBook(MstBookPublic book) {
        insert(LIBRARY, row(book));
    }

    public void UpdateLibrary(MstBookPublic book) {
        // Keyed by bookcode; every other column is overwritten with the record's values.
        update(LIBRARY, row(book), "bookcode=?", book.getBookcode());
    }

    // A public book keeps its reading position in booklastpage.
    public void UpdatePublicBookIndex(String bookCode, String index) {
        set(LIBRARY, "booklastpage", index, "bookcode=?", bookCode);
    }

    public void deleteLibraryBook(String bookCode) {
        // The book's public pages and its HASH_BOOK entry remain until DeletePublicBookPage is
        // called.
        delete(LIBRARY, "bookcode=?", bookCode);
    }

    // ---- public pages ----

    private static String[] row(MstPagePublic p) {
        // Same column layout as the private pages, written to mst_page_public.
        return new String[]{p.getPagenumber(), p.getPagehash(), p.getBookmark(), p.getBookcode(), p.getPagetag(), p.getPagegroup(), p.getSharestate(), p.getAttachstate(), p.getOwner(), p.getSharedate()};
    }

    private static List<MstPagePublic> publicPages(String where, String... args) {
        List<MstPagePublic> list = new ArrayList<MstPagePublic>();
        // Sorted numerically by page, like the private pages.
        for (String[] r : select(PUBLIC_PAGE, where, PAGE_ORDER, args)) {
            list.add(new MstPagePublic(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]));
        }
        return list;
    }

    public List<MstPagePublic> getPublicPagebyBookCode(String bookCode) {
        return publicPages("bookcode=?", bookCode);
    }

    public List<MstPagePublic> getPublicPagebyBookCodeAndPage(String pageNumber, String bookCode) {
        // Page number first, then book code, matching BOOK_PAGE.
        return publicPages(BOOK_PAGE, pageNumber, bookCode);
    }

    public List<MstPagePublic> getPublicPagebyBookmark(String bookmark) {
        return publicPages("bookmark=?", bookmark);
    }

    public List<MstPagePublic> getPagePublicbyBookmarkAndBookid(String bookmark, String bookCode) {
        return publicPages("bookmark=? AND bookcode=?", bookmark, bookCode);
    }

    public List<MstPagePublic> getPagePublicbyTag(String tag) {
        return publicPages("pagetag=?", tag);
    }

    public List<MstPagePublic> getPagePublicbyTagAndBookid(String tag, String bookCode) {
        return publicPages("pagetag=? AND bookcode=?", tag, bookCode);
    }

    public void addPublicPage(MstPagePublic page) {
        // As with private pages, nothing prevents a duplicate page row.
        insert(PUBLIC_PAGE, row(page));
    }

    public void UpdatePublicPage(MstPagePublic page) {
        // Matched on page number and book code, which therefore stay unchanged.
        update(PUBLIC_PAGE, row(page), BOOK_PAGE, page.getPagenumber(), page.getBookcode());
    }

    public void UpdatePublicBookmarkPage(String bookmark, String pageNumber, String bookCode) {
        set(PUBLIC_PAGE, "bookmark", bookmark, BOOK_PAGE, pageNumber, bookCode);
    }

    public void UpdateAttachPagePublic(String pageNumber, String bookCode, String attachState) {
        set(PUBLIC_PAGE, "attachstate", attachState, BOOK_PAGE, pageNumber, bookCode);
    }

    public void DeletePublicPageByBookAndPage(String pageNumber, String bookCode) {
        // The HASH_BOOK entry is kept; only the whole-book delete below removes it.
        delete(PUBLIC_PAGE, BOOK_PAGE, pageNumber, bookCode);
    }

    /** Also drops the book's page-list hash, as DeleteBookPage does. */
    public void DeletePublicBookPage(String bookCode) {
        delete(PUBLIC_PAGE, "bookcode=?", bookCode);
        delete(HASH_BOOK, "hash_book_id=?", bookCode);
    }

    // ---- books shared with me ----

    private static String[] row(MstBookShare b) {
        // Seven columns: a shared book stores bookowner where a private book has bookexpired and
        // sharecount.
        return new String[]{b.getBookcode(), b.getBookname(), b.getBookcover(), b.getBookstate(), b.getBookowner(), b.getBookindex(), b.getBookAdd()};
    }

    private static List<MstBookShare> shareBooks(List<String[]> rows) {
        List<MstBookShare> list = new ArrayList<MstBookShare>();
        for (String[] r : rows) {
            list.add(new MstBookShare(r[0], r[1], r[2], r[3], r[4], r[5], r[6]));
        }
        return list;
    }

    public List<MstBookShare> getAllShareBook() {
        return shareBooks(select(SHARE_BOOK, null, null));
    }

    public List<MstBookShare> getAllShareBookByID(String bookCode) {
        return shareBooks(select(SHARE_BOOK, "bookcode=?", null, bookCode));
    }

    public void addShareBook(MstBookShare book) {
        insert(SHARE_BOOK, row(book));
    }

    public void UpdateShareBook(MstBookShare book) {
        // Keyed by bookcode; rewrites the whole row.
        update(SHARE_BOOK, row(book), "bookcode=?", book.getBookcode());
    }

    public void UpdateShareBookIndex(String bookCode, String index) {
        set(SHARE_BOOK, "bookindex", index, "bookcode=?", bookCode);
    }

    public void DeleteShareBook(String bookCode) {
        // Leaves the book's pages in mst_page_share; DeleteShareBookPage removes them.
        delete(SHARE_BOOK, "bookcode=?", bookCode);
    }

    // ---- pages of books shared with me ----

    private static List<MstPageShare> sharePages(String where, String... args) {
        List<MstPageShare> list = new ArrayList<MstPageShare>();
        // These rows have 11 columns, the last one being share_id, so r[10] is the share id.
        for (String[] r : select(SHARE_PAGE, where, PAGE_ORDER, args)) {
            list.add(new MstPageShare(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10]));
        }
        return list;
    }

    public List<MstPageShare> getSharePagebyBookCode(String bookCode) {
        return sharePages("bookcode=?", bookCode);
    }

    public List<MstPageShare> getSharePagebyBookCodeAndPage(String pageNumber, String bookCode) {
        return sharePages(BOOK_PAGE, pageNumber, bookCode);
    }

    public void addSharePage(MstPageShare p) {
        // Overloads addSharePage(MstSharePage) below; which one runs depends on the record type
        // passed in. The share_id is written last, matching the column order.
        insert(SHARE_PAGE, p.getPagenumber(), p.getPagehash(), p.getBookmark(), p.getBookcode(), p.getPagetag(), p.getPagegroup(), p.getSharestate(), p.getAttachstate(), p.getOwner(), p.getSharedate(), p.getShareID());
    }

    public void UpdateShareBookmarkPage(String bookmark, String pageNumber, String bookCode) {
        set(SHARE_PAGE, "bookmark", bookmark, BOOK_PAGE, pageNumber, bookCode);
    }

    public void UpdateAttachPageShare(String pageNumber, String bookCode, String attachState) {
        set(SHARE_PAGE, "attachstate", attachState, BOOK_PAGE, pageNumber, bookCode);
    }

    public void DeleteSharePageByBookAndPage(String pageNumber, String bookCode) {
        // Deletes only the matching page of the shared book.
        delete(SHARE_PAGE, BOOK_PAGE, pageNumber, bookCode);
    }

    public void DeleteShareBookPage(String bookCode) {
        // Unlike the private and public versions, this leaves HASH_BOOK untouched.
        delete(SHARE_PAGE, "bookcode=?", bookCode);
    }

    // ---- share history of my books ----

    private static List<MstShare> shares(String where, String... args) {
        List<MstShare> list = new ArrayList<MstShare>();
        // No ORDER BY is given, so the order of the share records is whatever SQLite returns.
        for (String[] r : select(SHARE, where, null, args)) {
            list.add(new MstShare(r[0], r[1], r[2], r[3], r[4]));
        }
        return list;
    }

    public List<MstShare> getSharebyBookID(String bookCode) {
        return shares("book_id=?", bookCode);
    }

    public List<MstShare> getSharebyBookIDandType(String bookCode, String type) {
        // The type is compared as plain text, with no fixed list of allowed values.
        return shares("book_id=? AND share_type=?", bookCode, type);
    }

    public void addShare(MstShare s) {
        insert(SHARE, s.getShareId(), s.getShareBookId(), s.getShareDest(), s.getShareDate(), s.getShareType());
    }

    public void deleteSharebyBookIdandType(String bookCode, String type) {
        // Removes every share of that book with that type, however many there are.
        delete(SHARE, "book_id=? AND share_type=?", bookCode, type);
    }

    public void deleteSharebyShareId(String shareId, String shareType) {
        // Needs both the id and the type to match; a share id stored under another type is kept.
        delete(SHARE, "share_id=? AND share_type=?", shareId, shareType);
    }

    // ---- share history of my pages ----

    private static List<MstSharePage> pageShares(String where, String... args) {
        List<MstSharePage> list = new ArrayList<MstSharePage>();
        // MstSharePage has six fields, one more than MstShare, because it adds page_number.
        for (String[] r : select(SHARE_HISTORY, where, null, args)) {
            list.add(new MstSharePage(r[0], r[1], r[2], r[3], r[4], r[5]));
        }
        return list;
    }

    public List<MstSharePage> getSharePagebyBookIDAndPage(String bookCode, String pageNumber) {
        return pageShares("book_id=? AND page_number=?", bookCode, pageNumber);
    }

    public List<MstSharePage> getSharePagebyBookIDPageAndType(String bookCode, String pageNumber, String type) {
        // All three conditions must match: book, page and type.
        return pageShares("book_id=? AND page_number=? AND share_type=?", bookCode, pageNumber, type);
    }

    public void addSharePage(MstSharePage s) {
        // Stored in mst_share_page; the array is called SHARE_HISTORY even though the table name
        // differs.
        insert(SHARE_HISTORY, s.getShareId(), s.getShareBookId(), s.getSharePageNumber(), s.getShareDest(), s.getShareDate(), s.getShareType());
    }

    public void deleteSharePagebyBookIDPageAndType(String bookCode, String pageNumber, String type) {
        delete(SHARE_HISTORY, "book_id=? AND page_number=? AND share_type=?", bookCode, pageNumber, type);
    }

    public void deleteSharePagebyShareId(String shareId, String shareType) {
        // As with book shares, both the share id and the type must match.
        delete(SHARE_HISTORY, "share_id=? AND share_type=?", shareId, shareType);
    }

    // ---- attachments ----

    private static String[] row(MstAttach a) {
        return new String[]{a.getAttachID(), a.getBookID(), a.getPageNo(), a.getOrder(), a.getAttachImage()};
    }

    private static List<MstAttach> attachments(String where, String... args) {
        List<MstAttach> list = new ArrayList<MstAttach>();
        // Sorted by the numeric attach_order, with insertion order (rowid) breaking ties. For
        // example, orders "2", "10" and "2" come back as the first 2, the second 2, then 10.
        for (String[] r : select(ATTACH, where, "CAST(attach_order AS INTEGER), rowid", args)) {
            list.add(new MstAttach(r[0], r[1], r[2], r[3], r[4]));
        }
        return list;
    }

    public List<MstAttach> GetAttachByID(String attachId) {
        // Normally one attachment, though nothing stops duplicate attach_ids.
        return attachments("attach_id=?", attachId);
    }

    public List<MstAttach> GetAttachByBookIDAndPageNumber(String bookCode, String pageNumber) {
        // Book code first, then page number; this is the reverse of the page methods' argument
        // order.
        return attachments("book_id=? AND page_no=?", bookCode, pageNumber);
    }

    public void AddAttach(MstAttach attach) {
        insert(ATTACH, row(attach));
    }

    public void UpdateAttach(MstAttach attach) {
        // Matched on attach_id; book, page, order and image are all overwritten.
        update(ATTACH, row(attach), "attach_id=?", attach.getAttachID());
    }

    // Removes every attachment of the page.
    public void DeleteAttach(String pageNumber, String bookCode) {
        // Note the argument order here: page number first, then book code.
        delete(ATTACH, "page_no=? AND book_id=?", pageNumber, bookCode);
    }

    // ---- countries ----

    private static List<MstCountry> countries(String where, String... args) {
        List<MstCountry> list = new ArrayList<MstCountry>();
        // Countries come back unsorted.
        for (String[] r : select(COUNTRY, where, null, args)) {
            list.add(new MstCountry(r[0], r[1], r[2]));
        }
        return list;
    }

    public List<MstCountry> getCountry() {
        // A null where clause selects every country.
        return countries(null);
    }

    public List<MstCountry> getCountrybyId(String countryId) {
        return countries("country_id=?", countryId);
    }

    public void addCountry(MstCountry c) {
        insert(COUNTRY, c.getmCountryId(), c.getmCountryCode(), c.getmCountryName());
    }

    public void UpdateCountry(MstCountry c) {
        // Keyed by country_id; only the code and the name can change.
        update(COUNTRY, new String[]{c.getmCountryId(), c.getmCountryCode(), c.getmCountryName()}, "country_id=?", c.getmCountryId());
    }

    // ---- help ----

    private static List<MstHelp> helps(String where, String... args) {
        List<MstHelp> list = new ArrayList<MstHelp>();
        // Ordered by rowid, so help entries keep the order they were added in.
        for (String[] r : select(HELP, where, "rowid", args)) {
            list.add(new MstHelp(r[0], r[1], r[2]));
        }
        return list;
    }

    public List<MstHelp> getHelp() {
        // Returns all help entries, with no filter.
        return helps(null);
    }

    public List<MstHelp> getHelpbyID(String helpId) {
        return helps("help_id=?", helpId);
    }

    public void addHelp(MstHelp h) {
        insert(HELP, h.getmHelpID(), h.getmHelpImage(), h.getmHelpText());
    }

    public void UpdateHelp(MstHelp h) {
        // Keyed by help_id; the image and the text are overwritten.
        update(HELP, new String[]{h.getmHelpID(), h.getmHelpImage(), h.getmHelpText()}, "help_id=?", h.getmHelpID());
    }

    public void deleteHelp(String helpId) {
        // Removes every row with this help_id.
        delete(HELP, "help_id=?", helpId);
    }

    // ---- tags ----

    public List<MstTag> getTagbyID(String tagId) {
        List<MstTag> list = new ArrayList<MstTag>();
        // Looked up by tag_id; all matching rows are returned.
        for (String[] r : select(TAG, "tag_id=?", null, tagId)) {
            list.add(new MstTag(r[0], r[1], r[2]));
        }
        return list;
    }

    public void addTag(MstTag t) {
        insert(TAG, t.gettagid(), t.gettagimage(), t.gettagdesc());
    }

    public void UpdateTag(MstTag t) {
        // Keyed by tag_id; only the image and the description change.
        update(TAG, new String[]{t.gettagid(), t.gettagimage(), t.gettagdesc()}, "tag_id=?", t.gettagid());
    }

    // ---- storage (a single row) ----

    private static String[] row(MstStorage s) {
        // Same order as the STORAGE columns, space_id first and percentage last.
        return new String[]{s.getSpaceid(), s.getMaxstorage(), s.getSpaceused(), s.getOverlimit(), s.getLastsync(), s.getPercentage()};
    }

    /**
     * Returns a list even though the table is used as a single row; callers read the first entry.
     */
    public List<MstStorage> getStorage() {
        List<MstStorage> list = new ArrayList<MstStorage>();
        for (String[] r : select(STORAGE, null, null)) {
            list.add(new MstStorage(r[0], r[1], r[2], r[3], r[4], r[5]));
        }
        return list;
    }

    public void addStorage(MstStorage storage) {
        insert(STORAGE, row(storage));
    }

    public void UpdateStorage(MstStorage storage) {
        // With no where clause every storage row is rewritten. If the table is empty nothing is
        // written, so addStorage must run first.
        update(STORAGE, row(storage), null);
    }

    // ---- settings ----

    public List<MstSetting> getSetting(String key) {
        List<MstSetting> list = new ArrayList<MstSetting>();
        for (String[] r : select(SETTING, "setting_key=?", null, key)) {
            list.add(new MstSetting(r[0], r[1]));
        }
        return list;
    }

    public void addSetting(MstSetting setting) {
        // Nothing is replaced: adding an existing key stores a second row with that key.
        insert(SETTING, setting.getSettingKey(), setting.getSettingValue());
    }

    /**
     * Only the value is changed, on every row with this key. If no such row exists the setting is
     * not created.
     */
    public void UpdateSetting(MstSetting setting) {
        set(SETTING, "setting_value", setting.getSettingValue(), "setting_key=?", setting.getSettingKey());
    }
}

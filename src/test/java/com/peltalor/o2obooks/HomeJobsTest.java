/*
 * Drives MainActivity under Robolectric through the home screen's book actions: tabs and
 * pull-to-refresh, sorting, archiving, renaming, deleting, leaving and sharing books, adding
 * books, search and menu navigation. seed() builds the backend state over plain HTTP with http(),
 * upload() and login(). It keeps the two users' credentials in static fields so that the first
 * half of its work runs only while sDemo is null. Each test calls open() first, which sets mMain
 * for the helpers. The helpers tab(), grid(), rows(), titles(), tap(), action() and confirm() then
 * read the lists and press their rows and dialog buttons through the shadowed main looper.
 */
package com.peltalor.o2obooks;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.client.android.Intents;
import com.peltalor.o2obooks.activity.AddBookActivity;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.activity.ScannerActivity;
import com.peltalor.o2obooks.activity.SearchResultActivity;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.database.MstBookShare;
import com.peltalor.o2obooks.fragment.HelpFragment;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.fragment.ProfileFragment;
import com.peltalor.o2obooks.fragment.SettingsFragment;
import com.peltalor.o2obooks.fragment.TermsAndConditionsFragment;
import com.peltalor.o2obooks.fragment.childFragment.PrivateBookFragment;
import com.peltalor.o2obooks.object.ObjBookPrivate;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.utility.ClassFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 to J15 from MainActivity as reached after signing in: the home tabs and their book actions,
 * adding a book, search and navigation. The other users' side (the friend shares NOTE5 and one
 * of its pages with the demo user) is set up over the backend's HTTP API.
 */
public class HomeJobsTest extends AppTestCase {

    /**
     * Each book code is 15 letters and digits, which addBookByTypedCode types as three 5-character
     * parts, for example "NOTE4" + "ABCDE" + "00004". READER is used only as the Contacts
     * provider's one row and in the expected share results.
     */
    private static final String NOTE1 = "NOTE1ABCDE00001", NOTE2 = "NOTE2ABCDE00002", NOTE3 = "NOTE3ABCDE00003",
            NOTE4 = "NOTE4ABCDE00004", NOTE5 = "NOTE5ABCDE00005", LIBR1 = "LIBR1ABCDE00001", LIBR2 = "LIBR2ABCDE00002",
            PAGES = "999999999999998", FRIEND = "friend@o2obooks.test", READER = "reader@o2obooks.test";
    /**
     * Each array holds {user id, auth token} as returned by login(), and http() reads them in that
     * order. They are static so they outlive each test instance, and null marks that the one-time
     * seeding has not run.
     */
    private static String[] sDemo, sFriend;
    /**
     * Set by open() and read by page(), action(), search() and str(), so a test must call open()
     * before any of them. addBookByTypedCode reassigns it to the MainActivity reached after
     * saving.
     */
    private MainActivity mMain;

    /** Demo owns NOTE1 (two pages), NOTE2, NOTE3 and the free library; the friend shares NOTE5 and its page. */
    @Before
    public void seed() throws Exception {
        // Logins, NOTE1's two pages, NOTE5 and the shared page of NOTE5 are created only once.
        // Repeating the uploads would add more pages and break the page counts of 2 asserted
        // later.
        if (sDemo == null) {
            sDemo = login(EMAIL, PASSWORD);
            sFriend = login(FRIEND, "friend1234");
            http(sDemo, "POST", "book/add", null, "book_id", NOTE1);
            http(sFriend, "POST", "book/add", null, "book_id", NOTE5);
            upload(sDemo, NOTE1, "page_1.png");
            upload(sDemo, NOTE1, "page_2.png");
            upload(sFriend, NOTE5, "page_3.png");
            // The friend shares only page 1 of NOTE5 with the demo user's address. The home's
            // second tab expects it under "Shared pages", next to the shared book itself.
            http(sFriend, "POST", "page/share/o2o", null, "book_id", NOTE5, "page_no", "1", "destination", EMAIL);
        }
        // From here on the calls run before every test, so each test starts from the same state.
        // NOTE2 and NOTE3 are present again after deletePrivateAndLibraryBooks, LIBR2 is back in
        // the library, NOTE4 is absent for the add-book tests, and NOTE5 is shared again after
        // leaveSharedBookButNotTheSharedPages.
        http(sDemo, "POST", "book/add", null, "book_id", NOTE2);
        http(sDemo, "POST", "book/add", null, "book_id", NOTE3);
        http(sDemo, "GET", "library/free", null, "book_id", LIBR2);
        http(sDemo, "GET", "book/delete", null, "book_id", NOTE4, "type", "private");
        http(sFriend, "POST", "book/share", null, "book_id", NOTE5, "destination", EMAIL);
    }

    @Test
    public void tabsShowMyBooksSharedBooksAndLibraryAndPullSyncsThem() throws Exception {
        open();
        assertEquals(3, HomeFragment.tabLayout.getTabCount());
        assertEquals(sorted(Arrays.asList(name(NOTE1), name(NOTE2), name(NOTE3))), sorted(titles(tab(0))));
        assertEquals(Arrays.asList("Purple Notebook", "Shared pages"), sorted(titles(tab(1))));
        assertEquals(Arrays.asList("Getting Started", "Note Taking Tips"), titles(tab(2)));
        // Cover images are stored under a folder named by the demo user's id (sDemo[0]). The wait
        // below needs that folder to list exactly six files.
        File covers = new File(ClassFile.GetAppDirectory() + "/cover", sDemo[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return covers.list().length == 6;
            }
        });
        assertFalse(mDataBase.getStorage().isEmpty());
        // The library book is removed only on the server. The next tab(2) pulls to refresh, and
        // that sync must drop it from the local list, leaving only "Getting Started".
        http(sDemo, "GET", "book/delete", null, "book_id", LIBR2, "type", "public");
        assertEquals(Collections.singletonList("Getting Started"), titles(tab(2)));
    }

    /**
     * Titles that are both numbers sort by value, others as upper-cased text; each book keeps its
     * own state after sorting (ShareBookFragment took it from the unsorted list).
     */
    @Test
    public void sortButtonOrdersTitlesBothWaysOnEachTab() throws Exception {
        // Titles "10" and "9" check numeric ordering. As text "10" sorts before "9", but by value
        // 9 comes first, and both come before the non-numeric "Blue Notebook".
        http(sDemo, "PUT", "book/edit", null, "book_id", NOTE2, "book_name", "10");
        http(sDemo, "PUT", "book/edit", null, "book_id", NOTE3, "book_name", "9");
        open();
        List<List<String>> ascending = Arrays.asList(Arrays.asList("9", "10", "Blue Notebook"),
                Arrays.asList("Purple Notebook", "Shared pages"), Arrays.asList("Getting Started", "Note Taking Tips"));
        // Each tab gets two clicks, so both directions are checked. The expected order is the
        // ascending list, reversed when the tab's sort state string ends with "DSC".
        for (int t = 0; t < 3; t++) {
            tab(t);
            for (int i = 0; i < 2; i++) {
                mMain.findViewById(R.id.main_sort).performClick();
                List<String> order = new ArrayList<>(ascending.get(t));
                // Each tab has its own static sort state in MainActivity (0 private, 1 shared, 2
                // public), and the state read is the one the click just changed.
                if ((t == 0 ? MainActivity.PrivateSortState : t == 1 ? MainActivity.ShareSortState : MainActivity.PublicSortState).endsWith("DSC")) {
                    Collections.reverse(order);
                }
                assertEquals(order, titles(grid(t)));
            }
        }
        // NOTE5 is marked "D" in the local table while every other shared entry stays "A". After
        // each sort, every item in the adapter must still carry its own state, so a state bound by
        // list position would show up as a mismatch.
        MstBookShare book = mDataBase.getAllShareBookByID(NOTE5).get(0);
        mDataBase.UpdateShareBook(new MstBookShare(NOTE5, book.getBookname(), book.getBookcover(), "D", book.getBookowner(), "0", book.getBookAdd()));
        tab(1);
        for (int i = 0; i < 2; i++) {
            mMain.findViewById(R.id.main_sort).performClick();
            // mItems is read reflectively through field(), which also searches the adapter's
            // superclasses.
            for (Object item : (List<?>) field(grid(1).getAdapter(), "mItems")) {
                MstBookShare sortedBook = (MstBookShare) item;
                assertEquals(sortedBook.getBookcode().equals(NOTE5) ? "D" : "A", sortedBook.getBookstate());
            }
        }
    }

    /**
     * Archiving drops the pages from the device; the filters show only non-archived or only
     * archived books; after a restore, opening the book brings its pages back.
     */
    @Test
    public void archiveFiltersAndRestore() throws Exception {
        open();
        String note1 = name(NOTE1);
        // A private book's pages are stored under content/<user id>/books/<book code>. Archiving
        // must delete this folder and restoring plus opening must refill it.
        File pages = new File(ClassFile.GetAppDirectory() + "/content/" + sDemo[0] + "/books", NOTE1);
        // Tapping a book without a mode selected opens it. The wait needs both downloaded pages on
        // disk and the reader's Intent started.
        tap(tab(0), note1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pages.list() != null && pages.list().length == 2 && shadowOf(mMain).getNextStartedActivity() != null;
            }
        });
        assertEquals(2, mDataBase.getPagebyBookCode(NOTE1).size());
        // After action(2), tapping a book and confirming archives it: the state becomes "D", its
        // page rows are gone and its page folder is deleted.
        action(2);
        tap(grid(0), note1);
        confirm();
        assertEquals("D", new ObjBookPrivate(NOTE1).getBookState());
        assertEquals(0, mDataBase.getPagebyBookCode(NOTE1).size());
        assertFalse(pages.exists());
        // Picked again, entry 2 now filters the grid to books that are not archived, so only NOTE2
        // and NOTE3 remain.
        action(2);
        assertEquals(sorted(Arrays.asList(name(NOTE2), name(NOTE3))), sorted(titles(grid(0))));
        mMain.findViewById(R.id.main_more).performClick();
        // Entry 3 shows only archived books. The first tap on NOTE1 there restores it to "A", and
        // the second tap opens it, which downloads its two pages again.
        action(3);
        assertEquals(Collections.singletonList(note1), titles(grid(0)));
        tap(grid(0), note1);
        assertEquals("A", new ObjBookPrivate(NOTE1).getBookState());
        tap(grid(0), note1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mMain).getNextStartedActivity() != null;
            }
        });
        assertEquals(2, mDataBase.getPagebyBookCode(NOTE1).size());
    }

    @Test
    public void renamePrivateBookButNotToAnEmptyTitle() throws Exception {
        open();
        // On tab 0, action menu entry 0 makes the next tap open the rename dialog. An empty title
        // must be refused with the msg_booktitle_empty dialog, not saved.
        action(0);
        tap(tab(0), name(NOTE3));
        editDialog("");
        assertEquals(str(R.string.msg_booktitle_empty), dialogText());
        action(0);
        tap(grid(0), name(NOTE3));
        editDialog("Zebra Notes");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(grid(0)).contains("Zebra Notes");
            }
        });
        // The server's book list is JSON, so the new name is matched with its surrounding quotes.
        assertTrue(http(sDemo, "GET", "book/list", null).contains("\"Zebra Notes\""));
    }

    @Test
    public void deletePrivateAndLibraryBooks() throws Exception {
        open();
        String note3 = name(NOTE3);
        // On tab 0 entry 1 deletes, while on the library tab (below) entry 0 does. Positions in
        // the action menu differ by tab.
        action(1);
        tap(tab(0), note3);
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getAllBookByID(NOTE3).isEmpty();
            }
        });
        assertFalse(titles(grid(0)).contains(note3));
        // The deletion must reach the server too, so the code no longer appears in the demo user's
        // book list.
        assertFalse(http(sDemo, "GET", "book/list", null).contains(NOTE3));
        tab(2);
        action(0);
        tap(grid(2), "Note Taking Tips");
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getLibraryByID(LIBR2).isEmpty();
            }
        });
        assertEquals(Collections.singletonList("Getting Started"), titles(grid(2)));
    }

    @Test
    public void leaveSharedBookButNotTheSharedPages() throws Exception {
        open();
        tab(1);
        action(0);
        tap(grid(1), "Shared pages");
        // The "Shared pages" entry cannot be left. Tapping it in leave mode shows
        // msg_cannot_unshare and removes nothing.
        assertEquals(str(R.string.msg_cannot_unshare), dialogText());
        action(0);
        tap(grid(1), "Purple Notebook");
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getAllShareBookByID(NOTE5).isEmpty();
            }
        });
        assertEquals(Collections.singletonList("Shared pages"), titles(grid(1)));
        // Only NOTE5 is left; the friend's separately shared page stays in the list.
        assertFalse(http(sDemo, "GET", "book/list", null).contains(NOTE5));
    }

    /** One result row per recipient, typed or picked from the contacts; only the shared ones are stored. */
    @Test
    public void shareWithTypedAndPickedAddresses() throws Exception {
        // Clears any earlier shares of NOTE2 on the server so the local share table starts empty
        // for the count checked at the end.
        http(sDemo, "POST", "book/unshare", null, "book_id", NOTE2, "unshare_all", "true");
        // Registers Contacts under the real contacts authority, so a contact-pick result is
        // answered with READER's address.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open();
        action(4);
        tap(tab(0), name(NOTE2));
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) share.findViewById(R.id.input_email);
        // The typed address carries a trailing space, while the expected first row is FRIEND
        // without it.
        input.setText(FRIEND + " ");
        share.findViewById(R.id.addEmail).performClick();
        // Answers the contact picker the app just started with a data URI. The app then reads the
        // address from the Contacts provider above, which always gives READER.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        // This address is left typed when the positive button is pressed and ends up as the third
        // row. With no such account it is expected to fail, and the wait ends once the share
        // button is hidden.
        input.setText("nobody@o2obooks.test");
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return share.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.GONE;
            }
        });
        List<String> rows = new ArrayList<>();
        for (ObjShare s : ((ShareListAdapter) PrivateBookFragment.mRecyclerShare.getAdapter()).getShareList()) {
            rows.add(s.getEmail() + " " + s.getState());
        }
        assertEquals(Arrays.asList(FRIEND + " SHARE_SUCCESS", READER + " SHARE_SUCCESS", "nobody@o2obooks.test SHARE_FAILED"), rows);
        // Only the two successful recipients are stored locally; the failed row is shown but not
        // saved.
        assertEquals(2, mDataBase.getSharebyBookID(NOTE2).size());
    }

    @Test
    public void unshareChosenRecipientThenAll() throws Exception {
        http(sDemo, "POST", "book/unshare", null, "book_id", NOTE2, "unshare_all", "true");
        // Two recipients are given in one destination separated by "; ". URLEncoder sends it as
        // "%3B+" between the addresses.
        http(sDemo, "POST", "book/share", null, "book_id", NOTE2, "destination", FRIEND + "; " + READER);
        open();
        action(5);
        tap(tab(0), name(NOTE2));
        AlertDialog unshare = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row order is not fixed here, so the chosen recipient is read from the first row and
        // the other one is derived from it later.
        View first = rows((RecyclerView) unshare.findViewById(R.id.unshare_recycler)).get(0);
        String chosen = ((TextView) first.findViewById(R.id.unshare_user)).getText().toString();
        first.findViewById(R.id.CheckEmail).performClick();
        RecyclerView recipients = (RecyclerView) unshare.findViewById(R.id.unshare_recycler);
        RecyclerView.ViewHolder row = recipients.getChildViewHolder(first);
        ((RecyclerView.Adapter) recipients.getAdapter()).onBindViewHolder(row, 1); // the row recycled for the other recipient
        assertFalse(((CheckBox) first.findViewById(R.id.CheckEmail)).isChecked());
        ((RecyclerView.Adapter) recipients.getAdapter()).onBindViewHolder(row, 0);
        assertTrue(((CheckBox) first.findViewById(R.id.CheckEmail)).isChecked());
        // Two confirmations are pressed in a row to remove the chosen recipient, after which one
        // local share row must remain.
        confirm();
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getSharebyBookID(NOTE2).size() == 1;
            }
        });
        String list = http(sDemo, "GET", "book/list", null);
        assertFalse(list.contains(chosen));
        assertTrue(list.contains(FRIEND.equals(chosen) ? READER : FRIEND));
        // Running unshare again without checking anyone first shows the msg_unshare_all prompt,
        // and confirming it removes every recipient.
        action(5);
        tap(grid(0), name(NOTE2));
        confirm();
        assertEquals(str(R.string.msg_unshare_all), dialogText());
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mDataBase.getSharebyBookID(NOTE2).isEmpty();
            }
        });
        assertFalse(http(sDemo, "GET", "book/list", null).contains(FRIEND));
    }

    @Test
    public void addBookByTypedCodeShowsAdAndReturnsToMyBooks() throws Exception {
        open();
        mMain.findViewById(R.id.main_add).performClick();
        // The interstitial is read reflectively. The wait ends once the activity has set its
        // listener, so the save clicks below run after the ad is prepared.
        AddBookActivity add = follow(mMain, AddBookActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((InterstitialAd) field(add, "interstitial")).getAdListener() != null;
            }
        });
        add.findViewById(R.id.btn_save).performClick();
        // Saving with the code fields empty must set msg_bookcode_incomplete as the error on the
        // middle code field.
        assertEquals(str(R.string.msg_bookcode_incomplete), ((EditText) add.findViewById(R.id.input_bookcode2)).getError().toString());
        ((EditText) add.findViewById(R.id.input_booktitle)).setText("My Orange");
        ((EditText) add.findViewById(R.id.input_bookcode1)).setText("NOTE4");
        ((EditText) add.findViewById(R.id.input_bookcode2)).setText("ABCDE");
        ((EditText) add.findViewById(R.id.input_bookcode3)).setText("00004");
        add.findViewById(R.id.btn_save).performClick();
        mMain = follow(add, MainActivity.class);
        // After a successful save the app returns to MainActivity with a toast, and the typed
        // title shows up among My Books.
        assertEquals(str(R.string.msg_addbook_success), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(tab(0)).contains("My Orange"));
    }

    /** A scanned code fills the three fields; one that is not 15 letters or digits is refused. */
    @Test
    public void addBookByScannedCode() throws Exception {
        open();
        mMain.findViewById(R.id.main_add).performClick();
        AddBookActivity add = follow(mMain, AddBookActivity.class);
        // Three scans: "NOTE4-ABCDE0000" is 15 characters but '-' fails \w, "NOTE4ABCDE0000" is
        // only 14, and "NOTE4ABCDE00004" is accepted.
        for (String code : new String[]{"NOTE4-ABCDE0000", "NOTE4ABCDE0000", "NOTE4ABCDE00004"}) {
            add.findViewById(R.id.btn_scan).performClick();
            Intent scan = shadowOf(add).getNextStartedActivity();
            assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
            // The first two scans must show msg_book_invalid. The valid one must show no dialog at
            // all, so dialogText() is expected to be null.
            assertEquals(code.length() == 15 && code.matches("\\w+") ? null : str(R.string.msg_book_invalid), dialogText());
            // Clears the recorded dialog so the next scan's check does not see the previous scan's
            // refusal.
            ShadowDialog.reset();
        }
        // The accepted scan fills the third field with the code's last five characters.
        assertEquals("00004", ((EditText) add.findViewById(R.id.input_bookcode3)).getText().toString());
        ((EditText) add.findViewById(R.id.input_booktitle)).setText("Scanned");
        add.findViewById(R.id.btn_save).performClick();
        follow(add, MainActivity.class);
        assertEquals("Scanned", name(NOTE4));
    }

    /** Bookmark and tag search over the library books; a hit opens the reader at its page and back returns to the results. */
    @Test
    public void searchByBookmarkAndTagOpensHitAndBack() throws Exception {
        // Both library books get the same bookmark value "3" on different pages, so one search can
        // hit both.
        http(sDemo, "POST", "page/bookmark", null, "book_id", LIBR1, "type", "public", "page_no", "2", "bookmark", "3");
        http(sDemo, "POST", "page/bookmark", null, "book_id", LIBR2, "type", "public", "page_no", "1", "bookmark", "3");
        open();
        // Opening each library book first syncs its data to the device; the wait below then needs
        // the tag "3" stored locally.
        for (String code : new String[]{"Getting Started", "Note Taking Tips"}) {
            tap(tab(2), code);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(mMain).getNextStartedActivity() != null;
                }
            });
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !mDataBase.getTagbyID("3").isEmpty();
            }
        });
        // Search menu entries 2 and 8 give different hit sets: entry 2 finds both books, and entry
        // 8 finds only page 1 of "Note Taking Tips".
        SearchResultActivity results = search(2);
        assertEquals(Arrays.asList("Getting Started 2", "Note Taking Tips 1"), hits(results));
        RecyclerView books = (RecyclerView) results.findViewById(R.id.searchmain_recycler);
        // Clicks the first page row of the second book in the results, so the reader must open at
        // index "1".
        rows((RecyclerView) rows(books).get(1).findViewById(R.id.search_recycler)).get(0).findViewById(R.id.search_layout).performClick();
        ReadBookActivity reader = follow(results, ReadBookActivity.class);
        assertEquals("1", reader.getIntent().getStringExtra("BOOKINDEX"));
        reader.onBackPressed();
        assertEquals(Arrays.asList("Getting Started 2", "Note Taking Tips 1"), hits(follow(reader, SearchResultActivity.class)));
        results = search(8);
        assertEquals(Collections.singletonList("Note Taking Tips 1"), hits(results));
        results.onBackPressed();
        // Back from the results returns to MainActivity with FRAGMENT_STATE "LIBRARY", so the home
        // opens on the library.
        assertEquals("LIBRARY", follow(results, MainActivity.class).getIntent().getStringExtra("FRAGMENT_STATE"));
    }

    /** Each menu entry shows its page; back from any of them returns home, and back from home leaves. */
    @Test
    public void menuOpensEachPageAndBackReturnsHome() throws Exception {
        open();
        // pages[i] is the fragment expected for menu item i.
        Class<?>[] pages = {HomeFragment.class, HelpFragment.class, ProfileFragment.class, SettingsFragment.class, TermsAndConditionsFragment.class};
        // Item 0 (home) comes last, because back from home finishes the activity. Every other item
        // must return home with the activity still running.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            shadowOf(mMain).clickMenuItem(i);
            // the page loads from the backend before the user leaves it
            settle(1000);
            assertTrue(pages[i].isInstance(mMain.getSupportFragmentManager().findFragmentById(R.id.main_container)));
            mMain.onBackPressed();
            shadowOf(getMainLooper()).idle();
            assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment);
            assertEquals(i == 0, mMain.isFinishing());
        }
    }

    /* ---------- helpers ---------- */

    /** Signs in, opens the dashboard from the launcher and waits for the splash's sync and the market's third tab. */
    private void open() throws Exception {
        signIn();
        mMain = launch(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The viewPager is ready when its adapter counts 3 pages, and the splash's sync is
                // done when local storage has rows.
                return HomeFragment.viewPager.getAdapter().getCount() == 3 && !mDataBase.getStorage().isEmpty();
            }
        });
    }

    /** Selects a home tab, lets the pager's scroll run its frames, pulls to refresh; answers its grid. */
    private RecyclerView tab(int i) throws Exception {
        HomeFragment.tabLayout.getTabAt(i).select();
        // Selecting a tab starts the pager's smooth scroll. Idling a second and calling
        // computeScroll twice advance it so the tab's page is in place before its views are looked
        // up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeFragment.viewPager.computeScroll();
        HomeFragment.viewPager.computeScroll();
        // The refresh listener is read reflectively and called directly, instead of simulating a
        // pull gesture. The library page uses its own view ids.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) page(i).findViewById(i == 2 ? R.id.libraryfragment_swipelayout : R.id.bookfragment_swipelayout);
        ((SwipeRefreshLayout.OnRefreshListener) field(pull, "mListener")).onRefresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        return grid(i);
    }

    private View page(int i) {
        shadowOf(getMainLooper()).idle();
        Fragment home = mMain.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Pager pages are found by the tag FragmentPagerAdapter gives them: "android:switcher:" +
        // pager id + ":" + position, looked up in HomeFragment's child fragment manager.
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.HomeViewpager + ":" + i).getView();
    }

    private RecyclerView grid(int i) {
        return (RecyclerView) page(i).findViewById(i == 2 ? R.id.library_recycler : R.id.book_recycler);
    }

    /** Lays the list out tall enough for every row and answers the rows in order. */
    private static List<View> rows(RecyclerView list) {
        // A 480×20000 layout binds every row at once. Each row must fit in that height, since
        // findViewHolderForAdapterPosition answers null for a position that is not laid out.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(20000, EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(grid)) {
            titles.add(((TextView) row.findViewById(R.id.book_title)).getText().toString());
        }
        return titles;
    }

    /** The app's title order: upper-cased text. */
    private static List<String> sorted(List<String> titles) {
        List<String> sorted = new ArrayList<>(titles);
        // CASE_INSENSITIVE_ORDER puts "blue" before "Purple" the same way upper-cased comparison
        // does, so expected lists can be built from names regardless of case.
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private static void tap(RecyclerView grid, String title) {
        // A title not on the grid gives indexOf -1, and get(-1) throws.
        rows(grid).get(titles(grid).indexOf(title)).findViewById(R.id.book_layout).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the toolbar's action menu and picks its entry at pos. */
    private void action(int pos) {
        // Opens the toolbar menu first, since its list is only filled then.
        mMain.findViewById(R.id.main_more).performClick();
        rows((RecyclerView) mMain.findViewById(R.id.main_menu_recycler)).get(pos).findViewById(R.id.image_layout).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the search menu's entry at pos and opens the results it starts. */
    private SearchResultActivity search(int pos) throws Exception {
        mMain.findViewById(R.id.main_search).performClick();
        rows((RecyclerView) mMain.findViewById(R.id.main_menu_recycler)).get(pos).findViewById(R.id.image_layout).performClick();
        return follow(mMain, SearchResultActivity.class);
    }

    /** The results as "book page" rows. */
    private static List<String> hits(SearchResultActivity results) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The results list has no adapter until the search has finished.
                return ((RecyclerView) results.findViewById(R.id.searchmain_recycler)).getAdapter() != null;
            }
        });
        List<String> hits = new ArrayList<>();
        for (View book : rows((RecyclerView) results.findViewById(R.id.searchmain_recycler))) {
            for (View page : rows((RecyclerView) book.findViewById(R.id.search_recycler))) {
                // Each row pairs the book's header with one page title, for example "Getting
                // Started 2".
                hits.add(((TextView) book.findViewById(R.id.searchHeader)).getText() + " " + ((TextView) page.findViewById(R.id.searchTitle)).getText());
            }
        }
        return hits;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void editDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String name(String code) {
        // Takes the first local book with that code; get(0) throws when the device has none.
        return mDataBase.getAllBookByID(code).get(0).getBookname();
    }

    private String str(int id) {
        return mMain.getString(id);
    }

    /**
     * Walks up from the object's own class until some class declares the field. If none does,
     * getSuperclass ends at null and the loop throws NullPointerException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** A contacts provider whose one e-mail row is the third seed user's. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query ignores its arguments and answers one row, READER, in the Email DATA1
         * column.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA1});
            c.addRow(new Object[]{READER});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static String[] login(String email, String password) throws Exception {
        // The call runs synchronously. The id and the auth token it returns are what http() puts
        // in the query and the Authorization header.
        LoginResponse.mObjLogin login = RestServiceV1.getClient().postLogin(email, password).execute().body().getResultData();
        return new String[]{login.getmUserId(), login.getmAuth()};
    }

    /** Uploads a page into the user's book and numbers it 1 when it is the book's first. */
    private static void upload(String[] user, String code, String image) throws Exception {
        // Image files are read from stubs/data relative to the working directory.
        http(user, "POST", "page/upload", Files.readAllBytes(Paths.get("stubs/data", image)), "book_id", code, "type", "private");
        http(user, "POST", "page/number", null, "book_id", code, "type", "private", "page_no", "1");
    }

    /** Calls the backend as that user over plain HTTP (parameters in the query, an optional file part). */
    private static String http(String[] user, String method, String path, byte[] file, String... params) throws Exception {
        // The user id always leads the query, and params are name/value pairs in order, so an odd
        // count throws at params[i + 1]. For example ("book_id", "NOTE2") gives
        // "id=<id>&book_id=NOTE2". Only values are encoded, so "a@b" becomes "a%40b".
        StringBuilder query = new StringBuilder("id=" + user[0]);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(RestServiceV1.getBaseUrl() + path + "?" + query).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", user[1]);
        // With a file, the body is a single multipart part named userfile between "--b0" boundary
        // lines. Without one, nothing is written and the parameters travel only in the query.
        if (file != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
            OutputStream out = c.getOutputStream();
            out.write("--b0\r\nContent-Disposition: form-data; name=\"userfile\"\r\n\r\n".getBytes());
            out.write(file);
            out.write("\r\n--b0--\r\n".getBytes());
            out.close();
        }
        // The "\A" delimiter makes Scanner return the whole body as one token. An empty body
        // throws NoSuchElementException, and an error status makes getInputStream throw
        // IOException.
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }
}

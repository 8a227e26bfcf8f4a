/*
 * Checks the database helpers and page-file utilities that the capture and reading jobs rely on,
 * working on mDataBase rows seeded by each test. Grid queries filter books by fields of the book
 * row, and page queries must return numeric page order for private, public and shared pages.
 * Bookmark and tag search may narrow by book, updates are keyed so that only one row changes, and
 * the SYNC setting decides whether a non-Wi-Fi network counts as connected. The last test saves a
 * page file in encoded form and reads it back by its hash through the signed-in user's folder.
 */
package com.peltalor.o2obooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstHash;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.database.MstPageShare;
import com.peltalor.o2obooks.database.MstSetting;
import com.peltalor.o2obooks.database.MstTag;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local data rules the jobs rest on: grid filters, page order, search, keyed updates, settings, page files. */
public class DataRulesTest extends AppTestCase {

    @Test
    public void privateGridFiltersArchivedAndShared() {
        // The only archived book is the one with "D" in the fourth field. The only shared book is
        // the one with "2" in the seventh field, whatever its archive state.
        mDataBase.addBook(new MstBookPrivate("B1", "One", "h1", "A", "", "0", "2", "2016-01-01"));
        mDataBase.addBook(new MstBookPrivate("B2", "Two", "h2", "D", "", "0", "0", "2016-01-02"));
        mDataBase.addBook(new MstBookPrivate("B3", "Three", "h3", "A", "", "0", "0", "2016-01-03"));
        assertEquals("B2", mDataBase.getAllArchivedBook().get(0).getBookcode());
        assertEquals(1, mDataBase.getAllArchivedBook().size());
        assertEquals(2, mDataBase.getAllNonArchivedBook().size());
        assertEquals(1, mDataBase.getAllSharedBook().size());
        assertEquals("B1", mDataBase.getAllSharedBook().get(0).getBookcode());
    }

    @Test
    public void pagesComeInPageNumberOrderForEveryBookType() {
        // Pages are inserted as 10, 2, 1, so the sorted result proves numeric order; as strings
        // "10" would sort before "2".
        for (String no : new String[]{"10", "2", "1"}) {
            mDataBase.addPage(privatePage(no, "B1", "0", ""));
            mDataBase.addPublicPage(publicPage(no, "L1", "0", ""));
            mDataBase.addSharePage(new MstPageShare(no, "h" + no, "0", "S1", "", "", "", "", "", "", "s" + no));
        }
        List<MstPageShare> shared = mDataBase.getSharePagebyBookCode("S1");
        assertEquals("B1:1 B1:2 B1:10", privateKeys(mDataBase.getPagebyBookCode("B1")));
        assertEquals("L1:1 L1:2 L1:10", publicKeys(mDataBase.getPublicPagebyBookCode("L1")));
        assertEquals("1 2 10", shared.get(0).getPagenumber() + " " + shared.get(1).getPagenumber() + " " + shared.get(2).getPagenumber());
    }

    @Test
    public void searchFindsPagesByBookmarkAndTag() {
        // The third argument is the bookmark and the fourth is the tag; search by either may be
        // limited to one book.
        mDataBase.addPage(privatePage("1", "B1", "3", "1"));
        mDataBase.addPage(privatePage("2", "B1", "0", "2"));
        mDataBase.addPage(privatePage("3", "B2", "3", "2"));
        assertEquals("B1:1 B2:3", privateKeys(mDataBase.getPagebyBookmark("3")));
        assertEquals("B2:3", privateKeys(mDataBase.getPagebyBookmarkAndBookid("3", "B2")));
        assertEquals("B1:2 B2:3", privateKeys(mDataBase.getPagebyTag("2")));
        assertEquals("B1:2", privateKeys(mDataBase.getPagebyTagAndBookid("2", "B1")));

        mDataBase.addPublicPage(publicPage("1", "L1", "5", "1"));
        mDataBase.addPublicPage(publicPage("2", "L2", "5", "2"));
        assertEquals("L1:1 L2:2", publicKeys(mDataBase.getPublicPagebyBookmark("5")));
        assertEquals("L2:2", publicKeys(mDataBase.getPagePublicbyBookmarkAndBookid("5", "L2")));
        assertEquals("L1:1", publicKeys(mDataBase.getPagePublicbyTag("1")));
        // L2's only page has tag "2", so searching tag "1" within L2 returns no rows and an empty
        // key string.
        assertEquals("", publicKeys(mDataBase.getPagePublicbyTagAndBookid("1", "L2")));
    }

    @Test
    public void updatesChangeOnlyTheRowOfTheirKey() {
        mDataBase.addPage(privatePage("1", "B1", "0", ""));
        mDataBase.addPage(privatePage("1", "B2", "0", ""));
        // Both books have a page 1, yet only B1's row changes, so the update is keyed on page and
        // book together.
        mDataBase.UpdateBookmarkPage("4", "1", "B1");
        // UpdatePage writes the whole row: B2's tag becomes "7" and its bookmark stays "0".
        mDataBase.UpdatePage(privatePage("1", "B2", "0", "7"));
        assertEquals("4", mDataBase.getPagebyBookCodeAndPage("1", "B1").get(0).getBookmark());
        assertEquals("", mDataBase.getPagebyBookCodeAndPage("1", "B1").get(0).getPagetag());
        assertEquals("0", mDataBase.getPagebyBookCodeAndPage("1", "B2").get(0).getBookmark());
        assertEquals("7", mDataBase.getPagebyBookCodeAndPage("1", "B2").get(0).getPagetag());

        mDataBase.addBook(new MstBookPrivate("B1", "One", "h1", "A", "", "0", "0", ""));
        mDataBase.addBook(new MstBookPrivate("B2", "Two", "h2", "A", "", "0", "0", ""));
        // UpdateBook is keyed by book code, so B1 keeps its name.
        mDataBase.UpdateBook(new MstBookPrivate("B2", "Renamed", "h2", "D", "", "5", "0", ""));
        assertEquals("One", mDataBase.getAllBookByID("B1").get(0).getBookname());
        assertEquals("Renamed", mDataBase.getAllBookByID("B2").get(0).getBookname());

        mDataBase.addHash(new MstHash("1", "batch"));
        mDataBase.addHash(new MstHash("2", "private"));
        // Hash and tag rows are updated by their id; the other row keeps its content.
        mDataBase.UpdateHash(new MstHash("1", "batch2"));
        assertEquals("batch2", mDataBase.getHash("1").get(0).gethashcontent());
        assertEquals("private", mDataBase.getHash("2").get(0).gethashcontent());

        mDataBase.addTag(new MstTag("1", "tag_1.png", "Important"));
        mDataBase.addTag(new MstTag("2", "tag_2.png", "To do"));
        mDataBase.UpdateTag(new MstTag("2", "tag_2.png", "Later"));
        assertEquals("Important", mDataBase.getTagbyID("1").get(0).gettagdesc());
        assertEquals("Later", mDataBase.getTagbyID("2").get(0).gettagdesc());
    }

    @Test
    public void settingsReadBackAndSyncOnWifiOnly() {
        ConnectivityManager manager = (ConnectivityManager) GlobalApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mDataBase.addSetting(new MstSetting("FLASH", "A"));
        mDataBase.addSetting(new MstSetting("SYNC", "A"));
        // With SYNC "A" the default test network counts as connected.
        assertTrue(Utility.isNetworkConnected());

        mDataBase.UpdateSetting(new MstSetting("SYNC", "W"));
        assertEquals("W", mDataBase.getSetting("SYNC").get(0).getSettingValue());
        assertEquals("A", mDataBase.getSetting("FLASH").get(0).getSettingValue());
        // With "W" the default active network is not Wi-Fi, so it is not counted. It becomes
        // connected once a Wi-Fi network is set, and never when there is no active network.
        assertFalse(Utility.isNetworkConnected());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utility.isNetworkConnected());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utility.isNetworkConnected());
    }

    @Test
    public void pageFileIsStoredEncodedAndReadBackByItsHash() throws Exception {
        // MD5Hash gives 32 lowercase hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.MD5Hash("a"));
        // User id "7" makes content/7/books/B1 the folder where mDecodeOneFile looks for the
        // book's pages.
        mDataBase.addUser(new MstUser("7", "t", "R", "", "", "", "", "", "", "", "", "", "", ""));
        File book = new File(ClassFile.GetAppDirectory() + "/content/7/books/B1");
        book.mkdirs();
        // The stub image is read relative to the test's working directory.
        byte[] png = Files.readAllBytes(new File("stubs/data/page_1.png").toPath());
        MD5.SaveImageEncrypt(png, "page", book);
        File stored = new File(book, "page");
        byte[] bytes = ClassImage.getDataFromFile(stored);

        // The stored bytes differ from the PNG from the very first bytes, yet decoding restores
        // them exactly.
        assertFalse(Arrays.equals(Arrays.copyOf(png, 8), Arrays.copyOf(bytes, 8)));
        assertArrayEquals(png, MD5.FileDecoding(bytes));
        // The hash is taken over the stored, encoded bytes, zero-padded to 32 hex digits, the same
        // form that checkMD5 compares against.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        assertTrue(MD5.checkMD5(hash, stored));
        Bitmap page = Utility.mDecodeOneFile("B1", "page");
        assertEquals(72, page.getWidth());

        // Changing one byte of the stored file makes checkMD5 fail.
        bytes[bytes.length - 1]++;
        Files.write(stored.toPath(), bytes);
        assertFalse(MD5.checkMD5(hash, stored));
        Files.write(stored.toPath(), png);
        // A plain, unencoded PNG under the page's name cannot be read back; mDecodeOneFile returns
        // null.
        assertNull(Utility.mDecodeOneFile("B1", "page"));
    }

    private static MstPagePrivate privatePage(String no, String book, String bookmark, String tag) {
        // Each page's hash is "h" plus its number, so page rows stay distinct within a book.
        return new MstPagePrivate(no, "h" + no, bookmark, book, tag, "", "", "", "", "");
    }

    private static MstPagePublic publicPage(String no, String book, String bookmark, String tag) {
        return new MstPagePublic(no, "h" + no, bookmark, book, tag, "", "", "", "", "");
    }

    private static String privateKeys(List<MstPagePrivate> pages) {
        StringBuilder keys = new StringBuilder();
        for (MstPagePrivate p : pages) {
            // Keys are "book:page" joined by single spaces; an empty list gives "".
            keys.append(keys.length() > 0 ? " " : "").append(p.getBookcode()).append(':').append(p.getPagenumber());
        }
        return keys.toString();
    }

    private static String publicKeys(List<MstPagePublic> pages) {
        StringBuilder keys = new StringBuilder();
        for (MstPagePublic p : pages) {
            keys.append(keys.length() > 0 ? " " : "").append(p.getBookcode()).append(':').append(p.getPagenumber());
        }
        return keys.toString();
    }
}

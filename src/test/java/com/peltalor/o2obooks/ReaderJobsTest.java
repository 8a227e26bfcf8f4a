package com.peltalor.o2obooks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.peltalor.o2obooks.activity.MainActivity;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.activity.SearchResultActivity;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.fragment.HomeFragment;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.response.PageResponse;
import com.peltalor.o2obooks.rest.PageActionTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.rest.UploadApiClient;
import com.peltalor.o2obooks.rest.UploadApiService;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.Utility;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 to J27: the reader (ReadBookActivity), opened by tapping a cover on the home grid, against
 * books whose pages the test uploads to the backend. Pages are solid colours (red, green, blue in
 * upload order), so what the page view draws tells which page it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest extends AppTestCase {

    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
    // One book per job that changes its pages (codes of the backend's seed, with their titles).
    private static final String READ = "NOTE1ABCDE00001", SYNC = "NOTE2ABCDE00002", DELETE = "NOTE3ABCDE00003";
    private static final String SHARE = "NOTE4ABCDE00004", FRIEND = "NOTE5ABCDE00005", SHARED = "999999999999998";
    private static final String FRIEND_EMAIL = "friend@o2obooks.test";
    private static final int[] BOOKMARKS = {R.drawable.indicator_bookmark_1, R.drawable.indicator_bookmark_2, R.drawable.indicator_bookmark_3,
            R.drawable.indicator_bookmark_4, R.drawable.indicator_bookmark_5, R.drawable.indicator_bookmark_6};

    private final RestServiceV1.GitApiInterface mApi = RestServiceV1.getClient();

    // ---- jobs ----

    /** J16: pages in numeric order (9, 10, 11), page turns update the indicators, reopening resumes. */
    @Test
    public void readsPagesInOrderTurnsAndResumes() throws Exception {
        LoginResponse.mObjLogin me = readBook();
        mApi.postPageBookmark(me.getmAuth(), me.getmUserId(), READ, "private", "10", "", "5").execute();
        ReadBookActivity reader = open("Blue Notebook");
        assertEquals(Color.RED, shown(reader));
        turn(reader, 1);
        assertEquals(Color.GREEN, shown(reader));
        assertTrue(marked(reader, 5));
        turn(reader, 1);
        assertEquals(Color.BLUE, shown(reader));
        assertFalse(marked(reader, 5));
        turn(reader, -1);
        reader.onBackPressed();
        // The saved index is the position (1), not the page number (10, which would clamp to the last).
        reader = tap(follow(reader, MainActivity.class), "Blue Notebook");
        assertEquals(Color.GREEN, shown(reader));
    }

    /** J16: a page whose file is missing shows "loading", downloads and then shows. */
    @Test
    public void missingPageDownloadsThenShows() throws Exception {
        readBook();
        final ReadBookActivity reader = open("Blue Notebook");
        turn(reader, 1);
        File page = pageFile(READ, 0);
        assertTrue(page.delete());
        turn(reader, -1);
        assertNotEquals(Color.RED, shown(reader));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.LayoutProgressBar).getVisibility());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shown(reader) == Color.RED;
            }
        });
        assertTrue(page.exists());
    }

    /** J17: a double tap zooms the page, a double tap or back returns to the book. */
    @Test
    public void doubleTapZoomsAndBack() throws Exception {
        readBook();
        ReadBookActivity reader = open("Blue Notebook");
        doubleTap(reader);
        assertEquals(View.GONE, reader.findViewById(R.id.readScreen).getVisibility());
        ImageView zoom = (ImageView) reader.findViewById(R.id.pageimage_detail);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(Color.RED, centre(((BitmapDrawable) zoom.getDrawable()).getBitmap()));
        doubleTap(reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readScreen).getVisibility());
        doubleTap(reader);
        reader.onBackPressed();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readScreen).getVisibility());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /** J18: a pull brings a page added on the server, and a later pull drops it again. */
    @Test
    public void pullSyncsAddedAndRemovedPages() throws Exception {
        LoginResponse.mObjLogin me = book(EMAIL, PASSWORD, SYNC, 1, 2);
        final ReadBookActivity reader = open("Green Notebook");
        turn(reader, 1);
        upload(me, SYNC, Color.BLUE);
        pull(reader);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pageFile(SYNC, 2).exists();
            }
        });
        turn(reader, 1);
        assertEquals(Color.BLUE, shown(reader));
        mApi.postDeletePage(me.getmAuth(), me.getmUserId(), SYNC, "private", "3").execute();
        pull(reader);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shown(reader) == Color.GREEN;
            }
        });
        assertEquals(2, PageActionTask.GetPrivatePageIndex(SYNC).length);
    }

    /** J19: each colour, then none, locally and on the backend; the bookmark search finds the page. */
    @Test
    public void bookmarkPageInEachColourThenRemove() throws Exception {
        final LoginResponse.mObjLogin me = readBook();
        ReadBookActivity reader = open("Blue Notebook");
        for (int colour = 0; colour <= 6; colour++) {
            menu(reader, 1, colour == 0 ? 6 : colour - 1);
            assertEquals("" + colour, mDataBase.getPagebyBookCodeAndPage("9", READ).get(0).getBookmark());
            assertTrue(colour == 0 ? !marked(reader, 1) : marked(reader, colour));
            final String expected = "" + colour;
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return pages(me, READ, "private").get(0).getBookmark().equals(expected);
                }
            });
        }
        menu(reader, 1, 2);
        reader.onBackPressed();
        MainActivity main = follow(reader, MainActivity.class);
        main.findViewById(R.id.main_search).performClick();
        item((RecyclerView) main.findViewById(R.id.main_menu_recycler), 2).performClick();
        final SearchResultActivity search = follow(main, SearchResultActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView hits = (RecyclerView) search.findViewById(R.id.searchmain_recycler);
                return hits.getAdapter() != null && hits.getAdapter().getItemCount() == 1;
            }
        });
    }

    /** J20: share the page by e-mail; the recipient shows as sent. */
    @Test
    public void sharePageByEmail() throws Exception {
        readBook();
        ReadBookActivity reader = open("Blue Notebook");
        menu(reader, 2);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.input_email)).setText("reader@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.msg_share_success);
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("SHARE_SUCCESS", ((ShareListAdapter) ReadBookActivity.mRecyclerShare.getAdapter()).getShareList().get(0).getState());
    }

    /** J21: share the page with users; a user of the app gets it, an unknown address fails. */
    @Test
    public void sharePageWithUsers() throws Exception {
        LoginResponse.mObjLogin me = book(EMAIL, PASSWORD, SHARE, 1, 2);
        ReadBookActivity reader = open("Orange Notebook");
        menu(reader, 3);
        AlertDialog dialog = dialog();
        EditText input = (EditText) dialog.findViewById(R.id.input_email);
        input.setText(FRIEND_EMAIL + ";");
        input.setText("nobody@o2obooks.test");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.msg_share_success);
        List<ObjShare> log = ((ShareListAdapter) ReadBookActivity.mRecyclerShare.getAdapter()).getShareList();
        assertEquals("SHARE_SUCCESS", log.get(0).getState());
        assertEquals("SHARE_FAILED", log.get(1).getState());
        assertEquals(FRIEND_EMAIL, mDataBase.getSharePagebyBookIDAndPage(SHARE, "1").get(0).getShareDest());
        assertEquals(FRIEND_EMAIL, pages(me, SHARE, "private").get(0).getSharePermanent().get(0).getShareDest());
    }

    /** J22 (owner): unshare the page from a chosen recipient, then from all. */
    @Test
    public void ownerUnsharesChosenThenAll() throws Exception {
        final LoginResponse.mObjLogin me = book(EMAIL, PASSWORD, SHARE, 1, 2);
        mApi.postPageShareO2O(me.getmAuth(), me.getmUserId(), SHARE, "2", FRIEND_EMAIL + "; reader@o2obooks.test", "en_US").execute();
        ReadBookActivity reader = open("Orange Notebook");
        turn(reader, 1);
        for (final int left : new int[]{1, 0}) {
            menu(reader, 4);
            AlertDialog dialog = dialog();
            if (left == 1) {
                item((RecyclerView) dialog.findViewById(R.id.unshare_recycler), 0).findViewById(R.id.CheckEmail).performClick();
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            toast(R.string.msg_unshare_success);
            assertEquals(left, mDataBase.getSharePagebyBookIDAndPage(SHARE, "2").size());
            assertEquals(left, pages(me, SHARE, "private").get(1).getSharePermanent().size());
            ShadowToast.reset();
        }
    }

    /** J22 (recipient): leaving a page shared with me removes it from my shared pages. */
    @Test
    public void recipientLeavesSharedPage() throws Exception {
        friendSharesTwoPages();
        final ReadBookActivity reader = open("Shared pages");
        menu(reader, 2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.msg_unshare_success);
        assertEquals(1, PageActionTask.GetSharePageIndex(SHARED).length);
        assertEquals(Color.GREEN, shown(reader));
        LoginResponse.mObjLogin me = mApi.postLogin(EMAIL, PASSWORD).execute().body().getResultData();
        assertEquals(1, pages(me, SHARED, "share").size());
    }

    /** J23: send the page to another app; the chooser's intent carries the page as a JPEG. */
    @Test
    public void sendPageToAnotherApp() throws Exception {
        readBook();
        ReadBookActivity reader = open("Blue Notebook");
        menu(reader, 5);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        int pixel = centre(BitmapFactory.decodeStream(reader.getContentResolver().openInputStream(image)));
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    /**
     * J24: a photo from the camera (the permission granted at the prompt) is attached to the page,
     * viewed and removed.
     */
    @Test
    public void attachPhotoFromCameraViewAndRemove() throws Exception {
        LoginResponse.mObjLogin me = readBook();
        ReadBookActivity reader = open("Blue Notebook");
        menu(reader, 6);
        ShadowActivity.PermissionsRequest asked = shadowOf(reader).getLastRequestedPermission();
        assertEquals(302, asked.requestCode);
        // refused with "don't ask again": no new prompt (the user then allows it in the settings)
        reader.onRequestPermissionsResult(302, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(reader).getLastRequestedPermission());
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        reader.onRequestPermissionsResult(302, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png(Color.YELLOW, 30, 40));
        out.close();
        shadowOf(reader).receiveResult(capture, Activity.RESULT_OK, null);
        toast(R.string.msg_attach_success);
        assertFalse(photo.exists());
        assertEquals(1, pages(me, READ, "private").get(0).getAttachment().size());
        reader.findViewById(R.id.ivAttachment).performClick();
        final ImageView popup = (ImageView) reader.findViewById(R.id.image_popup);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return popup.getVisibility() == View.VISIBLE && popup.getDrawable() != null;
            }
        });
        assertEquals(Color.YELLOW, centre(((BitmapDrawable) popup.getDrawable()).getBitmap()));
        reader.findViewById(R.id.action_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.DELETE_ATTACHMENT_SUCCES);
        assertEquals(0.3f, reader.findViewById(R.id.ivAttachment).getAlpha(), 0.01);
        assertEquals(0, pages(me, READ, "private").get(0).getAttachment().size());
    }

    /** J24: an image picked in the gallery is attached (Robolectric's MediaStore gives a stand-in bitmap). */
    @Test
    public void attachFromGallery() throws Exception {
        LoginResponse.mObjLogin me = book(EMAIL, PASSWORD, DELETE, 1, 3);
        ReadBookActivity reader = open("Red Notebook");
        menu(reader, 7);
        Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        toast(R.string.msg_attach_success);
        assertEquals(1f, reader.findViewById(R.id.ivAttachment).getAlpha(), 0);
        assertEquals(1, pages(me, DELETE, "private").get(0).getAttachment().size());
    }

    /** J25: deleting a page removes it here and on the backend and shows the page before it. */
    @Test
    public void deletePage() throws Exception {
        LoginResponse.mObjLogin me = book(EMAIL, PASSWORD, DELETE, 1, 3);
        ReadBookActivity reader = open("Red Notebook");
        turn(reader, 1);
        File page = pageFile(DELETE, 1);
        menu(reader, 8);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.msg_deletepage_success);
        assertEquals(2, PageActionTask.GetPrivatePageIndex(DELETE).length);
        assertEquals(2, pages(me, DELETE, "private").size());
        assertFalse(page.exists());
        assertEquals(Color.RED, shown(reader));
    }

    /** J26: the info popup of the shared pages names who shared the page and when. */
    @Test
    public void shareInfoShowsOwnerAndDate() throws Exception {
        friendSharesTwoPages();
        LoginResponse.mObjLogin me = mApi.postLogin(EMAIL, PASSWORD).execute().body().getResultData();
        String date = pages(me, SHARED, "share").get(0).getShareDate();
        ReadBookActivity reader = open("Shared pages");
        reader.findViewById(R.id.ivInfo).performClick();
        AlertDialog info = dialog();
        assertEquals(": Friend Reader", ((TextView) info.findViewById(R.id.viewOwner)).getText().toString());
        assertEquals(": " + Utility.localizeTime(date, Locale.getDefault()), ((TextView) info.findViewById(R.id.viewDate)).getText().toString());
    }

    /** J27: a user whose state is not "P" gets the banner, loaded once the status has come. */
    @Test
    public void bannerShowsForUserNotPremium() throws Exception {
        readBook();
        ReadBookActivity reader = open("Blue Notebook");
        AdView ad = (AdView) ((ViewGroup) reader.findViewById(R.id.flip_ads)).getChildAt(0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.isLoading());
    }

    // ---- rules ----

    /** A pull of a library book whose list changed updates its pages in place, no second copy. */
    @Test
    public void librarySyncUpdatesPagesInPlace() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return HomeFragment.viewPager != null && HomeFragment.viewPager.getAdapter() != null
                        && HomeFragment.viewPager.getAdapter().getCount() == 3;
            }
        });
        HomeFragment.viewPager.setCurrentItem(2);
        final ReadBookActivity reader = tap(main, "Getting Started");
        menu(reader, 1, 1);
        assertTrue(marked(reader, 2));
        final String code = "LIBR1ABCDE00001";
        final LoginResponse.mObjLogin me = mApi.postLogin(EMAIL, PASSWORD).execute().body().getResultData();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pages(me, code, "public").get(0).getBookmark().equals("2");
            }
        });
        pull(reader);
        assertEquals(2, mDataBase.getPublicPagebyBookCode(code).size());
        assertTrue(marked(reader, 2));
    }

    // ---- backend set-up ----

    private LoginResponse.mObjLogin readBook() throws Exception {
        return book(EMAIL, PASSWORD, READ, 9, 3);
    }

    /** The user's book on the backend, with at least count pages, the first numbered first. */
    private LoginResponse.mObjLogin book(String email, String password, String code, int first, int count) throws Exception {
        LoginResponse.mObjLogin user = mApi.postLogin(email, password).execute().body().getResultData();
        mApi.postAddBook(user.getmAuth(), user.getmUserId(), code, "").execute();
        for (int i = pages(user, code, "private").size(); i < count; i++) {
            upload(user, code, COLOURS[i % 3]);
            if (i == 0) {
                mApi.postUpdatePageNumber(user.getmAuth(), user.getmUserId(), code, "private", "" + first).execute();
            }
        }
        return user;
    }

    /** The friend's two pages, shared with the demo user (an existing share is kept). */
    private void friendSharesTwoPages() throws Exception {
        LoginResponse.mObjLogin friend = book(FRIEND_EMAIL, "friend1234", FRIEND, 1, 2);
        for (String page : new String[]{"1", "2"}) {
            mApi.postPageShareO2O(friend.getmAuth(), friend.getmUserId(), FRIEND, page, EMAIL, "en_US").execute();
        }
    }

    /** Uploads a page the way UploadApiService does: multipart, the image in part "userfile". */
    private void upload(LoginResponse.mObjLogin user, String code, int colour) throws Exception {
        Map<String, RequestBody> parts = new HashMap<String, RequestBody>();
        parts.put("id", RequestBody.create(MediaType.parse("text/plain"), user.getmUserId()));
        parts.put("book_id", RequestBody.create(MediaType.parse("text/plain"), code));
        parts.put("type", RequestBody.create(MediaType.parse("text/plain"), "private"));
        parts.put("userfile\"; filename=\"page.png", RequestBody.create(MediaType.parse("image/png"), png(colour, 36, 50)));
        UploadApiClient.getClient().create(UploadApiService.class).postUploadPage(user.getmAuth(), parts).execute();
    }

    private List<PageResponse.mObjPage> pages(LoginResponse.mObjLogin user, String code, String type) throws Exception {
        String list = mApi.getDataPage(user.getmAuth(), user.getmUserId(), code, type, "").execute().body();
        return new Gson().fromJson(list, PageResponse.class).getResultData();
    }

    private static byte[] png(int colour, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- what the user does and sees ----

    /** Signs in, opens the app from its launcher and taps the book's cover on the home grid. */
    private ReadBookActivity open(String title) throws Exception {
        signIn();
        return tap(launch(MainActivity.class), title);
    }

    /** Taps the cover with that title and waits for the reader, its page files downloaded. */
    private ReadBookActivity tap(final MainActivity main, final String title) throws Exception {
        final View[] cover = new View[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                cover[0] = find(main.getWindow().getDecorView(), title);
                return cover[0] != null;
            }
        });
        cover[0].performClick();
        final ReadBookActivity reader = follow(main, ReadBookActivity.class);
        final String code = reader.getIntent().getStringExtra("BOOKCODE");
        until(new Callable<Boolean>() {
            public Boolean call() {
                String[] files = pageFile(code, -1).getParentFile().list();
                int count = PageActionTask.GetPrivatePageIndex(code).length + PageActionTask.GetPublicPageIndex(code).length
                        + PageActionTask.GetSharePageIndex(code).length;
                return files != null && files.length >= count && reader.findViewById(R.id.LayoutProgressBar).getVisibility() == View.GONE;
            }
        });
        return reader;
    }

    /** The clickable view holding a text view with that text, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stored file of the page at that index of the book (index -1: a file in its folder). */
    private File pageFile(String code, int index) {
        File folder = new File(ClassFile.GetAppDirectory() + "/content/" + new ObjUser().getUserId() + "/books", code);
        return new File(folder, index < 0 ? "x" : mDataBase.getPagebyBookCode(code).get(index).getPagehash());
    }

    /** A swipe across the page view: forward (1) or back (-1). */
    private static void turn(ReadBookActivity reader, int pages) throws Exception {
        View curl = reader.findViewById(R.id.pageCurl);
        float x = curl.getWidth() / 2f, y = curl.getHeight() / 2f, dx = -pages * x / 2;
        long now = SystemClock.uptimeMillis();
        curl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        curl.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle(200);
    }

    /**
     * A pull down on the reader's refresh area. The layout starts refreshing; the listener it then
     * calls when its spinner animation ends (Robolectric does not run view animations) is called
     * here.
     */
    private static void pull(ReadBookActivity reader) throws Exception {
        final SwipeRefreshLayout area = (SwipeRefreshLayout) reader.findViewById(R.id.readBookFragment_swipelayout);
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 300, 0));
        assertTrue(area.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(area)).onRefresh();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !area.isRefreshing();
            }
        });
    }

    /** Two taps on the page within a second, after the user has let the page rest. */
    private static void doubleTap(ReadBookActivity reader) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        reader.findViewById(R.id.touch_layout).performClick();
        reader.findViewById(R.id.touch_layout).performClick();
    }

    /** Opens the page menu and taps the items at these positions (the bookmark picker is a second menu). */
    private static void menu(ReadBookActivity reader, int... positions) {
        reader.findViewById(R.id.menuButton).performClick();
        for (int position : positions) {
            item((RecyclerView) reader.findViewById(R.id.menu_recycler), position).performClick();
        }
    }

    /** The laid-out row of a list at that position. */
    private static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void toast(final int text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalApplication.getContext().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The colour at the centre of the page the page view draws. */
    private static int shown(ReadBookActivity reader) {
        View curl = reader.findViewById(R.id.pageCurl);
        Bitmap screen = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
        curl.draw(new Canvas(screen));
        return centre(screen);
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Whether the bookmark indicator shows that colour (1 to 6) at full strength. */
    private static boolean marked(ReadBookActivity reader, int colour) {
        ImageView indicator = (ImageView) reader.findViewById(R.id.ivBookmark);
        Bitmap expected = ((BitmapDrawable) reader.getResources().getDrawable(BOOKMARKS[colour - 1])).getBitmap();
        return indicator.getAlpha() == 1f && ((BitmapDrawable) indicator.getDrawable()).getBitmap().sameAs(expected);
    }

    /** Like waitFor, with the clock moving on, so that timers and drawing run too. */
    private static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}

/*
 * Drives the app end to end under Robolectric with native graphics, using synthetic photos and a
 * backend reached through the app's own REST clients. Each job signs in and adds a book on the
 * backend, syncs it and opens its reader, then works either the camera screen or the editor. On
 * the camera screen, photos are fed straight into the picture callback, the detected corners are
 * moved and page numbers are answered. In the editor the test draws, adds text and photos, and
 * saves. Results are checked in three places that must agree: the local database, the backend's
 * page list and the decoded page file. The last test calls OpenCVHelper's detect and transform
 * directly.
 */
package com.peltalor.o2obooks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.peltalor.imageprocessing.models.DetectData;
import com.peltalor.imageprocessing.utils.OpenCVHelper;
import com.peltalor.imageprocessing.views.CameraPreview;
import com.peltalor.o2obooks.activity.AddPageActivity;
import com.peltalor.o2obooks.activity.EditPageActivity;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstSetting;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjBookPrivate;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.response.PageResponse;
import com.peltalor.o2obooks.rest.BookTask;
import com.peltalor.o2obooks.rest.PageTask;
import com.peltalor.o2obooks.rest.RestServiceV1;
import com.peltalor.o2obooks.rest.UploadApiClient;
import com.peltalor.o2obooks.rest.UploadApiService;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 to J30: add a page by photo, focus and flash, edit a page; each started from a book's reader. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest extends AppTestCase {

    /**
     * Plain colour of every page that addBook uploads, so edited pages can be told apart from
     * untouched ones.
     */
    private static final int GREY = Color.rgb(230, 230, 230);

    /**
     * Account signed in by the running test; pageFile and serverPages read its id and auth, so
     * they must only run after signIn has set it.
     */
    private MstUser mUser;

    @Test
    public void addPageByPhoto() throws Exception {
        // Book code used both on the backend and for the local rows and folder that checkPage
        // reads.
        String code = "NOTE1ABCDE00001";
        AddPageActivity camera = openCamera(code);
        // Example: at 12 degrees pageCorners gives TL about (176.0, 118.1), so the detected corner
        // is expected near (132.0, 88.6) on the 0.75 copy, within 5 px.
        List<Point> corners = shoot(camera, 12);
        Point[] page = pageCorners(12);
        for (int i = 0; i < 4; i++) {
            assertEquals(page[i].x * 0.75, corners.get(i).x, 5);
            assertEquals(page[i].y * 0.75, corners.get(i).y, 5);
        }
        // Detection must show the top edge of the found outline on the result image: the pixel at
        // the midpoint between corner 0 (TL) and corner 3 (TR) has this exact colour.
        ImageView result = (ImageView) camera.findViewById(R.id.imageViewResult);
        Point top = new Point((corners.get(0).x + corners.get(3).x) / 2, (corners.get(0).y + corners.get(3).y) / 2);
        assertEquals(Color.rgb(241, 141, 71), ((BitmapDrawable) result.getDrawable()).getBitmap().getPixel((int) top.x, (int) top.y));

        // Dividing a bitmap coordinate by ratio gives the view coordinate, and a view move of d px
        // shifts the corner by d * ratio. For example, if the view is 900 px wide, ratio is 0.5
        // and a corner at x 132 is touched at view x 264.
        double ratio = 450.0 / result.getWidth(); // the corners live on a 75% copy of the 600 px wide photo
        Point tl = corners.get(0);
        drag(result, tl.x / ratio, tl.y / ratio, -4, -4);
        // The activity keeps the editable corners in its private mDetectData, which is read by
        // reflection after the drag.
        List<Point> moved = ((DetectData) ReflectionHelpers.getField(camera, "mDetectData")).getmPoint();
        assertEquals(tl.x - 4 * ratio, moved.get(0).x, 2);
        assertEquals(tl.y - 4 * ratio, moved.get(0).y, 2);
        // Only the dragged corner may move; the opposite corner (BR) must stay where detection put
        // it.
        assertEquals(corners.get(2).x, moved.get(2).x, 0.01);

        // The first crop of a book asks for a page number; "7" makes this the first page.
        camera.findViewById(R.id.Crop_Button).performClick();
        AlertDialog ask = numberDialog();
        ((EditText) ask.findViewById(R.id.input_text)).setText("7");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering yes keeps the camera open for the next page, while the page just taken is
        // already stored under 7.
        answerTakeAnother(camera, true);
        String first = checkPage(code, "7");

        // No number dialog comes this time. The page is numbered 8 on its own, and page 7's hash
        // must not change.
        shoot(camera, -8);
        camera.findViewById(R.id.Crop_Button).performClick();
        answerTakeAnother(camera, false);
        // Answering no ends the camera screen and returns to the reader.
        assertEquals(ReadBookActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
        assertEquals(first, checkPage(code, "7"));
        checkPage(code, "8");
    }

    @Test
    public void focusSquareAndFlashCycle() throws Exception {
        // With this stored FLASH setting the camera must start in flash mode on, which is
        // cycleFlash's first assertion.
        mDataBase.addSetting(new MstSetting("FLASH", "F"));
        AddPageActivity camera = openCamera("NOTE5ABCDE00005");
        // The take button is enabled only once the camera is ready, so the parameters are read
        // after this wait.
        waitForTakeButton(camera);
        CameraPreview preview = (CameraPreview) camera.findViewById(R.id.camera_preview);
        Camera.Parameters parameters = preview.getCamera().getParameters();
        // The four taps end on off, and the same parameters object shows each mode in turn.
        cycleFlash(camera, parameters);

        settle(1100); // the square of the focus on the centre at start goes first
        // Focus areas use the camera's -1000..1000 space, so the centre of the preview maps to (0,
        // 0).
        Rect centre = parameters.getFocusAreas().get(0).rect;
        assertEquals(0, centre.centerX(), 2);
        assertEquals(0, centre.centerY(), 2);
        View square = camera.findViewById(R.id.draw_layout);
        // The touch is 60 px inside the bottom-right corner of the preview.
        int x = preview.getPreviewWidth() - 60, y = preview.getPreviewHeight() - 60;
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Pixels 50 px left of and 50 px below the touch are green, which places the drawn
        // square's edges there.
        assertEquals(Color.GREEN, snapshot(square).getPixel(x - 50, y));
        assertEquals(Color.GREEN, snapshot(square).getPixel(x, y + 50));
        Rect corner = parameters.getFocusAreas().get(0).rect;
        // A touch at width - 60 maps to -1000 + 2000 * (w - 60) / w = 1000 - 120000 / w. For
        // example, w = 480 gives a centre of 750.
        assertEquals(1000 - 120000 / preview.getPreviewWidth(), corner.centerX(), 2);
        assertEquals(1000 - 120000 / preview.getPreviewHeight(), corner.centerY(), 2);
        settle(1100);
        // After another 1.1 s the square is cleared and the pixel is fully transparent.
        assertEquals(0, snapshot(square).getPixel(x - 50, y));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // A touch at (10, 10) would put the area past -1000, so its left and top are clamped to
        // the limit.
        Rect edge = parameters.getFocusAreas().get(0).rect; // cut at the preview's edge
        assertEquals(-1000, edge.left);
        assertEquals(-1000, edge.top);

        shoot(camera, 5); // the button shows "off"; "take another page" starts again from the setting
        camera.findViewById(R.id.Crop_Button).performClick();
        numberDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Taking another page restarts the camera, so the fresh parameters must begin again at on.
        answerTakeAnother(camera, true);
        waitForTakeButton(camera);
        cycleFlash(camera, preview.getCamera().getParameters());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editPageAndSave() throws Exception {
        String code = "NOTE2ABCDE00002";
        mUser = signIn();
        // Two grey pages are added, numbered from 1.
        addBook(mUser.getUserAuth(), mUser.getUserId(), code, 2);
        // Stored index "1" opens the second page. That is the page the test waits for, expects to
        // change, and expects the index to stay on after saving.
        ReadBookActivity reader = openReader(code, "private", "1");
        final List<MstPagePrivate> before = mDataBase.getPagebyBookCode(code);
        // The editor is opened only after the page file has been downloaded.
        waitForFile(code, before.get(1).getPagehash());
        EditPageActivity edit = openEditor(reader);

        ViewGroup area = (ViewGroup) edit.findViewById(R.id.frameImageDraw);
        // Two pen strokes, at y 100 and y 200; the undo removes the second, and the checks after
        // saving expect a dark line only near y 100.
        edit.findViewById(R.id.BtnPen).performClick();
        drag(area, 100, 100, 300, 0);
        drag(area, 100, 200, 300, 0);
        edit.findViewById(R.id.BtnUndo).performClick();
        // The highlighter draws across y 400. The eraser then cuts it vertically at x 350, so the
        // mark remains reddish at x 200 but is neutral at x 350.
        edit.findViewById(R.id.BtnHigthligh).performClick();
        drag(area, 100, 400, 500, 0);
        edit.findViewById(R.id.BtnErase).performClick();
        drag(area, 350, 350, 0, 100);
        edit.findViewById(R.id.BtnText).performClick();
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        // The main looper is idled so the dialog is laid out before its field's visibility is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = (EditText) text.findViewById(R.id.input_text);
        Rect shown = new Rect();
        // The input field must be fully visible: its visible rectangle on screen is as tall as the
        // field itself.
        assertTrue(field.getGlobalVisibleRect(shown) && shown.height() == field.getHeight());
        field.setText("Hi");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text is dragged from (300, 300) to (500, 800). The page is expected to be dark near
        // (500, 790) and light at the old place.
        drag(area, 300, 300, 200, 500);

        edit.findViewById(R.id.button_camera).performClick();
        Intent shot = shadowOf(edit).getNextStartedActivity();
        // The editor's camera intent names an output file; a blue 400x300 JPEG is written there
        // before the result is delivered, standing in for the camera app.
        write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg(Color.BLUE, 400, 300));
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the camera photo; the checks after saving expect blue at (190, 660) and a light
        // pixel at (90, 60).
        drag(area, 10, 10, 100, 600);
        edit.findViewById(R.id.button_gallery).performClick();
        File file = new File(edit.getCacheDir(), "picked.jpg");
        write(file, jpeg(Color.GREEN, 300, 400));
        // The gallery result carries a file URI to a green 300x400 JPEG in the cache directory.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final ViewGroup photos = area;
        // Inserting the photos finishes in the background, so the test waits until the drawing
        // area holds three child views.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photos.getChildCount() == 3; // Robolectric's MediaStore hands it a blank picture
            }
        });

        edit.findViewById(R.id.button_save).performClick();
        final String saved = edit.getString(R.string.msg_upload_edit_success);
        // The success toast is the signal that the upload has finished; the database and the
        // backend are read only after it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(ReadBookActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        List<MstPagePrivate> after = mDataBase.getPagebyBookCode(code);
        String hash = after.get(1).getPagehash();
        // Only the edited second page gets a new hash. The first page keeps its hash, the backend
        // lists both hashes under numbers 1 and 2, and the reader's stored index is unchanged.
        assertNotEquals(before.get(1).getPagehash(), hash);
        assertEquals(before.get(0).getPagehash(), after.get(0).getPagehash());
        TreeMap<String, String> server = serverPages(code);
        assertEquals(Arrays.asList(after.get(0).getPagehash(), hash), Arrays.asList(server.get("1"), server.get("2")));
        assertEquals("1", new ObjBookPrivate(code).getBookIndex());

        assertTrue(MD5.checkMD5(hash, pageFile(code, hash)));
        Bitmap page = Utility.mDecodeOneFile(code, hash);
        // The saved page keeps the 18:25 shape whatever the screen size.
        assertEquals(25.0 / 18, (double) page.getHeight() / page.getWidth(), 0.01);
        assertTrue(darkest(page, 250, 95, 250, 105) < 180);
        assertTrue(darkest(page, 250, 195, 250, 205) > 200);
        int mark = page.getPixel(200, 400), erased = page.getPixel(350, 400);
        assertTrue(Color.red(mark) - Color.green(mark) > 40);
        assertTrue(Math.abs(Color.red(erased) - Color.green(erased)) < 15);
        assertTrue(darkest(page, 485, 780, 515, 800) < 100);
        assertTrue(darkest(page, 285, 280, 315, 300) > 200);
        assertTrue(Color.blue(page.getPixel(190, 660)) > 200 && Color.red(page.getPixel(190, 660)) < 80);
        assertTrue(darkest(page, 90, 60, 90, 60) > 200);
    }

    @Test
    public void editOfPageSharedWithMeGoesToBackendAsShare() throws Exception {
        // A second account signs in directly through the REST client and adds a one-page book of
        // its own.
        LoginResponse.mObjLogin friend = RestServiceV1.getClient().postLogin("friend@o2obooks.test", "friend1234").execute().body().getResultData();
        addBook(friend.getmAuth(), friend.getmUserId(), "NOTE4ABCDE00004", 1);
        mUser = signIn();
        // The friend shares page 1 of that book with the signed-in user.
        RestServiceV1.getClient().postPageShareO2O(friend.getmAuth(), friend.getmUserId(), "NOTE4ABCDE00004", "1", EMAIL, "en").execute();
        // The shared page is synced and read under this fixed book code, not under the friend's
        // book code.
        String code = "999999999999998";
        ReadBookActivity reader = openReader(code, "share", null);
        String hash = mDataBase.getSharePagebyBookCode(code).get(0).getPagehash();
        waitForFile(code, hash);

        // Saving without any change is enough to reach the backend. For a shared page the backend
        // refuses, and the app shows error E31004 in a dialog.
        openEditor(reader).findViewById(R.id.button_save).performClick();
        final String refused = reader.getString(R.string.E31004);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refused.equals(dialogText());
            }
        });
        // After the refusal, the local share row keeps its old hash.
        assertEquals(hash, mDataBase.getSharePagebyBookCode(code).get(0).getPagehash());
    }

    @Test
    public void firstPageNumberOutside1To99IsRejected() throws Exception {
        String code = "NOTE3ABCDE00003";
        AddPageActivity camera = openCamera(code);
        shoot(camera, 5);
        camera.findViewById(R.id.Crop_Button).performClick();
        AlertDialog ask = numberDialog();
        EditText number = (EditText) ask.findViewById(R.id.input_text);
        // The dialog proposes "1" for the first page.
        assertEquals("1", number.getText().toString());
        number.setText("0");
        // A page number of 0 is refused: the dialog stays open, the field shows the empty-number
        // error, and nothing is uploaded.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertTrue(ask.isShowing());
        assertEquals(camera.getString(R.string.msg_empty_pagenumber), number.getError().toString());
        assertTrue(serverPages(code).isEmpty());
        number.setText("123");
        // The field keeps at most two characters, so "123" becomes "12".
        assertEquals("12", number.getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerTakeAnother(camera, false);
        // Page 12 is stored with the same hash locally and on the backend.
        assertEquals(serverPages(code).get("12"), mDataBase.getPagebyBookCodeAndPage("12", code).get(0).getPagehash());
    }

    @Test
    public void detectOrdersCornersOrFallsBackAndWarpKeepsEdgeLengths() throws Exception {
        OpenCVLoader.initDebug(); // as AddPageActivity's static block
        Bitmap photo = page(-20);
        // Detect returns the corners in TL, BL, BR, TR order, scaled by 0.75, the same order that
        // pageCorners uses.
        List<Point> found = OpenCVHelper.Detect(photo, 0.75).getmPoint();
        Point[] page = pageCorners(-20);
        for (int i = 0; i < 4; i++) {
            assertEquals(page[i].x * 0.75, found.get(i).x, 5);
            assertEquals(page[i].y * 0.75, found.get(i).y, 5);
        }
        // Transform straightens the page back to about 360x500. The check on point 2 expects its x
        // near the unscaled corner of the full photo.
        DetectData straight = OpenCVHelper.Transform(photo, found, 0.75);
        assertEquals(360, straight.getmBitmap().getWidth(), 6);
        assertEquals(500, straight.getmBitmap().getHeight(), 6);
        assertEquals(page[2].x, straight.getmPoint().get(2).x, 7);
        // The red mark spans 20..80 px from the page's top-left, so (50, 50) of the straightened
        // page lies inside it, while (300, 450) lies on the light paper.
        assertTrue(isRed(straight.getmBitmap().getPixel(50, 50)));
        assertTrue(darkest(straight.getmBitmap(), 300, 450, 300, 450) > 200);
        assertTrue(OpenCVHelper.isRightPoint(OpenCVHelper.DetectandTransform(photo, 0.75).getmPoint(), 800));

        // A blank transparent photo has no page in it. Detect falls back to the whole 600x800
        // image scaled by 0.75, which gives 450x600 corners in TL, BL, BR, TR order, and
        // isRightPoint rejects the result.
        Bitmap blank = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        assertEquals(Arrays.asList(new Point(0, 0), new Point(0, 600), new Point(450, 600), new Point(450, 0)), OpenCVHelper.Detect(blank, 0.75).getmPoint());
        assertFalse(OpenCVHelper.isRightPoint(OpenCVHelper.DetectandTransform(blank, 0.75).getmPoint(), 800));
    }

    /** Signs in, adds the book on the backend and opens its reader; taps add-page and follows to the camera. */
    private AddPageActivity openCamera(String code) throws Exception {
        mUser = signIn();
        // The book starts with no pages, so the first crop asks for a page number.
        addBook(mUser.getUserAuth(), mUser.getUserId(), code, 0);
        ReadBookActivity reader = openReader(code, "private", null);
        reader.findViewById(R.id.ivAddPage).performClick();
        return follow(reader, AddPageActivity.class);
    }

    /** The reader's menu, then its first item (edit), followed to the editor. */
    private static EditPageActivity openEditor(ReadBookActivity reader) throws Exception {
        reader.findViewById(R.id.menuButton).performClick();
        RecyclerView menu = (RecyclerView) reader.findViewById(R.id.menu_recycler);
        // Idling lays out the menu; before layout, findViewHolderForAdapterPosition returns null
        // for position 0.
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_layout).performClick();
        return follow(reader, EditPageActivity.class);
    }

    /** From the setting "on", each tap of the flash button cycles on -> off -> auto -> on; it ends on "off". */
    private static void cycleFlash(AddPageActivity camera, Camera.Parameters parameters) {
        View flash = camera.findViewById(R.id.Flash_Button);
        // Each mode is asserted before the tap that changes it, so the fourth assertion checks
        // that auto wraps back to on.
        for (String mode : new String[]{Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON}) {
            assertEquals(mode, parameters.getFlashMode());
            flash.performClick();
        }
    }

    private static void waitForTakeButton(AddPageActivity camera) throws Exception {
        final View take = camera.findViewById(R.id.Take_Button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An enabled take button is the test's signal that the camera preview is ready.
                return take.isEnabled();
            }
        });
    }

    /** Takes a photo of a page turned by degrees (the camera's callback gets the JPEG) and waits for the corners. */
    private static List<Point> shoot(AddPageActivity camera, double degrees) throws Exception {
        waitForTakeButton(camera);
        camera.findViewById(R.id.Take_Button).performClick();
        // The activity's picture callback is fetched by reflection and called directly, bypassing
        // a real capture.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mPicture");
        Matrix matrix = new Matrix();
        // The upright 600x800 photo is turned a quarter turn into 800x600. The activity has to
        // turn it back for the corners to match pageCorners.
        matrix.postRotate(-90);
        Bitmap page = page(degrees);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(page, 0, 0, 600, 800, matrix, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
        callback.onPictureTaken(out.toByteArray(), ((CameraPreview) camera.findViewById(R.id.camera_preview)).getCamera());
        final View crop = camera.findViewById(R.id.Crop_Button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The crop button becomes enabled and visible once detection has finished and
                // mDetectData holds the corners.
                return crop.isEnabled() && crop.getVisibility() == View.VISIBLE;
            }
        });
        return ((DetectData) ReflectionHelpers.getField(camera, "mDetectData")).getmPoint();
    }

    private static AlertDialog numberDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a dialog that has an input_text field, so an earlier dialog without
                // that field is not taken by mistake.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_text) != null;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answerTakeAnother(AddPageActivity camera, boolean yes) throws Exception {
        final String ask = camera.getString(R.string.confirmation_take_again);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the latest dialog shows the take-another question, and only then
                // presses the button.
                return ask.equals(dialogText());
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the chosen path run, either restarting the camera or starting the reader and
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page is stored under its number on the backend and in the book's folder: upright, 18:25, half the page's width. */
    private String checkPage(String code, String number) throws Exception {
        String hash = mDataBase.getPagebyBookCodeAndPage(number, code).get(0).getPagehash();
        assertEquals(hash, serverPages(code).get(number));
        Bitmap page = Utility.mDecodeOneFile(code, hash);
        // Half the page's width: 360 / 2 = 180 px, with a tolerance of 5.
        assertEquals(180, page.getWidth(), 5);
        assertEquals(25.0 / 18, (double) page.getHeight() / page.getWidth(), 0.01);
        // At half scale the red mark spans 10..40 px, so (25, 25) is inside it. (90, 125) is the
        // page centre and (165, 235) lies on paper near the bottom-right.
        assertTrue(isRed(page.getPixel(25, 25)));
        assertTrue(darkest(page, 90, 125, 90, 125) > 200 && darkest(page, 165, 235, 165, 235) > 200);
        // The stored file's MD5 must equal the hash kept in the database.
        assertTrue(MD5.checkMD5(hash, pageFile(code, hash)));
        return hash;
    }

    /** Corners TL, BL, BR, TR of a 360x500 page turned by degrees about the middle of a 600x800 photo. */
    private static Point[] pageCorners(double degrees) {
        double a = Math.toRadians(degrees);
        // Offsets of the page's corners from its centre, half of 360 by half of 500. At 0 degrees
        // TL is (120, 150), which is the rectangle drawn by page().
        int[][] c = {{-180, -250}, {-180, 250}, {180, 250}, {180, -250}};
        Point[] p = new Point[4];
        for (int i = 0; i < 4; i++) {
            // This is the standard rotation in y-down coordinates, the same turn that
            // Canvas.rotate applies about (300, 400).
            p[i] = new Point(300 + c[i][0] * Math.cos(a) - c[i][1] * Math.sin(a), 400 + c[i][0] * Math.sin(a) + c[i][1] * Math.cos(a));
        }
        return p;
    }

    /** An upright 600x800 photo of that light page, with a red mark at its top left, on a darker table. */
    private static Bitmap page(double degrees) {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(60, 60, 70));
        Paint paint = new Paint();
        // The canvas is rotated before any drawing, so the page and its mark turn together about
        // the photo's centre.
        canvas.rotate((float) degrees, 300, 400);
        paint.setColor(Color.rgb(240, 238, 230));
        canvas.drawRect(120, 150, 480, 650, paint);
        paint.setColor(Color.RED);
        // The mark is a 60 px square, 20 px in from the page's top-left corner.
        canvas.drawRect(140, 170, 200, 230, paint);
        return photo;
    }

    private static byte[] jpeg(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static boolean isRed(int color) {
        return Color.red(color) > 180 && Color.green(color) < 90 && Color.blue(color) < 90;
    }

    /** Lowest (r + g + b) / 3 in the rectangle. */
    private static int darkest(Bitmap bitmap, int x0, int y0, int x1, int y1) {
        // Both bounds are inclusive, so equal corners test a single pixel. Starting at 255 means a
        // reversed rectangle returns 255.
        int min = 255;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                int c = bitmap.getPixel(x, y);
                min = Math.min(min, (Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
            }
        }
        return min;
    }

    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger put down at (x, y) on the view and moved by (dx, dy) in steps. */
    private static void drag(View view, double x, double y, int dx, int dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        for (int i = 1; i <= 4; i++) {
            // The finger moves in quarter steps; for example, dx 300 gives moves to x + 75, x +
            // 150, x + 225 and x + 300.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (float) x + dx * i / 4f, (float) y + dy * i / 4f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) x + dx, (float) y + dy, 0));
    }

    private File pageFile(String code, String hash) {
        // This path depends on mUser, so it is only valid after sign-in.
        return new File(ClassFile.GetAppDirectory() + "/content/" + mUser.getUserId() + "/books/" + code, hash);
    }

    private void waitForFile(String code, String hash) throws Exception {
        final File file = pageFile(code, hash);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return file.exists();
            }
        });
    }

    /** Adds the book for that account on the backend, with pages of plain grey numbered from 1. */
    private static void addBook(String auth, String id, String code, int pages) throws Exception {
        RestServiceV1.getClient().postAddBook(auth, id, code, "Capture").execute();
        for (int i = 0; i < pages; i++) {
            Map<String, RequestBody> parts = new HashMap<>();
            parts.put("id", RequestBody.create(MediaType.parse("text/plain"), id));
            parts.put("book_id", RequestBody.create(MediaType.parse("text/plain"), code));
            parts.put("type", RequestBody.create(MediaType.parse("text/plain"), "private"));
            // The quoted key carries the filename into the part's Content-Disposition header, so
            // the upload is named page.JPG.
            parts.put("userfile\"; filename=\"page.JPG", RequestBody.create(MediaType.parse("multipart/form-data"), jpeg(GREY, 360, 500)));
            UploadApiClient.getClient().create(UploadApiService.class).postUploadPage(auth, parts).execute();
            // The page-number call is made only once, after the first upload, with page "1".
            if (i == 0) {
                RestServiceV1.getClient().postUpdatePageNumber(auth, id, code, "private", "1").execute();
            }
        }
    }

    /** Syncs books and the book's pages as the app does before opening a book, then opens its reader (at a stored page index). */
    private ReadBookActivity openReader(String code, String type, String index) throws Exception {
        // Each sync task reports through its own flag. The page list is fetched only after the
        // book list has finished.
        final boolean[] done = new boolean[2];
        BookTask.onGetBookList(RuntimeEnvironment.getApplication(), false, mark(done, 0), null, null);
        waitFor(flag(done, 0));
        PageTask.onGetPageList(RuntimeEnvironment.getApplication(), false, code, type, mark(done, 1), null);
        waitFor(flag(done, 1));
        if (index != null) {
            // The stored index decides which page the reader opens; when it is null the reader
            // uses whatever is already stored.
            mDataBase.UpdatePrivateBookIndex(code, index);
        }
        // Granting the camera permission here means following add-page from the reader reaches the
        // camera screen without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class);
        intent.putExtra("BOOKCODE", code).putExtra("BOOKTYPE", type).putExtra("BOOKNAME", "Capture");
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(ReadBookActivity.class, intent).setup().get();
    }

    /** Page number to page hash of the book's pages on the backend. */
    private TreeMap<String, String> serverPages(String code) throws Exception {
        String body = RestServiceV1.getClient().getDataPage(mUser.getUserAuth(), mUser.getUserId(), code, "private", "").execute().body();
        TreeMap<String, String> pages = new TreeMap<>();
        // The raw JSON body is parsed with Gson. The TreeMap orders page numbers as strings, and a
        // repeated number keeps the last hash.
        for (PageResponse.mObjPage p : new Gson().fromJson(body, PageResponse.class).getResultData()) {
            pages.put(p.getPage(), p.getHashPage());
        }
        return pages;
    }

    /**
     * mark and flag share one array slot, which is set by a task's callback and polled by waitFor.
     */
    private static Runnable mark(final boolean[] done, final int i) {
        return new Runnable() {
            public void run() {
                done[i] = true;
            }
        };
    }

    private static Callable<Boolean> flag(final boolean[] done, final int i) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return done[i];
            }
        };
    }
}

/*
 * Robolectric tests that drive HomeActivity's JavaScript bridge and check three things: what each
 * bridge call starts, what reaches the stub server, and which URL the home web view loads last.
 * Each test first calls openHome, which logs in a fresh account and stores the activity and its
 * bridge in the two shared fields. The scan test passes a generated QR picture through
 * CaptureActivity before creating an order. The avatar test passes a generated picture through an
 * album pick, CropperActivity and the upload. Native graphics mode makes compress, decode and
 * getPixel work on real pixels.
 */
package com.bc.sfpt.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bc.sfpt.AppTest;
import com.bc.sfpt.model.MConst;
import com.bc.sfpt.widget.CropImageView;
import com.becom.xsyk.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.CaptureActivity;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

/** The home page's bridge jobs: scan to pay, avatar upload, notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageTest extends AppTest {

    /**
     * Set by openHome; every test must call openHome before touching this field or app.
     */
    private HomeActivity home;
    private HomeActivity.JavaWithJSInterface app;

    /**
     * Builds the activity with setup(), so it is created, started and resumed. The account is
     * returned so tests can compare its user_id with what the server stored.
     */
    private StubServer.Account openHome(String loginName) throws Exception {
        StubServer.Account user = account("1", loginName, "secret", "13800000009");
        loggedIn(user);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        app = homeBridge(home);
        pause();
        return user;
    }

    /**
     * The bridge answers the page by loading URLs into the web view, so the last loaded URL is how
     * these tests see each reply.
     */
    private String lastUrl() {
        return shadowOf(homeWebView(home)).getLastLoadedUrl();
    }

    /**
     * Closes the stream here, so the file is complete before another activity reads it; a failed
     * compress fails the test at once.
     */
    private static void write(Bitmap bitmap, Bitmap.CompressFormat format, OutputStream out) throws Exception {
        assertTrue(bitmap.compress(format, 100, out));
        out.close();
    }

    /** A picture of horizontal bands, one per color, top to bottom. */
    private static Bitmap bands(int width, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // Band i covers rows height*i/n up to height*(i+1)/n. For example, 100 rows with four
            // colors gives 0-25, 25-50, 50-75 and 75-100. With integer division the last band
            // always ends exactly at height.
            canvas.drawRect(0, height * i / colors.length, width, height * (i + 1) / colors.length, paint);
        }
        return bitmap;
    }

    @Test
    public void scanToPayMakesOrderAndOpensItsPage() throws Exception {
        StubServer.Account user = openHome("S3001");
        // scan must start CaptureActivity for a result with request code 9991; the result is
        // delivered back under that code further down.
        app.scan("");
        IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(9991, scan.requestCode);

        // Four comma-separated fields, which the checks at the end expect as merchant_id,
        // items_id, total_amount and items_name on the new order.
        String text = "M001,I002,12.50,午餐";
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.becom.xsyk.fileProvider/cache/scan.jpg", output.toString());
        // The UTF-8 hint keeps the Chinese item name intact, so the decoded text equals the source
        // string exactly.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // A set module in the BitMatrix becomes a black pixel and an unset one a white pixel,
        // which gives a plain 240x240 QR picture.
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The picture is written to the cache file whose content URI the camera intent carries,
        // standing in for what a camera would save there.
        write(qr, Bitmap.CompressFormat.JPEG, new FileOutputStream(new File(capture.getCacheDir(), "scan.jpg")));
        // Returning RESULT_OK from the camera makes CaptureActivity decode that file and finish
        // with the text in its "result" extra.
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(text, result.getStringExtra("result"));

        int before = server.orders.size();
        // A payload with only two fields is rejected with a toast. The full result is then
        // delivered, so exactly one order should appear.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "M001,I002"));
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, result);
        // The order is created asynchronously; the page only navigates to the order selection once
        // the server has answered.
        waitFor(() -> lastUrl().contains("/selectorder/"));
        assertEquals(before + 1, server.orders.size());
        // The entry at index before is the new order only if server.orders iterates in insertion
        // order.
        String orderId = new ArrayList<>(server.orders.keySet()).get(before);
        Map<String, String> order = server.orders.get(orderId);
        assertEquals("M001 I002 12.50 午餐 " + user.user_id, order.get("merchant_id") + " " + order.get("items_id")
                + " " + order.get("total_amount") + " " + order.get("items_name") + " " + order.get("user_id"));
        assertEquals("http://127.0.0.1:18080/fake/mypay/selectorder/" + user.user_id + "/" + orderId + "/choice",
                lastUrl());
    }

    /** Opens the crop screen, waits for the picture and presses OK; returns it once it has finished. */
    private static CropperActivity cropWithOk(Intent intent) throws Exception {
        // The cropper loads the picture in the background and shows switcher child 1 once it is
        // ready. OK is pressed only then, and the method waits until the activity is finishing, so
        // its result is set.
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
        ViewSwitcher switcher = cropper.findViewById(R.id.switcher);
        waitFor(() -> switcher.getDisplayedChild() == 1);
        cropper.findViewById(R.id.ok).performClick();
        waitFor(cropper::isFinishing);
        return cropper;
    }

    @Test
    public void avatarFromAlbumIsCroppedAndUploaded() throws Exception {
        StubServer.Account user = openHome("S3002");
        // uploadImage shows a chooser listing MConst.CHOOSE_IMAGE_ARRAY; item 1 must lead to an
        // ACTION_PICK under SELECT_PICTURE_FROM_ALBUM.
        app.uploadImage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(MConst.CHOOSE_IMAGE_ARRAY, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(HomeActivity.SELECT_PICTURE_FROM_ALBUM, pick.requestCode);

        // A 300x200 two-band PNG is written to the cache and returned as the picked file's Uri.
        File album = new File(home.getCacheDir(), "album.png");
        write(bands(300, 200, Color.RED, Color.BLUE), Bitmap.CompressFormat.PNG, new FileOutputStream(album));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // Home then starts its own crop action. It passes the picked Uri, a 180x180 output size
        // and an output path under external storage.
        assertEquals("com.becom.xsyk.ACTION_CROP", crop.intent.getAction());
        assertEquals(HomeActivity.PICTURE_BY_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(album), crop.intent.getParcelableExtra("uri"));
        assertEquals(180, crop.intent.getIntExtra("outputX", 0));
        assertEquals(180, crop.intent.getIntExtra("outputY", 0));
        String output = crop.intent.getStringExtra("output");
        assertTrue(output, output.startsWith(
                Environment.getExternalStorageDirectory() + "/becom/images/pictures/origin/"));

        CropperActivity cropper = cropWithOk(crop.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, so type and size are checked without loading
        // pixels. The 300x200 PNG source must come out as a 180x180 JPEG at the output path.
        BitmapFactory.decodeFile(output, bounds);
        assertEquals("image/jpeg 180x180", bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight);

        // Robolectric puts the resolved component on the started implicit intent after keying its request by it,
        // so receiveResult cannot find that request: hand the result by request code
        shadowOf(home).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The upload runs asynchronously. After the toast, the server's stored bytes for this user
        // must equal the cropped file byte for byte.
        waitForToast("上传成功");
        assertArrayEquals(Files.readAllBytes(new File(output).toPath()), server.uploads.get(user.user_id));
        waitFor(() -> "javascript:uploadImageFinished()".equals(lastUrl()));

        // a caller asking for the picture itself gets it in the result
        CropperActivity withData = cropWithOk(new Intent(crop.intent).putExtra("return_data", true));
        Bitmap data = shadowOf(withData).getResultIntent().getParcelableExtra("data");
        assertEquals("180x180", data.getWidth() + "x" + data.getHeight());
    }

    @Test
    public void noticesListTheStoredRows() throws Exception {
        openHome("S3003");
        // getMessage must start NoticeMessageActivity for a result; that intent is reused below to
        // open the screen twice.
        app.getMessage();
        IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NoticeMessageActivity.class.getName(), open.intent.getComponent().getClassName());
        ListView empty = Robolectric.buildActivity(NoticeMessageActivity.class, open.intent).setup().get()
                .findViewById(R.id.list_view);
        // The table is not there yet, so the adapter shows zero rows.
        waitFor(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getCount());

        // Rows are written straight into LitePal's database file with plain SQL. A second
        // NoticeMessageActivity must then list them in insertion order.
        SQLiteDatabase db = home.openOrCreateDatabase(LitePal.DB_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("create table noticemessage (id integer primary key, title text, content text, time text)");
        String insert = "insert into noticemessage (title, content, time) values (?, ?, ?)";
        db.execSQL(insert, new Object[] {"放假通知", "周五放假", "2024-05-01"});
        db.execSQL(insert, new Object[] {"缴费通知", "请缴餐费", "2024-05-02"});
        db.close();
        ListView list = Robolectric.buildActivity(NoticeMessageActivity.class, open.intent).setup().get()
                .findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        for (int i = 0; i < 2; i++) {
            TextView title = rows.getView(i, null, list).findViewById(R.id.notice_title);
            assertEquals(i == 0 ? "放假通知" : "缴费通知", title.getText().toString());
        }
    }

    @Test
    public void cropImageIsTheFramedPartAtOutputSize() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        // A 100x100 picture with four 25-row bands, cropped to 120x60 (a 2:1 frame). The checks
        // expect the frame to start centered over source rows 25 to 75. Output row 5 then maps to
        // about source row 29 (green) and row 55 to about row 71 (blue).
        view.setDrawable(new BitmapDrawable(null,
                bands(100, 100, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK)), 120, 60);
        Bitmap cropped = view.getCropImage();
        assertEquals("120x60", cropped.getWidth() + "x" + cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(60, 5));
        assertEquals(Color.BLUE, cropped.getPixel(60, 55));

        // dragged far down on a 200x200 view, the frame stops at the picture's bottom edge
        view.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // Down and move share one timestamp; only the position change matters to the drag.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 1000, 0));
        cropped = view.getCropImage();
        assertEquals(Color.BLUE, cropped.getPixel(60, 5));
        assertEquals(Color.BLACK, cropped.getPixel(60, 55));
    }
}

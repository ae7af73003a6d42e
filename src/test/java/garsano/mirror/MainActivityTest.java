/*
 * Robolectric tests of MainActivity's photo editing: cropping, resizing by percent or width, the
 * resize dialog's checks, sharing through the FileProvider, recreation, and the banner. Each test
 * opens an 800 x 600 JPEG the way CameraFragment.saveImage hands a photo over. The static helpers
 * are shared with CameraActivityTest; they act as a user would: click a button, complete the
 * dialog or crop screen, idle the main looper, then read the shown size from txtdim and find the
 * saved file from the latest toast.
 */
package garsano.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Runs AsyncTasks at once; and FileProvider caches its roots by authority in a static map, so the
     * last test's temporary folders are dropped from it.
     */
    @Before
    public void setUp() throws Exception {
        // Runnable::run executes each task on the calling thread, so its result is in place when
        // the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red photo; JPEG keeps no alpha, so each decoded pixel is opaque.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An 800 x 600 photo in the app's Pictures folder, opened as the camera screen opens it. */
    static ActivityController<MainActivity> openPhoto() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The same folder saveImage writes to; the fixed name is overwritten on each call.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        Files.write(file.toPath(), jpeg(800, 600));
        // The same action and extra that CameraFragment.saveImage sends.
        Intent intent = new Intent(app, MainActivity.class).setAction(CameraFragment.IMAGE_ACTION)
                .putExtra("image_file_path", file.getPath());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String size(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtdim)).getText().toString();
    }

    /** The file that the latest "Saved: " toast names. */
    static File savedFile() {
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("Saved: "));
        // The path is everything after the "Saved: " prefix.
        File file = new File(toast.substring("Saved: ".length()));
        assertTrue(file.exists());
        return file;
    }

    /** Crops as the user does: btCrop, the crop screen, and its result back into MainActivity. */
    static Bitmap crop(MainActivity main) {
        main.findViewById(R.id.btCrop).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode);
        // The crop screen is only created; its result code and intent are then fed back into
        // MainActivity as the result for the crop request.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).create().get();
        shadowOf(main).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return BitmapFactory.decodeFile(savedFile().getPath());
    }

    static void resize(MainActivity main, int field, String value) {
        main.findViewById(R.id.btResize).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.findViewById(R.id.btok).performClick();
        assertFalse(dialog.isShowing());
        // Idling lets the resized image be shown and saved before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shares as the user does and returns the uri that the chooser hands on. */
    static Uri share(MainActivity main) {
        main.findViewById(R.id.btShareImage).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share image via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The read grant lets the receiving app open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void cropShowsAndSavesTheCroppedImage() throws Exception {
        MainActivity main = openPhoto().get();
        assertEquals("800 x 600", size(main));
        Bitmap saved = crop(main);
        assertEquals("600 x 600", size(main));
        assertEquals(600, saved.getWidth());
        assertEquals(600, saved.getHeight());
        // With the check box off by default the crop is rectangular, so even the corner stays
        // opaque.
        assertEquals(255, Color.alpha(saved.getPixel(0, 0)));
    }

    @Test
    public void resizeByPercentOrWidthShowsAndSavesTheScaledImage() throws Exception {
        MainActivity main = openPhoto().get();
        resize(main, R.id.txtPer, "50");
        // 50 percent of 800 x 600 is 400 x 300.
        assertEquals("400 x 300", size(main));
        assertEquals(400, BitmapFactory.decodeFile(savedFile().getPath()).getWidth());
        resize(main, R.id.txtW, "200");
        // A width of 200 keeps the ratio: 200 * 600 / 800 = 150.
        assertEquals("200 x 150", size(main));
        assertEquals(200, BitmapFactory.decodeFile(savedFile().getPath()).getWidth());
    }

    @Test
    public void resizeDialogRefusesOver500PercentAndEmptyFields() throws Exception {
        MainActivity main = openPhoto().get();
        main.findViewById(R.id.btResize).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText percent = dialog.findViewById(R.id.txtPer);
        percent.setText("600");
        // Calling the focus listener directly stands for leaving the field; 600 is over 500, so
        // the box is reset to 100.
        percent.getOnFocusChangeListener().onFocusChange(percent, false);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertEquals("100", percent.getText().toString());
        percent.setText("");
        dialog.findViewById(R.id.btok).performClick();
        // With the percent box empty, OK leaves the dialog open.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btcancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel leaves the image at its original size.
        assertEquals("800 x 600", size(main));
    }

    @Test
    public void shareSendsTheNewestFileThroughTheFileProvider() throws Exception {
        MainActivity main = openPhoto().get();
        resize(main, R.id.txtPer, "50");
        // The shared uri names the newest saved file, the one from the resize.
        assertEquals(Uri.parse("content://garsano.mirror/pictures/" + savedFile().getName()), share(main));
    }

    @Test
    public void recreatedActivityShowsTheSavedImageAgain() throws Exception {
        ActivityController<MainActivity> controller = openPhoto();
        resize(controller.get(), R.id.txtPer, "50");
        // After recreation the resized image and its size must be shown again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("400 x 300", size(controller.get()));
        assertNotNull(((ImageView) controller.get().findViewById(R.id.imageHolder)).getDrawable());
    }

    @Test
    public void bannerLoadsARequest() throws Exception {
        MainActivity main = openPhoto().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((AdView) main.findViewById(R.id.adView)).getLoadedRequest());
    }
}

/*
 * Runs the app's launch path under Robolectric and provides the helpers CameraActivityTest reuses.
 * addFrontCamera registers a front camera whose JPEG and preview sizes feed CameraFragment's size
 * choice, and grants CAMERA. makeTextureAvailable hands the TextureView a surface and calls its
 * listener, and startPreview then pumps the camera thread until the session exists. launch chains
 * these steps, clicks capture, and renders the window into a PNG.
 */
package garsano.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: Robolectric launches the manifest's launcher activity as a user's
 * tap does, with a stand-in front camera and the CAMERA permission granted, runs the preview, and
 * writes a PNG of the screen to target/screen.png. Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class LaunchApp {

    /** A front camera taking 4032 x 3024 JPEGs, with 16:9 and 4:3 preview sizes. */
    static void addFrontCamera() {
        // Robolectric builds the characteristics, and its shadow fills in the keys openCamera and
        // setUpCameraOutputs read.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4032, 3024))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(640, 480))
                .build());
        Application application = RuntimeEnvironment.getApplication();
        // Id "1" is the only camera, so openCamera's loop takes it both as the first id and as the
        // front one.
        shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        // With CAMERA granted, openCamera skips the request and opens the camera.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Hands the preview view its surface, as the window would. */
    static void makeTextureAvailable(CameraFragment fragment, int width, int height) {
        TextureView textureView = fragment.getView().findViewById(R.id.texture);
        SurfaceTexture texture = new SurfaceTexture(0);
        // Afterwards the view reports a surface, which createCameraPreviewSession reads through
        // getSurfaceTexture.
        textureView.setSurfaceTexture(texture);
        // This works only if onResume installed the listener, that is, if the view had no surface
        // when the fragment resumed.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
    }

    /** Makes the preview view available and waits for the preview session on the camera thread. */
    static void startPreview(CameraFragment fragment, int width, int height) {
        makeTextureAvailable(fragment, width, height);
        // Caps the wait at five seconds of uptime; each pass runs the camera looper, where
        // onOpened and onConfigured are posted, until captureSession is set.
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (fragment.captureSession == null && SystemClock.uptimeMillis() < deadline) {
            shadowOf(fragment.backgroundHandler.getLooper()).idle();
        }
    }

    @Test
    public void launch() throws Exception {
        addFrontCamera();
        Application application = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, as a tap on the app icon sends it.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        View screen = activity.getWindow().getDecorView();
        // The preview is sized to the whole window, as the device screen would size it.
        startPreview(fragment, screen.getWidth(), screen.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Preview session running: " + (fragment.captureSession != null));
        fragment.getView().findViewById(R.id.capture).performClick();
        // Running the camera looper delivers the still request and the image listener, which saves
        // the file and starts MainActivity.
        shadowOf(fragment.backgroundHandler.getLooper()).idle();
        System.out.println("Still capture issued; consent dialog showing: "
                + (ShadowDialog.getLatestDialog() != null));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands in target under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}

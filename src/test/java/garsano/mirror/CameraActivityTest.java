/*
 * Robolectric tests that drive CameraActivity and its CameraFragment: launching, preview sizing,
 * the permission request, a saved photo opening in MainActivity, the settings check box changing
 * the next crop, and the ad consent dialog with its banner. setUp reuses MainActivityTest's setup,
 * so AsyncTasks run inline and FileProvider's cached roots start empty. The start helper builds
 * the activity and idles the main looper; fragment looks up the CameraFragment in the container.
 * Several tests reuse MainActivityTest's and LaunchApp's static helpers instead of clicking
 * through every screen.
 */
package garsano.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * NATIVE graphics gives real bitmap pixels, which the size, alpha and JPEG checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @Before
    public void setUp() throws Exception {
        new MainActivityTest().setUp();
    }

    private static CameraActivity start() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Idling runs the work posted during setup, such as fragment transactions and dialogs,
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CameraFragment fragment(CameraActivity activity) {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launcherStartsWithCameraFragmentInContainer() {
        assertNotNull(fragment(start()));
    }

    @Test
    public void previewRunsOnTheCameraInTheJpegAspectRatio() throws Exception {
        // The camera and permission must be in place before start, so openCamera finds them.
        LaunchApp.addFrontCamera();
        CameraFragment fragment = fragment(start());
        LaunchApp.startPreview(fragment, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.captureSession);
        // 1440 x 1080 is the largest 4:3 preview that fits; in portrait the view takes 3:4.
        View texture = fragment.getView().findViewById(R.id.texture);
        // A 3 : 4 view measured at the full 1080-pixel width is expected to be 1080 * 4 / 3 = 1440
        // high.
        texture.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1440, texture.getMeasuredHeight());
    }

    @Test
    public void cameraPermissionIsAskedForWhenMissing() throws Exception {
        CameraActivity activity = start();
        // No permission is granted here, so openCamera requests it and returns before opening
        // anything.
        LaunchApp.makeTextureAvailable(fragment(activity), 1080, 1920);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(fragment(activity).captureSession);
    }

    @Test
    public void photoIsSavedAndOpenedInMainActivity() throws Exception {
        CameraActivity activity = start();
        byte[] jpeg = MainActivityTest.jpeg(800, 600);
        // Calls saveImage directly with an 800 x 600 JPEG, skipping the camera capture.
        fragment(activity).saveImage(jpeg);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraFragment.IMAGE_ACTION, opened.getAction());
        File file = new File(opened.getStringExtra("image_file_path"));
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));

        // Opening the same intent in MainActivity checks that the file decodes at its size and is
        // shared as a content uri under "pictures/" with the file name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("800 x 600", MainActivityTest.size(main));
        assertEquals(Uri.parse("content://garsano.mirror/pictures/" + file.getName()), MainActivityTest.share(main));
    }

    @Test
    public void settingsCheckBoxMakesTheNextCropOval() throws Exception {
        CameraActivity activity = start();
        // The settings button starts MyPreferenceActivity, which is then built from the captured
        // intent.
        fragment(activity).getView().findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        MyPreferenceActivity preferences = Robolectric.buildActivity(MyPreferenceActivity.class, settings).setup().get();
        SettingsFragment fragment = (SettingsFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference checkBox = (CheckBoxPreference) fragment.findPreference("checkbox_oval");
        assertFalse(checkBox.isChecked());
        // The checked value is stored, and MainActivity reads it at the next crop.
        checkBox.setChecked(true);

        MainActivity main = MainActivityTest.openPhoto().get();
        MainActivityTest.crop(main);
        // Cropping an 800 x 600 photo gives 600 x 600.
        assertEquals("600 x 600", MainActivityTest.size(main));
        ImageView shown = main.findViewById(R.id.imageHolder);
        Bitmap oval = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // A transparent corner and an opaque centre show the crop is oval.
        assertEquals(0, Color.alpha(oval.getPixel(0, 0)));
        assertEquals(255, Color.alpha(oval.getPixel(300, 300)));
    }

    @Test
    public void firstStartAsksConsentAndNonPersonalisedChoiceLoadsNpaBanner() {
        ConsentInformation consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // Two providers make the dialog list "A, B" after the partner label.
        consent.getAdProviders().addAll(Arrays.asList(new AdProvider("A"), new AdProvider("B")));
        CameraActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Not cancelable, so the dialog can only close through a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.ourpartner) + ": A, B",
                ((TextView) dialog.findViewById(R.id.text4)).getText().toString());
        AdView adView = activity.findViewById(R.id.adView);
        // No banner request is loaded before a choice is made.
        assertNull(adView.getLoadedRequest());

        dialog.findViewById(R.id.btnpads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        // The non-personalised choice adds the "npa" extra set to "1" to the banner request.
        assertEquals("1", adView.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void storedChoiceLoadsTheBannerWithoutDialog() {
        // With a stored status no dialog is shown, and the personalised banner request carries no
        // AdMob extras.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        CameraActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        AdRequest request = ((AdView) activity.findViewById(R.id.adView)).getLoadedRequest();
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
    }
}

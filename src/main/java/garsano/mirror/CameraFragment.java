/*
 * Shows a live camera preview and turns a button press into a JPEG file that is then opened in
 * MainActivity. On resume a handler thread is started and a camera is opened once the TextureView
 * has a surface; the camera's open callback builds one capture session with two outputs, the
 * preview surface and an ImageReader surface, and runs a repeating preview request on it. The
 * capture button sends one still request to the ImageReader, whose listener copies the bytes and
 * passes them to saveImage, which writes the file and starts MainActivity with its path. Camera,
 * session and image callbacks all run on the background handler, and pausing closes session,
 * device and reader before that thread is stopped. setUpCameraOutputs must run before the camera
 * opens, because the session is built from the preview size and reader it sets.
 */
package garsano.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The mirror: shows the front camera's preview on an {@link AutoFitTextureView}, takes a JPEG still
 * with the capture button and opens it in {@link MainActivity}.
 */
public class CameraFragment extends Fragment {

    /**
     * The action MainActivity is started with for a new photo; its path is the extra
     * "image_file_path".
     */
    public static final String IMAGE_ACTION = "garsano.mirror.IMAGE_ACTION";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Set in onViewCreated; onResume and the size and session code below all read it.
     */
    private AutoFitTextureView textureView;
    /**
     * Written by setUpCameraOutputs before the camera opens and read by
     * createCameraPreviewSession, so that order must hold.
     */
    private Size previewSize;
    /**
     * A new reader is made on each camera open and closed and nulled in closeCamera; its surface
     * is the only target of still captures.
     */
    private ImageReader imageReader;
    /**
     * Non-null only from onOpened until closeCamera, onDisconnected or onError; onConfigured
     * treats null as a camera closed meanwhile.
     */
    private CameraDevice cameraDevice;
    /**
     * Package-private so tests can poll it; stays null until the session is configured, and
     * takePicture ignores clicks while it is null.
     */
    CameraCaptureSession captureSession;
    private HandlerThread backgroundThread;
    /**
     * Exists only between onResume and onPause; the camera, session and image callbacks are all
     * posted to its thread.
     */
    Handler backgroundHandler;
    /**
     * Never reset, so for this fragment instance the permission dialog is shown at most once, even
     * if the user declines.
     */
    private boolean permissionRequested = false;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Installed only when the surface was not ready at resume; the width and height it gets are
     * the view's pixels, later used to fit the preview.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before building the session, because createCameraPreviewSession reads this
            // field.
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Nulling it makes a late onConfigured drop its session and keeps closeCamera from
            // closing the device again.
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Copies the still's JPEG bytes out of the image and saves them.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            // A JPEG image carries all its bytes in a single plane.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // Closing right after the copy frees one of the reader's two image slots before the
            // slower file write.
            image.close();
            saveImage(bytes);
        }
    };

    /**
     * Writes the JPEG to a new file in the app's Pictures folder and opens it in MainActivity.
     */
    void saveImage(byte[] bytes) {
        Activity activity = getActivity();
        // The image arrives on the background thread and the fragment may be detached by then; the
        // photo is then dropped.
        if (activity == null) {
            return;
        }
        // The millisecond prefix gives each capture its own name in the app-specific external
        // Pictures folder.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_mirror.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed write nothing is opened.
            return;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction(IMAGE_ACTION);
        intent.putExtra("image_file_path", file.getPath());
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
        view.findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyPreferenceActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must come before openCamera, which hands backgroundHandler to both the camera and the
        // image reader.
        startBackgroundThread();
        // The preview starts once the TextureView has its SurfaceTexture.
        if (textureView.isAvailable()) {
            // The surface can already exist, for example when coming back from another screen, and
            // then the listener would never fire.
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed while its handler thread still runs, and the thread stops only
        // afterwards.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Opens the front-facing camera, else the first one; camera2 opens none without the CAMERA
     * permission, which is asked for once (the screen resumes after the request and comes back here).
     */
    private void openCamera(int width, int height) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            CameraCharacteristics chosen = null;
            // Trace: with ids "0" (back) and "1" (front), "0" is taken as the first id, then "1"
            // replaces it and the loop ends; with no front camera the first id stays.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                if (cameraId == null || front) {
                    cameraId = id;
                    chosen = characteristics;
                }
                if (front) {
                    break;
                }
            }
            // An empty camera list leaves nothing to open.
            if (cameraId == null) {
                return;
            }
            // Must precede openCamera, because onOpened immediately builds the session from
            // previewSize and imageReader.
            setUpCameraOutputs(chosen, width, height);
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the ImageReader for stills at the largest JPEG size, and picks a preview size in that
     * size's aspect ratio, which the view then takes.
     */
    private void setUpCameraOutputs(CameraCharacteristics characteristics, int width, int height) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size largest = null;
        // Largest by pixel area, for example 4032 x 3024 beats 1920 x 1080.
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
        }
        // At most two images can be held at once; the listener closes each one after copying it.
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

        // Camera sizes are landscape, so in portrait the view's sides are swapped to compare them.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int viewWidth = portrait ? height : width;
        int viewHeight = portrait ? width : height;
        // The largest size in the JPEG's aspect ratio that fits the view, else the smallest in it.
        Size[] choices = map.getOutputSizes(SurfaceTexture.class);
        Size best = null;
        Size smallest = null;
        for (Size option : choices) {
            // Cross-multiplying compares ratios without float rounding: against 4032 x 3024, 1440
            // x 1080 passes (1080 * 4032 == 1440 * 3024) but 1920 x 1080 fails.
            if (option.getHeight() * largest.getWidth() != option.getWidth() * largest.getHeight()) {
                continue;
            }
            if (smallest == null || area(option) < area(smallest)) {
                smallest = option;
            }
            // Both sides must fit. Trace: a portrait 1080 x 1920 view becomes 1920 x 1080, so 1440
            // x 1080 and 640 x 480 fit and 1440 x 1080 wins by area.
            if (option.getWidth() <= viewWidth && option.getHeight() <= viewHeight
                    && (best == null || area(option) > area(best))) {
                best = option;
            }
        }
        // Falls back to the smallest size in the ratio, then to the first size listed.
        previewSize = best != null ? best : smallest != null ? smallest : choices[0];
        if (portrait) {
            // Portrait gives the view the swapped sides, so a 1440 x 1080 preview yields a 1080 :
            // 1440 view.
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        } else {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        }
    }

    private static long area(Size size) {
        // The cast makes the product a long, so it cannot overflow int.
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * Runs a repeating preview request into the TextureView's SurfaceTexture.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Camera frames take the chosen preview size rather than the view's size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // The reader's surface is listed too, because a request may only target surfaces
            // configured in its session, and takePicture targets it later.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera was closed meanwhile.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // The repeating request keeps preview frames flowing until the
                                // session is closed; no capture callback is used.
                                session.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a JPEG still into the ImageReader, whose listener saves it.
     */
    private void takePicture() {
        // Null before onConfigured and after closeCamera.
        if (captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            // There is no capture callback; the result comes back only as an image through
            // onImageAvailableListener.
            captureSession.capture(captureBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Session, then device, then reader; each field is nulled, so repeated calls do nothing and
     * onConfigured sees the device as closed.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely still runs messages already due, then stops the loop; join blocks until the
        // thread has ended.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }
}

/*
 * Shows an image passed in from the camera screen or restored after recreation, lets the user crop
 * or rescale it, saves the result as a PNG in the app's external pictures folder, and shares it.
 * Images flow from loadScaledImage through decodeScaledBitmap into showBitmap. When saveRequested
 * is set, showBitmap hands the bitmap to SaveImageTask, which writes a timestamped file on a
 * background thread and updates imagePath and shareUri. Cropping goes through the cropper activity
 * and returns in onActivityResult, while resizing goes through a dialog that sets a percentage or
 * a target size. Banner ads use the non-personalized flag that CameraActivity sets.
 */
package garsano.mirror;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

    //banner ad
    private static AdView adView;
    //banner ad

    private ImageView imageView;
    /**
     * Source image that crop and resize read from; it is a FileProvider URI built from the camera
     * path or one restored from saved state.
     */
    private Uri imageUri;
    /**
     * Volatile because saveBitmap writes it on the background thread and the share button reads it
     * on the main thread.
     */
    private volatile Uri shareUri;
    private ImageButton cropButton;
    private ImageButton resizeButton;
    private ImageButton shareButton;
    private TextView dimensionsText;

    /**
     * Refreshed from the "checkbox_oval" preference in onResume; it picks both the crop shape and
     * the oval masking of the result.
     */
    private boolean ovalCrop = false;
    /**
     * Zero means no size was given; the resize handler resets both to zero after each use.
     */
    private int customWidth = 0;
    private int customHeight = 0;
    /**
     * Used only when the dialog gives no width or height; it starts at 50 percent.
     */
    private int scalePercent = 50;
    /**
     * Once true, every image shown is also saved, and decodeScaledBitmap reports the decoded size
     * instead of the source size; only a cancelled or invalid resize dialog sets it back to false.
     */
    private boolean saveRequested = false;
    /**
     * Empty means no file yet; it holds the camera file path or the newest saved file, and is
     * volatile for the same reason as shareUri.
     */
    private volatile String imagePath = "";

    /*this method converts stream to bitmap by converting to bitmap
    *it also keeps the memory low by subsampling the bitmap according to the reqwidth/reqheight.
    */
    private Bitmap decodeScaledBitmap(InputStream stream1,int reqWidth,int reqHeight,Uri uri,int percent){

        // Two passes. The first reads only the bounds and consumes stream1, so a second stream is
        // opened from uri for the real decode.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: outWidth and outHeight are filled in without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream1,null,options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // A percent of -1 means the passed sizes are used; otherwise they become a share of the
        // source, so 4000x3000 at 50 gives 2000x1500.
        if(percent != -1){
            reqWidth = imageWidth * percent/100;
            reqHeight = imageHeight * percent/100;
        }
        int inSampleSize = 1;

        // Sampling only divides, so the image is never enlarged: a percent of 100 or more keeps a
        // factor of 1, and so does 75, since 4000/3000 rounds to 1. A zero size divides to
        // infinity, which rounds to Integer.MAX_VALUE, so the other side decides: a height of 300
        // for a 3000-pixel-tall image gives a factor of 10. The smaller ratio wins, so a 400x400
        // request on 4000x3000 picks min(10, 8) = 8 and decodes to 500x375.
        if(reqWidth < imageWidth || reqHeight < imageHeight){
            final int widthRatio  = Math.round((float)imageWidth / (float)reqWidth);
            final int heightRatio = Math.round((float)imageHeight/ (float)reqHeight);
            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        InputStream stream2 = null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        try {
           stream2 = getContentResolver().openInputStream(uri);
            // Before any save the label shows the source size; while saving it is set after
            // decoding to the sampled size instead.
            if(!saveRequested) {
                dimensionsText.setText("" + imageWidth + " x " + imageHeight);
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap img = BitmapFactory.decodeStream(stream2,null,options);
        closeStream(stream2);
        if(saveRequested) {
            int width = img.getWidth();
            int height = img.getHeight();
            dimensionsText.setText("" + width + " x " + height);
        }
        return img;
    }
    private void showBitmap(Bitmap image,String path){

        // Buttons are revealed only for a real bitmap, so a failed decode leaves crop, resize and
        // share hidden.
        if(image != null) {
            showButtons();
        }
        imageView.setImageBitmap(image);
        if(saveRequested){
           // Writing the PNG happens off the main thread; the result is reported later by a toast.
           new SaveImageTask().execute(image);
        }

    }
    private void shareImage(Uri uri){
        // The read-grant flag lets the receiving app open a FileProvider content URI it has no
        // permission for on its own.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_STREAM,uri);
        i.setType("image/png");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i,"Share image via"));
    }
    /**
     * If the URI cannot be opened, the exception is swallowed and nothing is shown.
     */
    private void loadScaledImage(Uri uri,int reqWidth,int reqHeight,int percent){

        InputStream stream = null;
        try{
            stream = getContentResolver().openInputStream(uri);
            Bitmap image = decodeScaledBitmap(stream,reqWidth,reqHeight,uri,percent);
            showBitmap(image,uri.getPath());
        }catch (FileNotFoundException e) {

        }finally {
            // Closes the first stream; decodeScaledBitmap opens and closes its own second stream.
            closeStream(stream);
        }

    }
    private static void closeStream(InputStream stream){
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when the file was written and the share URI built without an exception.
     */
    private boolean saveBitmap(Bitmap bitmap,String fileName) {
        FileOutputStream output = null;
        boolean ok = false;
        try {
            // Use the compress method on the Bitmap object to write image to
            // the OutputStream
            File file = new File(MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),fileName);
            output = new FileOutputStream(file);

            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // The share button prefers imagePath, so it points at this newest file once written.
            imagePath = file.getPath();
            //use fileprovider to send the uri
            shareUri = FileProvider.getUriForFile(this, "garsano.mirror", file);
            ok = true;
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            try {
                // Close the FileOutputStream
                if (output != null) {
                    output.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return ok;
    }

    private void initMobileAds() {
        // Initialize the Google Mobile Ads SDK.
        MainActivity.adView = findViewById(R.id.adView);

        try {
            new MainActivity.MainAdInitTask(this).execute("");

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static void loadBannerAd() {
        if(adView != null){
            AdRequest.Builder adRequest = new AdRequest.Builder();
            // Reads CameraActivity's flag, so personalization follows the consent choice made
            // there, and it stays false when no choice has been applied.
            if (CameraActivity.nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest request = adRequest.build();
            adView.loadAd(request);

        }
    }
    private  void startCrop(){
        // The crop result comes back to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.ActivityBuilder cropOp = CropImage.activity(imageUri);
        // Oval only shapes the selection; onActivityResult masks the cropped bitmap to an oval as
        // well.
        if(ovalCrop){
            cropOp = cropOp.setCropShape(CropImageView.CropShape.OVAL);
        }

        cropOp.setGuidelines(CropImageView.Guidelines.ON).start(MainActivity.this);
    }
    private void showButtons(){
        cropButton.setVisibility(View.VISIBLE);
        resizeButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
    }
    private void hideButtons(){
        cropButton.setVisibility(View.GONE);
        resizeButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
    }
    private void showResizeDialog(){

            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.setContentView(R.layout.customsize_dialog);
            dialog.setCancelable(false);
           final EditText percentText = dialog.findViewById(R.id.txtPer);

            // On losing focus, a non-empty percent above 500 is reset to 100 with a toast, so an
            // oversized value never reaches the OK handler.
            percentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(!b && !percentText.getText().toString().trim().equals("")){
                        scalePercent = Integer.valueOf(percentText.getText().toString());
                        if(scalePercent > 500){
                            Toast.makeText(MainActivity.this,"Invalid number",Toast.LENGTH_LONG).show();
                            percentText.setText("100");
                            scalePercent = 100;
                        }
                    }
                }
            });
            final EditText widthText = dialog.findViewById(R.id.txtW);
            final EditText heightText = dialog.findViewById(R.id.txtH);

            Button btok = dialog.findViewById(R.id.btok);
            btok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean error = false;

                    // Only one field is used, checked in order of percent, width, then height; the
                    // input is an error only when all three are blank. For example, with only
                    // width "800", customWidth becomes 800 and customHeight stays 0.
                    if(!percentText.getText().toString().trim().equals("")){
                        scalePercent = Integer.valueOf(percentText.getText().toString());

                    }else if(!widthText.getText().toString().trim().equals("")){
                        customWidth = Integer.valueOf(widthText.getText().toString());

                    }
                    else{

                        if(heightText.getText().toString().trim().equals("")){
                            error = true;
                        }else {
                            customHeight = Integer.valueOf(heightText.getText().toString());

                        }


                    }
                    if(!error) {
                        saveRequested = true;
                        dialog.dismiss();
                        // With no custom size, the percent path runs; otherwise -1 makes
                        // decodeScaledBitmap use the given sizes, where a missing side is left to
                        // the other one.
                        if(customWidth == 0 && customHeight == 0)
                            loadScaledImage(imageUri,customWidth,customHeight,scalePercent);
                        else
                            loadScaledImage(imageUri,customWidth,customHeight,-1);
                        // Reset so that the next dialog starts without a stale size.
                        customWidth = 0;
                        customHeight = 0;
                    }else{
                        // The dialog stays open on error, and saving is switched off.
                        saveRequested = false;
                    }


                }
            });
            Button btcancel = dialog.findViewById(R.id.btcancel);
            btcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears saveRequested so that later loads do not save.
                    saveRequested = false;
                    dialog.dismiss();
                }
            });

            dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the crop activity
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == RESULT_OK){
                Uri uri  = result.getUri();
                // Decodes the cropped file at full size, with no subsampling, unlike
                // loadScaledImage.
                Bitmap image = BitmapFactory.decodeFile(uri.getPath());
                if(image != null) {
                    if (ovalCrop) {
                        image = CropImage.toOvalBitmap(image);
                    }
                    // The crop button set saveRequested, so this also saves the bitmap; the size
                    // label is then overwritten below with the cropped size.
                    showBitmap(image,uri.getPath());

                    int width = image.getWidth();
                    int height = image.getHeight();
                    dimensionsText.setText("" + width + " x " + height);
                }else{
                    Toast.makeText(MainActivity.this,"null image",Toast.LENGTH_SHORT).show();
                }
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The cropper reports its own failure code, and its error message is shown as it
                // stands.
                Toast.makeText(MainActivity.this,result.getError().getMessage(),Toast.LENGTH_LONG).show();
            }



        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.imageHolder);
        dimensionsText = findViewById(R.id.txtdim);
        cropButton = findViewById(R.id.btCrop);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             if(imageUri != null) {
                    // Set before the crop starts so that the cropped result is saved when it comes
                    // back.
                    saveRequested = true;

                 try {
                     startCrop();
                            }catch (Exception e){
                     Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
                 }
              }
            }
        });
        resizeButton = findViewById(R.id.btResize);
        resizeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {


               showResizeDialog();

            }
        });
        shareButton = findViewById(R.id.btShareImage);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Share prefers the newest file path, then a share URI, then the source image,
                    // and does nothing when none exists.
                    if (!imagePath.equals("")) {
                        File file = new File(imagePath);
                        shareUri = FileProvider.getUriForFile(MainActivity.this, "garsano.mirror", file);
                        shareImage(shareUri);

                    } else if (shareUri == null) {

                        if (imageUri == null) {
                            return;
                        }
                        shareImage(imageUri);
                    } else {
                        shareImage(shareUri);
                    }


            }
        });
        /*
         *hide the button unless the process is completed -> user has chosen the custom size
         * or user has cropped the image.
         */
        hideButtons();
        //Image from camera fragment
        Intent intent = getIntent();
        // A camera file path arrives as an extra and is wrapped as a FileProvider URI, then loaded
        // with about 400x400 as the target.
        if(intent != null && intent.getAction().equals(CameraFragment.IMAGE_ACTION)){
           imagePath = intent.getStringExtra("image_file_path");
           Log.e("image_path=",imagePath);
            imageUri = FileProvider.getUriForFile(MainActivity.this, "garsano.mirror", new File(imagePath));

            loadScaledImage(imageUri,400,400,-1);
        }
        //restore the image after the activity was recreated
        if(savedInstanceState != null){
            // On recreation the original intent is still delivered, so the branch above may load
            // once and this load then replaces it, preferring the saved file path over the source
            // URI.
            imageUri = savedInstanceState.getParcelable("uri");
            imagePath = savedInstanceState.getString("image_path");
            if(imagePath != null && !imagePath.equals("")){
               shareUri = FileProvider.getUriForFile(MainActivity.this, "garsano.mirror", new File(imagePath));
               loadScaledImage(shareUri,400,400,-1);
            }
            else if(imageUri != null){
                loadScaledImage(imageUri,400,400,-1);
            }

        }
        // Ads are initialized on every creation, recreation included.
        initMobileAds();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying and clearing the static view turns a late loadBannerAd call into a no-op.
        if(adView != null){
            adView.destroy();
            adView = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on resume, so a change made in the settings screen applies when the user returns.
        ovalCrop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_oval",false);

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {



        // These keys match the ones read back in onCreate.
        savedInstanceState.putParcelable("uri",imageUri);
        savedInstanceState.putString("image_path",imagePath);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    private class SaveImageTask extends AsyncTask<Bitmap,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
              // A millisecond timestamp gives each save its own file name, so earlier saves are
              // never overwritten.
              long timestamp = System.currentTimeMillis();
            String fileName = timestamp + "_croppedimage.png";


                 return saveBitmap(bitmaps[0],fileName);
        }

        @Override
        protected void onPostExecute(Boolean saveOk) {
           if (saveOk) {
                // Runs on the main thread after saving, and shows the path that saveBitmap stored
                // in imagePath.
                Toast.makeText(MainActivity.this,"Saved: "+imagePath,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(MainActivity.this,"Failed to save image",Toast.LENGTH_SHORT).show();
            }
        }
    }
    static class  MainAdInitTask extends AsyncTask<String,Void,Void>{
        private final WeakReference<MainActivity> activityRef;

        MainAdInitTask(MainActivity context){
            activityRef =  new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Unlike CameraActivity's task, this one does not set adsSdkInitialized.
            MobileAds.initialize(activityRef.get(), "ca-app-pub-0000000000000000~0000000000");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            MainActivity activity = activityRef.get();

            // The banner is loaded only when the activity still exists and is not finishing.
            if(activity != null){
                if(activity.isFinishing()){
                    return;
                }
                loadBannerAd();
            }
        }
    }

}

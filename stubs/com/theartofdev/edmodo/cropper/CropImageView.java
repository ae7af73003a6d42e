// Stand-in for the Android Image Cropper library's view (not served here): only the option values
// that the app names.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        OVAL
    }

    public enum Guidelines {
        ON
    }
}

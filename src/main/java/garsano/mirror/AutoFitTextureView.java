package garsano.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    private int ratioWidth;

    private int ratioHeight;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context,
                              AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ratioWidth = 0;
        ratioHeight = 0;
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that is,
     * calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and means "no ratio"; only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Size cannot be negative.");
        }

        ratioWidth = width;
        ratioHeight = height;

        // Measurement must run again for the new ratio to take effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(
                              int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero on either side means no ratio is set, so the spec sizes are used unchanged and
        // neither division below can divide by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Fit the largest box of the set ratio inside the measured size. With ratio 4:3 and a
            // 1080 x 1920 spec, 1920 * 4 / 3 = 2560 exceeds 1080, so the height becomes 1080 * 3 /
            // 4 = 810 and the view measures 1080 x 810.
            if (width < height * ratioWidth / ratioHeight) {
                height = width * ratioHeight / ratioWidth;
            } else {
                width = height * ratioWidth / ratioHeight;
            }

            setMeasuredDimension(width, height);
        }

    }

}

/*
 * Shows a bitmap inside a transparent layout sized to fit the display. The constructor works out
 * the largest scale that keeps the whole bitmap on screen, then sizes the layout to 95% of that
 * fitted size, with the image stretched to fill it. Callers then add invisible clickable views
 * over regions given in bitmap pixels. addClickArea maps those regions through the same scale, so
 * they line up with the drawn image.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.co.sysavan.sspatcher.SsLogger;

@SuppressLint("ViewConstructor")
public final class ImagePopupView extends RelativeLayout
{
    public ImagePopupView(@NonNull Context context, @NonNull Bitmap bitmap)
    {
        super(context);
        // scale must be set before setupImage, which uses it to size the layout.
        scale = computeFitScale(bitmap);
        setupImage(bitmap);
    }

    // 전체화면 크기에 따른 실질적 표시 이미지 크기 찾기
    protected float scale;

    private void setupImage(@Nullable Bitmap bitmap)
    {
        setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);

        // FIT_XY stretches the bitmap to the view's exact bounds; because the layout keeps the
        // bitmap's aspect ratio, only truncation distorts it.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Example: with scale 1.5, a 540x1280 bitmap becomes 769x1824 after the 0.95 ratio; the
        // int cast truncates.
        LayoutParams layoutParams = new LayoutParams((int)(bitmap.getWidth() * scale * SCALE_RATIO), (int)(bitmap.getHeight() * scale * SCALE_RATIO));
        setLayoutParams(layoutParams);
    }

    /**
     * Takes the smaller of the width and height ratios between display and bitmap, so neither side
     * overflows. Example: a 1080x1920 display and a 540x1280 bitmap give 2.0 and 1.5, so scale is
     * 1.5. If reading the display throws, the error is logged and scale stays 1.
     */
    private float computeFitScale(@NonNull Bitmap bitmap)
    {
        float scale = 1;
        try
        {
            WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            float widthScale = 1;
            float heightScale = 1;

            if(Build.VERSION.SDK_INT < 13)
            {
                widthScale = ((float)display.getWidth()) / ((float)bitmap.getWidth());
                heightScale = ((float)display.getHeight()) / ((float)bitmap.getHeight());
            }
            else
            {
                Point point = new Point();
                display.getSize(point);
                widthScale = ((float)point.x) / ((float)bitmap.getWidth());
                heightScale = ((float)point.y) / ((float)bitmap.getHeight());
            }
            scale = Math.min(widthScale, heightScale);
        } catch (Exception e)
        { SsLogger.e(TAG, e.toString()); }
        return scale;
    }


    /**
     * bitmapRect is given in bitmap pixels and is mapped onto the shown image, which is scaled by
     * scale * SCALE_RATIO. The caller's Rect is left as it is.
     */
    public final void addClickArea(Rect bitmapRect, OnClickListener clickListener)
    {
        View view = new View(getContext());
        view.setOnClickListener(clickListener);

        // Example: with scale 1.5, the bitmap rect (100,200,300,400) maps to (142,285,427,570), a
        // 285x285 area.
        Rect rect = new Rect((int)(bitmapRect.left * scale * SCALE_RATIO)
                ,(int)(bitmapRect.top * scale * SCALE_RATIO)
                ,(int)(bitmapRect.right * scale * SCALE_RATIO)
                ,(int)(bitmapRect.bottom * scale * SCALE_RATIO));

        LayoutParams params = new LayoutParams(rect.width(),rect.height());

        // No RelativeLayout alignment rules are set, so the child starts at the top-left and the
        // margins alone place it over the mapped region.
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        addView(view, params);
    }
    private final static String TAG = "DefaultImagePopupView";

    /**
     * Shrinks the fitted size to 95%, leaving part of the display uncovered around the image.
     */
    private final static float SCALE_RATIO = 0.95f;
}

/*
 * Draws an arrow or compass bitmap turned to a given angle inside a rectangle supplied by the
 * caller. initArrow must run first: it loads both bitmaps and works out a centred square target,
 * and until then onDraw draws nothing. updateArrow stores the angle, adding 270 degrees when the
 * saved orientation is landscape, and asks for a redraw. The compass flag picks which bitmap is
 * drawn.
 */
package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MyArrowView extends View {

    int arrowDirection = 0;
    Bitmap bitmapArrow, bitmapCompass;
    Rect fragmentSize;
    Rect imageSize;
    Rect screenImage;
    boolean arrowInit = false;
    /**
     * Fraction of the rectangle's shorter side given to the drawn square.
     */
    private static final double SCALEFACTOR = 0.7;
    private boolean CompassModeEnabled = true;

    private MySharedPreferences mPrefs = new MySharedPreferences(this.getContext());

    public MyArrowView(Context context) {
        super(context);
    }

    public MyArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (arrowInit) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            // The rotation is about the centre of fragmentSize, which is also the centre of
            // screenImage, so the image turns in place; save and restore keep the rotation out of
            // any later drawing on this canvas.
            canvas.rotate(arrowDirection, fragmentSize.exactCenterX(), fragmentSize.exactCenterY());

            if (!CompassModeEnabled) {
                // Normal arrow
                canvas.drawBitmap(bitmapArrow, imageSize, screenImage, null);
            }
            else
            {
                // Compass
                canvas.drawBitmap(bitmapCompass, imageSize, screenImage, null);
            }

            canvas.restore();
        }
    }

    public void SetCompassModeEnabled(boolean enabled) {
        // No redraw is requested here, so the new choice appears on the next onDraw.
        CompassModeEnabled = enabled;
    }

    public void updateArrow(int dir) {
        arrowDirection = dir;

        // Correct arrow rotation for orientation
        if (mPrefs.getOrientation() == MySharedPreferences.LANDSCAPE)
        {
            // The sum can pass 360, which canvas rotation treats like the angle minus 360: 120
            // becomes 390 and is drawn as 30.
            arrowDirection += 270;
        }
        else
        {
            // Portrait (nothing needed)
        }

        invalidate();
    }

    public void initArrow(Rect fragmSize) {
        this.fragmentSize = fragmSize;
        screenImage = new Rect();

        bitmapArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow);
        imageSize = new Rect(0, 0, bitmapArrow.getWidth(), bitmapArrow.getHeight());

        bitmapCompass = BitmapFactory.decodeResource(this.getResources(), R.drawable.compass);

        // The side of the square target is 0.7 of the shorter side. A 1000 by 600 rectangle gives
        // (int)(600 * 0.7) = 420, so the result is a 420 by 420 square centred on the rectangle.
        int newWidth = (int) (fragmentSize.width() * SCALEFACTOR);
        int newheight = (int) (fragmentSize.width() * SCALEFACTOR);
        if (fragmentSize.width() > fragmentSize.height()) {
            newWidth = (int) (fragmentSize.height() * SCALEFACTOR);
            newheight = (int) (fragmentSize.height() * SCALEFACTOR);
        }

        screenImage.set(
                fragmentSize.centerX() - newWidth / 2, fragmentSize.centerY() - newheight / 2,
                fragmentSize.centerX() + newWidth / 2, fragmentSize.centerY() + newheight / 2
        );

        arrowInit = true;

        invalidate();
    }
}

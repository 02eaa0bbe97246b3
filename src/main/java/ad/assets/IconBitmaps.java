// The player's icons as plain placeholder bitmaps drawn in code: one solid shape each, told apart by colour.
package ad.assets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class IconBitmaps {

    public static final int SIZE = 64;

    public static final int CIRCLE = 0, SQUARE = 1, TRIANGLE = 2, DIAMOND = 3, BAR = 4, RING = 5;

    /**
     * Draws one solid shape of the given colour on a transparent SIZE x SIZE bitmap.
     */
    public static Bitmap draw(int shape, int color) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // With SIZE 64, m = 8, e = 56 and c = 32, so every shape keeps an 8-pixel transparent
        // margin and the circles have radius 24.
        float m = SIZE / 8f, e = SIZE - m, c = SIZE / 2f;
        Path path = new Path();
        // Any shape value outside 0 to 4 falls to the default branch and draws a ring, not only
        // RING.
        switch (shape) {
            case CIRCLE:
                canvas.drawCircle(c, c, c - m, paint);
                break;
            case SQUARE:
                canvas.drawRect(m, m, e, e, paint);
                break;
            case TRIANGLE:
                // The triangle points right: top-left corner, middle of the right edge,
                // bottom-left corner.
                path.moveTo(m, m);
                path.lineTo(e, c);
                path.lineTo(m, e);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case DIAMOND:
                path.moveTo(c, m);
                path.lineTo(e, c);
                path.lineTo(c, e);
                path.lineTo(m, c);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case BAR:
                // The bar is a third of SIZE wide, centred on c: with SIZE 64 it runs from about
                // 21.3 to 42.7.
                canvas.drawRect(c - SIZE / 6f, m, c + SIZE / 6f, e, paint);
                break;
            default:
                paint.setStyle(Paint.Style.STROKE);
                // A stroke is centred on the circle's outline, so with radius 24 and width 8 the
                // ring covers 20 to 28 pixels from the centre.
                paint.setStrokeWidth(m);
                canvas.drawCircle(c, c, c - m, paint);
                break;
        }
        return bitmap;
    }

    /** Close / skip "X": red circle. */
    public static Bitmap getIconOne() {
        return draw(CIRCLE, Color.RED);
    }

    /** Branding logo: blue square. */
    public static Bitmap getIconFour() {
        return draw(SQUARE, Color.BLUE);
    }

    /** Info "i": cyan circle. */
    public static Bitmap getIconFive() {
        return draw(CIRCLE, Color.CYAN);
    }

    /** Play: green triangle. */
    public static Bitmap getIconSeven() {
        return draw(TRIANGLE, Color.GREEN);
    }

    /** Pause: yellow bar. */
    public static Bitmap getIconEight() {
        return draw(BAR, Color.YELLOW);
    }

    /** Replay: magenta diamond. */
    public static Bitmap getIconNine() {
        return draw(DIAMOND, Color.MAGENTA);
    }

    /** 360 video: white ring. */
    public static Bitmap getIcon360() {
        return draw(RING, Color.WHITE);
    }

    /** Audio on (mute box checked): light grey square. */
    public static Bitmap getMuteCheckedIcon() {
        return draw(SQUARE, Color.LTGRAY);
    }

    /** Audio off (mute box unchecked): dark grey ring. */
    public static Bitmap getMuteUncheckedIcon() {
        return draw(RING, Color.DKGRAY);
    }

    /**
     * Each call allocates a new bitmap; these aliases draw the same shape and colour as the
     * methods they call.
     */
    public static Bitmap getBrandingIcon() {
        return getIconFour();
    }

    public static Bitmap getReplayIcon() {
        return getIconNine();
    }

    /** Skip: orange square. */
    public static Bitmap getSkipIcon() {
        // The alpha byte FF makes this colour fully opaque.
        return draw(SQUARE, 0xFFFF8800);
    }

    public static Bitmap getCloseButtonIcon() {
        return getIconOne();
    }

    /**
     * A new rounded, translucent dark background for the text pills.
     */
    public static Drawable createRoundedOverlay() {
        GradientDrawable drawable = new GradientDrawable();
        // Alpha 0x99 is 153 of 255, so the black is about 60% opaque.
        drawable.setColor(0x99000000);
        // With SIZE 64 the corner radius is 16 pixels.
        drawable.setCornerRadius(SIZE / 4f);
        return drawable;
    }
}

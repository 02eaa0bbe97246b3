package app.model;

import android.graphics.Bitmap;

/**
 * A hotspot's bitmap with its click URL, pixel position and look-at offsets. The fields have no
 * defaults set here, so the click URL and bitmap start null and the numbers start at 0.
 */
public class ImageTile
{
    public Bitmap bitmap;
    public String clickUrl;
    /**
     * The position and offsets are doubles with no unit fixed by this class.
     */
    public double pixelX;
    public double pixelY;
    public double offsetX;
    public double offsetY;

    public String getClickUrl()
    {
        return clickUrl;
    }

    public void setPixelX(double x)
    {
        pixelX = x;
    }

    public void setBitmap(Bitmap imageBitmap)
    {
        bitmap = imageBitmap;
    }

    public void setClickUrl(String url)
    {
        clickUrl = url;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setPixelY(double y)
    {
        pixelY = y;
    }

    public double getPixelX()
    {
        return this.pixelX;
    }

    public void setOffsetY(double y)
    {
        offsetY = y;
    }

    public double getPixelY()
    {
        return this.pixelY;
    }

    public void setOffsetX(double x)
    {
        offsetX = x;
    }

    public double getOffsetY()
    {
        return this.offsetY;
    }

    public double getOffsetX()
    {
        return this.offsetX;
    }
}

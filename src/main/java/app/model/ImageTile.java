package app.model;

import android.graphics.Bitmap;

/**
 * A bitmap with its title, size and offset. The fields have no defaults set here, so title and
 * bitmap start null and the numbers start at 0.
 */
public class ImageTile
{
    public Bitmap bitmap;
    public String title;
    /**
     * Width, height and offsets are doubles with no unit fixed by this class.
     */
    public double width;
    public double height;
    public double offsetX;
    public double offsetY;

    public String getTitle()
    {
        return title;
    }

    public void setWidth(double w)
    {
        width = w;
    }

    public void setBitmap(Bitmap imageBitmap)
    {
        bitmap = imageBitmap;
    }

    public void setTitle(String t)
    {
        title = t;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setHeight(double h)
    {
        height = h;
    }

    public double getWidth()
    {
        return this.width;
    }

    public void setOffsetY(double y)
    {
        offsetY = y;
    }

    public double getHeight()
    {
        return this.height;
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

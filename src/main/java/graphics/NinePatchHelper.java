// Builds a NinePatchDrawable from a plain bitmap and one stretchable region, with no .9.png needed.
package graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchHelper {

    /** Colour entry of a region that is not a single solid colour. */
    public static final int NO_COLOR = 0x00000001;

    /**
     * The region [left..right] x [top..bottom] (pixel coordinates in the bitmap) stretches; the
     * borders around it keep their size.
     */
    public static NinePatchDrawable createNinePatch(Resources res, Bitmap bitmap, int top, int left, int bottom, int right, String srcName) {
        // The empty Rect gives the drawable zero padding.
        return new NinePatchDrawable(res, bitmap, createChunk(top, left, bottom, right), new Rect(), srcName);
    }

    /**
     * The serialized Res_png_9patch chunk with two x divs, two y divs and nine regions.
     */
    public static byte[] createChunk(int top, int left, int bottom, int right) {
        // The chunk is 84 bytes: 4 one-byte counts, 7 ints (28), 4 div ints (16) and 9 colours
        // (36). It uses native order because the chunk is read as an in-memory struct.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);   // wasDeserialized
        buffer.put((byte) 2);   // numXDivs
        buffer.put((byte) 2);   // numYDivs
        buffer.put((byte) 9);   // numColors
        buffer.putInt(0);       // xDivs offset, unused
        buffer.putInt(0);       // yDivs offset, unused
        buffer.putInt(0);       // padding left
        buffer.putInt(0);       // padding right
        buffer.putInt(0);       // padding top
        buffer.putInt(0);       // padding bottom
        buffer.putInt(0);       // colors offset, unused
        // Div order is x start, x end, y start, y end, which differs from the parameter order
        // (top, left, bottom, right).
        buffer.putInt(left);
        buffer.putInt(right);
        buffer.putInt(top);
        buffer.putInt(bottom);
        // Two divs on each axis split the bitmap into 3 x 3 = 9 regions, each needing one colour
        // entry.
        for (int i = 0; i < 9; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}

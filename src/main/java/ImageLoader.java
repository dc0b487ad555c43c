import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds images from the game's indexed data files.
 * A .p file holds the palette: one R, G, B byte triple per colour.
 * A .d file holds one palette index byte per pixel, row by row, and frames of width x height
 * follow one after another.
 */
public final class ImageLoader {

    /**
     * Reads a whole resource. A failed read gives null.
     */
    static public byte[] loadBytes(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            // read gives -1 at the end of the stream, which ends the loop. The buffer size only
            // sets the chunk length.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Frame `frame` of the data, with palette index `transparent` left clear. Turn 0 keeps the
     * frame as drawn, 1 to 3 turn it that many quarter turns clockwise, and 4 mirrors it left to
     * right. colours and unused only keep the callers' form.
     */
    static public Image buildImage(int width, int height, int colours, byte[] data, byte[] palette, int transparent, int turn, int frame, int unused) {
        boolean sideways = turn == 1 || turn == 3;
        int outWidth = sideways ? height : width;
        int[] rgb = new int[width * height];
        // Frames are packed back to back, so frame 1 of a 3 by 1 image starts at byte 3.
        int offset = frame * width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The mask keeps indices above 127 from going negative, so a palette can hold up
                // to 256 colours.
                int index = data[offset + y * width + x] & 0xff;
                int colour = 0;
                if (index != transparent) {
                    // Opaque ARGB. Index 2 reads palette bytes 6, 7 and 8.
                    colour = 0xff000000 | (palette[index * 3] & 0xff) << 16 | (palette[index * 3 + 1] & 0xff) << 8 | (palette[index * 3 + 2] & 0xff);
                }
                int toX = x, toY = y;
                if (turn == 1) {
                    // On a quarter turn clockwise, source row y becomes column height - 1 - y, so
                    // in a 3 by 1 row the left end lands on top.
                    toX = height - 1 - y;
                    toY = x;
                } else if (turn == 2) {
                    toX = width - 1 - x;
                    toY = height - 1 - y;
                } else if (turn == 3) {
                    toX = y;
                    toY = width - 1 - x;
                } else if (turn == 4) {
                    toX = width - 1 - x;
                }
                // rgb holds width * height, which equals outWidth times the output height for
                // every turn.
                rgb[toY * outWidth + toX] = colour;
            }
        }
        // With alpha processing on, clear pixels keep colour 0 and so alpha 0, which leaves them
        // see-through.
        return Image.createRGBImage(rgb, outWidth, sideways ? width : height, true);
    }

}

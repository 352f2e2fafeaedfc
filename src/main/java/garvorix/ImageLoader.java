package garvorix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads images from .res packs and holds the shared random source and the character titles.
 * A pack is a run of images, each an int byte length followed by that many bytes of PNG.
 */
public final class ImageLoader {

    private static Random random;
    /**
     * Character name to title, filled by prepareTitles.
     */
    static Hashtable titles = new Hashtable();

    public static void init() {
        random = new Random();
    }

    /**
     * A number from 0 to n - 1.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }

    public static Image loadImage(String pack, int index) {
        Image[] images = readPack(pack, index, 1);
        return images == null ? null : images[0];
    }

    /**
     * The first count images of the pack, or all of them when count is negative.
     */
    public static Image[] loadImages(String pack, int count) {
        return readPack(pack, 0, count);
    }

    private static Image[] readPack(String pack, int first, int count) {
        InputStream in = ImageLoader.class.getResourceAsStream(pack);
        if (in == null) {
            System.out.println("no pack " + pack);
            return null;
        }
        DataInputStream data = new DataInputStream(in);
        Vector images = new Vector();
        try {
            for (int i = 0; count < 0 || i < first + count; i++) {
                int length;
                try {
                    length = data.readInt();
                } catch (EOFException e) {
                    break;
                }
                byte[] bytes = new byte[length];
                data.readFully(bytes);
                if (i >= first) {
                    images.addElement(Image.createImage(bytes, 0, length));
                }
            }
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (images.size() == 0 || count >= 0 && images.size() < count) {
            System.out.println("too few images in " + pack);
            return null;
        }
        Image[] result = new Image[images.size()];
        images.copyInto(result);
        return result;
    }

    public static void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the title table: each name gets its title lines joined by spaces, cut to maxLength
     * characters.
     */
    public static void prepareTitles(String[] names, String[][] nameTitles, int maxLength) {
        titles.clear();
        for (int i = 0; i < names.length; i++) {
            StringBuffer title = new StringBuffer();
            for (int j = 0; j < nameTitles[i].length; j++) {
                if (j > 0) {
                    title.append(' ');
                }
                title.append(nameTitles[i][j]);
            }
            if (title.length() > maxLength) {
                title.setLength(maxLength);
            }
            titles.put(names[i], title.toString());
        }
    }
}

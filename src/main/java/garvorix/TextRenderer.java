package garvorix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text with the system font, either into images or straight onto a Graphics.
 * MIDP mutable images are opaque, so each rendered image is filled with the colour it is drawn
 * on, and its text takes black or white, whichever reads on that colour. Alignment codes are 0
 * for left or top, 1 for centre and 2 for right or bottom.
 */
public final class TextRenderer {

    private static final int COLOR_MARKED = 0xFF2020;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int lineWidth = 200;
    private boolean isCentered;

    /**
     * The pack holds no font: text uses the system font.
     */
    public TextRenderer(String pack) {
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    /**
     * Whether wrapped lines are centred in their line width rather than left-aligned.
     */
    public void setCentered(boolean centered) {
        isCentered = centered;
    }

    /**
     * One image of the text, or with wrap one image a line, each as wide as the line width.
     */
    public Image[] renderText(String text, int background, boolean wrap) {
        if (!wrap) {
            return new Image[]{render(text, background, font, -1)};
        }
        Vector lines = wrap(text, lineWidth);
        Image[] images = new Image[lines.size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = render((String) lines.elementAt(i), background, font, lineWidth);
        }
        return images;
    }

    public Image[] renderLines(String[] lines, int background) {
        return renderAll(lines, background, font);
    }

    public Image[] renderMenu(String[] items, int background) {
        return renderAll(items, background, menuFont);
    }

    private Image[] renderAll(String[] lines, int background, Font lineFont) {
        Image[] images = new Image[lines.length];
        for (int i = 0; i < lines.length; i++) {
            images[i] = render(lines[i], background, lineFont, -1);
        }
        return images;
    }

    /**
     * Splits text at spaces into lines no wider than width; a longer word keeps a line of its
     * own.
     */
    Vector wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        lines.addElement(line.toString());
        return lines;
    }

    /**
     * An image of one line; width -1 fits the image to the text.
     */
    private Image render(String text, int background, Font lineFont, int width) {
        int textWidth = lineFont.stringWidth(text);
        if (width < 0) {
            width = textWidth;
        }
        Image image = Image.createImage(Math.max(width, 1), lineFont.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(textColor(background));
        g.setFont(lineFont);
        int x = isCentered ? (width - textWidth) / 2 : 0;
        g.drawString(text, x, 0, Graphics.LEFT | Graphics.TOP);
        return image;
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    static int textColor(int background) {
        int red = (background >> 16) & 0xFF;
        int green = (background >> 8) & 0xFF;
        int blue = background & 0xFF;
        return red * 299 + green * 587 + blue * 114 < 128000 ? 0xFFFFFF : 0;
    }

    /**
     * Draws text at x, y by the alignment codes, black or, when marked, in the marked colour.
     */
    public void drawString(Graphics g, String text, int x, int y, int alignX, int alignY, boolean marked) {
        g.setFont(font);
        g.setColor(marked ? COLOR_MARKED : 0);
        g.drawString(text, x - font.stringWidth(text) * alignX / 2, y - font.getHeight() * alignY / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * White lines centred on x from y down.
     */
    public void drawLines(Graphics g, int x, int y, String[] lines) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * The combo centred on x in white, with the typed digits that begin it in the marked colour.
     */
    public void drawCombo(Graphics g, int x, int y, String combo, String typed) {
        g.setFont(font);
        int left = x - font.stringWidth(combo) / 2;
        g.setColor(0xFFFFFF);
        g.drawString(combo, left, y, Graphics.LEFT | Graphics.TOP);
        if (typed.length() > 0 && combo.startsWith(typed)) {
            g.setColor(COLOR_MARKED);
            g.drawString(typed, left, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}

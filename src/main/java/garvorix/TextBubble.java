package garvorix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A speech bubble: the bubble image with the spoken line wrapped inside it, beside its speaker.
 */
public final class TextBubble {

    private static final int PADDING = 6;

    private final int screenWidth;
    private final int screenHeight;
    private Image bubbleImage;
    private Image[] lineImages;
    private int x;
    private int y;
    private boolean isVisible;

    public TextBubble(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void load(String pack, int index) {
        bubbleImage = ImageLoader.loadImage(pack, index);
    }

    /**
     * Shows text for a speaker: side 'L' is the player on the left, 'R' the enemy on the right.
     * row -1 puts the bubble above the fighters' heads, as in a fight; row 1 puts it lower, beside
     * the speakers at the bottom of the win screen.
     */
    public void show(String text, TextRenderer textRenderer, char side, int row) {
        textRenderer.setLineWidth(bubbleImage.getWidth() - 2 * PADDING);
        // The bubble image is white inside, so the lines are rendered on white.
        lineImages = textRenderer.renderText(text, 0xFFFFFF, true);
        if (side == 'L') {
            x = 4;
        } else {
            x = screenWidth - bubbleImage.getWidth() - 4;
        }
        if (row < 0) {
            y = screenHeight / 2 - bubbleImage.getHeight() - 10;
        } else {
            y = screenHeight / 2;
        }
        isVisible = true;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Draws the bubble when it is visible and shown is true.
     */
    public void draw(Graphics g, boolean shown) {
        if (!isVisible || !shown || lineImages == null) {
            return;
        }
        g.drawImage(bubbleImage, x, y, 0);
        int lineHeight = lineImages[0].getHeight();
        int top = y + (bubbleImage.getHeight() - lineImages.length * lineHeight) / 2;
        for (int i = 0; i < lineImages.length; i++) {
            g.drawImage(lineImages[i], x + PADDING, top + i * lineHeight, 0);
        }
    }

    public boolean contains(int px, int py) {
        return isVisible && px >= x && px < x + bubbleImage.getWidth()
                && py >= y && py < y + bubbleImage.getHeight();
    }
}

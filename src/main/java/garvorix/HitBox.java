package garvorix;

/**
 * A rectangle for tap tests.
 */
public final class HitBox {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * True when the two rectangles overlap.
     */
    public boolean intersects(HitBox other) {
        return x < other.x + other.width && other.x < x + width
                && y < other.y + other.height && other.y < y + height;
    }
}

/**
 * A screen rectangle of one painted link or field; a pointer press inside it selects the link.
 */
public final class HitRegion {
    public int x;
    public int y;
    public int width;
    public int height;
    public int link;

    /**
     * Stores the rectangle and its link as given; nothing is checked or clipped.
     */
    public HitRegion(int x, int y, int width, int height, int link) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.link = link;
    }
}

/*
 * Two plain mutable holders: an integer point starting at zero, and a rectangle.
 */
package JGP;

public class Geom {
    public static class Pt {

        public int x = 0;
        public int y = 0;
    }

    public static class Rect {

        public int l;
        public int u;
        public int w;
        public int h;
    }
}

/*
 * Stores two integer coordinates in public fields that callers may change.
 */
package unnamed;

/**
 * A 2D point.
 */
public final class Point {
    public int coordX, coordY;

    public Point(int coordX, int coordY) {
        this.coordX = coordX;
        this.coordY = coordY;
    }
}

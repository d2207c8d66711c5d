/*
 * Mutable width and height pair with value equality. It prints as, for example, "1280x720".
 */
package rtsp.display;

public class Size2 {
    public int width = 0;
    public int height = 0;

    @Override
    public int hashCode() {
        // Sums both sides, so 1280x720 and 720x1280 both hash to 2000. Equal objects still share a
        // hash, because equals compares both fields.
        return this.width + this.height;
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }

    public Size2() {
        super();
    }

    public Size2(int width, int height) {
        super();

        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Size2 && ((Size2) object).width == this.width && ((Size2) object).height == this.height;
    }
}

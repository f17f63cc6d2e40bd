/**
 * Holds integer normal vectors, each pushed at construction onto the head of the static doubly
 * linked normalList. normalize scales a normal to a length, then searches the older normals after
 * it; on an exact match it unlinks itself and returns the match, so callers keep shared
 * duplicates. add sums components in place.
 */
public class vNormal {
    public static vNormal normalList = null;

    public int x, y, z;
    public int rx, ry, rz;

    public vNormal nextNormal;
    public vNormal prevNormal;

    public vNormal(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;

        // The new normal becomes the head of normalList.
        nextNormal = normalList;

        if (nextNormal != null) {
            nextNormal.prevNormal = this;
        }
        normalList = this;
    }

    public boolean isEqual(vNormal n) {
        return isEqual(n.x, n.y, n.z);
    }

    public boolean isEqual(int x, int y, int z) {
        if (x == this.x) {
            if (y == this.y) {
                if (z == this.z) {
                    return true;
                }
            }
        }
        return false;
    }

    public vNormal normalize(int length) {
        // Each product is truncated back to int: for (3,4,0) and length 10 the scale is 2, giving
        // (6,8,0).
        float scale = (float) length / (float) Math.sqrt((x * x) + (y * y) + (z * z));
        x *= scale;
        y *= scale;
        z *= scale;

        // Only nextNormal onward is searched, i.e. normals built earlier.
        vNormal n = nextNormal;
        while (n != null) {
            if (isEqual(n)) {
                // Remove
                if (nextNormal != null) {
                    nextNormal.prevNormal = prevNormal;
                }

                if (prevNormal != null) {
                    prevNormal.nextNormal = nextNormal;
                } else {
                    normalList = nextNormal;
                }

                return n;
            }
            n = n.nextNormal;
        }
        return this;
    }

    public vNormal add(vNormal n) {
        x += n.x;
        y += n.y;
        z += n.z;
        return this;
    }

    public vNormal rotate(vMatrix a) {
        return this;
    }
}

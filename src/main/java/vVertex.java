/**
 * Model-space vertex that rotates and projects itself using rotation rows and a position that
 * setObject copies from the current object into statics. rotate, project, prepareGouraud and
 * preparePhong each record the frame stamp now and return at once on a repeat call in that frame.
 */
public class vVertex extends vMatrix {
    // World Definitions

    // Drawing Constants
    public static final float dConst = 256f;

    public static int width, height;
    public static int width2, height2;

    // Object Definitions

    // Rotation Variables - Object to Absolute
    private static float wx, wy, wz;
    public static float r00, r01, r02;
    public static float r10, r11, r12;
    public static float r20, r21, r22;

    /**
     * Each is the product of the first two entries of one row, used to cancel the cross term in
     * rotate.
     */
    public static float d0, d1, d2;

    public static vObject currentObject = null;
    /**
     * Copied from the current object's timeStamp; the per-vertex stamps are compared with it.
     */
    public static int now;

    // x, y, z Koordinaten im Ausgangssystem
    public float x, y, z;

    // d0, d1, d2 -> d in Standardberechnungen, x*y muss nur
    // einmal berechnet werden
    private float xy;

    // Rotierte Koordinaten
    public float rx, ry, rz;

    // Projizierte Koordinaten - Berechnungshelfer
    private float pz;
    public int px, py;

    // Texturkoordinaten
    float tx, ty;
    float bx, by;
    float ex, ey;

    // Lighting
    public static float lx, ly, lz;
    public int brightness;

    // Linked-List of Vertices
    vVertex nextVertex;
    vVertex nextActiveVertex;

    // Linked-List of Vertex Normals
    vNormal vertexNormal;

    // Time Stamps
    public int rTimeStamp;
    public int pTimeStamp;
    int gTimeStamp;
    int eTimeStamp;

    public vVertex(vVertex c, float cx, float cy, float cz, int ctx, int cty, int cbx, int cby) {
        x = cx;
        y = cy;
        z = cz;

        // Cached once, so x and y must not change later without updating xy, or rotation results
        // go wrong.
        xy = x * y;

        tx = ctx;
        ty = cty;

        bx = cbx;
        by = cby;

        // Each vertex thereby pushes a zero normal onto the global vNormal list.
        vertexNormal = new vNormal(0, 0, 0);
    }

    public final vVertex add(vVertex v) {
        return this;
    }

    public static final void setObject(vObject o) {
        // Reloads only when the object or its stamp changes.
        if ((currentObject == o) && (now == currentObject.timeStamp)) {
            return;
        } else {
            currentObject = o;
            now = currentObject.timeStamp;

            wx = currentObject.rx;
            wy = currentObject.ry;
            wz = currentObject.rz;

            r00 = currentObject.r00;
            r01 = currentObject.r01;
            r02 = currentObject.r02;

            r10 = currentObject.r10;
            r11 = currentObject.r11;
            r12 = currentObject.r12;

            r20 = currentObject.r20;
            r21 = currentObject.r21;
            r22 = currentObject.r22;

            // Precomputed products for the rotation:
            // (x + r01) * (y + r00) - d0 - xy = r00 * x + r01 * y
            d0 = r00 * r01;
            d1 = r10 * r11;
            d2 = r20 * r21;
        }
    }

    public final void prepareGouraud() {
        if (gTimeStamp == now) {
            return;
        } else {
            gTimeStamp = now;

            // Calc Light Vector
            float lx2 = x + lx;
            float ly2 = y + ly;
            float lz2 = z + lz;

            // Dot product of the vertex position plus the object-space light point with the vertex
            // normal, truncated to int.
            brightness = (int) (lx2 * vertexNormal.x + ly2 * vertexNormal.y + lz2 * vertexNormal.z);
        }
    }

    public final void preparePhong() {
        if (eTimeStamp == now) {
            return;
        } else {
            eTimeStamp = now;

            // Calc Vertex to Object Transformation
            float nx = vertexNormal.x;
            float ny = vertexNormal.y;
            float nz = vertexNormal.z;

            // The first two rows turn the normal and 128 offsets the result; a normal turned onto
            // the z axis gives ex = ey = 128.
            ex = 128 + (r00 * nx + r01 * ny + r02 * nz);
            ey = 128 + (r10 * nx + r11 * ny + r12 * nz);
        }
    }

    public final void rotate() {
        if (rTimeStamp == now) {
            return;
        } else {
            // Expanding the product gives r00*x + r01*y; for r00 = 1, r01 = 0, x = 2, y = 3 it is
            // (2)(4) - 0 - 6 = 2.
            rx = (x + r01) * (y + r00) - d0 - xy + (z * r02) + wx;
            ry = (x + r11) * (y + r10) - d1 - xy + (z * r12) + wy;
            rz = (x + r21) * (y + r20) - d2 - xy + (z * r22) + wz;

            rTimeStamp = now;
        }
    }

    public final void project() {
        if (pTimeStamp == now) {
            return;
        } else {
            // Perspective scale: rx = 100 at rz = 512 gives pz = 0.5 and px = 50 + width2.
            pz = dConst / rz;

            px = (int) (rx * pz) + width2;
            py = (int) (ry * pz) + height2;

            pTimeStamp = now;
        }
    }

    public final void rotateProject() {
        // A vertex already projected this frame skips both steps; rotation is redone only if
        // rotate() has not run this frame.
        if (pTimeStamp == now) {
            return;
        } else {
            if (rTimeStamp != now) {
                rx = (x + r01) * (y + r00) - d0 - xy + (z * r02) + wx;
                ry = (x + r11) * (y + r10) - d1 - xy + (z * r12) + wy;
                rz = (x + r21) * (y + r20) - d2 - xy + (z * r22) + wz;

                rTimeStamp = now;
            }

            pz = dConst / rz;

            px = (int) (rx * pz) + width2;
            py = (int) (ry * pz) + height2;

            pTimeStamp = now;
        }
    }
}

/**
 * Scene-graph node whose inherited matrix rows hold its rotation, set from Euler angles by
 * angleRotate or quaternionRotate or aimed at a point by faceTarget, each copying the rows into
 * orientation. Once per frame stamp, prepareObject prepares the parent first, combines its
 * rotation and position, hands them to vVertex, gathers visible faces into activeFaceList and
 * prepares them for the shading mode.
 */
class vObject extends vMatrix {
    private vNormal normalList;
    private vVertex vertexList;
    private vFace faceList;

    private vNormal activeNormalList;
    private vVertex activeVertexList;

    public vFace activeFaceList;

    // The Object's Parent
    public vObject parentObject;
    /**
     * Written by the rotation builders and prepareObject but not created here, so it must be
     * assigned first.
     */
    public vMatrix orientation;

    private int faceCount;
    private int vertexCount;

    // List of Objects
    public vObject nextObject; // The next Object in the World
    /**
     * Set by prepareObject to the head it receives.
     */
    public vObject nextActiveObject; // The next active Object

    // Drawing Mode
    public int shading = vFace.LINE;
    public byte textureId;
    public byte bumpId;
    public byte environmentId;

    public vTexture texture;
    public vTexture bump;
    public vTexture environment;

    public int hostId;
    public int objectId;
    public int timeStamp;

    public int radius;

    // Object Variables
    public float x, y, z;
    public float xa, ya, za;
    /**
     * Computed by prepareObject: the parent-transformed position for a child, the negated rotated
     * local position for a root.
     */
    public float rx, ry, rz;

    // Object Methods

    public vObject(int objectId, vObject nextObject) {
        super();

        this.objectId = objectId;
        this.nextObject = nextObject;
    }

    public void setFaces(int faceCount, vFace faceList) {
        this.faceList = faceList;

        this.faceCount = faceCount;
    }

    public void setVertices(int vertexCount, vVertex vertexList) {
        this.vertexList = vertexList;

        this.vertexCount = vertexCount;
    }

    public vMatrix faceObject(vObject o) {
        // Uses o's rx, ry, rz from its last prepareObject, not its local x, y, z.
        return faceTarget(o.rx, o.ry, o.rz);
    }

    public vMatrix faceTarget(float wtx, float wty, float wtz) {
        float len;
        float dp;

        // Orientieren
        wtx -= x;
        wty -= y;
        wtz -= z;

        // The third row is the unit direction to the target; a target at the object's own position
        // gives zero length and NaN rows.
        len = (float) (1f / Math.sqrt(wtx * wtx + wty * wty + wtz * wtz));
        r20 = wtx * len;
        r21 = wty * len;
        r22 = wtz * len;

        // u1 lies in the y-z plane at roll za (za = 0 gives (0, 0, -1)); combined with the third
        // row it yields u2, normalized into the second row.
        float u1y = (float) Math.sin(za);
        float u1z = (float) -Math.cos(za);
        dp = u1y * r20 + u1z * r21;
        float u2x = dp * r20 - u1y;
        float u2y = dp * r21 - u1z;
        float u2z = dp * r22;

        len = (float) (1f / Math.sqrt(u2x * u2x + u2y * u2y + u2z * u2z));
        r10 = u2x * len;
        r11 = u2y * len;
        r12 = u2z * len;

        // The first row is the normalized cross product of the second and third rows.
        float u3x = r11 * r22 - r12 * r21;
        float u3y = r12 * r20 - r10 * r22;
        float u3z = r10 * r21 - r11 * r20;

        len = (float) (1f / Math.sqrt(u3x * u3x + u3y * u3y + u3z * u3z));
        r00 = u3x * len;
        r01 = u3y * len;
        r02 = u3z * len;

        orientation.r00 = r00;
        orientation.r01 = r01;
        orientation.r02 = r02;

        orientation.r10 = r10;
        orientation.r11 = r11;
        orientation.r12 = r12;

        orientation.r20 = r20;
        orientation.r21 = r21;
        orientation.r22 = r22;

        return this;
    }

    public vMatrix angleRotate() {
        float sa, ca;
        float sb, cb;
        float sc, cc;

        // All angles 0 make every sine 0 and cosine 1, so the rows form the identity matrix.
        sa = (float) Math.sin(xa);
        ca = (float) Math.cos(xa);

        sb = (float) Math.sin(ya);
        cb = (float) Math.cos(ya);

        sc = (float) Math.sin(za);
        cc = (float) Math.cos(za);

        r00 = cb * cc + sc * sa * sb;
        r01 = -sc * cb + cc * sa * sb;
        r02 = ca * sb;

        r10 = sc * ca;
        r11 = cc * ca;
        r12 = -sa;

        r20 = -cc * sb + sc * sa * cb;
        r21 = sc * sb + cc * sa * cb;
        r22 = ca * cb;

        orientation.r00 = r00;
        orientation.r01 = r01;
        orientation.r02 = r02;

        orientation.r10 = r10;
        orientation.r11 = r11;
        orientation.r12 = r12;

        orientation.r20 = r20;
        orientation.r21 = r21;
        orientation.r22 = r22;

        return this;
    }

    public vMatrix quaternionRotate() {
        float sa, ca;
        float sb, cb;
        float sc, cc;

        // Same formulas as angleRotate, so both give identical rows.
        sa = (float) Math.sin(xa);
        ca = (float) Math.cos(xa);

        sb = (float) Math.sin(ya);
        cb = (float) Math.cos(ya);

        sc = (float) Math.sin(za);
        cc = (float) Math.cos(za);

        r00 = cb * cc + sc * sa * sb;
        r01 = -sc * cb + cc * sa * sb;
        r02 = ca * sb;

        r10 = sc * ca;
        r11 = cc * ca;
        r12 = -sa;

        r20 = -cc * sb + sc * sa * cb;
        r21 = sc * sb + cc * sa * cb;
        r22 = ca * cb;

        orientation.r00 = r00;
        orientation.r01 = r01;
        orientation.r02 = r02;

        orientation.r10 = r10;
        orientation.r11 = r11;
        orientation.r12 = r12;

        orientation.r20 = r20;
        orientation.r21 = r21;
        orientation.r22 = r22;

        return this;
    }

    /**
     * Runs at most once per timeStamp. A parent is prepared before its child, so the parent's
     * rotation and position are current when they are combined. Returns head when nothing is
     * visible or the object was already prepared, and otherwise this, linked to head through
     * nextActiveObject.
     */
    public vObject prepareObject(int timeStamp, vObject head) {
        if (this.timeStamp == timeStamp) {
            return head;
        } else {
            // Stored before the parent is visited, so a cycle of parents ends instead of recursing
            // forever.
            this.timeStamp = timeStamp;

            if (parentObject != null) {
                // Check the Parent
                if (parentObject.timeStamp != this.timeStamp) {
                    // The parent may join the active chain here; its returned head is kept, so
                    // this object later links in front of it.
                    head = parentObject.prepareObject(this.timeStamp, head);
                }

                // Concatenate the Orientations
                orientation.dotProduct(parentObject, this);

                // The parent's rows turn the local x, y, z, then the parent's position is added.
                rx = parentObject.r00 * x + parentObject.r01 * y + parentObject.r02 * z + parentObject.rx;
                ry = parentObject.r10 * x + parentObject.r11 * y + parentObject.r12 * z + parentObject.ry;
                rz = parentObject.r20 * x + parentObject.r21 * y + parentObject.r22 * z + parentObject.rz;
            } else {
                // With no parent, the position is this object's rows applied to x, y, z, negated:
                // identity rows and z = 100 give rz = -100.
                orientation.copyMatrix(this);

                // Calculate Object Position
                rx = -(r00 * x + r01 * y + r02 * z);
                ry = -(r10 * x + r11 * y + r12 * z);
                rz = -(r20 * x + r21 * y + r22 * z);
            }

            int visibility = visibility();

            // Setup the Visible Face List
            activeFaceList = null;

            // activeFaceList was cleared first, so a hidden object keeps no faces from an earlier
            // frame and stays out of the chain.
            if (visibility == -1) {
                return head;
            }

            // Prepare Vertex Class
            vVertex.setObject(this);

            // Copy Light Position in Object View
            vFace.cx = vFace.lx = vVertex.lx = r00 * rx + r10 * ry + r20 * rz;
            vFace.cy = vFace.ly = vVertex.ly = r01 * rx + r11 * ry + r21 * rz;
            vFace.cz = vFace.lz = vVertex.lz = r02 * rx + r12 * ry + r22 * rz;

            // Draw Faces
            vFace.drawMode = shading;
            vFace.texture = texture;

            vFace f = null;

            // 0 uses addIfVisible, 1 the HorizClip variant, 2 VertClip, 4 DepthClip, and any other
            // value, 7 included, the Clip variant; case 4 still matches though it follows default.
            switch (visibility) {
                case 0:
                    f = faceList;

                    // No exterior Clipping

                    while (f != null) {
                        // Check for Front Surface
                        activeFaceList = f.addIfVisible(activeFaceList);

                        f = f.nextFace;
                    }
                    break;

                case 1:
                    f = faceList;

                    while (f != null) {
                        // Check for Front Surface
                        activeFaceList = f.addIfVisible_HorizClip(activeFaceList);

                        f = f.nextFace;
                    }
                    break;

                case 2:
                    f = faceList;

                    while (f != null) {
                        // Check for Front Surface
                        activeFaceList = f.addIfVisible_VertClip(activeFaceList);

                        f = f.nextFace;
                    }
                    break;

                default:
                    f = faceList;

                    while (f != null) {
                        // Check for Front Surface
                        activeFaceList = f.addIfVisible_Clip(activeFaceList);

                        f = f.nextFace;
                    }
                    break;

                case 4:
                    f = faceList;

                    while (f != null) {
                        // Check for Front Surface
                        activeFaceList = f.addIfVisible_DepthClip(activeFaceList);

                        f = f.nextFace;
                    }
                    break;
            }

            // Prepare Faces
            f = activeFaceList;

            switch (shading) {
                case vFace.FLAT:
                case vFace.FLAT_TEXTURE:
                    while (f != null) {
                        f = f.prepareFlat();
                    }
                    break;

                case vFace.GOURAUD:
                case vFace.GOURAUD_TEXTURE:
                    while (f != null) {
                        f = f.prepareGouraud();
                    }
                    break;

                case vFace.PHONG:
                case vFace.PHONG_TEXTURE:
                    while (f != null) {
                        f = f.preparePhong();
                    }
                    break;
            }

            nextActiveObject = head;
            return this;
        }
    }

    /**
     * Always 7 here, so prepareObject takes the default addIfVisible_Clip branch.
     */
    public int visibility() {
        return 7;
    }
}

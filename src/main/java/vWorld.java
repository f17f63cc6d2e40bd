/*
 * Builds a 3D scene from a chunked binary stream, animates it and renders it into an int pixel
 * buffer or onto an AWT Graphics. loadDOB repeatedly calls readChunk, which sends each chunk to
 * readMain or readObject. Each object is prepended to objectList, so the viewport made in the
 * constructor always stays at the tail, and loops that stop at viewPort visit only loaded objects.
 * After loading, a caller moves the camera or an object with updateWorld, koneupdateWorld or
 * updateScrollVec each frame, then calls renderView. The constructor also sets static sizes in
 * vFace and vVertex, which every world shares.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class vWorld {

    final boolean verbose = false;

    /**
     * Holds width*height ints; it is either supplied by the caller or allocated by the
     * constructor, and it is both cleared and returned by renderView.
     */
    private int videoBuffer[];
    /**
     * Counts rendered frames and is passed to prepareObject and drawFaceList; zero is skipped
     * after a wraparound.
     */
    private int timeStamp;
    public int nObjects, nFrames, nMaps, nColors, nEdges;
    public int width, height;
    public vObject viewPort;
    public vObject objectList;
    private boolean worldLoaded = false;
    public boolean backGroundMode = false;
    /**
     * Shading mode that readObject assigns to every loaded object, in place of the mode read from
     * the file.
     */
    int forced = vFace.LINE;
    /**
     * Holds layerW*layerH values for mixLayer, each expected in 0..255.
     */
    public int layerData[];
    public int layerW, layerH, layerX, layerY;

    /////////////////////////////////////////////////TRANSLATION//
    int astage, astage2;
    /**
     * Interpolation factor used by updateScrollVec, stepped by 0.1 between 0 and about 1.
     */
    float moveStage;
    float destX, destY, destZ;
    float sourceX, sourceY, sourceZ;

    public vWorld(int width, int height) {
        this(width, height, null, vFace.LINE);
    }

    /**
     * Because the sizes go into static fields, the most recently constructed world sets them for
     * all worlds. For example, 320x200 gives width2 160 and height2 100.
     */
    public vWorld(int width, int height, int videoBuffer[], int forced) {

        this.forced = forced;

        this.width = width;
        this.height = height;

        if ((this.videoBuffer = videoBuffer) == null)
            this.videoBuffer = new int[width * height];

        // The viewport gets id 0, while loaded objects are numbered from 1.
        objectList = viewPort = new vObject(0, null);
        viewPort.z = -400;
        viewPort.x = 0;
        viewPort.y = 0;
        vFace.width = this.width;
        vFace.height = this.height;
        vVertex.width = this.width;
        vVertex.height = this.height;
        vVertex.width2 = this.width / 2;
        vVertex.height2 = this.height / 2;
    }

    /**
     * Same orbit as updateWorld but at x 100 and aimed at (0,-100,0); y stays within ±200 and z
     * within ±400.
     */
    public void koneupdateWorld() {

        astage++;
        astage2++;
        viewPort.x = 100;
        viewPort.y = (float) (100 * (Math.sin(astage * .071)
                + Math.sin(astage2 * .0235)));

        viewPort.z = (float) (-200 * (Math.cos(astage * .013)
                + Math.cos(astage2 * .0521)));

        viewPort.faceTarget(0.f, -100.f, 0.f);
    }

    public void updateWorld() {

        astage++;
        astage2++;

        viewPort.x = 200;

        viewPort.y = (float) (100 * (Math.sin(astage * .071)
                + Math.sin(astage2 * .0235)));

        viewPort.z = (float) (-200 * (Math.cos(astage * .013)
                + Math.cos(astage2 * .0521)));

        viewPort.faceTarget(0.f, 0.f, 0.f);
    }

    /**
     * Sets the head object's position and the interpolation endpoints; the head's position is
     * overwritten by the next moveToPos.
     */
    public void initScrollVec() {

        if (objectList.nextObject != null)
            objectList.nextObject.x = 1000;
        objectList.x = 700;
        objectList.y = 100;
        objectList.z = 200;

        sourceX = 500;
        sourceY = 100;
        sourceZ = 200;

        destX = 300;
        destY = 100;
        destZ = 200;
    }

    /**
     * Each call spins the head object a little. dir 1 steps moveStage toward 1, dir 3 steps it
     * toward 0, and dir 2 jumps straight to the destination without changing moveStage. Any other
     * dir only rotates.
     */
    public void updateScrollVec(int dir) {

        objectList.xa += .027f;
        objectList.ya += -.0352f;
        objectList.za += .0107f;

        objectList.angleRotate();

        switch (dir) {
            case 1:
                if (moveStage < 1)
                    moveStage += .1;
                moveToPos(objectList, moveStage);
                break;
            case 2:
                moveToPos(objectList, 1.f);
                break;
            case 3:
                if (moveStage > 0)
                    moveStage -= .1;
                moveToPos(objectList, moveStage);
        }

    }

    /**
     * Linear interpolation from source to destination. For example, x 0.5 gives vo.x = 500 +
     * (300-500)*0.5 = 400.
     */
    public void moveToPos(vObject vo, double x) {

        Math.sin(x);
        vo.x = (float) (sourceX + (destX - sourceX) * x);
        vo.y = (float) (sourceY + (destY - sourceY) * x);
        vo.z = (float) (sourceZ + (destZ - sourceZ) * x);
    }

    public void keyFramer() {
    }

    /**
     * Gives every object, including the viewport, a vMatrix if it has none.
     */
    public void initOrientations() {

        vObject vo = objectList;
        while (vo != null) {
            if (vo.orientation == null)
                vo.orientation = new vMatrix();
            vo = vo.nextObject;
        }
    }

    public void setBGColor(int i) {
        // Forces alpha opaque for buffer fills; new Color(int) likewise ignores the top byte.
        BGInt = i | 0xff000000;
        setBGColor(new Color(i));
    }

    public void setBGColor(Color C) {
        BGColor = C;
    }

    /**
     * Moves each of the layerW*layerH pixels from offset toward white by its layer value / 255.
     */
    public void mixLayer(int pixels[], int offset) {
        // Worked example: a red value of 0 with v 128 becomes 0 + 255*128/255 = 128 with integer
        // division. A v of 0 leaves the pixel unchanged and a v of 255 makes it white. offset +
        // layerW*layerH must not exceed pixels.length.
        for (int i = 0; i < layerW * layerH; i++) {
            int v = layerData[i];
            int p = pixels[offset + i];
            int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
            r += (255 - r) * v / 255;
            g += (255 - g) * v / 255;
            b += (255 - b) * v / 255;
            pixels[offset + i] = 0xff000000 | r << 16 | g << 8 | b;
        }
    }

    int BGInt = 0xff000000;
    Color BGColor = Color.black;

    public synchronized int[] renderView(Graphics g) {
        // Stores g in a static field, so every world renders to the most recent Graphics.
        vFace.videoGraphics = g;
        return renderView();
    }

    public synchronized int[] renderView() {

        // With backGroundMode set, the previous frame is not cleared. awtMode chooses between
        // filling the buffer and painting on the Graphics.
        if (backGroundMode == false) {

            if (vFace.awtMode == false) {
                for (int i = 0; i < width * height; i++) {
                    videoBuffer[i] = BGInt;
                }
            }
            else {
                vFace.videoGraphics.setColor(BGColor);
                vFace.videoGraphics.fillRect(0, 0, width, height);
            }
        }

        // Before a successful load, only the cleared buffer is returned.
        if (!worldLoaded) {
            System.out.println("(world not loaded)");
            return videoBuffer;

        }

        vObject vo;
        vFace face;

        timeStamp++;

        // Reached only after 2^32 increments; all object stamps are zeroed, so no object holds a
        // stale stamp once the counter restarts at 1.
        if (timeStamp == 0) // The counter wrapped around; reset all object stamps
        {
            timeStamp = 1;
            System.out.println("Resetting timeStamps... (delay!)");
            vo = objectList;
            while (vo != null) {
                vo.timeStamp = 0;
                vo = vo.nextObject;
            }
        }

        face = null;
        // ////////////////STAGEONE/////////////////////////////////////////////////////////////
        vo = objectList;
        // Stage one prepares each loaded object and bucket-fills its active faces with key 0; the
        // merge then joins all objects' faces into one list.
        while (vo != viewPort) {
            vo.prepareObject(timeStamp, null);
            face = vo.activeFaceList;

            if (face != null) {
                face.fillBuckets(0);
            }
            vo = vo.nextObject;
        }

        face = vFace.mergeBuckets(); // Now merge them into a single list

        if (face != null) {
            // Passes 1 to 3 each refill the buckets from the merged list and merge again, so draw
            // order comes from four passes.
            for (int c = 1; c < 4; c++) { // Further bucket passes, re-merging each time
                face.fillBuckets(c);
                face = vFace.mergeBuckets();
            }
        }

        if (face != null) {
            face.drawFaceList(timeStamp, width, height, videoBuffer);
        }

        return videoBuffer;
    }

    public final boolean isWorldLoaded() {
        return worldLoaded;
    }

    /**
     * readChunk handles only 0x1000 and 0x2000; every other ID is skipped by its length.
     */
    final int DOB_MAIN = 0x1000;
    final int DOB_COLOR_LIST = 0x1100;
    final int DOB_MAP_LIST = 0x1200;
    final int DOB_OBJECT = 0x2000;
    final int DOB_KEYFRAMER = 0x3000;

    /**
     * Reading stops when a chunk ID hits EOF. Any other IOException returns false without setting
     * worldLoaded. Exceptions that are not IOExceptions, such as a bad face index, propagate to
     * the caller.
     */
    public boolean loadDOB(DataInputStream iStream) {
        try {
            while (readChunk(iStream))
                ;
        }
        catch (IOException e) {
            System.err.println("Trying to read objectdata:");
            System.err.println(e);
            return false;
        }

        vObject vo, vo2;
        vo = objectList;
        while (vo != viewPort) {
            vo2 = objectList;
            // Parents are resolved by matching hostId to objectId and taking the first match in
            // list order. A hostId of 0 links to the viewport, and an unmatched hostId leaves
            // parentObject as it was.
            int i = vo.hostId;
            while (vo2 != null) {
                if (vo2.objectId == i) {
                    vo.parentObject = vo2;
                    vo2 = null;
                }
                else
                    vo2 = vo2.nextObject;
            }

            vo = vo.nextObject;
        }

        initOrientations();

        worldLoaded = true;
        return true;
    }

    /**
     * Each chunk has a 2-byte ID and a 4-byte length that counts its own 6 header bytes, so a
     * length of 100 leaves remain 94. Only EOF on the ID ends the loop cleanly; EOF on the length
     * throws.
     */
    public boolean readChunk(DataInputStream iStream) throws IOException {

        int remain = 0;

        short a = 0;
        try {
            a = iStream.readShort();
        }
        catch (EOFException e) {
            return false;
        }

        remain += 2; // Length of ID

        int b = iStream.readInt();

        remain += 4; // Length of length of ID

        remain = b - remain;

        switch (a) {

            case DOB_MAIN:
                readMain(iStream, remain);
                break;
            case DOB_OBJECT:
                readObject(iStream, remain);
                break;
            default:
                iStream.skipBytes(remain);
        }
        return true;
    }

    /**
     * Consumes 4+1+1+4 = 10 bytes and skips the rest. readByte is signed, so counts above 127 come
     * out negative.
     */
    private void readMain(DataInputStream iStream, int remain)
            throws IOException {

        nObjects = iStream.readInt();
        nColors = iStream.readByte();
        nMaps = iStream.readByte();
        nFrames = iStream.readInt();

        iStream.skipBytes(remain - 10);
    }

    /**
     * Next id to assign; it keeps counting across repeated loads.
     */
    int objectId = 1;

    /**
     * Ignores remain and relies on a fixed layout. The header is 114 bytes, followed by 16 bytes
     * per vertex (three floats and a color) and 16 bytes per face (three indices and a color).
     */
    private void readObject(DataInputStream iStream, int remain)
            throws IOException {

        vVertex vv = null, vvs[];
        vFace vf = null, vfs[];
        vEdge ve, ves[];
        int p1, p2, p3, v, f, e;
        short v2, f2;

        objectList = new vObject(objectId++, objectList);

        objectList.x = iStream.readFloat();
        objectList.y = iStream.readFloat();
        objectList.z = iStream.readFloat();
        objectList.xa = iStream.readFloat();
        objectList.ya = iStream.readFloat();
        objectList.za = iStream.readFloat();

        iStream.skipBytes(12);

        v2 = iStream.readShort();
        f2 = iStream.readShort();

        iStream.skipBytes(50 + 4);

        objectList.hostId = iStream.readInt();

        objectList.radius = iStream.readShort();

        iStream.skipBytes(3);

        objectList.environmentId = iStream.readByte();
        objectList.textureId = iStream.readByte();
        objectList.bumpId = iStream.readByte();

        objectList.shading = iStream.readByte();

        // File codes 1 to 3 map to FLAT, GOURAUD and PHONG; any other code maps to CONST.
        switch (objectList.shading) {

            case 1:
                objectList.shading = vFace.FLAT;
                break;
            case 2:
                objectList.shading = vFace.GOURAUD;
                break;
            case 3:
                objectList.shading = vFace.PHONG;
                break;
            default:
                objectList.shading = vFace.CONST;
        }

        if (objectList.textureId != 0 && objectList.shading > 1) {
            objectList.shading += 4;
        }
        // The constructor's forced mode replaces whatever the file specified.
        objectList.shading = forced;

        iStream.skipBytes(7);

        vNormal.normalList = null;

        // ////////////////////////////////////////////////////////////////////
        vv = null;
        // Vertices form a linked list with the newest at the head, which setVertices receives. The
        // vvs array keeps file order, so face indices refer to file positions.
        vvs = new vVertex[v2];
        for (v = 0; v < v2; v++) {

            float px = iStream.readFloat();
            float py = iStream.readFloat();
            float pz = iStream.readFloat();
            int vcolor = iStream.readInt();

            // The color int is split into four bytes, most significant first.
            vv = new vVertex(
                    vv,
                    px,
                    py,
                    pz,
                    vcolor >> 24 & 0xff,
                    vcolor >> 16 & 0xff,
                    vcolor >> 8 & 0xff,
                    vcolor & 0xff);
            vvs[v] = vv;
        }
        objectList.setVertices(v2, vv);
        // ///////////////////////////////////////////////////////////////////////

        vf = null;
        vfs = new vFace[f2];

        for (f = 0; f < f2; f++) {

            p1 = iStream.readInt();
            p2 = iStream.readInt();
            p3 = iStream.readInt();

            // Indices are zero-based into vvs. An index of v2 or more throws
            // ArrayIndexOutOfBoundsException.
            vf = new vFace(vf, vvs[p1], vvs[p2], vvs[p3]);

            vfs[f] = vf;
            // Each vertex normal accumulates the normals of every face that uses it, and it is
            // normalized only after all faces are read.
            vvs[p1].vertexNormal.add(vf.faceNormal);
            vvs[p2].vertexNormal.add(vf.faceNormal);
            vvs[p3].vertexNormal.add(vf.faceNormal);

            // The color must be read to keep the stream aligned with the next face.
            vf.faceColor = iStream.readInt() | 0xff000000;

            vf.faceColor = 0xff906030;
        }

        objectList.setFaces(f2, vf);

        // ///////////////////////////////////////////////////vertNORM

        for (v = 0; v < v2; v++) {
            vvs[v].vertexNormal = vvs[v].vertexNormal.normalize(120);
        }

        for (f = 0; f < f2; f++) {
            vfs[f].faceNormal = vfs[f].faceNormal.normalize(120);
        }

        // ////////////////////////////////////////////////////////////////////
        e = 0;
        // f2*3 is the upper bound; edges shared by two faces take one slot.
        ves = new vEdge[f2 * 3]; // Maximum of 3 edges in a face.

        for (f = 0; f < f2; f++) {

            vf = vfs[f];
            ve = new vEdge(vf.p1, vf.p2);
            ves[e++] = ve;
            vf.e1 = ve;
            // The new edge is compared only with earlier edges, since eq < e-1 excludes itself. On
            // a match the face refers to the existing edge, the inverse flag records the INVERSE
            // result, and e-- frees the slot so the next edge overwrites it.
            findE1:for (int eq = 0; eq < e - 1; eq++) {

                switch (ve.isEqual(ves[eq])) {
                    case vEdge.EQUAL:
                        vf.e1_inverse = false;
                        vf.e1 = ves[eq];
                        eq = e;
                        e--;
                        break findE1;
                    case vEdge.INVERSE:
                        vf.e1_inverse = true;
                        vf.e1 = ves[eq];
                        eq = e;
                        e--;
                        break findE1;
                }
            }

            // Same search for the second edge, p2 to p3.
            ve = new vEdge(vf.p2, vf.p3);
            ves[e++] = ve;
            vf.e2 = ve;
            findE2:for (int eq = 0; eq < e - 1; eq++) {

                switch (ve.isEqual(ves[eq])) {
                    case vEdge.EQUAL:
                        vf.e2_inverse = false;
                        vf.e2 = ves[eq];
                        eq = e;
                        e--;
                        break findE2;
                    case vEdge.INVERSE:
                        vf.e2_inverse = true;
                        vf.e2 = ves[eq];
                        eq = e;
                        e--;
                        break findE2;
                }
            }

            // Same search for the closing edge, p3 back to p1.
            ve = new vEdge(vf.p3, vf.p1);
            ves[e++] = ve;
            vf.e3 = ve;
            findE3:for (int eq = 0; eq < e - 1; eq++) {

                switch (ve.isEqual(ves[eq])) {
                    case vEdge.EQUAL:
                        vf.e3_inverse = false;
                        vf.e3 = ves[eq];
                        eq = e;
                        e--;
                        break findE3;
                    case vEdge.INVERSE:
                        vf.e3_inverse = true;
                        vf.e3 = ves[eq];
                        eq = e;
                        e--;
                        break findE3;
                }
            }
        }

    }

}

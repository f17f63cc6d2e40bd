/*
 * Tests the vector world classes directly, without an applet. It covers vWorld loading DOB files
 * from web/, face culling and active-object chaining after prepareObject, shared normals, edge
 * adders and a DIRECT animation. stream() wraps bytes in the DataInputStream that loadDOB reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class WorldTest {
    static DataInputStream stream(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void loadDOBSkipsUnknownChunksAndFailsOnACutFile() throws Exception {
        byte[] dob = Files.readAllBytes(Paths.get("web/default.dob"));
        // A keyframer chunk: id 0x3000, length 10 with its 6 header bytes, then 4 bytes to skip.
        byte[] keys = { 0x30, 0, 0, 0, 0, 10, 1, 2, 3, 4 };
        byte[] withKeys = Arrays.copyOf(dob, dob.length + keys.length);
        System.arraycopy(keys, 0, withKeys, dob.length, keys.length);

        vWorld w = new vWorld(360, 180);
        assertTrue(w.loadDOB(stream(withKeys)));
        assertTrue(w.isWorldLoaded());
        // After loading, the first object's nextObject and parentObject both point at the
        // viewport.
        assertSame(w.viewPort, w.objectList.nextObject);
        assertSame(w.viewPort, w.objectList.parentObject);

        vWorld cut = new vWorld(360, 180);
        // Dropping the last 5 bytes makes loadDOB return false and leaves the world unloaded.
        assertFalse(cut.loadDOB(stream(Arrays.copyOf(dob, dob.length - 5))));
        assertFalse(cut.isWorldLoaded());
    }

    @Test
    public void onlyFacesTowardTheCameraAreKept() throws Exception {
        // Filled modes cull; the viewport at z = -400 looks at the cube from the front.
        vWorld w = new vWorld(360, 180, null, 2);
        w.loadDOB(stream(Files.readAllBytes(Paths.get("web/veryvery.dob"))));
        vObject cube = w.objectList;
        cube.prepareObject(1, null);
        int kept = 0;
        for (vFace f = cube.activeFaceList; f != null; f = f.nextActiveFace, kept++)
            assertTrue(f.p1.z == -60 && f.p2.z == -60 && f.p3.z == -60);
        // Exactly two faces survive, and both lie wholly in the plane z = -60, the side of the
        // cube facing the viewport.
        assertEquals(2, kept);
    }

    @Test
    public void preparedObjectsChainThroughNextActiveObject() throws Exception {
        vWorld w = new vWorld(360, 180, null, 2);
        w.loadDOB(stream(Files.readAllBytes(Paths.get("web/veryvery.dob"))));
        vObject a = w.objectList, b = a.nextObject;
        // Each prepareObject puts its object at the front of the list it is given and returns the
        // new head, so b ends up ahead of a.
        vObject head = b.prepareObject(1, a.prepareObject(1, null));
        assertSame(b, head);
        assertSame(a, b.nextActiveObject);
        // Already prepared this frame: the caller's list comes back as it was.
        assertSame(head, a.prepareObject(1, head));
    }

    @Test
    public void equalNormalsAreSharedAfterNormalizing() {
        // normalList is cleared first so no normal from an earlier test can be matched.
        vNormal.normalList = null;
        vNormal first = new vNormal(120, 0, 0);
        // (5, 0, 0) scaled to length 120 equals (120, 0, 0), so normalize hands back the normal
        // already in the list.
        assertSame(first, new vNormal(5, 0, 0).normalize(120));
    }

    @Test
    public void gouraudTextureEdgePreparesBothAdders() {
        vVertex p1 = new vVertex(null, 0, 0, 0, 0, 0, 0, 0), p2 = new vVertex(p1, 0, 0, 0, 40, 0, 0, 0);
        p2.px = 10;
        p2.py = 20;
        p2.brightness = 60;
        vEdge e = new vEdge(p1, p2);
        vEdge.worldTimeStamp = 7;
        e.getAngle();
        e.prepareGouraudTexture();
        assertEquals(20f, e.txAdder, 0f);
        assertEquals(30f, e.gAdder, 0f);
    }

    @Test(timeout = 10000)
    public void directAnimationShowsItsOneSlot() throws Exception {
        vWorld w = new vWorld(360, 180);
        w.loadDOB(stream(Files.readAllBytes(Paths.get("web/default.dob"))));
        // anim runs its own animThread; the 10 second timeout fails the test if getNextAvail
        // blocks with no slot ready.
        vAnim anim = new vAnim(vAnim.DIRECT, 0, w, new Canvas());
        assertNotNull(anim.getNextAvail());
        // The thread is interrupted so it does not keep running after the test.
        anim.animThread.interrupt();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        assertSame(w.viewPort, w.objectList.nextObject);
        assertSame(w.viewPort, w.objectList.parentObject);

        vWorld cut = new vWorld(360, 180);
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
        assertEquals(2, kept);
    }
}

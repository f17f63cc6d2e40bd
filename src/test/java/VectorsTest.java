/*
 * Runs the Vectors applet in a TestHost frame and judges it by what Robot captures of the screen
 * after a fixed wait, or by one paint() into an image without start(). A test may call close()
 * itself to open a second applet, and the @After then closes that one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class VectorsTest {
    TestHost host;

    @After
    public void close() {
        if (host != null) {
            ((Vectors) host.applet).stop();
            host.close();
        }
    }

    Vectors open(String... params) {
        Vectors v = new Vectors();
        host = new TestHost(v, params);
        return v;
    }

    BufferedImage running(Vectors v, long ms) throws Exception {
        v.init();
        v.start();
        Thread.sleep(ms);
        return host.screen();
    }

    @Test
    public void rendersFramesOfTheDefaultWorldUntilStopped() throws Exception {
        Vectors v = open();
        BufferedImage shot = running(v, 3000);
        int lines = 0;
        // A blue value above 0x80 counts a pixel as wireframe.
        for (int y = 1; y < 180; y++)
            for (int x = 0; x < 359; x++)
                if ((shot.getRGB(x, y) & 0xff) > 0x80)
                    lines++;
        assertTrue("wireframe pixels: " + lines, lines > 100);

        // Kept before stop() so the join waits on the thread that was running.
        Thread t = v.myThread;
        v.stop();
        t.join(3000);
        assertFalse(t.isAlive());
        // Every live vAnimThread must also end within 3 seconds of stop().
        for (Thread anim : Thread.getAllStackTraces().keySet())
            if (anim instanceof vAnimThread) {
                anim.join(3000);
                assertFalse(anim.isAlive());
            }
    }

    @Test
    public void bgcolorReachesTheWorldAndABadDigitGivesWhite() throws Exception {
        // Row 10 at the left lies in the rows the world's frames already cover, away from the cube.
        assertEquals(0x203040, running(open("bgcolor", "203040"), 2500).getRGB(8, 10) & 0xffffff);
        close();
        // The g is not a hex digit.
        assertEquals(0xffffff, running(open("bgcolor", "20g040"), 2500).getRGB(8, 10) & 0xffffff);
    }

    BufferedImage paintedUnderAnimation(String align) {
        Vectors v = open("bgcolor", "203040", "layer", "layer.gif", "layeralign", align);
        // Registered before init(), so it is in place when the applet asks for layer.gif.
        host.image("layer.gif", 40, 20, 0x808080);
        v.init();
        BufferedImage im = new BufferedImage(360, 180, BufferedImage.TYPE_INT_RGB);
        v.paint(im.getGraphics());
        return im;
    }

    @Test
    public void layerIsMixedIntoTheBackgroundWhereLayeralignPlacesIt() {
        // 0x20, 0x30, 0x40 each moved 128/255 of the way to 255.
        int mixed = 0x8f979f;
        BufferedImage im = paintedUnderAnimation(null);
        // By default the 40 by 20 layer is centred, at (360 - 40) / 2 = 160 and (180 - 20) / 2 =
        // 80, so it spans columns 160 to 199 and rows 80 to 99; for red, 32 + 223 * 128 / 255 is
        // about 143.9, kept as 143, which is 0x8f.
        assertEquals(mixed, im.getRGB(160, 80) & 0xffffff);
        assertEquals(mixed, im.getRGB(199, 99) & 0xffffff);
        assertEquals(0x203040, im.getRGB(159, 80) & 0xffffff);
        assertEquals(0x203040, im.getRGB(200, 100) & 0xffffff);
        close();

        im = paintedUnderAnimation("bottom right");
        // Bottom right puts the layer at columns 320 to 359 and rows 160 to 179.
        assertEquals(mixed, im.getRGB(320, 160) & 0xffffff);
        assertEquals(mixed, im.getRGB(358, 179) & 0xffffff);
        assertEquals(0x203040, im.getRGB(319, 159) & 0xffffff);
        assertEquals(0x203040, im.getRGB(180, 90) & 0xffffff);
    }
}

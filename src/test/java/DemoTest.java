/*
 * Runs the demo applet's rounds one at a time on the test thread. The applet sits in a TestHost
 * frame, with single-colour images in place of its pictures. The anonymous subclass copies
 * videoBuffer into a copy-on-write list at each paint, and records videoBuffer[0] at each
 * drawLines, so the test can read the lists while painting still adds to them. Most tests call
 * begin(), then one initX method, then timeline() to place the demo at a stage, then the matching
 * playX method, which must return true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DemoTest {
    TestHost host;
    demo d;
    /** videoBuffer as each painted frame left it. */
    final List<int[]> frames = new CopyOnWriteArrayList<int[]>();
    /** videoBuffer[0] as each drawLines call found it, before the lines go in. */
    final List<Integer> underLines = new CopyOnWriteArrayList<Integer>();

    @Before
    public void open() {
        d = new demo() {
            public void paint(Graphics g) {
                // videoBuffer stays null until begin() runs, so a paint that comes earlier, as in
                // the loading-screen test, records nothing instead of failing on clone().
                if (videoBuffer != null)
                    frames.add(videoBuffer.clone());
                super.paint(g);
            }

            public void drawLines() {
                // Read before super.drawLines() so the value is what lay under the lines; the logo
                // test decodes it back into a frame number.
                underLines.add(videoBuffer[0]);
                super.drawLines();
            }
        };
        host = new TestHost(d, "nosound", "");
    }

    @After
    public void close() {
        host.close();
    }

    /** What run() does before the first round, but for the thread: myThread is never started. */
    void begin() {
        d.init();
        d.videoBuffer = new int[360 * 180];
        d.videoSource = new MemoryImageSource(360, 180, d.videoBuffer, 0, 360);
        d.myThread = new Thread();
    }

    /** From now the demo is at stage from, and each next stage comes ms later. */
    void timeline(int from, int ms) {
        int[] list = new int[60];
        // For from = 44 and ms = 1500, entry 44 is 3000, entry 45 is 4500 and entry 42 is 0; the
        // 60 entries reach stage 59, past the highest stage any test starts from.
        for (int i = 0; i < list.length; i++)
            list[i] = (i - from + 2) * ms;
        d.demoEventList = list;
        d.demoStage = from;
        d.nextStageAt = ms;
        // Both times are set to the same instant, so the elapsed time starts at zero.
        d.demoStartTime = d.timeStamp = System.currentTimeMillis();
    }

    static int count(int[] pixels, int lo, int hi) {
        int n = 0;
        // The low byte is the blue channel, and the range lo to hi includes both ends.
        for (int p : pixels)
            if ((p & 0xff) >= lo && (p & 0xff) <= hi)
                n++;
        return n;
    }

    static int countColour(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels)
            if ((p & 0xffffff) == rgb)
                n++;
        return n;
    }

    /** The most pixels of one colour in any painted frame. */
    int mostOf(int rgb) {
        int most = 0;
        for (int[] f : frames)
            most = Math.max(most, countColour(f, rgb));
        return most;
    }

    @Test
    public void loadingScreenFillsTheBarToThePercent() {
        host.image("fullbar.gif", 266, 14, 0xff0000);
        host.image("emptybar.gif", 270, 18, 0x0000ff);
        d.init();
        d.javalogo = d.getImage(d.codeBase, "javalogo.gif");
        d.emptybar = d.getImage(d.codeBase, "emptybar.gif");
        d.fullbar = d.getImage(d.codeBase, "fullbar.gif");
        d.ostext = d.getImage(d.codeBase, "ostext.gif");
        d.waitImage(d.javalogo);

        // At 50 percent the red bar covers column 185 of row 155 but not column 187, where the
        // blue empty bar shows; at 100 it reaches column 318.
        d.osstart(1, 50);
        int[] screen = Animation.grabImage(d.videoImage);
        assertEquals(0xff0000, screen[155 * 360 + 60] & 0xffffff);
        assertEquals(0xff0000, screen[155 * 360 + 185] & 0xffffff);
        assertEquals(0x0000ff, screen[155 * 360 + 187] & 0xffffff);

        d.osstart(2, 100);
        screen = Animation.grabImage(d.videoImage);
        assertEquals(0xff0000, screen[155 * 360 + 318] & 0xffffff);
    }

    @Test
    public void walkRoundEndsOnTheTrippinPicture() {
        host.image("ego.jpg", 360, 180, 0x00ff00);
        host.image("trippin.jpg", 360, 180, 0x3060c0);
        begin();
        d.initMercy();
        timeline(0, 100);
        assertTrue(d.playMercy());
        // Starting at stage 0, the round returns at stage 22 with the trippin picture filling all
        // 64800 pixels.
        assertEquals(22, d.demoStage);
        assertSame(d.mercyImage, d.videoImage);
        int[] shown = Animation.grabImage(d.mercyImage);
        assertEquals(360 * 180, countColour(shown, 0x3060c0));
    }

    @Test
    public void scrollRoundDrawsTheVectorObjectOverTheScroller() {
        host.image("f2.jpg", 256, 256, 0xff0000);
        begin();
        d.initScroll();
        timeline(33, 200);
        assertTrue(d.playScroll());
        assertTrue(mostOf(0xff0000) > 500);
    }

    @Test
    public void ballsGlowOverTheBackground() {
        host.image("ballsbg.jpg", 360, 180, 0);
        host.image("greets0.gif", 148, 50, 0);
        host.image("greets1.gif", 209, 76, 0);
        host.image("greets2.gif", 371, 136, 0);
        begin();
        d.initBalls();
        timeline(38, 150);
        assertTrue(d.playBalls());
        boolean glow = false;
        // A frame counts if over 10000 pixels are near black and over 500 are near white.
        for (int[] f : frames)
            glow |= count(f, 0, 0x10) > 10000 && count(f, 0xe0, 0xff) > 500;
        assertTrue(glow);
    }

    @Test
    public void linesRoundDrawsTheVectorWorldOverTheGreetings() {
        host.image("greet00.jpg", 360, 180, 0);
        host.image("greet03.jpg", 360, 180, 0);
        host.image("ego-end.gif", 370, 190, 0);
        // Logo frame i has the mask value 16 + i, shifted left by logoshade (1 or 2).
        for (int i = 0; i < 14; i++)
            host.image("ego" + i + ".gif", 360, 180, 32 + 2 * i);
        begin();
        d.initLines();
        timeline(44, 1500);
        assertTrue(d.playLines());
        assertEquals(48, d.demoStage);
        int logo = 0;
        // A logo value is 16 + i shifted left by 1 or 2, so values below 64 take the shift of 1;
        // for example 46 >> 1 = 23 and 92 >> 2 = 23 both give frame 7.
        for (int v : underLines)
            if (v >= 32 && v < 128)
                logo = Math.max(logo, (v < 64 ? v >> 1 : v >> 2) - 16);
        assertTrue("last logo frame: " + logo, logo >= 7);
        // fadeInLines and fadeOutLines show white fades; the frames between them are dark but
        // for the lines.
        int lit = 0;
        // Only frames with over 50000 of the 64800 pixels dark are counted, which leaves out the
        // white fades.
        for (int[] f : frames)
            if (count(f, 0, 0x10) > 50000)
                lit = Math.max(lit, count(f, 0x40, 0xff));
        assertTrue("line pixels: " + lit, lit > 100);
    }

    @Test(timeout = 20000)
    public void roundsGoOnWhenTheHiddenAppletIsNeverPainted() {
        // Hidden, the applet gets no paint calls, so the 20 second timeout fails the test if the
        // round waits for one.
        d.setVisible(false);
        begin();
        d.initChaos();
        timeline(52, 300);
        assertTrue(d.playChaos());
    }

    @Test
    public void haloLightsTheImageAlongItsRays() {
        for (int i = 0; i < 11; i++)
            host.image("end" + i + ".jpg", 360, 180, 0);
        host.image("radial0.gif", 180, 90, 0xffffff);
        host.image("radial1.gif", 180, 90, 0xffffff);
        begin();
        d.initHalo();
        timeline(48, 150);
        assertTrue(d.playHalo());
        assertTrue(count(d.videoBuffer, 0, 0x10) > 100);
        assertTrue(count(d.videoBuffer, 0xe0, 0xff) > 10000);
    }

    @Test
    public void chaosMapsMixThePicture() {
        begin();
        // Left half black, right half white, so any pixel with a blue value from 0x20 to 0xe0
        // afterwards comes from mixing the two.
        for (int i = 0; i < 360 * 180; i++)
            d.videoBuffer[i] = i % 360 < 180 ? 0xff000000 : 0xffffffff;
        d.initChaos();
        timeline(52, 300);
        assertTrue(d.playChaos());
        assertTrue(count(d.videoBuffer, 0x20, 0xe0) > 5000);
    }

    @Test
    public void creditsSlideInOverTheVectorWorld() {
        for (int i = 0; i < 9; i++)
            host.image("kone0" + i + ".jpg", 360, 180, 0);
        host.image("credits.gif", 360, 20, 0);
        begin();
        d.initCredits();
        timeline(54, 2500);
        assertTrue(d.playCredits());
        // 360 * 15 is 5400 pixels, fifteen full rows' worth, of the credits colour in some frame.
        assertTrue(mostOf(d.cColor & 0xffffff) > 360 * 15);
    }

    @Test
    public void endAnimationFreezesOnTheLastFrame() {
        begin();
        // With 100000 ms per stage no stage passes during the test, so the animation is expected
        // to sit on frame 51.
        timeline(56, 100000);
        d.initPlayAnim();
        assertSame(d.sncAnim.getImageFrame(51), d.videoImage);
    }

    @Test
    public void secondStartShowsErrorGif() throws Exception {
        BufferedImage error = (BufferedImage) host.image("error.gif", 360, 180, 0xff00ff);
        d.init();
        d.restart = true;
        // With restart set, start() runs myThread, and the test waits up to 5 seconds for that
        // thread to end before checking the image.
        d.start();
        d.myThread.join(5000);
        assertSame(error, d.videoImage);
    }

    @Test
    public void checkEventStepsOneStageACallUntilTheListIsUsedUp() {
        d.demoEventList = new int[] { 100, 200, 300 };
        d.demoStartTime = 0;
        d.timeStamp = 1000;
        // Elapsed time is 1000 - 0, past all three entries, yet each call moves only one stage;
        // once demoStage is 3, the list's length, the call returns false and the stage stays.
        assertTrue(d.checkEvent());
        assertEquals(1, d.demoStage);
        assertTrue(d.checkEvent());
        assertTrue(d.checkEvent());
        assertEquals(3, d.demoStage);
        assertFalse(d.checkEvent());
        assertEquals(3, d.demoStage);
    }
}

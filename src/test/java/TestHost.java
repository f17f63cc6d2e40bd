/*
 * Answers everything an applet asks its stub and context from one object: parameters from name and
 * value pairs, a code base at the web directory, and images the test registers by bare file name
 * ahead of anything on disk. The constructor installs the stub and puts the applet, 360 by 180 at
 * the origin, into a shown Frame with no layout manager. close() disposes that frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Test applet host: web/ is the code base, parameters come from the test, and images the test
 * makes stand in for chosen names. The applet sits in a displayable Frame, as in a browser.
 */
class TestHost implements AppletStub, AppletContext {
    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, Image> images = new HashMap<String, Image>();
    final Frame frame = new Frame();
    final Applet applet;

    TestHost(Applet applet, String... params) {
        this.applet = applet;
        // Arguments alternate name then value; a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2)
            this.params.put(params[i], params[i + 1]);
        applet.setStub(this);
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 360, 180);
        frame.setSize(420, 260);
        frame.setVisible(true);
    }

    /** A flat image of one colour served under the given name. */
    Image image(String name, int w, int h, int rgb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, rgb);
        // A later call with the same name replaces the earlier image.
        images.put(name, im);
        return im;
    }

    /** What the screen shows of the applet. */
    BufferedImage screen() throws Exception {
        // Robot captures real screen pixels, so this needs a display with the applet showing on
        // it; getLocationOnScreen throws if it is not.
        return new Robot().createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
    }

    void close() {
        frame.dispose();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            // Resolved against the working directory; for an existing directory toURI ends the
            // path with a slash, so relative names land inside web/.
            return new File("web").toURI().toURL();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) {
        // Only the part after the last slash is matched, so a URL ending in /fullbar.gif finds an
        // image registered as fullbar.gif.
        String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
        Image im = images.get(name);
        return im != null ? im : Toolkit.getDefaultToolkit().createImage(url);
    }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}

/*
 * Plays a timed audiovisual show as an applet: a background thread loads images, vector scenes and
 * an audio clip behind a progress screen, then runs a fixed sequence of effects that write ARGB
 * pixels into videoBuffer or compose AWT images. Each effect loops, drawing one frame and calling
 * renderView or renderImage, which pace frames to 70 ms, hand the image to paint through repaint
 * and the volatile frameDone flag, and return checkEvent's verdict. checkEvent advances demoStage
 * as elapsed time passes entries of demoEventList, and each play method returns once demoStage
 * leaves its range.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.URL;

/**
 * All frames are produced on the applet's own thread in run(); paint only draws videoImage and
 * then releases that thread by setting frameDone.
 */
public class demo extends Applet implements Runnable {

    /**
     * Set to null by stop(), and renderView and renderImage then return false, so every play loop
     * ends on its next frame.
     */
    Thread myThread;
    /**
     * Pixels are packed 0xAARRGGBB, width*height entries, row-major. It is wrapped by videoSource,
     * so renderView builds each displayed image from its current contents. Many effect loops index
     * it with a fixed 360x180 layout.
     */
    int[] videoBuffer;
    MemoryImageSource videoSource;
    Image videoImage;
    int [] imgbuf;
    /**
     * These defaults are replaced by the applet's real size in init.
     */
    int width=360,height=180;
    Graphics vidg;
    URL codeBase;
    /**
     * Set when the nosound parameter is present with any value; run then skips loading the clip.
     */
    boolean nosound=false;
    /**
     * Taken just before the first stage, right after the clip starts; checkEvent measures elapsed
     * time from it using timeStamp.
     */
    long demoStartTime;
    int demoStage;
    /**
     * Starting at -1 makes the first checkEvent call pass at once: elapsed 0 > -1 loads 6800 as
     * the next threshold and moves demoStage from 0 to 1.
     */
    int nextStageAt=-1;
    int demoEnd=100000;
    /**
     * Ascending millisecond thresholds, 57 entries. Stage s (s >= 1) begins when elapsed time
     * exceeds entry s-2; for example stage 6 begins after 14800 ms. Running past the last entry
     * makes checkEvent return false.
     */
    int [] demoEventList={
	6800,9250,11700,14250,14800,15430,
	16060,16690,17320,17950,18580,19210,19840,20470,21100,21730,
	22360,22990,23620,24250,24650,27100,27717,28334,28951,29568,
	30185,30802,31419,32036,32653,33270,33887,34500,41900,44400,
	46700,
	47400,48100,48600,51600,54200,
	61000,64000,71600,74800,78000,86000,88700,93500,96100,112100,115100,134000,138000,
	200000,
	400000 };
    
    Animation myAnimation;
    private vWorld myWorld, myWorld2;
    private AudioClip muzah;
    /**
     * Set on the first run(); a second run() only shows an error image and returns.
     */
    boolean restart=false;

    /**
     * Direction (+1 or -1) of the ping-pong frame counters used by the halo and credits stages.
     */
    int frameinc=1;
    /**
     * Shared frame counter; most stages index animation frames with framen/2, and run resets it
     * before the halo and credits stages.
     */
    int framen;

    long time2;
    /**
     * Scheduled time of the current frame, advanced 70 ms per rendered frame; checkEvent compares
     * it, not the wall clock, against the event list.
     */
    long timeStamp;
    /**
     * Time of the previous frame as seen by drawHalo and playLines; a gap over 140 ms means a
     * frame was late, and they advance their animation twice to keep pace.
     */
    long prevTimeStamp;
    long delay;

    // the following is for the balls 1 round

    int ballFilter[];
    /**
     * 256x256 glow sprite with values 0..127, built in initBalls and scaled onto the screen by
     * drawScaleBall.
     */
    byte ballArray[];
    /**
     * Maps a summed glow value 0..127 to a blend weight from 127 down to 0; only the first 128
     * entries are filled.
     */
    int ballSinTable[];
    final double ballGlowValue=185.0;
    /**
     * Four balls, six doubles each: x, y, z followed by velocity vx, vy, vz.
     */
    double[] ballCoords ={ 0,0,0, 0,0,0, 20.0,0,0, 0,0,0, 0,20.0,0, 0,0,0, 0,0,20.0, 0,0,0};
    /**
     * One row per greeting layer: x, y, mask width, mask height. moveBalls rewrites x and y as the
     * layers scroll upward.
     */
    int[] greetData={
	60,90,148,50,
	50,50,209,76,
	-40,60,371,136
	};
    byte [][] greetBuf;
    int[] ballsbg;
    int greetLayers;

    /**
     * Value written into every pixel before glow is added; through ballSinTable 127 yields plain
     * white and 0 shows the background unchanged.
     */
    int ballFadeVal=127;

    // for the halo 3 round

    static final double dConst=300;
    
    int haloWX;
    int haloWY=10;
    /**
     * Blend weight between the fixed centre (haloWX, haloWY) at 1.0 and a sine-driven wandering
     * centre at 0.0.
     */
    double haloMorph=1.0;
    Animation haloAnim;
    int haloX=90;
    int haloY=45;
    /**
     * 180x90 light masks, reduced to 0..63 in initHalo; drawHalo picks one per stage.
     */
    int[] haloMask, haloMask0, haloMask1;
    static final int haloAngles=200;
    static final int haloRanges=50;
    static final int maxHaloRange=101;
    static final int haloWidth=90;
    final int[] haloValues=new int[10100*2];
    /**
     * 180x90 accumulated light, faded and re-lit each frame and doubled to 360x180 when
     * composited.
     */
    int[] haloBuffer;
    /**
     * Number of steps along each ray that gather light from the mask before the ray carries its
     * value unchanged to the edge.
     */
    int haloRange=40;
    double  haloAngle;
    int[] haloOffs;

    int ma; // multiplicated angle
    int mx; // x from the middle
    int my; // y from the middle
    int mran; // step of multiplication

    // 4 round

    
    int [] vectMap0;
    int [] vectMap1;
    /**
     * Precomputed displacement maps, one per mapcount; each entry is an absolute source index into
     * videoBuffer after finishMap.
     */
    int [][] vectMapArray;
    /**
     * Recomputed in init as 6/5 of the applet size, so a 360x180 applet gets 432x216 maps.
     */
    int mapwidth=240;
    int mapheight=240;
    /**
     * Extra map columns beyond the screen width (72 for a 360 wide applet); makeWorldGo skips them
     * at the end of each row.
     */
    int mapmodulo=mapwidth-width;
    /**
     * Offset of the screen window inside the map; playChaos moves it every frame.
     */
    int mapx=mapmodulo/4;
    int mapy=mapmodulo/2;
    int amapx=mapmodulo/4;
    int amapy=mapmodulo/2;
    boolean automove=true;
    /**
     * Phase counters for the sine wobble, shared by drawHalo and playChaos; run resets them before
     * the chaos stage.
     */
    int astage;
    int astage2=120;
    /**
     * Countdown for toggling bgon: starting from 20 the test fires on the 22nd frame, then it
     * restarts at 20.
     */
    int bgstage=20;
    boolean bgon=false;
    /**
     * Countdown before the next map switch: the first switch comes after 7 frames, later ones
     * every 32.
     */
    int mstage=5;
    int fxstage=10;
    int fxmode;
    int fxsin;
    int fxsin2=124;
    int fxrb;
    int fxg;
    boolean fxon=false;
    int mapid;
    int mapcount=4;
    /**
     * Alternates between 0 and 1 so makeWorldGo updates even columns on one frame and odd columns
     * on the next.
     */
    int videoStage;
    final int r_ptr=2;
    int g_ptr;
    final int b_ptr=-2;

    // round 5,6

    private volatile boolean frameDone=true;

    /**
     * Scroll background with rows 800 pixels wide: drawScroll reads 360 and skips 440, and scrollX
     * wraps at 440 so the window stays inside a row.
     */
    int [] scrollbg;
    /**
     * Text mask 360 wide and 72 rows high (25920 bytes), holding three 24-row lines of words.
     */
    byte [] veryarray;
    int scrollX;

    int verystage;

    /**
     * Phase of the vertical slide: -pi/2 hides the scroll picture and 0 shows it fully.
     */
    double scrollSinus=-Math.PI/2;
    /**
     * Pairs of (start offset, width) into veryarray for each verystage; offsets 8640 and 17280 are
     * the starts of the second and third 24-row lines.
     */
    int [] poswidth={0,0,0,28,0,67,0,108,0,202,8640,28,8640,67,8640,108,8640,172,17280,28,17280,67,17280,108,17280,166};

    Animation greetsAnim, logoAnim;

    /**
     * Frame 0 of the greetings, inverted once in initLines so the per-pixel blend in drawLines
     * needs no inversion.
     */
    int [] greetbg;
    /**
     * 370x190 mask, ten pixels larger each way than the screen so playLines can read it at a
     * random offset of up to 9.
     */
    byte [] egoend;
    int [] linefadebg;
    /**
     * Shift applied to logo mask values; toggles between 1 and 2 through XOR with 3.
     */
    int logoshade=1;

    Image walkImage;

    // round 7,8,9

    Animation mercyh;
    Image mercyImage;
    Graphics mercyG;
    Graphics mercyG2;
    Animation egoImages, screamImages;
    Image goImage;
    Image ippinImage;
    Image egoImage;
    Image trippinImage;

    Image trashImage;
    Image [] smtrash;
    int trashSpeed=-10;
    /**
     * Horizontal position of the walking image; playMercy increments it every frame.
     */
    int walkieX=-180;

    /**
     * Maps stages 6..15 (as demoStage-6) to frames of egoImages.
     */
    int [] egoIndex={0,1,2,4,5,6,7,7,6,3};

    /**
     * Last stage for which one-time work was done; playMercy, playScroll and playChaos compare it
     * to demoStage to act once per stage change.
     */
    int lastDrawnStage=-1;
    /**
     * Drives the trash sprite's jumpy path together with trashSpeed in playMercy.
     */
    int trashY=150;

    // 10

    Animation koneAnim;
    vWorld koneWorld;

    /**
     * Credits mask 360 pixels wide and 20 rows high; 127 is transparent and 0 is solid colour.
     */
    byte[] credits;

    /**
     * Opaque colour with only the blue channel set to 102.
     */
    final int cColor=0xff000000|102;
    final int crb=102;
    int cg;
    /**
     * Base value written into every credits pixel before the vector lines; 1016 drops 64 per frame
     * and clamps at 0 after 16 frames.
     */
    int fadeval=254*4;
    /**
     * Top row of the credits strip; starts 20 rows above the screen and slides down 2 rows per
     * frame once fadeval reaches 0.
     */
    int credy=-20;

    Animation sncAnim;
    Image endlogo;
    
    /**
     * Reads the real applet size, sizes the distortion maps at 6/5 of it, and draws a wait screen
     * into an offscreen image that paint shows until run takes over.
     */
    public void init() {
	super.init();
	codeBase = getCodeBase();
	setLayout(null);
	width=size().width;
	height=size().height;

	mapwidth=width*6/5;
	mapheight=height*6/5;
	mapmodulo=mapwidth-width;

	videoImage=createImage(width, height);
	vidg=videoImage.getGraphics();
	vidg.setColor(Color.white);
	vidg.fillRect(0, 0, width, height);
	vidg.setColor(Color.black);
	vidg.drawString("wait...",4,14);
	if (getParameter("nosound") != null) {
	    nosound=true;
	}
    }

    Image javalogo;
    Image emptybar;
    Image fullbar;
    Image ostext;
    int osdone;
    int [] undonex={151,108,101,184};

    /**
     * Repaints the wait screen and starts the render thread, which runs run().
     */
    public void start() {
	repaint();
	if (myThread == null) {
	    myThread = new Thread(this, "Demothread");
	}
	myThread.start();
    }

    /**
     * Clearing myThread makes the running play loop return false on its next frame; cleanup then
     * stops the clip and drops the large animations.
     */
    public void stop() {
	if (myThread != null) {
	    myThread.stop();
	}
	myThread = null;
	cleanup();
    }

    public void cleanup() {
	if (muzah!=null)
	    muzah.stop();

	myWorld = null;
	myWorld2= null;
	haloAnim = null;

	greetsAnim = null;
	logoAnim = null;

	mercyh = null;

	egoImages = null;
	screamImages=null;

	muzah = null;

        System.gc();
    }

    /**
     * Asset loading is spread between osstart calls, which update the progress screen; the load
     * bars and logo images must be ready before the first osstart.
     */
    public void run() {
	if (restart) {
	    videoImage = getImage(getCodeBase(), "error.gif");
	    waitImage(videoImage);
	    repaint();
	    return;
	}
	restart = true;
	javalogo = getImage(codeBase, "javalogo.gif");
	emptybar = getImage(codeBase, "emptybar.gif");
	fullbar = getImage(codeBase, "fullbar.gif");
	ostext = getImage(codeBase, "ostext.gif");
	waitImage(javalogo);
	waitImage(emptybar);
	waitImage(fullbar);
	waitImage(ostext);
	osstart(0,0);

	// A clip is loaded only once, and never when nosound is set.
	if (!nosound && muzah == null) {
	    muzah = getAudioClip(codeBase, "dela2.au");
	}
	if (videoBuffer == null) {
	    videoBuffer = new int[width * height];
	    videoSource = new MemoryImageSource(width, height,
						videoBuffer, 0, width);
	    // The buffer starts all white, opaque.
	    for (int ica = 0; ica < width * height; ica++) {
		videoBuffer[ica] = 0xffffffff;
	    }
	}

	osstart(0,10);

	initCredits();

	osstart(0,50);

	initScroll();
	osstart(0,100);
	osstart(1,20);

	initBalls();
	osstart(1,80);

	initLines();
	osstart(1,100);
	osstart(2,20);

	initHalo();
	osstart(2,60);

	initChaos();
	osstart(2,80);

	initMercy();
	osstart(2,100);
	osstart(3,100);

	// The progress screen images are dropped once loading ends.
	javalogo=null;
	emptybar=null;
	fullbar=null;
	ostext=null;

	System.gc();

	if (muzah != null) {
	    muzah.play();
	}

	// All timers restart here, just after the clip starts, so stage thresholds follow the music.
	demoStartTime=System.currentTimeMillis();
	timeStamp=System.currentTimeMillis();
	time2=System.currentTimeMillis();

	// This first call moves demoStage to 1; the stages then run in order: mercy up to 21, scroll
	// to 37, balls to 44, lines to 47, halo 48-51, chaos to 53, credits to 55.
	checkEvent();

	if (!playMercy())
	    stop();

	// erase unnecessary graphics

	smtrash[0].flush();
	smtrash[1].flush();
	smtrash[2].flush();
	smtrash=null;

	walkImage.flush();
	walkImage=null;
	trashImage.flush();
	trashImage=null;

	mercyh=null;

	egoImages=null;
	screamImages=null;

	if (!playScroll())
	    stop();
	if (!playBalls())
	    stop();
	if (!playLines())
	    stop();

	// The halo's ping-pong frame counter starts again from frame 0, moving forward.
	framen=0; frameinc=1;
	if (!playHalo())
	    stop();

	// Resets the wobble phases that drawHalo advanced, so the chaos window starts from the same
	// path.
	astage=0;
	astage2=120;
	
	if (!playChaos())
	    stop();

	framen=0;frameinc=1;

	if (!playCredits())
	    stop();

	cleanup();
	// The closing animation runs after cleanup has stopped the clip.
	initPlayAnim();
	
	if (myThread!=null)
	    stop();
    }

    /**
     * Copies frame framen of an animation into videoBuffer and wraps framen to 0 at the frame
     * count before rendering.
     */
    public boolean playAnim(Animation an) {
	int [] img=an.getIntFrame(framen);
	for (int ica=0; ica<width*height; ica++) {
	    videoBuffer[ica]=img[ica];
	}
	framen++;
	if (framen>=an.count)
	    framen=0;

        return renderView();
    }

    /**
     * Fills a progress bar in proportion n/mapcount; with width 360 and n=2 it is 348*2/4 = 174
     * pixels wide.
     */
    public void donebar(int n) {
	if (vidg==null) return;
	vidg.fillRect(6,32,(width-12)*n/mapcount,6);
	repaint();
    }

    /**
     * Shows a ready-made image instead of the pixel buffer. It waits for the previous paint, waits
     * until the image is fully loaded, sleeps to the next 70 ms slot, repaints, and then waits
     * again for paint before checking the stage.
     */
    public final boolean renderImage(Image img) {
	if (myThread==null)
	    return false;

	while (!frameDone) {
	    // The 2000 ms timeout keeps the thread from waiting forever if paint is never called.
	    if (System.currentTimeMillis()-timeStamp>2000) {
		frameDone=true;
	    }
	    try { Thread.sleep(15); }
	    catch (InterruptedException e) { }
	}

        time2=System.currentTimeMillis();

        /* convert to image */

	videoImage=img;
        prepareImage(videoImage, null);

        while (((checkImage(videoImage, null)&ALLBITS) == 0)) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) { }
        }

        /* wait */

	timeStamp+=70;
	delay=timeStamp-System.currentTimeMillis();

	try {
	    if (delay>10)
		Thread.sleep(delay);
	    else {
		timeStamp=System.currentTimeMillis();
		Thread.sleep(10);
	    }
	} catch (InterruptedException e) {}

	frameDone=false;
	repaint();

	while (!frameDone) {
	    if (System.currentTimeMillis()-timeStamp>2000) {
		frameDone=true;
	    }
	    try { Thread.sleep(15); }
	    catch (InterruptedException e) { }
        }
	return checkEvent();
    }

    /**
     * Turns the current videoBuffer into an image through videoSource, paces it to the next 70 ms
     * slot like renderImage, and repaints. It does not wait for that paint; the wait at the top of
     * the next call does.
     */
    public final boolean renderView() {
	if (myThread==null)
	    return false;

	while (!frameDone) {
	    if (System.currentTimeMillis()-timeStamp>2000) {
		frameDone=true;
	    }
	    try { Thread.sleep(15); }
	    catch (InterruptedException e) { }
	}

        /* convert to image */

	if (videoImage!=null) {
	    // The previous frame's image is flushed before a new one is created from the same source.
	    videoImage.flush();
	}
	videoImage=null;
	if (videoSource!=null) {
	    videoImage=createImage(videoSource);
	}
        prepareImage(videoImage, null);

        while (((checkImage(videoImage, null)&ALLBITS) == 0)) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) { }
        }

        /* wait */

	timeStamp+=70;
	delay=timeStamp-System.currentTimeMillis();

	try {
	    if (delay>10)
		Thread.sleep(delay);
	    else {
		timeStamp=System.currentTimeMillis();
		Thread.sleep(10);
	    }
	} catch (InterruptedException e) {}
	frameDone=false;
	repaint();

	return checkEvent();
    }

    /**
     * Polls every 10 ms until the image has all its bits.
     */
    public void waitImage(Image img) {
        prepareImage(img, null);
        while (((checkImage(img, null)&ALLBITS) == 0)) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) { }
        }
    }

    /**
     * Pauses 70 ms and then sets timeStamp to now, so the next render schedules from the present
     * rather than trying to catch up.
     */
    public boolean wait(int n) {
	try {
	    Thread.sleep(70);
	}
	catch (InterruptedException e) { }

	timeStamp=System.currentTimeMillis();

	return checkEvent();
    }

    /**
     * Moves at most one stage per call: when elapsed time passes nextStageAt, the next threshold
     * is loaded and demoStage grows by one. Returns false when demoStage equals demoEnd or the
     * list is exhausted.
     */
    public boolean checkEvent() {
	if (demoStage==demoEnd) {
	    return false;
	}
	if (timeStamp-demoStartTime>nextStageAt) {
	    try {
		nextStageAt=demoEventList[demoStage];
	    } catch (ArrayIndexOutOfBoundsException e) {
		return false;
	    }
	    demoStage++;
	}

	return true;
    }

        /* animation abstraction modes */

    public Animation loadAnim(String filu, int num) {
	return loadAnim(filu, num, Animation.INTARRAY);
    }

    /**
     * Builds frame names by inserting the index before the first dot: "end.jpg" with 11 frames
     * gives end0.jpg to end10.jpg. Any exception while adding a frame returns null.
     */
    public Animation loadAnim(String filu, int num, int mode) {
	Animation an = new Animation(filu, num);
        String name = filu.substring(0, filu.indexOf("."));
        String ext = filu.substring(filu.indexOf("."), filu.length());
        int i=0;

        for (;i<num; i++) {
            String s=name + i + ext;
            try {
                Image image=getImage(codeBase, s);
                prepareImage(image, null);
                an.setFrame(i, image, mode);
            } catch (Exception e) {
                System.err.println("Exception during preparation of "
                    +"animation " + filu +" at frame "+ i +
                    " (" + s + ")");
                return null;
            }
        }
        return an;
    }

    /* balls init */

    public void initBalls() {
	try {
	    ballsbg=Animation.grabImage(getImage(codeBase,"ballsbg.jpg"));
	} catch (Exception e) {
	    // if not, tough luck
	}
	// create glow filter
	ballArray=new byte[256*256];
	ballSinTable=new int[256];
	int arpos=0;
	for (int ica=0; ica<256; ica++) {
	    for (int icb=0; icb<256; icb++) {
		double d=Math.sqrt((128-icb)*(128-icb)+(128-ica)*(128-ica));
		if (d>127.0) d=127.0;
		double d2=1.0-d/127.0;
		d2=ballGlowValue*d2*d2;
		if (d2>127.0) d2=127.0;
		ballArray[arpos++]=(byte)d2;
	    }
	    if (ica<128) {
		// i=0 gives 127 (background kept) and i=127 gives 0 (white); the square root makes the
		// weight fall quickly at low glow.
		ballSinTable[ica]=(int)(Math.cos(Math.sqrt((double)ica/127)*Math.PI/2)*127.0);
	    }
	}

	greetBuf=new byte[3][];

	byte[] greetm[]=new byte[1][];

	greetm[0]=Animation.grabMask(Animation.grabImage(getImage(codeBase,"greets0.gif")),148*50);
	greetBuf[1]=Animation.grabMask(Animation.grabImage(getImage(codeBase,"greets1.gif")),209*76);
	greetBuf[2]=Animation.grabMask(Animation.grabImage(getImage(codeBase,"greets2.gif")),371*136);
	// combine layers
	greetBuf[0]=new byte[148*50*2];
	for (int ica=0; ica<148*50; ica++) {
	    greetBuf[0][ica]=greetm[0][ica];
	    greetBuf[0][ica+148*50]=greetm[0][ica];
	}
    }

    /**
     * Three phases by stage. Up to stage 41 the base fades from 127 to 0 (16 per step, so 8
     * frames) while the greeting layers appear one per stage. Stages 42-43 hold. Stage 44 fades
     * back to white in steps of 10 (13 frames).
     */
    public boolean playBalls() {

	while (demoStage<42) {
	    if (ballFadeVal>0) {
		ballFadeVal-=16;
	    }
	    if (ballFadeVal<0)
		ballFadeVal=0;

	    // demoStage-38: stage 38 shows 0 layers and stage 41 shows 3, which then stays.
	    greetLayers=demoStage-41+3;
	    for (int ica=0; ica<360*180; ica++) {
		videoBuffer[ica]=ballFadeVal;
	    }
	    moveBalls();
	    drawBalls();
	    if (!renderView())
	    	return false;
	}
	while (demoStage<44) {
	    for (int ica=0; ica<360*180; ica++) {
		videoBuffer[ica]=ballFadeVal;
	    }
	    moveBalls();
	    drawBalls();
	    if (!renderView())
	    	return false;
	}

	while (demoStage==44) {
	    if (ballFadeVal<127) {
		ballFadeVal+=10;
	    }
	    if (ballFadeVal>127)
		ballFadeVal=127;
	    for (int ica=0; ica<360*180; ica++) {
		videoBuffer[ica]=ballFadeVal;
	    }
	    moveBalls();
	    drawBalls();
	    if (!renderView())
	    	return false;
	}
	
	return true;
    }

    /**
     * Each greeting layer is drawn at its current place before moving; layer i rises 3*(i+1)
     * pixels per frame. Once fully above the top, it restarts at the bottom, centred on a random
     * x: for the 371 wide layer, x falls in -185..174.
     */
    public void moveBalls() {
	// move greetings 
	for (int ica=0; ica<greetLayers; ica++) {
	    int ypos=greetData[ica*4+1];
	    drawAddLayer
		(greetBuf[ica],
		 greetData[ica*4   ], ypos,
		 greetData[ica*4 +2], greetData[ica*4 +3]);
	    ypos-=(ica+1)*3;
	    if (ypos+greetData[(ica)*4 +3]<0) {
		ypos=height;
		int wid=greetData[(ica)*4 +2];
		greetData[ica*4]=(int)(360*Math.random())-wid/2;
	    }
	    greetData[ica*4 + 1]=ypos;
	}

	// x2=x1+dx, vx2=vx1+d2x
	for (int ica=0; ica<4; ica++) {
	    ballCoords[ica*6]+=ballCoords[ica*6+3];
	    ballCoords[ica*6+1]+=ballCoords[ica*6+4];
	    ballCoords[ica*6+2]+=ballCoords[ica*6+5];
	}

	// move balls 

	for (int ica=0; ica<4; ica++) {
	    double x=ballCoords[ica*6];
	    double y=ballCoords[ica*6+1];
	    double z=ballCoords[ica*6+2];
	    // Acceleration is a spring pulling toward the origin (-0.06 per unit), plus jitter in
	    // -1.5..1.5, plus repulsion from each other ball.
	    double dvx=-0.06*x+3*Math.random()-1.5;
	    double dvy=-0.06*y+3*Math.random()-1.5;
	    double dvz=-0.06*z+3*Math.random()-1.5;
	    for (int icb=0; icb<4; icb++) {
		if (icb==ica) 
		    continue;
		double dx=x-ballCoords[icb*6];
		double dy=y-ballCoords[icb*6+1];
		double dz=z-ballCoords[icb*6+2];
		double r2=dx*dx+dy*dy+dz*dz;
		double r3=Math.sqrt(r2);
		// The push is 100/(1+r^3) times the offset; at distance 5 along x that is 100/126 = 0.79,
		// giving 3.97.
		r3=1/(1+r2*r3)*100;
		dvx+=dx*r3;
		dvy+=dy*r3;
		dvz+=dz*r3;
	    }
	    // The velocity keeps 95% of itself and takes half the acceleration, which damps the
	    // motion.
	    ballCoords[ica*6+3]=ballCoords[ica*6+3]*0.95+dvx*0.5;
	    ballCoords[ica*6+4]=ballCoords[ica*6+4]*0.95+dvy*0.5;
	    ballCoords[ica*6+5]=ballCoords[ica*6+5]*0.95+dvz*0.5;
	}
    }

    /**
     * Adds the four glow sprites onto the base values, then turns each pixel's sum into a weight
     * that lightens the background. Sums above 127 clamp. Red and blue are multiplied together
     * within one int and green separately; the masks keep each 8-bit product in place, so the
     * shift by 7 gives the scaled channels. Inverting before and after makes weight 127 keep the
     * background and 0 give white.
     */
    public void drawBalls() {
	for (int ica=0; ica<4; ica++) {
	    drawScaleBall(videoBuffer,
			  ballCoords[ica*6], ballCoords[ica*6+1],ballCoords[ica*6+2]);
	}
	for (int ica=0; ica<360*180; ica++) {
	    int xx=videoBuffer[ica];
	    if ((xx&0xefffffff)>127) xx=127;
	    int alpha=ballSinTable[xx];
	    xx=~ballsbg[ica];
	    int x2=(((xx&0xff00ff)*alpha)&0x7f807f80)|(((xx&0x00ff00)*alpha)&0x007f8000);
	    videoBuffer[ica]=~(x2>>7);
	}
    }

    /**
     * Clips a width by height byte mask to the 360x180 screen and adds its signed values to the
     * buffer. copypos follows the source, with its own row stride; for x=-40 and width 371, the
     * first 40 source columns are skipped and 331 are drawn.
     */
    public void drawAddLayer(byte[] img, int x, int y, int width, int height) {
	int w=width;
	int h=height;
	int asj=0;
	int copyXoffset=0;
	int copyYoffset=0;
	if (x>=360 || x+w< 0 ||
	    y>=180 || y+h<0) {
	    return;
	}

	int pos, copypos;
	if (x<0) {
	    w+=x; copyXoffset-=x;x=0;
	}
	if (x+w>360) {
	    w=360-x;
	}
	if (y<0) {
	    h+=y; copyYoffset-=y;y=0;
	}
	if (y+h>180) {
	    h=180-y;
	}

	pos=y*360+x;
	copypos=copyXoffset+copyYoffset*width;

	for (int ica=0; ica<h; ica++) {
	    for (int icb=0; icb<w; icb++) {
		videoBuffer[pos++]+=img[copypos++];
	    }
	    pos+=360-w;
	    copypos+=width-w;
	}
    }

    /**
     * Projects the ball with scale dz = 300/(z+40); at z=0 that is 7.5, giving a sprite of 187
     * pixels centred at (180+7.5x, 90+7.5y). add is the 16.16 step through the 256-pixel sprite
     * per screen pixel (87381 at that scale, about 249 texels across 187 pixels).
     */
    private final void drawScaleBall(int videoBuffer[], double x, double y, double z) {
	double dz=dConst/(z+40);
	x*=dz;
	y*=dz;
	int ix=180+(int)x;
	int iy=90+(int)y;
	int disize=(int)(25.0*dz);
	int disize2=disize/2;
	// center at ix,iy
	int xbegin=ix-disize2;
	int ybegin=iy-disize2;
	int posx=0;
	int posy=0;
	int xx;
	int breakAt=disize;
	int vy=0;
	int add=(int)((256.0*256.0*10.0)/dz);
	if (!(xbegin<360 && xbegin+disize>=0 &&
	    ybegin<180 && ybegin+disize>=0)) {
	    return;
	}

	// Clipped columns and rows are skipped by starting posx and vy where those texels would have
	// been.
	if (xbegin<0) {
	    breakAt+=xbegin; posx=-xbegin*add; xbegin=0;
	}
	if (xbegin+breakAt>360) {
	    breakAt=360-xbegin;
	}
	if (ybegin<0) {
	    disize+=ybegin; vy=-ybegin*add; ybegin=0;
	}
	if (ybegin+disize>180) {
	    disize=180-ybegin;
	}

	xx=ybegin*360+xbegin;
	disize--;
	int yy2=breakAt;
	int startx=posx;
	for (int ica=0; ica< disize; ica++) {
	    int ofy=(vy>>16)*256;
	    for (int icb=0; icb<yy2; icb++) {
		int xt=ofy+((posx+=add)>>16);
		videoBuffer[xx++]+=ballArray[xt];
	    }
	    xx+=(360-yy2);
	    posx=startx;
	    vy+=add;
	}
    }

    //

    public boolean playHalo() {
	while (demoStage==48) {
	    if (haloRange<50)
		haloRange+=2;
	    if (haloMorph>0) haloMorph-=0.05;
	    drawHalo(haloAnim.getIntFrame(framen/2), haloMask0);
	    framen+=frameinc;
	    // framen counts half frames. At 22 (11 frames times 2) it reverses and steps back to 18;
	    // going down, -1 masked with 255 reads 255, so it reverses again to 3. The &255 thus
	    // catches both ends, and frames 0..10 are the only ones drawn.
	    if ((framen&255)>=haloAnim.count*2) {
		frameinc=-frameinc;
		framen+=frameinc*4;
	    }
	    if (!renderView())
		return false;
	}
	// From stage 49 the fixed centre is (90, 38) in halo buffer coordinates.
	haloWX=90;
	haloWY=38;
	while (demoStage==49) {
	    if (haloRange>8)
		haloRange-=2;
	    if (haloMorph<1) haloMorph+=0.05;
	    drawHalo(haloAnim.getIntFrame(framen/2), haloMask0);
	    framen+=frameinc;
	    if ((framen&255)>=haloAnim.count*2) {
		frameinc=-frameinc;
		framen+=frameinc*4;
	    }
	    if (!renderView())
		return false;
	}
	while (demoStage==50) {
	    if (haloRange<70)
		haloRange+=2;
	    if (haloMorph>0) haloMorph-=0.05;
	    drawHalo(haloAnim.getIntFrame(framen/2), haloMask1);
	    framen+=frameinc;
	    if ((framen&255)>=haloAnim.count*2) {
		frameinc=-frameinc;
		framen+=frameinc*4;
	    }
	    if (!renderView())
		return false;
	}
	haloWX=180;
	haloWY=70;
	while (demoStage==51) {
	    if (haloRange>20)
		haloRange--;
	    drawHalo(haloAnim.getIntFrame(framen/2), haloMask1);
	    framen+=frameinc;
	    if ((framen&255)>=haloAnim.count*2) {
		frameinc=-frameinc;
		framen+=frameinc*4;
	    }
	    if (!renderView())
		return false;
	}
	return true;
    }

    public void initHalo() {
	// Loads frames end0.jpg to end10.jpg as int arrays.
	haloAnim=loadAnim("end.jpg", 11);
	makeHaloTables();
	try { 
	    haloMask0=Animation.grabImage(getImage(codeBase,"radial0.gif"));
	    haloMask1=Animation.grabImage(getImage(codeBase,"radial1.gif"));
	} catch (Exception e) {
	}
	// scale mask from 255 to 63 for faster additions
	for (int ica=0; ica<90*180; ica++) {
	    haloMask0[ica]=(haloMask0[ica]&255)>>2;
	}
	for (int ica=0; ica<90*180; ica++) {
	    haloMask1[ica]=(haloMask1[ica]&255)>>2;
	}
    }

    /**
     * Branch-free absolute value: j is 0 for non-negative i and -1 for negative i, so (i^j)-j
     * gives i or -i. For -5: j=-1, i^j=4, 4+1=5.
     */
    final static int abs(int i) {
    	int j = i >> 31;
	return (i ^ j) - j;
    }
	
    /**
     * Wanders the halo centre, fades the light buffer, casts 200 jittered rays that pick up mask
     * light, then lights a 360x180 frame from the 180x90 buffer.
     */
    public void drawHalo(int img[],int mask[]) {
	astage++;
	astage2++;
	// A frame late by more than 140 ms advances the phases twice to keep speed steady.
	if (timeStamp-prevTimeStamp>140) {
	    astage++;
	    astage2++;
	}
	prevTimeStamp=timeStamp;

	// At haloMorph 0, by = 22*(2+sin+sin) spans 0..88 and bx = 45*(2-sin-sin) spans 0..180, which
	// covers the halo buffer.
	int by=(int)(haloWY*haloMorph		 
		+ (1.0-haloMorph)*22*(2+Math.sin(astage*0.06)+Math.sin(astage2*0.0317)));

	int bx=(int)(haloWX*haloMorph
		+ (1.0-haloMorph)*45*(2-Math.sin(astage*0.071)-Math.sin(astage2*0.0235)));

	int ma=0;
	int xx=bx<<16;
	int yy=by<<16;
	int x2,y2;
	int haloImageStage=0;

	/* fade out the previous halo */
	for (int ica=0; ica<90*180; ica++) {
	    int hv=haloBuffer[ica];
	    // Keeps 3/4 of last frame's light: 100 becomes 75.
	    haloBuffer[ica]=(hv+hv+hv)>>2;
	}

	for (int ica=0; ica<haloAngles; ica++) {
	    int t=0;
	    int rr=0x8000;
	    double angle=(Math.random()*0.1+ica*2*Math.PI/haloAngles);
	    // 16.16 steps: the cos part moves half a row per step and twice the sin part moves a
	    // column, matching the 2:1 aspect of the buffer.
	    int dxp=(int)(Math.cos(angle)*rr);
	    int dyp=(int)(Math.sin(angle)*rr*2.0); // aspect ratio
	    x2=xx;
	    y2=yy;
	    for (int a=0; a<haloRange; a++) {
		y2+=dxp;
		x2+=dyp;
		// Masking the shifted value with 65535 turns negative coordinates into large ones, so one
		// test stops the ray at any edge.
		if (((y2>>16)&65535)>=90||((x2>>16)&65535)>=180)
		    break;
		int pos=(y2>>16)*180+(x2>>16);
		// Light decays by 1/8 per step and gains the mask value; a constant mask of 63 settles t
		// near 504.
		t=mask[pos]+(t*7>>3);
		haloBuffer[pos]+=t;
	    }
	    // After haloRange steps the ray spreads its last value to the edge, which draws the
	    // streaks.
	    for (;;) {
		y2+=dxp;
		x2+=dyp;
		if (((y2>>16)&65535)>=90||((x2>>16)&65535)>=180)
		    break;
		int pos=(y2>>16)*180+(x2>>16);
		haloBuffer[pos]+=t;
	    }
	}
	int pos=0;
	int bufpos=0;

	/* add halo */

	for (int icb=(-yy); icb<(90-yy); icb++) {
	    for (int ica=(-xx); ica<(180-xx); ica++) {
		int h=haloBuffer[bufpos++];
		// Parsed as (h*128/1792)^127: for 0..127 the XOR gives 127 minus the value, so more light
		// means less of the picture. For example h=700 gives 50, then 77; values past 127 become
		// 0, which is white.
		h=h*128/1792^127;
		if ((h&0xffff)>127) h=0;

		int px=~img[pos];
		int v=(((px&0xff00ff)*h)&0x7f807f80)|(((px&0x00ff00)*h)&0x007f8000);
		videoBuffer[pos]=~(v>>7);

		px=~img[pos+1];
		v=(((px&0xff00ff)*h)&0x7f807f80)|(((px&0x00ff00)*h)&0x007f8000);
		videoBuffer[pos+1]=~(v>>7);
		px=~img[pos+width];
		v=(((px&0xff00ff)*h)&0x7f807f80)|(((px&0x00ff00)*h)&0x007f8000);
		videoBuffer[pos+width]=~(v>>7);
		px=~img[pos+width+1];
		v=(((px&0xff00ff)*h)&0x7f807f80)|(((px&0x00ff00)*h)&0x007f8000);
		videoBuffer[pos+width+1]=~(v>>7);
		pos+=2;
	    }
	    pos+=width;
	}
    }

    /**
     * haloOffs maps each cell of the 180x90 grid to a cell of a half-size 90x45 grid; the cell at
     * row 45, column 90 maps to 22*90+45 = 2025.
     */
    public void makeHaloTables() {
	haloBuffer=new int[180*90];
	haloOffs=new int[180*90];
	int pos=0;
		       
	for (int ica=-90/2; ica< 90/2; ica++) {
	    for (int icb=-180/2; icb< 180/2; icb++) {
		haloOffs[pos++]=((ica+90/2)/2)*90 + (icb+180/2)/2;
	    }
	}
    }

    /**
     * Wraps the id, so 5 selects map 1 when mapcount is 4.
     */
    public void setmap(int id) {
	mapid=id%mapcount;
	vectMap0=vectMapArray[mapid];
    }
    /**
     * Turns packed displacements (signed dy in the high 16 bits, signed dx in the low 16) into
     * absolute indices into the screen buffer, clamped to the screen. Two entries are done per
     * pass: the first gets an odd source column and the second an even one. A pixel updated by
     * makeWorldGo thus samples the parity that was updated on the previous frame.
     */
    private int[] finishMap(int map[]) {
	int pos=0;
	int wx=mapmodulo/2;
	int wy=wx;

	for (int ica=0; ica<mapheight; ica++) {
	    for (int icb=0; icb<mapwidth; icb++) {
		int xx=map[pos];
		int yy=xx>>16;
		// Shifting left then right by 16 sign-extends the low half back to a signed dx.
		int cxx=(xx<<16)>>16;
		cxx+=(icb-wx);
		if (cxx<0) cxx=0;
		else if (cxx>=width) cxx=width-1;
		if ((yy+=(ica-wx))<0) yy=0;
		else if (yy>=height) yy=height-1;
		map[pos++]=yy*width+(cxx&65534)+1;
		icb++;
		xx=map[pos];
		yy=xx>>16;
		cxx=(xx<<16)>>16;
		cxx+=(icb-wx);
		if (cxx<0) cxx=0;
		else if (cxx>=width) cxx=width-1;
		if ((yy+=(ica-wy))<0) yy=0;
		else if (yy>=height) yy=height-1;
		map[pos++]=yy*width+(cxx&65534);
	    }
	}
	return map;
    }

    /**
     * Adds wave displacements: each row starts from phases advanced per row, and each column
     * advances them again. dx = sx2*sin(...) and dy = sy2*sin(...).
     */
    private int[] sinusMap(int map[], double sx1, double sx2, double sy1, double sy2) {
	double sinx=0;
	double siny=0;
	double sinx2=0;
	double siny2=0;
	int offset=0;
	for (int ica=0; ica<mapheight; ica++) {
	    double rowy=(siny+=sx1);
	    double rowx=(sinx+=sy1);
	    for (int icb=0; icb<mapwidth; icb++) {
		double xic=sx2*Math.sin(rowx+=sx1);
		double yic=sy2*Math.sin(rowy+=sy1);
		// Masking with 65534 keeps a negative dx within the low 16 bits and even, and finishMap
		// sign-extends it back.
		map[offset]+=(int)xic&65534;
		map[offset++]+=(int)(yic)<<16;
	    }
	}
	return map;
    }

    /**
     * Cuts the central mapwidth/ox by mapheight/oy block and repeats it over an ox by oy grid. For
     * a 432x216 map and 10x5 that is a 43x43 tile covering 430x215; the leftover edge keeps its
     * old values.
     */
    private int[] tileMap(int map[], int ox, int oy) {
	if (ox==1&&oy==1)
	    return map;
	int wx=mapwidth/ox;
	int wy=mapheight/oy;
	int tile[]=new int[wx*wy];
	int pos=(mapheight-wy)/2*mapwidth+(mapwidth-wx)/2;
	int tmp=0;
	for (int ica=0; ica<wy; ica++) {
	    for (int icb=0; icb<wx; icb++) {
		tile[tmp++]=map[pos++];
	    }
	    pos+=mapwidth-wx;
	}
	pos=0;
	for (int ica=0; ica<oy; ica++) {
	    for (int icb=0; icb<ox; icb++) {
		tmp=ica*wy*mapwidth+icb*wx;
		int tpos=0;
		for (int icc=0; icc<wy; icc++) {
		    for (int ice=0; ice<wx; ice++) {
			map[tmp++]=tile[tpos++];
		    }
		    tmp+=mapwidth-wx;
		}
	    }
	}
	return map;
    }

    private int[] zoomMap(int map[], int wx, int wy, double dz) {
	return zoomMap(map,wx,wy,dz,0,1,0);
    }

    /**
     * Pushes each entry along its offset from the centre (shifted by half the margin into map
     * coordinates), scaled by dz and by b+sin(a*angle), which gives an a-fold ripple. At 100
     * pixels from the centre with dz 0.04, b 2 and a zero sine term, the push is 8.
     */
    private int[] zoomMap(int map[], int wx, int wy, double dz, int a, int b, int offsetmode) {
	int pos=0;
	wx+=(mapwidth-width)/2;
	wy+=(mapheight-height)/2;
	for (int ica=0; ica<mapheight; ica++) {
	    for (int icb=0; icb<mapwidth; icb++) {
		
		double xp=(wx-icb)*(b+Math.sin(a*Math.atan2(wx-icb,wy-ica)))*dz+0.5;
		double yp=(wy-ica)*(b+Math.sin(a*Math.atan2(wx-icb,wy-ica)))*dz+0.5;
		map[pos]+=(int)xp&65534;
		map[pos++]+=(int)yp<<16;
	    }
	}
	return map;
    }

    /**
     * Pushes each entry at right angles to its offset from the centre, scaled by dd, which makes a
     * swirl. With dz>0 the swirl fades as 1/(1+r^2*dz): at r=100 and dz 0.0002 it is a third. dz
     * == 0 skips the fade.
     */
    private int[] rotateMap(int map[], int wx, int wy, double dz, double dd) {
	int pos=0;
	wx+=(mapwidth-width)/2;
	wy+=(mapheight-height)/2;
	if (dz==0) {
	    for (int ica=0; ica<mapheight; ica++) {
		for (int icb=0; icb<mapwidth; icb++) {
		    double xp=((wy-ica))*dd+0.5;
		    double yp=((icb-wx)*dd+0.5);
		    map[pos]+=(int)xp&65534;
		    map[pos++]+=(int)yp<<16;
		}
	    }
	    return map;
	}
	for (int ica=0; ica<mapheight; ica++) {
	    for (int icb=0; icb<mapwidth; icb++) {
		double d=1/(1+(((wy-ica)*(wy-ica))+((wx-icb)*(wx-icb)))*dz);
		double xp=((wy-ica)*dd)*d+0.5;
		double yp=((icb-wx)*dd)*d+0.5;
		map[pos]+=(int)xp&65534;
		map[pos++]+=(int)yp<<16;
	    }
	}
	return map;
    }

    /**
     * Feedback smear on half the pixels per frame: each pixel of the current parity is averaged
     * with the pixel its map entry points to. pos2 starts at the window offset, and mapx*2 keeps
     * the parity.
     */
    private void makeWorldGo() {
		
	int pos=videoStage;
	int pos2=videoStage+mapx*2+mapy*mapwidth;
	videoStage=1-videoStage;
	try {
	if (bgon) {
	    for (int y=0; y<height; y++) {
		for (int x=0; x<width/2; x++) {
		    int px=videoBuffer[pos]&0xfcfcfc;
		    // The 0xfcfcfc masks clear the two low bits of each channel so that adding up to four
		    // values cannot carry into the next channel. The result is about
		    // (background+3*pixel)/4, averaged with the mapped pixel.
		    videoBuffer[pos]=((((((imgbuf[pos]+px)&0x1f9f9f9)+px+px)>>2)+(videoBuffer[vectMap0[pos2]]&0xfcfcfc))>>1)|0xff000000;
		    pos+=2;
		    pos2+=2;
		}
		pos2+=mapmodulo;
	    }
	} else {
	    for (int y=0; y<height; y++) {
		for (int x=0; x<width/2; x++) {
		    // Dropping each channel's low bit lets two pixels be summed and halved without
		    // carrying between channels.
		    videoBuffer[pos]=(((videoBuffer[pos]&0xfefefe)+(videoBuffer[vectMap0[pos2]]&0xfefefe))>>1)|0xff000000;
		    pos+=2;
		    pos2+=2;
		}
		pos2+=mapmodulo;
	    }
	}
	} catch (ArrayIndexOutOfBoundsException e) { }
    }

    public void paint(Graphics g) {
	if (videoImage!=null)
	    g.drawImage(videoImage, 0, 0, null);
	frameDone=true;
    }

    /**
     * Overridden so AWT's default clearing does not run before each frame is drawn.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Tints an 8x8 block toward the colour in fxrb (red and blue packed) and fxg (green) by weight
     * fx2/256, where fx2 is 65..191; at 128 the block is half picture and half tint.
     */
    public void drawFx(int x, int y) {
	int pos=x+y*width;
	int fx2=128+(int)(63*Math.sin(fxsin*0.12+0.3));
	for (int ica=0; ica<8; ica++) {
	    for (int icb=0; icb<8; icb++) {
		int v=videoBuffer[pos];
		v=((((v&0xff00ff)*(256-fx2)+fxrb*fx2)>>8)&0xff00ff)+((((v&0x00ff00)*(256-fx2)+fxg*fx2)>>8)&0x00ff00);
		videoBuffer[pos++]=v|0xff000000;
	    }
	    pos+=width-8;
	}
    }

    /**
     * Creates a 360x180 vector world drawing into videoBuffer; the file is read only when the
     * world reports nothing loaded.
     */
    public vWorld initVectors(String filename, int mode) {
		vWorld world=new vWorld(360,180,videoBuffer,mode);
		if (!world.isWorldLoaded()) {
			DataInputStream dis=null;
			try {
				URL mur=new URL(codeBase,filename);
				dis=new DataInputStream(new BufferedInputStream(mur.openStream()));
			} catch (Exception e) {
			}
			world.loadDOB(dis);
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		world.backGroundMode=true;
		return world;
    }


    public void initScroll() {
    	scrollbg=Animation.grabImage(getImage(getCodeBase(),"scrollbg.jpg"));
    	veryarray=Animation.grabMask(Animation.grabImage(getImage
    									(getCodeBase(), "verytext.gif")),25920);
		scrollX=0;
		myWorld=initVectors("veryvery.dob",vFace.PHONG);
		myWorld.initScrollVec();
		// The environment image is set on the vFace class after the world is built.
		vFace.environment=Animation.grabImage(getImage(getCodeBase(),"f2.jpg"));
    }

    /**
     * Nested loops step through the stages. Below 35 the picture slides in, and from stage 23 each
     * stage shows one word. Stage 35 sets the camera once. Stage 36 moves the source and hides the
     * word. Stage 37 slides the picture away without the vector world. Stage 38 returns true. Any
     * failed render returns false.
     */
    public boolean playScroll() {
		do {
			if (demoStage>=35) {
				myWorld.moveStage=0;
				myWorld.destX=0;myWorld.destY=0;myWorld.destZ=-100;
				myWorld.sourceX=280;myWorld.sourceY=100;myWorld.sourceZ=200;			
				do {
					if (demoStage>=36) {
						myWorld.sourceX=650;myWorld.sourceY=200;myWorld.sourceZ=250;
						verystage=0;
						do {
							if (demoStage>=37) {
								do {
									if (demoStage>=38) {
										return true;
									} else {
										scrollX++;
										if (scrollX>880/2)
								    		scrollX=0;
										if (scrollSinus>-Math.PI/2)
								    		scrollSinus-=0.2;
										else
								    		scrollSinus=-Math.PI/2;
						    
								    	drawScroll();
									}
								} while(renderView());
								return false;	
							} else {
								scrollX++;
								if (scrollX>880/2)
						    		scrollX=0;
								drawScroll();
								myWorld.updateScrollVec(3);
								myWorld.renderView();
							}
						} while(renderView());
						return false;
					} else {
						scrollX++;
						if (scrollX>880/2)
				    		scrollX=0;
						drawScroll();
						myWorld.updateScrollVec(1);
						myWorld.renderView();
					}
				} while(renderView());
				return false;
			} else {
		    	scrollX++;
		    	if (scrollX>880/2)
		    		scrollX=0;
		    	if (demoStage<23)
					if (scrollSinus<0)
		    			scrollSinus+=0.1;
					else
		    			scrollSinus=0;
		    	else
					scrollSinus=0;
	    
		    	if (demoStage>22) {
					if (lastDrawnStage!=demoStage) {
			    		lastDrawnStage=demoStage;
			    		// Stage 23 gives verystage 2, and each stage moves two entries along
			    		// poswidth, so stage 34 reaches the last word.
			    		verystage=(demoStage-22)*2;
					}
					myWorld.updateScrollVec(1);
		    	} else
					myWorld.updateScrollVec(0);
		    	drawScroll();
		    	myWorld.renderView();
			}
		} while(renderView());
		return false;
    }

    /**
     * The drawn rows come from ypos = 113*(cos(scrollSinus)-1), clamped to -112..0. At -pi/3 that
     * is -56, so 56 rows are drawn starting from source row 56, as if the picture slides down from
     * above; the rest of the screen is white.
     */
    public void drawScroll() {
		int ypos=(int)(113*(Math.cos(scrollSinus)-1));
		if (ypos<-112) ypos=-112;
		if (ypos>0) ypos=0;
		int scrollpos=scrollX-ypos*800;
		int drawpos=0;
		for (int ica=0; ica<112+ypos; ica++) {
		    for (int icb=0; icb<360; icb++) {
				videoBuffer[drawpos++]=scrollbg[scrollpos++];
		    }
		    scrollpos+=880/2;
		}
		while (drawpos<360*180) {
		    videoBuffer[drawpos++]=0xffffffff;
		}

		// drawing very 
		int verypos=poswidth[verystage];
		int verywidth=poswidth[verystage+1];
		// The word is 24 rows high, starts at screen row 88 and is centred horizontally; mask 127
		// leaves the pixel as is, and lower values lighten it toward white.
		if (verystage>0) {
		    scrollpos=88*360+(360-verywidth)/2;
		    for (int ica=0; ica<24; ica++) {
		    	for (int icb=0; icb<verywidth; icb++) {
				    int alpha=veryarray[verypos++];
				    if (alpha<127) {
						int ofa=~videoBuffer[scrollpos];
						videoBuffer[scrollpos]=~(((((ofa&0xff00ff)*alpha)&0x7f807f80) |
						(((ofa&0x00ff00)*alpha)&0x007f8000))>>7);
				    }
				    scrollpos++;
				}
				verypos+=360-verywidth;
				scrollpos+=360-verywidth;
		    }
		}
    }

    /**
     * The greetings frames are kept as images for renderImage, and frames 3 and 0 are also kept as
     * int arrays for the fades and line blends.
     */
    public void initLines() {
	greetsAnim = loadAnim("greet0.jpg", 4, Animation.IMAGE);
	logoAnim = loadAnim("ego.gif", 14, Animation.BYTEMASK);
	myWorld2 = initVectors("liikenne.dob",vFace.LINE);
	linefadebg=greetsAnim.getIntFrame(3);
	greetbg=greetsAnim.getIntFrame(0);

	egoend=Animation.grabMask(Animation.grabImage(getImage
						      (getCodeBase(), "ego-end.gif")),370*190);

	for (int ica=0; ica<360*180; ica++) {
	    greetbg[ica]=greetbg[ica]^0xffffffff;
	}
    }

    /**
     * Weight wh/2, capped at 127, blends fbg from white (0) toward the picture (127); wh=204 gives
     * 102.
     */
    public void fadeWhite(int wh, int fbg[], int tbg[]) {
	int alpha=wh>>1;
	if (alpha>127) alpha=127;
	for (int ica=0; ica<360*180; ica++) {
	    int xx=~ fbg[ica];
	    int x2=(((xx&0xff00ff)*alpha)&0x7f807f80)|(((xx&0x00ff00)*alpha)&0x007f8000);
	    tbg[ica]=~(x2>>7);
	}
    }

    /**
     * Fades in over weights 0, 25, 51, 76 and 102, then shows greetings frames 3 down to 0, each
     * followed by a 70 ms pause.
     */
    public boolean fadeInLines() {
	for (int ica=0; ica<=4; ica++) {
	    fadeWhite(ica*51, linefadebg, videoBuffer);
	    if (!renderView())
		return false;
	}

	for (int ica=3; ica>=0; ica--) {
	    if (!renderImage(greetsAnim.getImageFrame(ica)))
		return false;
	    if (!wait(140))
		return false;
	}

	return true;
    }

    /**
     * Plays the frames forward, fades from weight 127 back to white, then idles in 70 ms steps
     * until stage 47 ends.
     */
    public boolean fadeOutLines() {
	for (int ica=0; ica< 4; ica++) {
	    if (!renderImage(greetsAnim.getImageFrame(ica)))
		return false;
	    if (!wait(140))
		return false;
	}
	for (int ica=5; ica>=0; ica--) {
	    fadeWhite(ica*51, linefadebg, videoBuffer);
	    if (!renderView())
		return false;
	}

	do {
	    if (demoStage!=47)
		return true;
	} while(wait(35));
	
	return false;
    }

    /**
     * Stage 45 shows the animated logo mask, stage 46 shows the end mask shaken by up to 9 pixels
     * each frame, and stage 47 and later fade out. Both mask stages then get the vector lines and
     * the blend in drawLines.
     */
    public boolean playLines() {

	if (!fadeInLines())
	    return false;
	
	do {
	    if (demoStage>=47)
		return fadeOutLines();
	    else if (demoStage==45) {
		byte[] egom=logoAnim.getByteMask(framen/2);
		for (int ica=0; ica<360*180; ica++) {
		    videoBuffer[ica]=egom[ica]<<logoshade;
		}
		framen++;
		if (timeStamp-prevTimeStamp>140) {
		    framen++;
		}
		prevTimeStamp=timeStamp;
		// After each full logo cycle the shift toggles, so the logo alternates between two
		// strengths.
		if (framen>=logoAnim.count*2) {
		    framen=0;
		    logoshade^=3;
		}
	    } else {
		// A random offset of 0..9 rows (370 per row) and 0..9 columns; reading 360 and skipping 10
		// keeps the 370-pixel stride.
		int rn=370*(int)(10*Math.random())+(int)(10*Math.random());
		int pos=0;
		for (int ica=0; ica<180; ica++) {
		    for (int icb=0; icb<360; icb++) {
			videoBuffer[pos++]=egoend[rn++]<<3;
		    }
		    rn+=10;
		}
	    }
	    
	    drawLines();
	} while (renderView());
	return false;
    }

    /**
     * The vector world draws over the mask values, then each value v becomes weight (v>>3)^127
     * against the inverted greeting picture. v=0 keeps the picture, v=400 gives 77, and v of 1024
     * or more turns white.
     */
    public void drawLines() {
	myWorld2.updateWorld();
	myWorld2.renderView();	
	for (int ica=0; ica<360*180; ica++) {
	    int xx=videoBuffer[ica];
	    xx=xx>>3^127;
	    if ((xx&0xffff)>127) xx=0;
	    int gb=greetbg[ica];
	    int x2=(((gb&0xff00ff)*xx)&0x7f807f80)|(((gb&0x00ff00)*xx)&0x007f8000);
	    videoBuffer[ica]=~(x2>>7);
	}
    }
    

    public void initMercy() {
	smtrash=new Image[3];
	smtrash[0]=getImage(codeBase,"trash1.gif");
	smtrash[1]=getImage(codeBase,"trash2.gif");
	smtrash[2]=getImage(codeBase,"trash3.gif");
	walkImage=getImage(codeBase,"walkie.jpg");
	waitImage(walkImage);

	trashImage=getImage(codeBase,"trash.gif");
	waitImage(trashImage);

	mercyh=loadAnim("mercy0.gif", 4, Animation.IMAGE);

	egoImages=loadAnim("e-g-o-.gif",9,Animation.IMAGE);
	screamImages=loadAnim("scr0.jpg",10,Animation.IMAGE);

	mercyImage=createImage(360,180);
	mercyG=mercyImage.getGraphics();

	// A second Graphics on the same image, clipped to the strip x 259..359, so the images drawn
	// through it only change that strip.
	mercyG2=mercyImage.getGraphics();
	mercyG2.clipRect(259,0,101,180);

	goImage=getImage(codeBase, "go.jpg");
	ippinImage=getImage(codeBase, "ippin.jpg");
	egoImage=getImage(codeBase, "ego.jpg");
	trippinImage=getImage(codeBase, "trippin.jpg");

	waitImage(goImage);
	waitImage(ippinImage);
	waitImage(egoImage);
	waitImage(trippinImage);
    }

    /**
     * Stages 0-1 show the walker with random glitches and trash. Stages 2-5 overlay mercy frames.
     * Stages 6-15 redraw only on a stage change, with the layout flipped by parity. Stages 16-21
     * redraw the ego and go images, swapped for another pair from stage 19. It returns true at
     * stage 22.
     */
    public boolean playMercy() {
	do {
	    if (demoStage>=6) {
		while(demoStage<16) {
		    if (lastDrawnStage!=demoStage) {
						lastDrawnStage=demoStage;
						if ((demoStage&1)==0) {
							mercyG.drawImage(egoImages.getImageFrame(egoIndex[demoStage-6]), 0, 0, null);
							mercyG.drawImage(screamImages.getImageFrame(demoStage-6), 168, 0, null);
						} else {
							mercyG.drawImage(egoImages.getImageFrame(egoIndex[demoStage-6]), 192, 0, null);
							mercyG.drawImage(screamImages.getImageFrame(demoStage-6), 0, 0, null);
						}

						if (!renderImage(mercyImage))
					    	return false;
		    } else if (!wait(70))
					return false;
		}
		while(demoStage<22) {
            if (lastDrawnStage!=demoStage) {
			    					lastDrawnStage=demoStage;
			    if (demoStage==19) {
							egoImage=trippinImage;
							goImage=ippinImage;
					}
					mercyG.drawImage(egoImage, 0, 0, null);

					// The go image is drawn in full at step 0, only in the clipped strip at step
					// 1, and not at step 2.
					int rpos=(demoStage-16)%3;
					switch (rpos) {
					case 0:
			    		mercyG.drawImage(goImage, 100, 0, null);
			    		break;
					case 1:
			    		mercyG2.drawImage(goImage, 100, 0, null);
			    		break;
					}
					
					if (!renderImage(mercyImage))
					    return false;
		    } else if (!wait(20)) 
					return false;
		}
		return true;
	    }

	    if (demoStage<2) {
		// stage 0
		if (Math.random()<0.2) {
		    int smge=(int)(Math.random()*180);
		    mercyG.drawImage(walkImage,walkieX,smge-180,null);
		    mercyG.drawImage(walkImage,walkieX,smge,null);
		} else
		    mercyG.drawImage(walkImage,walkieX,0,null);
		
		// A chaotic path: from 150 and -10, trashY becomes 140 with speed -153, then 73 with speed
		// -2012. Java's % keeps the sign, so trashY spans -219..179.
		trashY-=trashSpeed;
		trashSpeed*=13;
		trashSpeed-=23;
		trashY%=200;
		trashY-=20;
		mercyG.drawImage(trashImage,trashY-50,trashY+(int)(Math.random()*20),null);

		for (int ica=0; ica<3; ica++)
		    mercyG.drawImage
			(smtrash[ica],(int)(Math.random()*360),(int)(Math.random()*180),null);
	    } else {
		mercyG.drawImage(walkImage,walkieX,0,null);
		mercyG.drawImage(mercyh.getImageFrame(demoStage-2), 0, 0, null);
	    }

	    walkieX++;
	    if (!renderImage(mercyImage))
		return false;
	} while(true);
    }

    /**
     * The background has the alpha and the two low bits of each channel cleared, for makeWorldGo's
     * carry-free sums. The four maps are built once: twin ripple zooms; a swirl tiled 10x5; a
     * swirl plus a 5-fold ripple; waves plus a negative zoom.
     */
    public void initChaos() {
	imgbuf=Animation.grabImage(getImage(getCodeBase(),"tausta.jpg"));
	for (int ica=0; ica<width*height; ica++) {
	    imgbuf[ica]&=0x00fcfcfc;
	}

	if (vectMapArray==null) {
	    vectMapArray=new int[mapcount][];

	    int[] map;

	    map=new int[mapwidth*mapheight];
	    map=zoomMap(map,width/2,height/2,0.08,8,2,0);
	    map=zoomMap(map,width/2,height/2,0.04,64,2,0);
	    vectMapArray[0]=finishMap(map);

	    map=new int[mapwidth*mapheight];
	    map=rotateMap(map,width/2,height/2,0.0002,-0.4);
	    map=tileMap(map,10,5);
	    vectMapArray[1]=finishMap(map);

	    map=new int[mapwidth*mapheight];
	    map=rotateMap(map,width/2,height/2,0.0002,0.4);
	    map=zoomMap(map,width/2,height/2,0.04,5,1,0);
	    vectMapArray[2]=finishMap(map);

	    map=new int[mapwidth*mapheight];
	    map=sinusMap(map,0.02, 10.0, 0.083, -4.0);
	    map=zoomMap(map,width/2,height/2,-0.14,0,1,0);
	    vectMapArray[3]=finishMap(map);

	}
	if (vectMap0==null) {
	    setmap(0);
	}
    }

    /**
     * Stage 53 switches to a fixed white background and centred window once. bgon stays on because
     * of the huge countdown. It returns true from stage 54.
     */
    public boolean playChaos() {
	do {
	    if (demoStage>=54)
		return true;
	    if (demoStage==53) {
		if (lastDrawnStage != demoStage) {
		    for (int ica=0; ica<360*180; ica++) {
			imgbuf[ica]=0xfcfcfc;
		    }
		    bgstage=500000;
		    bgon=true;
		    lastDrawnStage=53;
		}
	    }
	    
	    astage++;
	    astage2++;

	    mapy=(int)(((mapmodulo/8.0)*(4+Math.sin(astage*0.08)+Math.sin(astage2*0.0317))));
	    // The sum of two sines spans 2..6 times mapmodulo/16: 9..27 for a 360 wide applet, or
	    // 18..54 columns after doubling in makeWorldGo.
	    mapx=(int)(((mapmodulo/16.0)*(4+Math.sin(astage*0.122)+Math.sin(astage2*0.0235))));

	    if (demoStage==53) {
		mapy=mapmodulo/2;
		mapx=mapmodulo/4;
	    }
	    
	    if (bgstage--<0) {
		bgstage=20;
		bgon=!bgon;
	    }

	    if (mstage--<0) {
		setmap(mapid+1);
		mstage=30;
	    }

	    makeWorldGo();
	} while(renderView());

	return false;
    }

    public void initCredits() {
	koneAnim=loadAnim("kone0.jpg",9);
	koneWorld=initVectors("kone.dob",vFace.LINE);
	credits=Animation.grabMask(Animation.grabImage(getImage
						      (getCodeBase(), "credits.gif")),360*20);
    }

    /**
     * Fills pixels with fadeval, draws the machine's lines, and then blends them with the
     * animation frame as drawLines does. The screen fades in from white over 16 frames and the
     * credits slide down; at stage 55 it fades back by 48 per frame while the credits rise 4 rows
     * per frame.
     */
    public boolean playCredits() {
	do {
	    if (demoStage>=56)
		return true;

	    fadeval-=64;
	    if (fadeval<0) {
		fadeval=0;
		if (credy<0) {
		    credy+=2;
		}
	    }
	    if (demoStage==55) {
		fadeval+=112;
		credy-=4;
	    }

	    int img[]=koneAnim.getIntFrame(framen/2);
	    framen+=frameinc;
	    // Same ping-pong as the halo, but stepping back two half frames.
	    if ((framen&255)>=koneAnim.count*2) {
		frameinc=-frameinc;
		framen+=frameinc*2;
	    }

	    for (int ica=0; ica<360*180; ica++) {
		videoBuffer[ica]=fadeval;
	    }
	    koneWorld.koneupdateWorld();
	    koneWorld.renderView();

	    for (int ica=0; ica<360*180; ica++) {
		int xx=videoBuffer[ica];
		xx=xx>>3^127;
		if ((xx&0xffff)>127) xx=0;
		int px=~img[ica];
		int x2=(((px&0xff00ff)*xx)&0x7f807f80)|(((px&0x00ff00)*xx)&0x007f8000);
		videoBuffer[ica]=~(x2>>7);
	    }
	    int pos=360*credy;
	    int creditpos=0;
	    int credit2=20;
	    // Above the screen, the top -credy rows of the mask are skipped and only 20+credy rows are
	    // drawn.
	    if (credy<0) {
		pos=0;
		creditpos=(-credy)*360;
		credit2+=credy;
	    }
	    credit2*=360;
	    // A random 0..4 columns plus 0..4 rows offset into the mask, while the write position
	    // stays fixed, shakes the text.
	    int offset=((int)(Math.random()*5))+((int)(Math.random()*5))*360;
	    credit2-=offset;
	    creditpos+=offset;
	    for (int ica=0; ica<credit2; ica++) {
		byte br=credits[creditpos++];
		if (br!=127) {
		    if (br==0)
			videoBuffer[pos]=cColor;
		    else {
			// Red and green are scaled by br/128 while blue moves toward 102.
			int x2=(((videoBuffer[pos]&0xff00ff)*br+crb*(128-br))&0x7f807f80)|
			    (((videoBuffer[pos]&0x00ff00)*br+0*(128-br))&0x007f8000);
			videoBuffer[pos]=(x2>>7)|0xff000000;
		    }
		}
		pos++;
	    }

	} while(renderView());

	return false;
    }

    /**
     * Shows the end logo at once while 52 frames load, then plays them through renderImage and
     * holds the last.
     */
    public void initPlayAnim() {
	endlogo=getImage(codeBase,"java-end.gif");

	waitImage(endlogo);
	videoImage=endlogo;
	repaint();

	sncAnim = loadAnim("cha.gif", 52,Animation.IMAGE);

	for (int ica=0; ica<52; ica++)
	    waitImage(sncAnim.getImageFrame(ica));

	// show for ~5s

	for (int ica=0; ica<75; ica++) {
	    // i%51 loops frames 0..50, so the 75 steps reach frame 23 on the second pass.
	    if (!renderImage(sncAnim.getImageFrame(ica%51)))
		return;
	}

	// and freeze

	if (!renderImage(sncAnim.getImageFrame(51)))
	    return;
    }

    /**
     * Redraws the loading screen. Row n of the 14-pixel text strips is shown clipped to undonex[n]
     * pixels, or the full 266 at 100 percent, and the bar fills wh percent of 266, so 60 gives
     * 159. Each clip uses a fresh Graphics so it does not stay on vidg.
     */
    public void osstart(int n, int wh) {
	vidg.setColor(Color.white);
	vidg.fillRect(0,0,360,180);
	vidg.drawImage(javalogo,154,36,null);
	vidg.drawImage(emptybar,51,148,null);

	Graphics imggraph=videoImage.getGraphics();
	int ww=undonex[n];
	if (wh==100) ww=266;
	imggraph.clipRect(53,134,ww,14);
	imggraph.drawImage(ostext,53,134-n*14,null);

	imggraph=videoImage.getGraphics();
	if (wh!=100) imggraph.clipRect(53,150,266*wh/100,14);
	imggraph.drawImage(fullbar,53,150,null);

	repaint();
    }

    public String getAppletInfo() {
	return "egotrippin demonstration Copyright (c) Demo Crew in 1997";
    }
}

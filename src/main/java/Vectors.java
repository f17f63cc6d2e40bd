/*
 * Applet that loads a world file, has a background thread render it into a small ring of frame
 * images through vAnim, and shows one frame every 100 ms. init reads the file name, background
 * colour and an optional overlay layer, and passes the layer pixels and position to vWorld. run
 * loads the world if needed, creates the vAnim, and then paces repaints, using frameNotDone as a
 * handshake with paint and update. The animation is revealed from the top, 3 rows per frame, over
 * the background until it fills the height. stop clears myThread, which ends run and then the
 * render thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.URL;

/**
 * Main class, mainly applet housekeeping.
 */
public class Vectors extends Applet implements Runnable
{
	private vWorld myWorld;
	private Image layerImage;
	private int layerW;
	private int layerH;
	private int layerX;
	private int layerY;
	private int[] layerData;
	private vAnim myAnim;
	int width;
	int height;

	volatile Thread myThread;

	/**
	 * File name used when the DOBFile parameter is absent.
	 */
	String dobFile="default.dob";

	public final int TOP=1;
	public final int BOTTOM=2;
	public final int LEFT=4;
	public final int RIGHT=8;
	
	URL codeBase;
	
	/**
	 * Rows of animation revealed so far. It grows by 3 for each frame drawn, and once it reaches
	 * height the whole frame is drawn.
	 */
	int animH;
	/**
	 * run sets this and repaints, paint and update clear it, and run waits while it is true, so
	 * frame requests never get ahead of drawing.
	 */
	volatile boolean frameNotDone=false;

	int frameIndex;

	public void init()
	{
		super.init();
		setLayout(null);
		codeBase=getCodeBase();
		myWorld=new vWorld(size().width,size().height);
		width=size().width;
		height=size().height;
		String help=getParameter("DOBFile");
		if(help!=null) dobFile=help;

		if((help=getParameter("bgcolor"))!=null)
		{
			int color=fromHex(help);
			// The colour is parsed as RRGGBB, and OR-ing in 0xff000000 makes it opaque: "336699"
			// becomes 0xff336699.
			setBackground(new Color(color|0xff000000));
			myWorld.setBGColor(color);
		}
		
		if((help=getParameter("layer"))!=null)
		{
			try
			{
				layerImage=getImage(new URL(codeBase,help));
			} catch(Exception e) {}

			String align=getParameter("layeralign");

			// Spins until the layer image reports both dimensions, since -1 means they are not yet
			// known.
			while(true)
			{
				layerW=layerImage.getWidth(null);
				layerH=layerImage.getHeight(null);
				if(layerW!=-1&&layerH!=-1) break;

			}
			layerData=new int[layerW*layerH];

			PixelGrabber pg=new PixelGrabber(layerImage,0,0,layerW,layerH,layerData,0,layerW);
			try
			{
				pg.grabPixels();
			} catch(java.lang.InterruptedException e){}

			for(int i=0;i<layerW*layerH;i++)
			{
				// Only the low 8 bits (blue in default RGB) are kept as the layer value that
				// vWorld mixes.
				layerData[i]&=0xff;
			}
			// The layer is centred by default, for example (360-100)/2 = 130. The align words then
			// override each axis, and because they are checked in order, "bottom" beats "top" and
			// "right" beats "left".
			layerX=(width-layerW)/2;
			layerY=(height-layerH)/2;
			if(align!=null)
			{
				if(align.indexOf("top")!=-1) 		
					layerY=0;
				if(align.indexOf("bottom")!=-1)
					layerY=height-layerH;
				if(align.indexOf("left")!=-1) 		
					layerX=0;
				if(align.indexOf("right")!=-1)
					layerX=width-layerW;
			}
			myWorld.layerData=layerData;
			myWorld.layerW=layerW;
			myWorld.layerH=layerH;
			myWorld.layerX=layerX;
			myWorld.layerY=layerY;

			// A block filled with the background colour goes through mixLayer to make the static
			// layer image that paint draws behind the reveal.
			int[] bgdata=new int[layerW*layerH];
			
			for(int i=0;i<layerW*layerH;i++)
			{
				bgdata[i]=myWorld.BGInt;
			}
			myWorld.mixLayer(bgdata,0);

			layerImage=createImage(new MemoryImageSource(layerW,layerH,bgdata,0,layerW));
	
			System.out.println("layerimage = "+layerImage+" layerX = "+layerX+" layerY = "+layerY+" layerW = "+layerW+" layerH = "+layerH);
		}

	}

	/**
	 * Each character is looked up in a string that holds the hex digits twice, in lower and upper
	 * case, and index&0x0f folds both cases to one value. For example 'F' at index 31 gives 15, so
	 * "1F" gives 31. Any other character makes the result -1, and an empty string gives 0.
	 */
	public int fromHex(String s)
	{
		int pos=0;
		int rsl=0;
		int apu=0;

		while(pos<s.length())
		{
			apu=("0123456789abcdef0123456789ABCDEF").indexOf(s.charAt(pos++));
			if(apu==-1)
			{
				pos=s.length();
				rsl=-1;
			}
			else 
			{
				rsl=rsl<<4;
				rsl+=apu&0x0f;
			}
		}
		return(rsl);
	}

	/**
	 * Returns -1 when the parameter is missing or not a number.
	 */
	private int getIntParameter(String p)
	{
		String help=getParameter(p);
		int rsl=-1;
		if(help!=null) 
		{
			try
			{
				rsl=Integer.parseInt(help);
			} catch(NumberFormatException e)
			{
				rsl=-1;
			}
		}
		return rsl;
	}

	public void start()
	{
		myThread=new Thread(this,"vector thread");
		myThread.start();
	}

	public void stop()
	{
		// run's loop tests this field, so clearing it ends the loop.
		myThread=null;	
	}
	public void paint(Graphics g)
	{
		// The field is copied to a local because run can set it to null while painting is going
		// on.
		vAnim myAnim=this.myAnim;
		if(animH>=height)
		{
			if(myAnim!=null)
			{
				g.clipRect(0,0,width,height);
				g.drawImage(myAnim.getNextAvail(),0,0,null);
				myAnim.releaseSlot();
			}
		}
		else
		{
			if(myAnim!=null)
			{
				Graphics g2=g.create();
				g2.clipRect(0,0,width,animH);
				g2.drawImage(myAnim.getNextAvail(),0,0,null);
				myAnim.releaseSlot();
				g2.dispose();
				animH+=3;
			}

			// The clip leaves out the rows already revealed, so the background fill and the layer
			// only cover what remains below them.
			g.clipRect(0,animH,width,height-animH);
			g.setColor(myWorld.BGColor);
			g.fillRect(0,0,width,height);
			if(layerImage!=null) 
			{
				g.drawImage(layerImage,layerX,layerY,null);
			}

			g.setColor(Color.black);
			g.drawLine(width-1,0,width-1,height);
			g.drawLine(0,0,width,0);
		}
		frameNotDone=false;
	}

	public void update(Graphics g)
	{
		vAnim myAnim=this.myAnim;
		// A paced frame draws only the new animation rows without refilling the background. Any
		// other repaint falls through to a full paint.
		if(frameNotDone)
		{
			if(animH>=height)
			{
				if(myAnim!=null)
				{
					g.clipRect(0,0,width,height);
					g.drawImage(myAnim.getNextAvail(),0,0,null);
					myAnim.releaseSlot();
				}
			}
			else
			{
				if(myAnim!=null)
				{
					g.clipRect(0,0,width,animH);
					g.drawImage(myAnim.getNextAvail(),0,0,null);
					myAnim.releaseSlot();
					animH+=3;
				}
				g.setColor(Color.black);
				g.drawLine(width-1,0,width-1,height);
				g.drawLine(0,0,width,0);
			}
			frameNotDone=false;
			return;
		}

		paint(g);
	}
	
	public void run()
	{
		long time;

		repaint();

		if(!myWorld.isWorldLoaded())
		{
			DataInputStream is=null;

			try
			{
				URL loadURL=new URL(codeBase,dobFile);

				is=new DataInputStream(new BufferedInputStream(loadURL.openStream()));
			} catch(Exception e)
			{
				System.out.println("Maailmatiedoston avaaminen ep\u00e4onnistui.");
			}
			myWorld.loadDOB(is);
			try
			{
				is.close();
			} catch(Exception e) {}
		}

		// Three buffered slots let the render thread work ahead of what is shown.
		myAnim=new vAnim(vAnim.DIRECT_BUFFERED,3,myWorld,this);
		repaint();

		time=System.currentTimeMillis();
		long cntdwn=0;

		while(myThread!=null)
		{
			while(frameNotDone==true)
			{
				try 
				{
					Thread.sleep(20);

				} catch(InterruptedException e) {}
			}

			// The 100 ms target is advanced until it lies at least 10 ms ahead, and frameIndex
			// counts every step. If run is 250 ms late, it steps three times, to 50 ms ahead, so
			// lost time drops frames instead of bunching them.
			do
			{
				frameIndex++;
				time+=100;
				cntdwn=time-System.currentTimeMillis();
			} while(cntdwn<10);

			try 
			{
				Thread.sleep(cntdwn);
			} catch(InterruptedException e) {}

			frameNotDone=true;
			repaint();
		}
		// Clearing animThread is the signal that ends the render loop in vAnimThread; the interrupt
		// ends its wait for a slot that nobody shows any more.
		myAnim.animThread.interrupt();
		myAnim.animThread=null;
		myAnim=null;
	}

	public String[][] getParameterInfo()
	{
		String[][] info =
		{
			{ "DOBFile",	"URL",	"DemoOBject-file to be used"},
		};
		return info;
	}

	public String getAppletInfo()
	{
		return "VektoriMoottori v0.1 Copyright(c) Jane Example";
	}
}

/*
 * Keeps a fixed number of animation frames, each stored as an AWT Image, an ARGB int array, a byte
 * mask, or several of these at once, as chosen by a per-frame flag set. setFrame builds every form
 * its flags ask for from one Image, and the getters either return the stored form or derive it on
 * request. Frames start with no flags, so every getter returns null until setFrame has filled that
 * index.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class Animation
{	
	/**
	 * Bit flags that combine: for example INTARRAY|BYTEMASK (5) keeps both the pixels and the mask
	 * for a frame.
	 */
	static final int INTARRAY=1;
	static final int IMAGE=2;
	static final int BYTEMASK=4;

	Image []images;
	int []arrays[];
	int []flags;
	byte []barrays[];
	/**
	 * The mask length grabMask(int[]) uses is width*height, which is 360*180 = 64800 unless the
	 * constructor is given a size.
	 */
	int width=360;
	int height=180;
	int count;
	String name;

	public Animation(String animName,int frameCount)
	{
		count=frameCount;
		name=animName;
		initAnim();
	}

	public Animation(String animName,int frameCount,int width,int height)
	{
		count=frameCount;
		name=animName;

		this.width=width;
		this.height=height;

		initAnim();
	}

	private void initAnim()
	{
		images=new Image[count];
		arrays=new int[count][];
		barrays=new byte[count][];
		flags=new int[count];
	}
	
	public int [] getIntFrame(int frame)
	{
		if((flags[frame]&INTARRAY)!=0) 
			return arrays[frame];
		else if((flags[frame]&IMAGE)!=0)
			return grabImage(images[frame]);
		else 
			return null;
	}

	public byte[] getByteMask(int frame)
	{
		if((flags[frame]&BYTEMASK)!=0) 
			return barrays[frame];
		else if((flags[frame]&INTARRAY)!=0)
			return grabMask(getIntFrame(frame));
		else 
			return null;
	}

	public Image getImageFrame(int frame)
	{
		if((flags[frame]&IMAGE)!=0) 
			return images[frame];
		else if((flags[frame]&INTARRAY)!=0)
			System.err.println("makeImage(int[]) not implemented!");
		return null;
	}

	public void setFrame(int index,Image im,int flags)
	{
		if(im!=null)
		{
			this.flags[index]=flags;
			// When INTARRAY is set, the mask below is taken from the pixels grabbed here, so the
			// image is only grabbed once.
			if((flags&INTARRAY)!=0) arrays[index]=grabImage(im);
			if((flags&IMAGE)!=0) images[index]=im;
			if((flags&BYTEMASK)!=0)
			{
				if((flags&INTARRAY)!=0) barrays[index]=grabMask(getIntFrame(index));
				else barrays[index]=grabMask(grabImage(im));
			}
		}
	}

	public byte[] grabMask(int []intarray)
	{
		return grabMask(intarray,width*height);	
	}
	
	public static byte[] grabMask(int []intarray,int length)
	{
		// Keeps the low 8 bits of each pixel (blue in default RGB) and halves them to 0..127 so
		// they fit a signed byte; for example 0xff becomes 127. intarray needs at least length
		// entries.
		byte []barray=new byte[length];
		for(int i=0;i<barray.length;i++)
		{
			barray[i]=(byte)((intarray[i]&0xff)>>1);
		}
		return barray;
	}

	public static int[] grabImage(Image im)
	{
		int width;
		int height;
		int []pixbuf;

		if(im==null) return null;

		// Spins until the image reports its size, since -1 means the size is not known yet.
		while(true)
		{
			width=im.getWidth(null);
			height=im.getHeight(null);
			if(width!=-1&&height!=-1) break;
		}
		
		pixbuf=new int[width*height];

		// The scan width equals the image width, so pixel (x,y) lands at y*width+x.
		PixelGrabber pg=new PixelGrabber(im.getSource(),0,0,width,height,pixbuf,0,width);
		try
		{
			pg.grabPixels();
		} catch(Exception e){ System.out.println("grabbbaz");}
		
		return pixbuf;
	}
}

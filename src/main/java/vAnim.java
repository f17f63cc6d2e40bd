/*
 * A ring of image slots shared by one rendering thread and the painting side. A slot marked free
 * is empty: setNewImage waits until its slot is free, stores the image and marks it filled, while
 * getImage waits until the slot is filled and fully loaded. releaseSlot then frees the slot last
 * fetched. Frame numbers map to slots by modulo frameCount. Each wait is a 25 ms wait() loop
 * inside a synchronized method, and an interrupt ends it early.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

public class vAnim
{
	public static final int DIRECT=0;
	public static final int DIRECT_BUFFERED=1;
	public static final int BUFFERED=DIRECT_BUFFERED;
	public static final int LOOPING=2;

	int animType=DIRECT;
	int frameCount=1;
	vWorld myWorld;
	volatile vAnimThread animThread;
	Component myComponent;

	Image[] videoImage;
	boolean[] free;
	int[] frameId;

	int nextAvail; // next slot to be displayed
	int lastReservedSlot;

	public vAnim(int animType,int frameCount,vWorld inWorld,Component inComponent)
	{
		this.animType=animType;
		this.frameCount=frameCount;
		myWorld=inWorld;
		myComponent=inComponent;
		// DIRECT forces a single slot, so producing and showing strictly alternate.
		if(this.animType==DIRECT) this.frameCount=1;
		frameId=new int[this.frameCount];
		free=new boolean[this.frameCount];
		videoImage=new Image[this.frameCount];

		for(int c=0;c<this.frameCount;c++)
		{
			frameId[c]=0;
			free[c]=true;
		}

		animThread=new vAnimThread(0,this.frameCount,myWorld,this);
		if(animThread!=null)
		{
			animThread.start();
		}
	}



	/**
	 * The cursor cycles through the slots, 0,1,2,0 with three slots, and advances even when
	 * getImage returns null.
	 */
	public Image getNextAvail() 
	{
		Image rsl=getImage(nextAvail);
		nextAvail=++nextAvail%frameCount;
		return rsl;
	}

	public synchronized Image getImage(int frame)
	{
		int index=frame%frameCount;
		// Remembered for releaseSlot, so each fetch must be released before the next one.
		lastReservedSlot=index;

		while(free[index]==true)
		{
			try { wait(25); } catch(InterruptedException iex) { Thread.currentThread().interrupt(); return null; }
		}

		int status;
		// The loop waits until ALLBITS shows the image data is complete; ABORT or ERROR returns
		// null instead.
		while(((status=myComponent.checkImage(videoImage[index],null))&ImageObserver.ALLBITS)==0)
		{
			if((status&(ImageObserver.ABORT|ImageObserver.ERROR))!=0) 
			{
				System.err.println("creation of image failed: checkImage == "+status);
				return null;
			}
			try { wait(25); } catch(InterruptedException iex) { Thread.currentThread().interrupt(); return null; }
		}

		return videoImage[index];
	}

	public synchronized void releaseSlot()
	{
		// A looping animation never frees its slots, so the filled frames are shown again and
		// again.
		if(animType==LOOPING) return;

		free[lastReservedSlot]=true;
	}

	public synchronized void setNewImage(int frame,Image im)
	{
		int index=frame%frameCount;
		while(free[index]==false)
		{
			try { wait(25); } catch(InterruptedException iex) { Thread.currentThread().interrupt(); return; }
		}

		// The old image is flushed before its slot is reused.
		if(videoImage[index]!=null) videoImage[index].flush();
		videoImage[index]=im;
		myComponent.prepareImage(videoImage[index],null);
		frameId[index]=frame;
		free[index]=false;
	}

	public void setNewImageArray(int frame,int pixarray[])
	{
		// pixarray must hold world width*height entries with a row stride of width.
		setNewImage(frame,myComponent.createImage(new MemoryImageSource(myWorld.width,myWorld.height,pixarray,0,myWorld.width)));
	}
}

public class vAnimThread extends Thread implements Runnable
{
	vAnim myHost;
	vWorld myWorld;
	int frameCount;
	int startId;

	public vAnimThread(int startId,int frameCount,vWorld myWorld,vAnim myHost)
	{
		this.frameCount=frameCount;
		this.myWorld=myWorld;
		this.myHost=myHost;
		this.startId=startId;
	}

	public void run()
	{
		// A looping animation renders exactly frameCount frames once; otherwise frames are
		// produced until the owner clears animThread. An interrupt ends either loop.
		if(myHost.animType==vAnim.LOOPING)
		{
			for(int i=0;i<frameCount&&!isInterrupted();i++)
			{
				System.out.println("vAnimThread preparing frame "+i+"/"+frameCount);
				myWorld.updateWorld();
				myHost.setNewImageArray(startId+i,myWorld.renderView());
				Thread.yield();
			}
		}
		else
		{
			for(int i=0;myHost.animThread!=null&&!isInterrupted();)
			{
				myWorld.updateWorld();
				// The frame number rises without bound and vAnim maps it to a slot by modulo
				// frameCount.
				myHost.setNewImageArray(startId+(i++),myWorld.renderView());
				Thread.yield();
			}
		}
			
		System.out.println("vAnimThread done!");
		myHost.animThread=null;
	}
}

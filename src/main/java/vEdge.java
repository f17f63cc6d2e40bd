/**
 * Segment between two projected vertices, drawn as a thick antialiased line by adding intensity
 * into the shared static videoBuffer (width×height). Per-frame results such as the slope dx/dy,
 * the clipped endpoints and the texture and Gouraud steps are cached against the static
 * worldTimeStamp, so an edge shared by several polygons is computed and drawn at most once per
 * stamp. Callers set the stamp through getAngle(int) or drawEdge(int). clipEdge trims the segment
 * to the buffer, and drawEdge steps along the major axis, adding full 0xff spans with fractional
 * ends, with thickness scaled by c.
 */
class vEdge
{
	public final static int NOT_EQUAL=0;
	public final static int EQUAL=1;
	public final static int INVERSE=2;
	public static int width;
	public static int height;
	
	public static int videoBuffer[]=null;
	vVertex p1;
	vVertex p2;
	int x0;
	int y0;
	int dy;
	int dx;
	int ady;
	int adx;

	public static int worldTimeStamp;

	private float angle;
	int timeStamp;

	int tTimeStamp;
	float txAdder;
	float tyAdder;

	int gTimeStamp;
	float gAdder;

	int cTimeStamp; // clip time stamp
	int dTimeStamp; // draw time stamp

	public static float c=2;

	int color=0xffcccc99;
	int rb0=0xcc0099;
	int g0=0xcc00;
	int rb1;
	int g1;

	public vEdge(vVertex p1, vVertex p2)
	{
		this.p1=p1;
		this.p2=p2;
	}

	public int isEqual(vEdge e)
	{
		return isEqual(e.p1, e.p2);
	}

	public int isEqual(vVertex i1, vVertex i2)
	{
		if( p1==i1 && p2==i2 ) return(EQUAL);
		if( p2==i1 && p1==i2 ) return(INVERSE);
		return(NOT_EQUAL);
	}

	public final float getAngle(int worldTimeStamp)
	{
		this.worldTimeStamp=worldTimeStamp;
		return getAngle();
	}

	public final float getAngle()
	{
		if(timeStamp==worldTimeStamp)
		{
			return angle;
		}
		timeStamp=worldTimeStamp;

		x0=p1.px;
		y0=p1.py;

		dx=p2.px-x0;
		dy=p2.py-y0;

		ady=(dy<0?-dy:dy);
		adx=(dx<0?-dx:dx);

		if(dy==0) angle=0;
		else angle=(float)(dx)/(float)(dy);

		return(angle);
	}

	public final void prepareTexture()
	{
		if(tTimeStamp==worldTimeStamp) return;
		tTimeStamp=worldTimeStamp;

		float angle=getAngle();

		txAdder=angle*(p2.tx-p1.tx);

		tyAdder=angle*(p2.ty-p1.ty);
	}

	public final void prepareGouraud()
	{
		if(gTimeStamp==worldTimeStamp) return;
		gTimeStamp=worldTimeStamp;

		if(dy==0) return;

		gAdder=getAngle()*(p2.brightness-p1.brightness);
	}

	public final void prepareGouraudTexture()
	{
		if(gTimeStamp==worldTimeStamp)
		{
			prepareTexture();
			return;
		}

		if(tTimeStamp==worldTimeStamp)
		{
			prepareGouraud();
			return;
		}

		prepareGouraud();
		prepareTexture();
	}

	public final void drawEdge(int worldTimeStamp)
	{
		this.worldTimeStamp=worldTimeStamp;
		drawEdge();
	}

	public final void clipEdge()
	{
		if(dTimeStamp==worldTimeStamp) return;
		if(cTimeStamp==worldTimeStamp) return;
		cTimeStamp=worldTimeStamp;

		int _px=p2.px;
		int _py=p2.py;
		x0=p1.px;
		y0=p1.py;
		dx=_px-x0;
		dy=_py-y0;

		if(timeStamp!=worldTimeStamp)
		{
			timeStamp=worldTimeStamp;
			
			if(dy==0) angle=0;
			else angle=(float)(dx)/(float)(dy);
		}

		if(x0<0)
		{
			if(_px<0)
			{
				dTimeStamp=worldTimeStamp;
				return;
			}

			float a=(float)(dy)/(float)(dx);

			y0-=x0*a;
			x0=0;
			dy=_py-y0;
			dx=_px-x0;
		}
		else if(_px<0)
		{
			float a=(float)(dy)/(float)(dx);
			_py=(int)(_py-_px*a);
			_px=0;
			dy=_py-y0;
			dx=_px-x0;
		}

		if(x0>=width)
		{
			if(_px>=width)
			{
				dTimeStamp=worldTimeStamp;
				return;
			}

			float a=(float)(dy)/(float)(dx);

			y0-=a*((x0-width)+1);
			x0=width-1;
			dy=_py-y0;
			dx=_px-x0;
		}
		else if(_px>=width)
		{
			float a=(float)(dy)/(float)(dx);
			_py=(int)(_py-a*((_px-width)+1));
			_px=width-1;
			dy=_py-y0;
			dx=_px-x0;
		}

		if(y0<0)
		{
			if(_py<0)
			{
				dTimeStamp=worldTimeStamp;
				return;
			}

			x0-=angle*y0;
			y0=0;
			dx=_px-x0;
			dy=_py-y0;
		}
		else if(_py<0)
		{
			_px-=angle*_py;
			_py=0;
			dx=_px-x0;
			dy=_py-y0;
		}

		if(y0>=height)
		{
			if(_py>=height)
			{
				dTimeStamp=worldTimeStamp;
				return;
			}

			x0-=angle*(y0-height+1);
			y0=height-1;
			dy=_py-y0;
			dx=_px-x0;
		}
		else if(_py>=height)
		{
			_px-=angle*(_py-height+1);
			dy=height-1-y0;
			dx=_px-x0;
		}

		ady=(dy<0?-dy:dy);
		adx=(dx<0?-dx:dx);
	}

	public final void drawClipEdge()
	{
		clipEdge();
		drawEdge();
	}

	public final void drawEdge()
	{
		if(dTimeStamp==worldTimeStamp) return;
		dTimeStamp=worldTimeStamp;

		float l;

		int yy;
		int xx;

		float sx;
		float sy;

		float xadd;
		float yadd;
		int apu;

		int add;
		int c1;
		float a1;

		float angle=getAngle();

		if(dy==0&&dx==0) return;

		try
		{

			if(ady>adx)
			{
				// mostly vertical: draw a horizontal span of width l on each row
				l=(float)(c*Math.sqrt(dx*dx+dy*dy)/ady);

				yy=y0*width;

				sx=(x0-l/2.0f);
				if(dy<0)
				{
					add=-width;
					xadd=-angle;
				}
				else
				{
					add=width;
					xadd=angle;
				}
				if(l>1)
				{
					for(int yLoop=0;yLoop<ady;yLoop++)
					{
						a1=sx+l;
						c1=(int)a1;

						for(int i=(int)(sx+1.0f);i<c1;i++)
						{
							videoBuffer[yy+i]+=0xff;
						}

						apu=(int)(sx*256f)&0xff;
						videoBuffer[yy+(int)sx]+=(255-apu);

						apu=(int)(a1*256f)&0xff;
						if(apu>0)
						{
							videoBuffer[yy+c1]+=apu;
						}
							
						sx+=xadd;
						yy+=add;
					}
				}
				else
				{
					System.out.println(" ylempi kusee: c = "+c+" dx = "+dx+" dy = "+dy+" l = "+l);
				}
			}
			else
			{
				// mostly horizontal: draw a vertical span of height l on each column
				l=(float)(c*Math.sqrt(dx*dx+dy*dy)/adx);
				yadd=(float)(dy)/(float)(dx);
				sy=(y0-l/2.0f);
				xx=x0;

				if(dx<0)
				{
					yadd=-yadd;
					add=-1;
				}
				else
				{
					add=1;
				}
				if(l>1)
				{
					for(int xLoop=0;xLoop<adx;xLoop++)
					{
						a1=sy+l;
						c1=(int)a1;
						yy=xx+(int)sy*width;
						apu=(int)(sy*256f)&0xff;
						videoBuffer[yy]+=(255-apu);

						for(int i=(int)(sy+1.0f);i<c1;i++)
						{
							yy+=width;
							videoBuffer[yy]+=0xff;
						}

						apu=(int)(a1*256f)&0xff;
						if(apu>0)
						{
							videoBuffer[yy+width]+=apu;
						}

						xx+=add;
						sy+=yadd;
					}
						
				}
				else 
				{
					System.out.println(" alempi kusee: c = "+c+" dx = "+dx+" dy = "+dy+" l = "+l);
				}
			}

		}
		catch(java.lang.ArrayIndexOutOfBoundsException AIOOBE)
		{
		}
	}

}

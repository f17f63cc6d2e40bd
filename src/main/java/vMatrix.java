/**
 * A 3×3 float matrix that starts as the identity. copyMatrix writes this matrix into its argument,
 * and dotProduct stores in×this into out. dotProduct first reads all of in's entries into locals,
 * so out may be the same object as in.
 */
public class vMatrix
{
	float r00=1;
	float r01=0;
	float r02=0;

	float r10=0;
	float r11=1;
	float r12=0;

	float r20=0;
	float r21=0;
	float r22=1;
	
	public final void copyMatrix(vMatrix i)
	{
		i.r00=r00;
		i.r01=r01;
		i.r02=r02;

		i.r10=r10;
		i.r11=r11;
		i.r12=r12;

		i.r20=r20;
		i.r21=r21;
		i.r22=r22;
	}

	public final void dotProduct(vMatrix in,vMatrix out)
	{
		float in00=in.r00;
		float in01=in.r01;
		float in02=in.r02;

		float in10=in.r10;
		float in11=in.r11;
		float in12=in.r12;

		float in20=in.r20;
		float in21=in.r21;
		float in22=in.r22;

		out.r00=in00*this.r00+in01*this.r10+in02*this.r20;
		out.r01=in00*this.r01+in01*this.r11+in02*this.r21;
		out.r02=in00*this.r02+in01*this.r12+in02*this.r22;

		out.r10=in10*this.r00+in11*this.r10+in12*this.r20;
		out.r11=in10*this.r01+in11*this.r11+in12*this.r21;
		out.r12=in10*this.r02+in11*this.r12+in12*this.r22;

		out.r20=in20*this.r00+in21*this.r10+in22*this.r20;
		out.r21=in20*this.r01+in21*this.r11+in22*this.r21;
		out.r22=in20*this.r02+in21*this.r12+in22*this.r22;
	}
}

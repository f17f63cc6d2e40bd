import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

public class vFace {
	// radix sort buckets: bucket[] holds the tail, emptyBucket[] the head of
	// each bucket's list
	private static vFace bucket[] = initBuckets();
	private static vFace emptyBucket[] = initBuckets();

	public static int environment[] = null;

	public static final int DOT = 0;
	public static final int LINE = 1;
	public static final int CONST = 2;
	public static final int FLAT = 3;
	public static final int GOURAUD = 4;
	public static final int PHONG = 5;
	public static final int CONST_TEXTURE = 6;
	public static final int FLAT_TEXTURE = 7;
	public static final int GOURAUD_TEXTURE = 8;
	public static final int PHONG_TEXTURE = 9;
	public static final int PHONG_BUMPTEXTURE = 13;

	// draw through videoGraphics instead of videoBuffer
	public static boolean awtMode = false;

	public static int drawMode = CONST;
	public static int worldTimeStamp;
	public static int width;
	public static int height;
	public static int videoBuffer[] = null;
	public static Graphics videoGraphics = null;
	public static vTexture texture;

	private static float wx, wy, wz;
	public static float r00, r01, r02, r10, r11, r12, r20, r21, r22;
	// cx, cy, cz: camera offset used for culling; lx, ly, lz: light offset
	// used in prepareFlat()
	public static float d0, d1, d2, cx, cy, cz, lx, ly, lz;

	public int brightness;
	public static vVertex activeVertexList = null;
	public static vObject currentObject = null;

	private static int objectTimeStamp;
	int faceColor;
	vVertex p1, p2, p3;
	vEdge e1, e2, e3;
	boolean e1_inverse = false;
	boolean e2_inverse = false;
	boolean e3_inverse = false;
	vVertex topVertex, bottomVertex, sideVertex;
	vEdge longEdge, topEdge, bottomEdge;

	float e1_k, e2_k, e3_k;
	float top_k, bottom_k, long_k;
	// lConst: 1 / height of the long edge
	// pConst: part of the long edge above the side vertex
	// wConst: 1 / scanline width at the side vertex row
	float lConst, pConst, wConst;

	int xAdder = 1; // this will be 1 or -1

	public int faceZ;
	vFace nextFace, nextActiveFace;
	vNormal faceNormal;
	public int timeStamp;

	private boolean noClipping;

	private static vFace[] initBuckets() {
		vFace f[] = new vFace[256];

		for (int i = 0; i < 256; i++) {
			f[i] = null;
		}

		return f;
	}

	public vFace(vFace nF, vVertex rp1, vVertex rp2, vVertex rp3) {
		nextFace = nF;

		p1 = rp1;
		p2 = rp2;
		p3 = rp3;

		calcNormal();
	}

	// Cross product of the two edge vectors, scaled to length 1000.
	private vNormal calcNormal() {
		float dx1, dy1, dz1, dx2, dy2, dz2, nx, ny, nz;
		dx1 = p1.x - p2.x;
		dy1 = p1.y - p2.y;
		dz1 = p1.z - p2.z;
		dx2 = p3.x - p2.x;
		dy2 = p3.y - p2.y;
		dz2 = p3.z - p2.z;
		nx = dy1 * dz2 - dy2 * dz1;
		ny = dz1 * dx2 - dz2 * dx1;
		nz = dx1 * dy2 - dx2 * dy1;
		float scale = 1000.0f / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		int ix = (int) (nx * scale + roundConst);
		int iy = (int) (ny * scale + roundConst);
		int iz = (int) (nz * scale + roundConst);

		faceNormal = new vNormal(ix, iy, iz);

		return faceNormal;
	}

	/**
	 * Walks to the end of this face's active list and appends nH there, so the cost grows with the
	 * list length. Returns this as the head.
	 */
	public vFace mergeList(vFace nH) {
		vFace nA = nextActiveFace;
		vFace masterA = this; // vFace that has pointer field to nH
		while (nA != null) {
			masterA = nA;
			nA = nA.nextActiveFace;
		}

		masterA.nextActiveFace = nH;
		return this;
	}

	public vFace sortMergeList(vFace nH) {
		return mergeList(nH);
	}

	public vFace addToList(vFace n) {
		nextActiveFace = n;
		return this;
	}

	// One radix sort pass: distributes the faces into buckets by byte r of
	// faceZ.
	public void fillBuckets(int r) {
		vFace n = null;
		int shift = r << 3;
		int radical;

		vFace f = this;
		while (f != null) {
			// cache the next pointer
			n = f.nextActiveFace;

			// The arithmetic shift plus the mask always gives 0..255, even for negative faceZ.
			// Example: faceZ = 0x1234, r = 1 gives 0x12.
			radical = (f.faceZ >> shift) & 0xFF;

			if (bucket[radical] == null) {
				// remember the first item of the bucket
				emptyBucket[radical] = f;
			} else {
				// append f to the previous item of the bucket
				bucket[radical].nextActiveFace = f;
			}

			bucket[radical] = f;
			f = n;
		}
	}

	// Joins the buckets from the highest to the lowest into one list and
	// empties them.
	public static vFace mergeBuckets() {
		vFace ret = null;
		vFace tail = null;

		int i;

		for (i = 255; i >= 0; i--) {
			if (bucket[i] != null) {
				ret = emptyBucket[i];
				tail = bucket[i];
				bucket[i] = null;
				// The first bucket found is used up here, so the second loop starts one bucket
				// lower. If no bucket was found, i ends at -1 and the second loop does not run.
				i--;
				break;
			}
		}

		for (int j = i; j >= 0; j--) {
			if (bucket[j] != null) {
				tail.nextActiveFace = emptyBucket[j];
				tail = bucket[j];
				bucket[j] = null;
			}
		}

		if (tail != null) {
			// The last face still links to whatever followed it in the old list, so the merged
			// list has to be ended explicitly.
			tail.nextActiveFace = null;
		}

		return ret;
	}

	public vFace prepareFlat() {
		float dx, dy, dz;

		dx = p1.x + lx;
		dy = p1.y + ly;
		dz = p1.z + lz;

		// brightness is the dot product of the light offset and the face normal
		brightness = (int) (dx * faceNormal.x + dy * faceNormal.y + dz * faceNormal.z);
		return nextActiveFace;
	}

	public vFace prepareGouraud() {
		p1.prepareGouraud();
		p2.prepareGouraud();
		p3.prepareGouraud();
		return nextActiveFace;
	}

	public vFace preparePhong() {
		p1.preparePhong();
		p2.preparePhong();
		p3.preparePhong();
		return nextActiveFace;
	}

	public vFace addIfVisible(vFace nextActiveFace) {
		float dx, dy, dz;

		dx = p1.x + cx;
		dy = p1.y + cy;
		dz = p1.z + cz;
		float rx = faceNormal.x;
		float ry = faceNormal.y;
		float rz = faceNormal.z;

		// cull faces pointing away from the camera
		if (vFace.drawMode != vFace.LINE && dx * rx + dy * ry + dz * rz < 0) {
			return nextActiveFace; // don't bother
		}
		// This path assumes all three vertices project inside the screen. The draw routines then
		// skip every bounds check. This path does not set faceZ.
		noClipping = true;
		p1.rotateProject();
		p2.rotateProject();
		p3.rotateProject();
		this.nextActiveFace = nextActiveFace;

		return this;
	}

	public vFace addIfVisible_HorizClip(vFace n) {
		return addIfVisible_Clip(n);
	}

	public vFace addIfVisible_VertClip(vFace n) {
		return addIfVisible_Clip(n);
	}

	public vFace addIfVisible_DepthClip(vFace n) {
		return addIfVisible_Clip(n);
	}

	public vFace addIfVisible_Clip(vFace nH) {
		float dx, dy, dz;

		dx = p1.x + cx;
		dy = p1.y + cy;
		dz = p1.z + cz;
		float rx = faceNormal.x;
		float ry = faceNormal.y;
		float rz = faceNormal.z;

		// cull faces pointing away from the camera
		if (drawMode != LINE && dx * rx + dy * ry + dz * rz < 0) {
			return nH;
		}
		// drop faces with a vertex behind the camera
		p1.rotate();
		if (p1.rz < 0) {
			return nH;
		}
		p2.rotate();
		if (p2.rz < 0) {
			return nH;
		}
		p3.rotate();
		if (p3.rz < 0) {
			return nH;
		}

		// The sort key is p1's rotated depth, truncated to an int.
		faceZ = (int) p1.rz;

		int xNegs = 0, xPlus = 0;
		int yNegs = 0, yPlus = 0;

		p1.project();
		p2.project();
		p3.project();
		noClipping = false;

		if (p1.px < 0) {
			xNegs++;
		} else if (p1.px >= width) {
			xPlus++;
		}

		if (p1.py < 0) {
			yNegs++;
		} else if (p1.py >= height) {
			yPlus++;
		}

		if (p2.px < 0) {
			xNegs++;
		} else if (p2.px >= width) {
			xPlus++;
		}

		if (p2.py < 0) {
			yNegs++;
		} else if (p2.py >= height) {
			yPlus++;
		}

		if (p3.px < 0) {
			xNegs++;
		} else if (p3.px >= width) {
			xPlus++;
		}

		if (p3.py < 0) {
			yNegs++;
		} else if (p3.py >= height) {
			yPlus++;
		}

		// all vertices beyond the same screen border
		if (xNegs == 3 || xPlus == 3 || yNegs == 3 || yPlus == 3) {
			return nH;
		}

		// noClipping is reset to true only when no vertex is outside any border.
		if ((xNegs | xPlus | yNegs | yPlus) == 0) {
			noClipping = true;
		}

		this.nextActiveFace = nH;
		return this;
	}

	public void drawFaceList(int wTS, int width, int height, int[] pixels) {
		worldTimeStamp = wTS;
		videoBuffer = pixels;
		vEdge.videoBuffer = pixels;
		vEdge.width = width;
		vEdge.height = height;

		vFace v = this;

		if (awtMode) {
			while (v != null) {
				v.awtDrawFace();
				v = v.nextActiveFace;
			}

			return;
		}

		vEdge.worldTimeStamp = worldTimeStamp;
		while (v != null) {
			v.drawFace();
			v = v.nextActiveFace;
		}
	}

	public void drawFace() {
		int offs;

		switch (drawMode) {
		case DOT:
			if (noClipping) {
				offs = p1.py * width + p1.px;
				videoBuffer[offs] = 0xFFFFFFFF;

				offs = p2.py * width + p2.px;
				videoBuffer[offs] = 0xFFFFFFFF;

				offs = p3.py * width + p3.px;
				videoBuffer[offs] = 0xFFFFFFFF;
			} else {
				// masking makes negative coordinates fail the bounds test
				if ((p1.py & 0xFFFFFFFFL) < height && (p1.px & 0xFFFFFFFFL) < width) {
					offs = p1.py * width + p1.px;
					videoBuffer[offs] = 0xFFFFFFFF;
				}

				if ((p2.py & 0xFFFFFFFFL) < height && (p2.px & 0xFFFFFFFFL) < width) {
					offs = p2.py * width + p2.px;
					videoBuffer[offs] = 0xFFFFFFFF;
				}

				if ((p3.py & 0xFFFFFFFFL) < height && (p3.px & 0xFFFFFFFFL) < width) {
					offs = p3.py * width + p3.px;
					videoBuffer[offs] = 0xFFFFFFFF;
				}
			}

			break;
		case LINE:
			if (noClipping) {
				e1.drawEdge();
				e2.drawEdge();
				e3.drawEdge();
			} else {
				e1.clipEdge();
				e1.drawEdge();

				e2.clipEdge();
				e2.drawEdge();

				e3.clipEdge();
				e3.drawEdge();
			}

			break;
		case CONST:
			constFill(faceColor);
			break;
		case FLAT:
			// adjust color by brightness
			int r = (faceColor & 0xFF) * brightness >> 8;
			int g = (faceColor & 0xFF00) * brightness >> 8;
			int b = (faceColor & 0xFF0000) * brightness >> 8;
			int ret = (r & 0xFF) | (g & 0xFF00) | (b & 0xFF0000);

			constFill(ret);
			break;
		case PHONG:
			phongFill();
			break;
		}
	}

	Color flatColor;
	Color fillColor;
	Color constColor = new Color(0xFFFFFF);

	public void awtDrawFace() {
		fillColor = constColor;

		switch (drawMode) {
		case DOT:
			videoGraphics.setColor(fillColor);
			videoGraphics.drawLine(p1.px, p1.py, p1.px, p1.py);
			videoGraphics.drawLine(p2.px, p2.py, p2.px, p2.py);
			videoGraphics.drawLine(p3.px, p3.py, p3.px, p3.py);
			break;

		case LINE:
			videoGraphics.setColor(fillColor);
			awtFaceX[0] = p1.px;
			awtFaceX[1] = p2.px;
			awtFaceX[2] = p3.px;
			awtFaceY[0] = p1.py;
			awtFaceY[1] = p2.py;
			awtFaceY[2] = p3.py;
			videoGraphics.drawPolygon(awtFaceX, awtFaceY, 3);
			break;

		case FLAT:
			// Falls through into CONST on purpose, so FLAT draws with flatColor instead of the
			// constant color.
			fillColor = flatColor;
		case CONST:
			videoGraphics.setColor(fillColor);
			awtFaceX[0] = p1.px;
			awtFaceX[1] = p2.px;
			awtFaceX[2] = p3.px;
			awtFaceY[0] = p1.py;
			awtFaceY[1] = p2.py;
			awtFaceY[2] = p3.py;
			// drawPolygon draws only the outline, not a filled shape.
			videoGraphics.drawPolygon(awtFaceX, awtFaceY, 3);
			break;
		}
	}

	static int[] awtFaceX = new int[] { 0, 0, 0 };
	static int[] awtFaceY = new int[] { 0, 0, 0 };
	static final Polygon awtFace = new Polygon(awtFaceX, awtFaceY, 3);

	// Picks the long edge (largest ady) and the top, bottom and side vertices,
	// then sets up the fill constants and the scan direction.
	public final void prepareFill() {
		e1_k = e1.getAngle();
		e2_k = e2.getAngle();
		e3_k = e3.getAngle();

		int i;
		if (e1.ady > e2.ady) {
			if (e1.ady > e3.ady) {
				// this is the long side
				longEdge = e1;
				if (p1.py < p2.py) {
					topEdge = e3;
					bottomEdge = e2;
					long_k = e1_k;
					top_k = e3_k;
					bottom_k = e2_k;
					topVertex = p1;
					bottomVertex = p2;
					sideVertex = p3;
				} else {
					topEdge = e2;
					bottomEdge = e3;
					topVertex = p2;
					bottomVertex = p1;
					long_k = e1_k;
					top_k = e2_k;
					bottom_k = e3_k;
					sideVertex = p3;
				}
			} else {
				// this is the long side
				longEdge = e3;
				if (p1.py < p3.py) {
					topEdge = e1;
					bottomEdge = e2;
					topVertex = p1;
					bottomVertex = p3;
					long_k = e3_k;
					top_k = e1_k;
					bottom_k = e2_k;
					sideVertex = p2;
				} else {
					topEdge = e2;
					bottomEdge = e1;
					topVertex = p3;
					bottomVertex = p1;
					long_k = e3_k;
					top_k = e2_k;
					bottom_k = e1_k;
					sideVertex = p2;
				}
			}
		} else {
			if (e2.ady > e3.ady) {
				// this is the long side
				longEdge = e2;
				if (p2.py < p3.py) {
					topEdge = e1;
					bottomEdge = e3;
					topVertex = p2;
					bottomVertex = p3;
					long_k = e2_k;
					top_k = e1_k;
					bottom_k = e3_k;
					sideVertex = p1;
				} else {
					topEdge = e3;
					bottomEdge = e1;
					topVertex = p3;
					bottomVertex = p2;
					long_k = e2_k;
					top_k = e3_k;
					bottom_k = e1_k;
					sideVertex = p1;
				}
			} else {
				// this is the long side
				longEdge = e3;
				if (p1.py < p3.py) {
					topEdge = e1;
					bottomEdge = e2;
					topVertex = p1;
					bottomVertex = p3;
					long_k = e3_k;
					top_k = e1_k;
					bottom_k = e2_k;
					sideVertex = p2;
				} else {
					topEdge = e2;
					bottomEdge = e1;
					topVertex = p3;
					bottomVertex = p1;
					long_k = e3_k;
					top_k = e2_k;
					bottom_k = e1_k;
					sideVertex = p2;
				}
			}
		}
		i = topEdge.ady;
		// Worked example: if the long edge's ady is 10 and the top edge's ady is 4, then lConst =
		// 0.1 and pConst = 0.4. The side vertex row lies 40% of the way down the long edge.
		lConst = 1 / (float) longEdge.ady;
		pConst = 0f;
		wConst = 0f;

		if (i != 0) {
			// sideVertex is to the left or right.
			pConst = lConst * topEdge.ady;
			{
				// scanline width at the side vertex row
				int w = sideVertex.px - (topVertex.px + (int) ((bottomVertex.px - topVertex.px) * pConst + roundConst));
				if (w > 0) {
					// wConst is always stored as a positive value, so the per-pixel step direction
					// is given by xAdder alone.
					wConst = 1 / (float) w;
				} else if (w < 0) {
					wConst = -1 / (float) w;

				}
			}
			// Comparing the slopes tells whether the side vertex lies to the right (xAdder = 1) or
			// to the left (xAdder = -1) of the long edge.
			if (long_k < top_k) {
				xAdder = 1;
			} else {
				xAdder = -1;
			}
		} else {
			// sideVertex is on the same row as topVertex.
			i = topEdge.adx;
			if (i != 0) {
				wConst = 1 / (float) i;
			}
			if (topVertex.px < sideVertex.px) {
				xAdder = 1;
			} else {
				xAdder = -1;
			}
		}
	}

	public final void constFill(int color) {
		prepareFill();

		int y0 = topVertex.py;
		int offs = 0;
		int x0 = topVertex.px;
		float x0F = 0, x0a = 0;
		float x1F = 0, x1a = 0;

		try {
			if (noClipping) {
				offs = y0 * width;

				if (xAdder < 0) {
					// right-to-left runs start one pixel further left
					offs--;
				}

				x0F = x0;
				x1F = x0F + xAdder;

				x0a = long_k;
				x1a = top_k;

				// Do top fill of long line.
				if (topEdge.ady != 0) {
					for (int i = 0; i < topEdge.ady; i++) {
						int px0 = (int) x0F;
						int px1 = (int) x1F;

						// The loop test is != rather than <, so px0 must reach px1 exactly when
						// stepping by xAdder. x1F starts one step past x0 so that each run covers
						// at least one pixel.
						for (int j = offs + px0; j != offs + px1; j += xAdder) {
							videoBuffer[j] = color;
						}

						offs += width;
						x0F += x0a;
						x1F += x1a;
					}
				} else {
					// With a flat top there is no top part to fill. The bottom part starts with
					// its far end already at the side vertex.
					x1F = sideVertex.px + xAdder;
				}

				// Do bottom fill of long line.
				x1a = bottom_k;
				// x0F continues down the long edge from where the top part stopped. Only the short
				// edge's slope changes here.
				for (int i = 0; i < bottomEdge.ady; i++) {
					int px0 = (int) x0F;
					int px1 = (int) x1F;

					for (int j = offs + px0; j != offs + px1; j += xAdder) {
						videoBuffer[j] = color;
					}

					offs += width;
					x0F += x0a;
					x1F += x1a;
				}
			} else {
				// clipped faces are not filled here
				if (y0 < 0) {
					y0 = 0;
				}

				offs = y0 * width + x0;
			}
		} catch (Exception ex) {

			System.out.println("offs = " + offs + " x0F = " + x0F + " x0a = " + x0a + " x1F = " + x1F + " x1a = "
					+ x1a);

			System.out.println("y = " + offs / width + " longEdge.ady = " + longEdge.ady + " topEdge.ady = "
					+ topEdge.ady + " bottomEdge.ady = " + bottomEdge.ady + " xAdder = " + xAdder);

			System.out.println();
		}
	}

	public static final float roundConst = 0.5f;

	// Fills the face with colors looked up in the 256x256 environment map,
	// interpolating the vertices' ex/ey coordinates.
	public final void phongFill() {
		int color;
		prepareFill();

		float ex0 = topVertex.ex;
		float ey0 = topVertex.ey;
		float exd = bottomVertex.ex - ex0;
		float eyd = bottomVertex.ey - ey0;

		// map coordinates on the long edge at the side vertex row
		float exSide = ex0 + exd * pConst;
		float eySide = ey0 + eyd * pConst;

		// step along a scanline
		float e2ax = (sideVertex.ex - exSide) * wConst;
		float e2ay = (sideVertex.ey - eySide) * wConst;

		// step per row along the long edge
		float ex0a = exd * lConst;
		float ey0a = eyd * lConst;

		float ex1F = ex0;
		float ey1F = ey0;

		int y0 = topVertex.py;
		int x0 = topVertex.px;

		int offs = 0;

		float x0F = 0, x0a = 0;
		float x1F = 0, x1a = 0;

		try {
			if (noClipping) {
				offs = y0 * width;

				if (xAdder < 0) {
					// right-to-left runs start one pixel further left
					offs--;
				}

				x0F = x0;
				x1F = x0F + xAdder;

				x0a = long_k;
				x1a = top_k;

				// Do top fill of long line.
				if (topEdge.ady != 0) {
					for (int i = 0; i < topEdge.ady; i++) {
						int px0 = (int) x0F;
						int px1 = (int) x1F;

						float ex = ex1F;
						float ey = ey1F;

						for (int j = offs + px0; j != offs + px1; j += xAdder) {
							// The environment map is 256x256. Masking each coordinate with 0xFF
							// wraps it around the map. Example: ex = 300, ey = 3.7 gives index 3 *
							// 256 + 44 = 812.
							color = environment[((((int) ey) & 0xFF) << 8) + (((int) ex) & 0xFF)];
							videoBuffer[j] = color;

							ex += e2ax;
							ey += e2ay;
						}

						ex1F += ex0a;
						ey1F += ey0a;
						offs += width;
						x0F += x0a;
						x1F += x1a;
					}
				} else {
					x1F = sideVertex.px + xAdder;
				}

				// Do bottom fill of long line.
				x1a = bottom_k;
				// The bottom part starts its map coordinates on the long edge at the side vertex
				// row, not from where the top part stopped.
				ex1F = exSide;
				ey1F = eySide;
				for (int i = 0; i < bottomEdge.ady; i++) {
					int px0 = (int) x0F;
					int px1 = (int) x1F;

					float ex = ex1F;
					float ey = ey1F;

					for (int j = offs + px0; j != offs + px1; j += xAdder) {
						color = environment[((((int) ey) & 0xFF) << 8) + (((int) ex) & 0xFF)];
						videoBuffer[j] = color;

						ex += e2ax;
						ey += e2ay;
					}

					ex1F += ex0a;
					ey1F += ey0a;
					offs += width;
					x0F += x0a;
					x1F += x1a;
				}
			} else {
				int topLong = topEdge.ady;
				int bottomLong = bottomEdge.ady;

				// clip against the bottom of the screen
				if (y0 + topLong >= height) {
					topLong = height - y0;
					bottomLong = 0;
				} else if (sideVertex.py + bottomLong >= height) {
					bottomLong = height - sideVertex.py;
				}

				offs = y0 * width;
				x0F = x0;
				x1F = x0F + xAdder;

				x0a = long_k;
				x1a = top_k;

				// If the side vertex is above the screen, the whole top part is off screen and is
				// skipped.
				if (sideVertex.py >= 0) {
					// clip the top part against the top of the screen
					if (y0 < 0) {
						// Advances every stepped value by -y0 rows, so drawing starts at row 0.
						// Example: y0 = -5 moves x0F by 5 * long_k and removes 5 rows from
						// topLong.
						x0F -= long_k * y0;
						x1F -= top_k * y0;
						topLong += y0;
						ex1F -= ex0a * y0;
						ey1F -= ey0a * y0;
						offs = 0;
					}
					if (xAdder < 0) {
						offs--;
					}

					// Do top fill of long line.
					for (int i = 0; i < topLong; i++) {
						int px0 = (int) x0F;
						int px1 = (int) x1F;
						float ex = ex1F;
						float ey = ey1F;

						// clip the run against the left and right borders
						if (xAdder < 0) {
							if (px1 < 0) {
								px1 = 0;
							}
							if (px0 < 0) {
								// Setting px1 to px0 leaves an empty run, so the inner loop writes
								// nothing for this row.
								px1 = px0; // this line is null.
							} else if (px1 > width) {
								px1 = px0; // this line is null.
							} else if (px0 > width) {
								// When a leftward run starts past the right border, the map
								// coordinates are advanced by the d1 pixels that were skipped.
								int d1 = px0 - width;
								ex += e2ax * d1;
								ey += e2ay * d1;
								px0 = width;
							}
						} else {
							if (px1 > width) {
								px1 = width;
							}
							if (px0 >= width) {
								px1 = px0; // this line is null.
							} else if (px1 < 0) {
								px1 = px0; // this line is null.
							} else if (px0 < 0) {
								// When the run starts left of the screen, px0 is negative, so
								// subtracting the step times px0 advances the map coordinates by
								// the -px0 hidden pixels.
								ex -= e2ax * px0;
								ey -= e2ay * px0;
								px0 = 0;
							}
						}
						for (int j = offs + px0; j != offs + px1; j += xAdder) {
							color = environment[((((int) ey) & 0xFF) << 8) + (((int) ex) & 0xFF)];
							videoBuffer[j] = color;
							ex += e2ax;
							ey += e2ay;
						}

						ex1F += ex0a;
						ey1F += ey0a;
						offs += width;
						x0F += x0a;
						x1F += x1a;
					}
				}

				// Do bottom fill of long line.
				x1F = sideVertex.px + xAdder;
				x1a = bottom_k;
				ex1F = exSide;
				ey1F = eySide;

				int y1 = sideVertex.py;
				offs = y1 * width;

				// clip the bottom part against the top of the screen
				if (y1 < 0) {
					// x0F is recomputed from topVertex as the long edge's x at row 0. The top
					// part's stepping cannot be reused here, because it may have been skipped or
					// cut short.
					x0F = topVertex.px - long_k * topVertex.py;
					x1F -= bottom_k * y1;
					bottomLong += y1;
					ex1F -= ex0a * y1;
					ey1F -= ey0a * y1;
					offs = 0;
				}

				if (xAdder < 0) {
					offs--;
				}

				for (int i = 0; i < bottomLong; i++) {
					int px0 = (int) x0F;
					int px1 = (int) x1F;

					float ex = ex1F;
					float ey = ey1F;

					// clip the run against the left and right borders
					if (xAdder < 0) {
						if (px1 < 0) {
							px1 = 0;
						}
						if (px0 < 0) {
							px1 = px0; // line is null
						} else if (px1 > width) {
							px1 = px0; // this line is null.
						} else if (px0 > width) {
							int d1 = px0 - width;
							ex += e2ax * d1;
							ey += e2ay * d1;
							px0 = width;
						}
					} else {
						if (px1 > width) {
							px1 = width;
						}
						if (px0 >= width) {
							px1 = px0;
						} else if (px1 < 0) {
							px1 = px0;
						} else if (px0 < 0) {
							ex -= e2ax * px0;
							ey -= e2ay * px0;
							px0 = 0;
						}
					}

					for (int j = offs + px0; j != offs + px1; j += xAdder) {
						color = environment[((((int) ey) & 0xFF) << 8) + (((int) ex) & 0xFF)];
						videoBuffer[j] = color;

						ex += e2ax;
						ey += e2ay;
					}

					ex1F += ex0a;
					ey1F += ey0a;
					offs += width;
					x0F += x0a;
					x1F += x1a;
				}
			}
		} catch (Exception ex) {

			System.out.println("offs = " + offs + " x0F = " + x0F + " x0a = " + x0a + " x1F = " + x1F + " x1a = "
					+ x1a);

			System.out.println("y = " + offs / width + " longEdge.ady = " + longEdge.ady + " topEdge.ady = "
					+ topEdge.ady + " bottomEdge.ady = " + bottomEdge.ady + " xAdder = " + xAdder);

			System.out.println();
		}
	}
}

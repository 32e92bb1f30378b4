/*
 * Draws a transparent overlay above other views. A background thread repaints it every 500 ms with
 * a car icon turned by a set angle, an optional destination icon with its label and distance, two
 * fixed labelled boxes and a list of caller-added marker boxes. The outer view owns the surface
 * holder and one current ARMapThread, and its setters forward to that thread's fields, which the
 * loop reads on its next frame. Markers live in seven parallel lists that only synchronized
 * methods change and that the loop reads under the same lock. Content is drawn only while an
 * ArControl2 is set and its getMode() returns 0; otherwise each frame just clears the surface.
 */
package com.torrerio.mapping.AR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torrerio.data.Point2D;

import java.util.ArrayList;

/**
 * AR地图显示view内容
 * 
 */
public class ARMapDrawView extends SurfaceView implements SurfaceHolder.Callback {
	private Context context = null;
	/**
	 * The thread that currently draws. startMapDrawThread replaces it, and every forwarding setter
	 * acts on whichever instance is held at the time of the call.
	 */
	private ARMapThread mapThread = null;
	protected SurfaceHolder sh;
	/**
	 * Last size reported by surfaceChanged.
	 */
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * One instance paints frames until running turns false. Its fields are written from the
	 * caller's thread and read by the loop without locking, except the marker lists, which use the
	 * instance's own monitor.
	 */
	class ARMapThread extends Thread {
		private SurfaceHolder surfaceHolder = null;
		private boolean running = false;
		private Context context = null;

		private boolean showDest = false;
		/**
		 * Pixel factor from computeScale, refreshed at the start of each drawn frame; drawing code
		 * casts it to int before multiplying.
		 */
		private double scale = 1;
		private Bitmap destBitmap = null; // 指向终点的效果Bitmap
		private Bitmap carBitmap = null; // 车头指向的效果Bitmap
		private float carAngle = 0; // 车头指向的角度
		private float deltaAngle = 0f; // 左右偏移
		private float pitch = 0f; // 上下偏移
		private String showText = null; // 标注显示的文字
		private String showDistance = null; // 标注显示的地点距离

		private ArControl2 arControl = null;
		private boolean mapDrawParam2 = true;
		private boolean mapDrawParam3 = true;
		private boolean mapDrawParam4 = true;
		private boolean mapDrawParam5 = true;
		private boolean mapDrawParam6 = true;
		private boolean mapDrawParam7 = true;
		private boolean mapDrawParam8 = true;

		/**
		 * Seven parallel lists: entry i of each describes the same marker, so all must stay the
		 * same length. addDrawItem and clearDrawItems keep that by changing every list together.
		 */
		ArrayList<Boolean> visibleFlags = new ArrayList<Boolean>();
		ArrayList<Float> anchorX = new ArrayList<Float>();
		ArrayList<Float> anchorY = new ArrayList<Float>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> distanceTexts = new ArrayList<String>();
		ArrayList<Float> screenX = new ArrayList<Float>();
		ArrayList<Float> screenY = new ArrayList<Float>();

		public void setArControl(ArControl2 control) {
			this.arControl = control;
		}

		public ArControl2 getArControl() {
			return this.arControl;
		}

		/**
		 * running starts true, so run() loops as soon as start() is called; the label and distance
		 * defaults show until the setters replace them.
		 */
		public ARMapThread(Context context, SurfaceHolder holder) {
			this.context = context;
			this.surfaceHolder = holder;
			this.running = true;
			this.showText = "目标物"; // 初始化赋值
			this.showDistance = "0.0米"; // 初始化赋值
		}

		@Override
		public void run() {
			Canvas canvas = null;
			while (running) {
				System.out.println("runningXXXXXXXXXXXX");
				try {
					// Only mode 0 paints content. With no control set, or any other mode, the else
					// branch clears the surface so nothing stale stays on screen.
					if (arControl != null && arControl.getMode() == 0) {
						System.out.println("runningYYYYYYYYYYYYYYYYY");
						// Without a surface the lock gives null: wait as after a frame, then try again.
						canvas = surfaceHolder.lockCanvas();
						if (canvas == null) {
							System.out.println("running null2222222222222222");
							sleep(500);
							continue;
						}
						// The surface is transparent, so each frame first wipes the previous one
						// with CLEAR rather than painting over it.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						this.scale = computeScale(); // 获取屏幕分辨率比例
						Rect rect = null;
						float txtX = 0.0f, txtY = 0.0f;
						int lineWidth = 0, lineHeight = 0;

						// One Paint is reused for every item, and each block sets only the color,
						// alpha, size or alignment it needs. Earlier settings carry into later
						// draws, e.g. the destination label is drawn in the color set on the next
						// line.
						Paint paint = new Paint();

						paint.setColor(Color.rgb(255, 20, 147));

						// 绘制车头指向图标
						if (carBitmap != null) {
							// Fixed anchor in density-scaled pixels: with density 3.0 the icon's
							// top-left lands at (696, 1785) before rotation.
							txtX = 232 * (int) scale;
							txtY = 595 * (int) scale;
							Matrix carMatrix = new Matrix();
							int halfWidth = carBitmap.getWidth() / 2;
							int halfHeight = carBitmap.getHeight() / 2;
							// Moving the centre to the origin, rotating, then moving back plus the
							// anchor turns the icon about its own centre, so carAngle 90 spins it
							// in place rather than swinging it around the canvas corner.
							carMatrix.postTranslate(-halfWidth, -halfHeight);
							carMatrix.postRotate(carAngle);
							carMatrix.postTranslate(halfWidth + txtX, halfHeight + txtY);
							canvas.drawBitmap(carBitmap, carMatrix, paint);
						}

						// 检查数组中是否有标记需要绘制
						if (hasVisibleItem()) {
							paint.setTextSize(24 * (int) scale);
							if (showDest) {
								// 绘制目标物
								if (destBitmap != null) {
									// Offsets are truncated to whole numbers before scaling:
									// deltaAngle 10.7 with scale 2 moves the icon 20 px, to x 500.
									txtX = 240 * (int) scale + (int) deltaAngle * (int) scale;
									txtY = 200 * (int) scale + (int) pitch * (int) scale;
									canvas.drawBitmap(destBitmap, txtX, txtY, paint);

									// 标注目标物的文字
									txtX = 249 * (int) scale + (int) deltaAngle * (int) scale;
									txtY = 210 * (int) scale + (int) pitch * (int) scale + destBitmap.getHeight() / 2;
									canvas.drawText(showText, txtX, txtY, paint);
								}

								// 绘制目标物与用户位置之间的距离
								paint.setTextSize(22 * (int) scale);
								paint.setColor(Color.YELLOW);
								txtX = 245 * (int) scale + (int) deltaAngle * (int) scale;
								txtY = 300 * (int) scale + (int) pitch * (int) scale;
								canvas.drawText("距离: " + showDistance, txtX, txtY, paint);
							}

							rect = new Rect();
							// 绘制200,200
							lineWidth = 120 * (int) scale;
							lineHeight = 60 * (int) scale;
							txtX = 200 * (int) scale;
							txtY = 200 * (int) scale;

							paint.setColor(Color.CYAN);
							// The shift keeps the top byte, 0x80 = 128, so the box is drawn at
							// half opacity; the setColor just before it had set alpha to 255.
							paint.setAlpha(0x80C0275F >>> 24);
							canvas.drawRect(txtX, txtY, txtX + lineWidth, txtY + lineHeight, paint);
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Paint.Align.LEFT);
							paint.getTextBounds("超图大厦", 0, "超图大厦".length(), rect);
							// Text is centred by taking half the box width less half the measured
							// text width, and half the box height plus half the text height as the
							// baseline. A box 120 wide with text 48 wide puts the text at x + 36.
							canvas.drawText("超图大厦", txtX + lineWidth / 2.0f - rect.width() / 2, txtY + lineHeight / 2.0f + rect.height() / 2, paint);

							// Integer division comes first: 60 becomes 60 / 3 * 2 = 40, so the
							// distance box is two-thirds the height of the title box and starts 60
							// scaled pixels below its top.
							lineHeight = lineHeight / 3 * 2;
							paint.setAlpha(0x8040484F >>> 24);
							canvas.drawRect(txtX, txtY + 60 * (int) scale, txtX + lineWidth, txtY + 60 * (int) scale + lineHeight,
									paint);
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Paint.Align.LEFT);
							paint.getTextBounds("26m", 0, "26m".length(), rect);
							canvas.drawText("26m", txtX + lineWidth / 2.0f - rect.width() / 2, txtY + 60 * (int) scale + lineHeight / 2.0f + rect.height() / 2, paint);

							// 绘制400,120
							rect = new Rect();
							lineWidth = 120 * (int) scale;
							lineHeight = 60 * (int) scale;
							txtX = 400 * (int) scale;
							txtY = 120 * (int) scale;

							paint.setColor(Color.CYAN);
							paint.setAlpha(0x80C0275F >>> 24);
							canvas.drawRect(txtX, txtY, txtX + lineWidth, txtY + lineHeight, paint);
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Paint.Align.LEFT);
							paint.getTextBounds("58同城", 0, "58同城".length(), rect);
							canvas.drawText("58同城", txtX + lineWidth / 2.0f - rect.width() / 2, txtY + lineHeight / 2.0f + rect.height() / 2, paint);

							lineHeight = lineHeight / 3 * 2;
							paint.setAlpha(0x8040484F >>> 24);
							canvas.drawRect(txtX, txtY + 60 * (int) scale, txtX + lineWidth, txtY + 60 * (int) scale + lineHeight,
									paint);
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Paint.Align.LEFT);
							paint.getTextBounds("172m", 0, "172m".length(), rect);
							canvas.drawText("172m", txtX + lineWidth / 2.0f - rect.width() / 2, txtY + 60 * (int) scale + lineHeight / 2.0f + rect.height() / 2, paint);

							// 绘制添加的标注项
							// The lists are read under the lock that addDrawItem and clearDrawItems take.
							synchronized (this) {
								// Each marker is placed at its stored screen x and y. The anchor
								// values are read but take no part in placement, and entries
								// marked invisible are skipped.
								for (int i = 0; i < visibleFlags.size(); i++) {
									boolean visible = visibleFlags.get(i);
									float anchorX = this.anchorX.get(i);
									float anchorY = this.anchorY.get(i);
									String title = titles.get(i);
									String distance = distanceTexts.get(i);
									float x = screenX.get(i);
									float y = screenY.get(i);
									if (visible) {
										rect = new Rect();
										lineWidth = 120 * (int) scale;
										lineHeight = 60 * (int) scale;

										paint.setColor(Color.CYAN);
										paint.setAlpha(0x80C0275F >>> 24);
										canvas.drawRect(x, y, x + lineWidth, y + lineHeight, paint);
										paint.setColor(Color.WHITE);
										paint.setTextAlign(Paint.Align.LEFT);
										paint.getTextBounds(title, 0, title.length(), rect);
										canvas.drawText(title, x + lineWidth / 2.0f - rect.width() / 2, y + lineHeight / 2.0f + rect.height() / 2, paint);

										lineHeight = lineHeight / 3 * 2;
										paint.setAlpha(0x8040484F >>> 24);
										canvas.drawRect(x, y + 60 * (int) scale, x + lineWidth, y + 60 * (int) scale + lineHeight, paint);
										paint.setColor(Color.WHITE);
										paint.setTextAlign(Paint.Align.LEFT);
										// The unit suffix is added here, so callers pass the bare
										// number, e.g. "35" shows as "35m".
										distance = distance + "m";
										paint.getTextBounds(distance, 0, distance.length(), rect);
										canvas.drawText(distance, x + lineWidth / 2.0f - rect.width() / 2, y + 60 * (int) scale + lineHeight / 2.0f + rect.height() / 2, paint);
									}
								}
							}
						}

						// Posting releases the lock and shows the frame; canvas is set to null so
						// the catch block does not post it a second time.
						surfaceHolder.unlockCanvasAndPost(canvas);
						canvas = null;
					} else {
						canvas = surfaceHolder.lockCanvas();
						if (canvas != null) {
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							surfaceHolder.unlockCanvasAndPost(canvas);
							canvas = null;
						}
					}

					// This sets the pace at about two frames per second. An interrupt here is
					// caught by the Exception handler, and the loop goes on while running is true.
					sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
					// A frame that failed while drawing is still locked: post it, so that the next lock
					// succeeds.
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
						canvas = null;
					}
				}
			}
		}

		/**
		 * Clearing the flag ends the loop only after the current frame and its sleep, so the
		 * thread may run for up to about 500 ms more.
		 */
		public void setRunning(boolean flag) {
			this.running = flag;
		}

		public void setShowDest(boolean showDest) {
			this.showDest = showDest;
		}

		public boolean isShowDest() {
			return this.showDest;
		}

		public void setDeltaAngle(float angle) {
			this.deltaAngle = angle;
		}

		public float getDeltaAngle() {
			return this.deltaAngle;
		}

		public void setPitch(float pitch) {
			this.pitch = pitch;
		}

		public float getPitch() {
			return this.pitch;
		}

		public void setShowText(String text) {
			this.showText = text;
		}

		public String getShowText() {
			return this.showText;
		}

		public void setShowDistance(String distance) {
			this.showDistance = distance;
		}

		public String getShowDistance() {
			return this.showDistance;
		}

		public void setDestBitmap(Bitmap icon) {
			this.destBitmap = icon;
		}

		public void setCarBitmap(Bitmap icon) {
			this.carBitmap = icon;
		}

		public Bitmap getCarBitmap() {
			return this.carBitmap;
		}

		public void setCarAngle(float angle) {
			this.carAngle = angle;
		}

		public float getCarAngle() {
			return this.carAngle;
		}

		/**
		 * Appends one marker to all seven lists under the monitor, so the drawing loop never sees
		 * them at different lengths.
		 */
		public synchronized void addDrawItem(boolean visible, float anchorX, float anchorY, String text, String distance, float x, float y) {
			visibleFlags.add(visible);
			this.anchorX.add(anchorX);
			this.anchorY.add(anchorY);
			titles.add(text);
			distanceTexts.add(distance);
			screenX.add(x);
			screenY.add(y);
		}

		public synchronized void clearDrawItems() {
			visibleFlags.clear();
			anchorX.clear();
			anchorY.clear();
			titles.clear();
			distanceTexts.clear();
			screenX.clear();
			screenY.clear();
		}

		/**
		 * True if at least one entry is visible; an empty list yields false.
		 */
		public synchronized boolean hasVisibleItem() {
			boolean flag = false;
			for (int i = 0; i < visibleFlags.size(); i++) {
				if (visibleFlags.get(i)) {
					flag = true;
				}
			}
			return flag;
		}

		public void setMapDrawParam2(boolean mapDrawParam2) {
			this.mapDrawParam2 = mapDrawParam2;
		}

		public void setMapDrawParam3(boolean mapDrawParam3) {
			this.mapDrawParam3 = mapDrawParam3;
		}

		public void setMapDrawParam4(boolean mapDrawParam4) {
			this.mapDrawParam4 = mapDrawParam4;
		}

		public void setMapDrawParam5(boolean mapDrawParam5) {
			this.mapDrawParam5 = mapDrawParam5;
		}

		public void setMapDrawParam6(boolean mapDrawParam6) {
			this.mapDrawParam6 = mapDrawParam6;
		}

		public void setMapDrawParam7(boolean mapDrawParam7) {
			this.mapDrawParam7 = mapDrawParam7;
		}

		public void setMapDrawParam8(boolean mapDrawParam8) {
			this.mapDrawParam8 = mapDrawParam8;
		}

		public class ListItem {
			private Point2D point = new Point2D();
		}

		/**
		 * 获取屏幕分辨率比例
		 * 
		 * @return
		 */
		public double computeScale() {
			// Without a context the factor falls back to 1. Otherwise the display density, at least
			// 1, is stored in scale as well as returned.
			if (context == null) {
				return 1.0;
			}
			// e.g. density 0.75 gives 1, and density 2.0 gives 2.
			scale = Math.max(1, context.getResources().getDisplayMetrics().density);
			return scale;
		}
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 */
	public ARMapDrawView(Context context) {
		super(context);
		this.context = context;

		// Registers this view for surface callbacks and makes the surface transparent and on top,
		// so the overlay shows over the views beneath it.
		sh = this.getHolder();
		sh.addCallback(this);
		sh.setFormat(PixelFormat.TRANSPARENT); // 设置透明，否则无法显示
		this.setZOrderOnTop(true);

		// The thread starts before any surface exists; its loop waits out the null locks until the
		// surface is created.
		mapThread = new ARMapThread(context, this.sh);

		mapThread.setRunning(true);
		mapThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is gone: the draw thread ends after its current frame.
		mapThread.setRunning(false);
	}

	/**
	 * A new thread gets fresh fields. The control, bitmaps, texts, angles and markers set on the
	 * old one are not carried over, so callers must set them again; until a control is set, the
	 * new thread only clears the surface.
	 */
	public void startMapDrawThread() {// 重新创建并启动绘制线程
		mapThread.setRunning(false);
		mapThread = new ARMapThread(context, this.sh);
		mapThread.setRunning(true);
		mapThread.start();
	}

	/**
	 * Forwards to the current thread only; a later startMapDrawThread drops this value.
	 */
	public void setARControl(ArControl2 control) {
		mapThread.setArControl(control);
	}

	public ArControl2 getARControl() {
		return mapThread.getArControl();
	}

	/**
	 * 设置是否显示指向距离终点
	 * 
	 * @param showDest
	 */
	public void setShowARDest(boolean showDest) {
		mapThread.setShowDest(showDest);
	}

	/**
	 * 获取是否显示指向距离终点
	 * 
	 * @return
	 */
	public boolean getShowARDest() {
		return mapThread.isShowDest();
	}

	/**
	 * 设置左右偏移的角度
	 * 
	 * @param angle
	 */
	public void setDeltaAngle(float angle) {
		mapThread.setDeltaAngle(angle);
	}

	/**
	 * 获取左右偏移的角度
	 * 
	 * @return
	 */
	public float getDeltaAngle() {
		return mapThread.getDeltaAngle();
	}

	/**
	 * 设置上下偏移的角度
	 * 
	 * @param pitch
	 */
	public void setPitch(float pitch) {
		mapThread.setPitch(pitch);
	}

	/**
	 * 获取上下偏移的角度
	 * 
	 * @return
	 */
	public float getPitch() {
		return mapThread.getPitch();
	}

	/**
	 * 设置点标注的文字
	 * 
	 * @param text
	 */
	public void setShowText(String text) {
		mapThread.setShowText(text);
	}

	/**
	 * 获取点标注的文字
	 * 
	 * @return
	 */
	public String getShowText() {
		return mapThread.getShowText();
	}

	/**
	 * 设置点标注的地点距离
	 * 
	 * @param distance
	 */
	public void setShowDistance(String distance) {
		mapThread.setShowDistance(distance);
	}

	/**
	 * 获取点标注的地点距离
	 * 
	 * @return
	 */
	public String getShowDistance() {
		return mapThread.getShowDistance();
	}

	/**
	 * 设置指向终点的图标
	 * 
	 * @param bitmap
	 */
	public void setARBitmap(Bitmap bitmap) {
		mapThread.setDestBitmap(bitmap);
	}

	/**
	 * 设置车头指向的bitmap图标
	 * 
	 * @param bitmap
	 */
	public void setARBitmap_Car(Bitmap bitmap) {
		mapThread.setCarBitmap(bitmap);
	}

	/**
	 * 获取车头指向的bitmap图标
	 * 
	 * @return
	 */
	public Bitmap getARBitmap_Car() {
		return mapThread.getCarBitmap();
	}

	/**
	 * 设置车头指向的角度
	 * 
	 * @param angle
	 */
	public void setCarAngle(float angle) {
		mapThread.setCarAngle(angle);
	}

	/**
	 * 获取车头指向的角度
	 * 
	 * @return
	 */
	public float getCarAngle() {
		return mapThread.getCarAngle();
	}

	public void setMapDrawParams2(boolean mapDrawParams2) {
		mapThread.setMapDrawParam2(mapDrawParams2);
	}

	public void setMapDrawParams3(boolean mapDrawParams3) {
		mapThread.setMapDrawParam3(mapDrawParams3);
	}

	public void setMapDrawParams4(boolean mapDrawParams4) {
		mapThread.setMapDrawParam4(mapDrawParams4);
	}

	public void setMapDrawParams5(boolean mapDrawParams5) {
		mapThread.setMapDrawParam5(mapDrawParams5);
	}

	public void setMapDrawParams6(boolean mapDrawParams6) {
		mapThread.setMapDrawParam6(mapDrawParams6);
	}

	public void setMapDrawParams7(boolean mapDrawParams7) {
		mapThread.setMapDrawParam7(mapDrawParams7);
	}

	public void setMapDrawParams8(boolean mapDrawParams8) {
		mapThread.setMapDrawParam8(mapDrawParams8);
	}

	/**
	 * 添加一个标注绘制项
	 * 
	 * @param visible
	 * @param anchorX
	 * @param anchorY
	 * @param text
	 * @param distance
	 * @param x
	 * @param y
	 */
	public void addMapDrawParams(boolean visible, float anchorX, float anchorY, String text, String distance, float x, float y) {
		// Markers pile up across calls until clearMapDrawParams empties all lists at once.
		mapThread.addDrawItem(visible, anchorX, anchorY, text, distance, x, y);
	}

	public void clearMapDrawParams() {
		mapThread.clearDrawItems();
	}

	public void drawLine() {
	}

}

package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A scrollable surface of square tiles over a virtual area of virtualWidth x virtualHeight
 * pixels. Each frame is drawn in onDraw: the visible tiles (asked of getTile and cached by column
 * and row) at their place minus the scroll offset, then drawOverlay. While modifyFrame is set the
 * frame goes to an offscreen bitmap that modifyCurrentFrame draws to the screen. Drags and flings
 * scroll, and taps and long presses reach the hooks with the offset added.
 */
public abstract class TileView extends SurfaceView implements GestureDetector.OnGestureListener {

	/** The frame tiles are fitted to: the view's own bounds. */
	protected class Frame {
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, getWidth(), getHeight());
		}
	}

	protected final Frame holder = new Frame();
	/** Fraction of the heap still free, refreshed on every frame. */
	protected float freeMemory = 1;

	private int tileSize = 256;
	private int offsetX, offsetY;
	private int virtualWidth, virtualHeight;
	private final Map<Long, Drawable> tiles = new HashMap<Long, Drawable>();
	private final ArrayList<Drawable> spareTiles = new ArrayList<Drawable>();
	private boolean continuousDraw;
	private boolean modifyFrame;
	private Bitmap frame;
	private GestureDetector gestureDetector;
	private OverScroller scroller;

	public TileView(Context context) {
		super(context);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		gestureDetector = new GestureDetector(context, this);
		scroller = new OverScroller(context);
	}

	/** Draws the tile at column col and row row, into the bitmap of reuse when one is given. */
	abstract Drawable getTile(int col, int row, Drawable reuse);

	/** Drawn over the tiles on every frame, in view pixels. */
	protected void drawOverlay(Canvas canvas) {
	}

	/** Draws frame, the frame just rendered, to canvas while modifyFrame is set. */
	protected void modifyCurrentFrame(Bitmap frame, Canvas canvas) {
		canvas.drawBitmap(frame, 0, 0, null);
	}

	/** Called after a drag or fling has moved the offsets. */
	protected void updateTileIntersections() {
	}

	/** x and y are the tap in virtual pixels (view position plus offset). */
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		return true;
	}

	public void setTileSize(int size) {
		tileSize = size;
		clearCache();
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** Kept within 0 .. virtualWidth - width. */
	public void setOffsetX(int x) {
		offsetX = Math.max(0, Math.min(x, virtualWidth - getWidth()));
		invalidate();
	}

	public void setOffsetY(int y) {
		offsetY = Math.max(0, Math.min(y, virtualHeight - getHeight()));
		invalidate();
	}

	public int getVirtualWidth() {
		return virtualWidth;
	}

	public int getVirtualHeight() {
		return virtualHeight;
	}

	public void setVirtualWidth(int width) {
		virtualWidth = width;
	}

	public void setVirtualHeight(int height) {
		virtualHeight = height;
	}

	/** Drops every drawn tile (their bitmaps are drawn into again) and redraws. */
	public synchronized void clearCache() {
		spareTiles.addAll(tiles.values());
		tiles.clear();
		postInvalidate();
	}

	public void setContinuousDraw(boolean continuous) {
		continuousDraw = continuous;
		postInvalidate();
	}

	public void setModifyFrame(boolean modify) {
		modifyFrame = modify;
	}

	/** Stops a fling and continuous drawing. */
	public void cancelRender() {
		continuousDraw = false;
		scroller.forceFinished(true);
	}

	/** Frees the offscreen frame. */
	public void releaseFrame() {
		frame = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Runtime rt = Runtime.getRuntime();
		freeMemory = 1 - (rt.totalMemory() - rt.freeMemory()) / (float) rt.maxMemory();
		if (modifyFrame && getWidth() > 0 && getHeight() > 0) {
			if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
				frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			}
			frame.eraseColor(Color.WHITE);
			Canvas frameCanvas = new Canvas(frame);
			drawTiles(frameCanvas);
			drawOverlay(frameCanvas);
			modifyCurrentFrame(frame, canvas);
		} else {
			drawTiles(canvas);
			drawOverlay(canvas);
		}
		if (continuousDraw) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/** Draws the visible tiles, asking getTile for the missing ones; tiles out of view become spares. */
	private synchronized void drawTiles(Canvas canvas) {
		if (virtualWidth <= 0 || virtualHeight <= 0) {
			return;
		}
		int firstCol = offsetX / tileSize, lastCol = Math.min(offsetX + getWidth() - 1, virtualWidth - 1) / tileSize;
		int firstRow = offsetY / tileSize, lastRow = Math.min(offsetY + getHeight() - 1, virtualHeight - 1) / tileSize;
		for (Iterator<Map.Entry<Long, Drawable>> it = tiles.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, Drawable> entry = it.next();
			int col = (int) (entry.getKey() >> 32), row = (int) (long) entry.getKey();
			if (col < firstCol || col > lastCol || row < firstRow || row > lastRow) {
				spareTiles.add(entry.getValue());
				it.remove();
			}
		}
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				long key = ((long) col << 32) | (row & 0xffffffffL);
				Drawable tile = tiles.get(key);
				if (tile == null) {
					Drawable reuse = spareTiles.isEmpty() ? null : spareTiles.remove(spareTiles.size() - 1);
					tile = getTile(col, row, reuse);
					tiles.put(key, tile);
				}
				int left = col * tileSize - offsetX, top = row * tileSize - offsetY;
				tile.setBounds(left, top, left + tileSize, top + tileSize);
				tile.draw(canvas);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setOffsetX(scroller.getCurrX());
			setOffsetY(scroller.getCurrY());
			updateTileIntersections();
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOffsetX(offsetX);
		setOffsetY(offsetY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		scroller.forceFinished(true);
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return onSingleTapUp(e, (int) e.getX() + offsetX, (int) e.getY() + offsetY);
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		setOffsetX(offsetX + (int) distanceX);
		setOffsetY(offsetY + (int) distanceY);
		updateTileIntersections();
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		scroller.fling(offsetX, offsetY, (int) -velocityX, (int) -velocityY, 0, Math.max(0, virtualWidth - getWidth()), 0, Math.max(0, virtualHeight - getHeight()));
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
}

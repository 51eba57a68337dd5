/*
 * A GridView of counters that pinch-zooms between two fixed states, full size with 12 columns and
 * half size with 6, and scrolls sideways with snapping to whole columns. Drawing scales the canvas
 * by scaleFactor, and touch handling divides event coordinates by the same factor so hits land on
 * the child drawn under the finger. Presses and releases of extra fingers go straight to the
 * CounterAdapter. Counters are disabled while a scroll is under way and enabled again when the
 * finger lifts.
 */
package com.calbevel.labcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.GridView;

public class ScrollingGridView extends GridView {

	private static final float MIN_ZOOM = .5f;
	private static final float MAX_ZOOM = 1f;

	private static final float MIN_SCALE_THRESHOLD = 0.05f;

	/**
	 * After a pinch this holds MAX_ZOOM or MIN_ZOOM, because onScale snaps to one or the other.
	 * toggleTwoRows is true in the half-size state.
	 */
	private float scaleFactor = 1f;
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector scrollGestureDetector;
	private boolean toggleTwoRows = false;
	private boolean isScaling = false;

	/**
	 * True from the first onScroll of a drag until the next up or cancel. It marks that counters
	 * were disabled and must be enabled again.
	 */
	private boolean isScrolling = false;

	public ScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupGestureListener();
	}

	public ScrollingGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public static int clamp(int val, int min, int max) {
		return (val < min) ? min : (val > max) ? max : val;
	}

	public static float clamp(float val, float min, float max) {
		return (val < min) ? min : (val > max) ? max : val;
	}

	protected void dispatchDraw(Canvas canvas) {

		canvas.scale(this.scaleFactor, this.scaleFactor);

		View child = getChildAt(0);
		if (child != null) {
			int width = getWidth();
			int numChildren = getChildCount();

			int childWidth = child.getWidth();
			int contentWidth = (childWidth * numChildren);

			LabCounterActivity labCounter = (LabCounterActivity)this.getContext();

			int scrollX = getScrollX();
			// Scrolls once after a counter is added, when LabCounterActivity sets its flag and the
			// content runs past the right edge, so the last columns come into view. For example,
			// width 600, child width 100 and 10 children at scrollX 0 give index 0, 6 viewable and
			// newIndex 4, a scroll of 400. Clearing the flag stops this from repeating on every
			// redraw.
			if ((contentWidth - scrollX) > width
					&& labCounter._scrollAfterAdding
					&& !this.toggleTwoRows) {



				int index = scrollX / childWidth;
				int numViewable = width / childWidth;
				int newIndex = numChildren - numViewable - index;
				scrollBy(newIndex * childWidth, 0);
				labCounter._scrollAfterAdding = false;
			}
		}

		// The canvas is already scaled, so this translation is in scaled units: at 0.5, a scroll
		// of 200 shifts the content by 100 on screen.
		if (this.scaleFactor < 1f) {
			int scrollX = this.getScrollX();
			int scrollY = this.getScrollY();
			canvas.translate(scrollX, scrollY);
		}



		super.dispatchDraw(canvas);
	}

	public static void dumpEvent(String prefix, MotionEvent event) {
	}	

	private void setEnableCounters(boolean enabled) {

		int count = this.getChildCount();
		CounterAdapter a = (CounterAdapter)this.getAdapter();

		for (int i = 0; i < count; i++) {
			a.enableCounters(getChildAt(i), enabled);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		dumpEvent("ScrollingGridView", event);
		scaleGestureDetector.onTouchEvent(event);

		int action = event.getAction();

		int actualAction = event.getActionMasked();

		boolean isDownAction = 
				(actualAction == MotionEvent.ACTION_POINTER_DOWN);

		if (actualAction == MotionEvent.ACTION_POINTER_UP || isDownAction) {
			// The pointer index is packed into the action's high bits. For ACTION_UP those bits
			// are zero, so the same shift below yields 0.
			int pointerIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			float x = event.getX(pointerIndex) / scaleFactor;
			float y = event.getY(pointerIndex) / scaleFactor;

			int position = pointToPosition((int) (getScrollX() + x), (int) (getScrollY() + y));

			View view = getChildAt(position);

			CounterAdapter adapter = (CounterAdapter)this.getAdapter();
			adapter.update(view, x, y, isDownAction, pointerIndex);

			if (isDownAction) {
				// A new finger is down. Return buffer earlier. No other
				// processing necessary, since that is delayed until all
				// fingers are eventually released.
				return true;
			}				
		}

		if (action == MotionEvent.ACTION_UP) {
			float x = event.getX() / scaleFactor;
			float y = event.getY() / scaleFactor;

			int position = pointToPosition((int) (getScrollX() + x), (int) (getScrollY() + y));

			View view = getChildAt(position);
			if (view != null) {
				CounterAdapter adapter = (CounterAdapter)this.getAdapter();

				int pointerIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				adapter.update(view, x, y, false, pointerIndex);

				// Need to update visual on last pointer up.
				View button = view.findViewById(R.id.increment_counter_button);
				button.setPressed(false);
			}
		}

		if (this.isScaling && this.scaleFactor == MIN_ZOOM) {
			// Ignore the touch location while scaling in two-row mode.
			event.setLocation(0, 0);
		} else {
			// Rescaling the location lets the GridView's own hit testing find the child drawn
			// under the finger at half size.
			event.setLocation(event.getX() / scaleFactor, event.getY() / scaleFactor);
		}

		// In the half-size state the scroll detector gets no events, so drags there neither scroll
		// nor disable counters.
		if (!this.toggleTwoRows) {
			scrollGestureDetector.onTouchEvent(event);
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Layout view columns (children) so they align with the edge of the
	 * visible (not adjusted) grid view area.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();

		View child = getChildAt(0);
		if (child != null) {
			int width = getWidth();

			int childWidth = child.getWidth();
			// Widens the columns so whole columns fill the view: a width of 650 with children 100
			// wide gives 6 columns of 108.
			int numColumns = width / childWidth;
			int columnWidth = width / numColumns;

			setColumnWidth(columnWidth);
		}
	}

	public float getScaleFactor() {
		return this.scaleFactor;
	}
	
	/**
	 * Any value other than exactly MAX_ZOOM selects the half-size 6-column state, and unlike a
	 * pinch the given value is stored as it is.
	 */
	public void setScaleFactor(float scaleFactor) {
		
		this.scaleFactor = scaleFactor;
		
		if (scaleFactor == MAX_ZOOM)	{
			this.toggleTwoRows = false;
			ScrollingGridView.this.setNumColumns(12);
		} else {
			this.toggleTwoRows = true;
			ScrollingGridView.this.setNumColumns(6);
		}
	}

	private void setupGestureListener() {
		scaleGestureDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector detector) {
				float newScaleFactor =
						scaleFactor * detector.getScaleFactor();

				// Don't zoom in too far or out too far
				newScaleFactor = clamp(newScaleFactor, MIN_ZOOM,
						MAX_ZOOM);

				// Steps under MIN_SCALE_THRESHOLD are ignored, and the direction of any larger
				// change snaps the zoom to one end. From 1, a detector factor of 0.9 gives 0.9, a
				// change of 0.1, so it snaps to 0.5 with 6 columns; a factor of 0.97 changes
				// nothing.
				if (Math.abs(newScaleFactor - scaleFactor) >= MIN_SCALE_THRESHOLD) {

					float oldScaleFactor = scaleFactor;
					scaleFactor = newScaleFactor;
					isScaling = true;
					if (scaleFactor < oldScaleFactor) {
						// Force to be one or the other.
						scaleFactor = MIN_ZOOM;
						ScrollingGridView.this.setNumColumns(6);
						toggleTwoRows = true;
					} else if (scaleFactor > oldScaleFactor) {
						// Force to be one or the other.
						scaleFactor = MAX_ZOOM;
						ScrollingGridView.this.setNumColumns(12);
						toggleTwoRows = false;
					}
					invalidate();	
				}
				return true;
			}
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) { 
				isScaling = false;
			}
		});

		if (!isInEditMode()) {
			this.scrollGestureDetector = new ScrollingGestureDetector(getContext(), new ScrollingGestureListener());
		}
	}

	private class ScrollingGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			if (!ScrollingGridView.this.isScrolling) {
				ScrollingGridView.this.isScrolling = true;
				ScrollingGridView.this.setEnableCounters(false);
			}

			int contentWidth = 0;

			View child = getChildAt(0);
			if (child != null) {
				int width = child.getWidth();
				contentWidth = width * getChildCount();

				if (ScrollingGridView.this.toggleTwoRows) {
					contentWidth = contentWidth / 2;
				}
			}

			// Keeps the scroll between 0 and the unscaled content width minus the view width. The
			// upper bound is floored at 0, so content narrower than the view never scrolls.
			int newScrollX = clamp((int) (getScrollX() + distanceX), 0, Math.max(0, (int) (contentWidth / scaleFactor) - getWidth()));
			int newScrollY = getScrollY();

			scrollTo(newScrollX, newScrollY);

			return false;
		}
	}

	private class ScrollingGestureDetector extends GestureDetector {

		public ScrollingGestureDetector(Context context, OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean handled = false;
			int action = ev.getAction();

			// On up or cancel in either zoom state the drag ends here, and GestureDetector itself
			// never sees these events.
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && 
					(ScrollingGridView.this.scaleFactor == MAX_ZOOM || 
					ScrollingGridView.this.scaleFactor == MIN_ZOOM)) {

				if (ScrollingGridView.this.isScrolling) {
					ScrollingGridView.this.isScrolling = false;
					ScrollingGridView.this.setEnableCounters(true);
				}
				View child = getChildAt(0);
				if (child != null) {
					int width = child.getWidth();
					int currentScrollX = getScrollX();

					if (ScrollingGridView.this.scaleFactor < MAX_ZOOM) {
						if (ScrollingGridView.this.scaleFactor > MIN_ZOOM) {
							width = (int) (width / ScrollingGridView.this.scaleFactor);
						}
					}

					// Snaps to the nearest child boundary. With width 100, scrollX 230 gives mod
					// 30 and a scroll back to 200, while 270 gives mod 70 and a scroll on to 300.
					int mod = currentScrollX % width;
					int newDistance = 0;

					if (mod < width / 2) {
						newDistance = -mod;
					} else {
						newDistance = width - mod;
					}

					ScrollingGridView.this.scrollBy(newDistance, 0);

					CounterAdapter adapter = (CounterAdapter)ScrollingGridView.this.getAdapter();
					// The first child is enabled even when no scroll was under way and
					// setEnableCounters above was skipped.
					adapter.enableCounters(child, true);

				}
			} else {
				handled = super.onTouchEvent(ev);
			}

			return handled;
		}
	}
}

package eu.draveto.wespice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Plots result vectors against a common X axis, with one or more Y axes and up to two cursors.
 */
public class ResultsView extends View {

	/**
	 * Tick steps for linear axes.
	 * Pairs of the largest range/interval ratio and the multiplier to apply to the interval.
	 */
	final static double[] LINEAR_STEPS = { 12., 1., 30., 2.5, 60., 5., 120., 10. };

	/**
	 * Tick steps for log axes.
	 * The first value on each row is the largest number of decades the row serves,
	 * the rest are the tick multipliers for the first decade.
	 */
	final static double[][] LOG_STEPS = {
		{   2.,  1.,  2.,  3.,  4.,  5.,  6.,  7.,  8., 10., 20., 30., 40., 50., 60., 70., 80., 100. },
		{   3.,  1.,  2.,  4.,  6., 10., 20., 40., 60.,100.,200.,400.,600.,1000.},
		{   5.,  1.,  2., 10., 20.,100.,200.,1000.,2000.,10000.,20000.,100000.}
	};

	final static Pattern TRAILING_ZERO_PATTERN = Pattern.compile("\\.0+(e|$)");
	final static Pattern FRACTION_ZERO_PATTERN = Pattern.compile("(\\..*?)0+(e|$)");

	/** Room for the axis labels; set from the text size in the constructor. */
	static float LEFT_GUTTER = 100;
	static float BOTTOM_GUTTER = 20;

	/** The axes are displayed from the top down in list order. */
	ArrayList<Axis> axes = new ArrayList<>(10);

	/** Set when new data needs the scales and cursors set up on the next draw. */
	boolean needsRelayout = true;

	/** The cursors are ordered by position on the axis */
	ArrayList<Cursor> cursors = new ArrayList<>(2);

	ResultsData.Plot dataSet;

	/** Indices of the plotted vectors; the first one is the X axis. */
	ArrayList<Integer> keys;

	/** The X axis is logarithmic. */
	boolean logScale;

	/** Main text size. */
	float textSize = 20;

	/** Text size of the cursor labels. */
	float labelTextSize = 16;

	/** Width of a legend column on the right side. */
	float labelWidth = 80;

	/** Y position of the next legend row. */
	float textY = 0;

	/** Dimensions of this view. */
	float viewWidth = 200, viewHeight = 200;

	/** Pixel scaling on the X axis. */
	double xScale = 1;
	/** Lowest X scale, showing the whole range. */
	double minScale = 1;
	/** Highest X scale. */
	double maxScale = 1;
	/** Pixel position of the X axis origin. */
	float panX = 0;
	/** Minimum value on the X axis */
	double viewMin = 0;
	/** X origin value, in log10 on a log axis. */
	double viewOrigin = 0;
	/** Maximum value on the X axis */
	double viewMax = 1;
	/** Maximum X value, in log10 on a log axis. */
	double rangeMax = 1;

	/** Reused path for drawing a trace. */
	Path plotPath = new Path();

	/** Line width and gap between lines and text */
	float lineWidth = 2, tickGap = 4;

	/** Traces, grid lines and labels, axis separators and unit labels. */
	Paint linePaint = new Paint(), gridPaint = new Paint(), separatorPaint = new Paint(), unitPaint = new Paint();

	/** Outline for overlay text. */
	Paint shadowPaint = new Paint();

	/** Cursor lines and selection marks. */
	Paint cursorPaint = new Paint();

	/** Cursor and legend text */
	Paint labelPaint = new Paint();

	/** Handles pinch zooming */
	ScaleGestureDetector scaleDetector;

	/** This is true if more than one finger touched. */
	boolean multiTouch;

	/** True if we moved more than a finger-size margin since the last down().
	 * This disables tap handling and defines a drag event. */
	boolean dragging;

	/** The centroid of all pointers. Used to catch scroll events. */
	float touchX, touchY;

	/** Touch X position at the last cursor drag step. */
	float dragAnchor;

	/** Number of points added to the paths, for debug output. */
	int pointCount;

	/** Value of the previously drawn cursor. */
	double lastCursorValue;

	/** Deselects the cursors after a timeout. */
	Runnable deselectTask = new Runnable() {
		@Override
		public void run() {
			selectCursor(-1);
			invalidate();
		}
	};

	public ResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		// apply the preferences theme.
		lineWidth = Prefs.lineWidth;
		textSize = Prefs.labelSize;
		tickGap = 0.2f * textSize;
		labelTextSize = 0.8f * textSize;

		if (!Prefs.largeScreen) {
			textSize *= 0.7f;
			labelTextSize *= 0.7f;
		}

		labelWidth = labelTextSize * 8;

		// Init reusable drawing paints
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);

		gridPaint.setAntiAlias(true);
		gridPaint.setTextSize(textSize);

		separatorPaint.setAntiAlias(true);
		separatorPaint.setColor(Color.CYAN);

		unitPaint.setAntiAlias(true);
		unitPaint.setTextSize(textSize);
		unitPaint.setTextAlign(Paint.Align.RIGHT);
		unitPaint.setColor(Color.YELLOW);

		shadowPaint.setAntiAlias(true);
		shadowPaint.setTextSize(labelTextSize);
		shadowPaint.setColor(0xC0000000);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(Prefs.textShadowWidth);

		cursorPaint.setAntiAlias(true);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(lineWidth);

		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(labelTextSize);

		// size the gutters to the text
		LEFT_GUTTER = textSize * 5;
		BOTTOM_GUTTER = textSize;
	}

	/** Formats a value with six significant digits and strips trailing zeros. */
	static String formatValue(double val) {
		// The first pattern drops an all-zero fraction ("1.00000" to "1", "1.00000e+06" to
		// "1e+06"); the second then trims trailing zeros after other fraction digits ("1.50000" to
		// "1.5"). Locale.US keeps the decimal point a dot so the patterns match.
		return FRACTION_ZERO_PATTERN.matcher(
				TRAILING_ZERO_PATTERN.matcher(String.format(Locale.US, "%.6g", val)).replaceFirst("$1")).replaceFirst("$1$2");
	}

	/** Finds "nice" tick values between the two bounds. */
	ArrayList<Double> computeTicks(double startValue, double endValue, boolean logAxis) {
		ArrayList<Double> ticks = new ArrayList<>(10);

		if (logAxis) {
			double v, startDecade, endDecade;
			// Both bounds must be positive; a zero or negative bound gives a NaN or infinite
			// decade.
			startDecade = Math.floor(Math.log10(startValue));
			endDecade = Math.floor(Math.log10(endValue));
			// From here endDecade holds the number of decades spanned, which selects the LOG_STEPS
			// row.
			endDecade -= startDecade;
			v = Math.pow(10, startDecade);
			for (int i = 0; i < LOG_STEPS.length; i++)
				if (endDecade <= LOG_STEPS[i][0]) {
					for (int j = 1; j < LOG_STEPS[i].length; j++)
						ticks.add(LOG_STEPS[i][j] * v);
					return ticks;
				}
			// Spans wider than every row get one tick per decade.
			for (; v <= endValue; v *= 10)
				ticks.add(v);
		} else {
			double range = endValue - startValue;
			// One decade below the range's own decade, so range/interval lands between 10 and 100
			// before a step is picked. Example: range 350 gives interval 10 and 35 steps, which
			// picks the 5x row for an interval of 50.
			double interval = Math.pow(10., (int) (Math.floor(Math.log10(range)) - 1.));
			// Ranges beyond 120 intervals match no row and keep the unscaled interval.
			double steps = range / interval;
			int i;
			// pick a nice interval for the range
			for (i = 0; i < LINEAR_STEPS.length; i += 2)
				if (steps <= LINEAR_STEPS[i]) {
					interval *= LINEAR_STEPS[i + 1];
					break;
				}
			// Starts on an even multiple of the interval at or below the start, so the labelled
			// ticks (every other one) fall on round values. Example: start 3.7, interval 1 gives a
			// first tick of 2.
			for (double x = 2 * interval * (Math.floor(startValue / 2 / interval)); x <= endValue; x += interval) {
				// Repeated addition of a fractional interval leaves rounding residue near zero,
				// which would format as a tiny exponent instead of 0.
				if (Math.abs(x) < 1e-8 * interval)
					x = 0;
				ticks.add(x);
			}
		}

		return ticks;
	}

	/** Draws text with a dark outline so it stays readable over the plot. */
	void drawOutlinedText(Canvas canvas, String text, float x, float y, boolean alignRight) {
		if (alignRight) {
			// The text ends at x.
			shadowPaint.setTextAlign(Paint.Align.RIGHT);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			shadowPaint.setTextAlign(Paint.Align.LEFT);
			labelPaint.setTextAlign(Paint.Align.LEFT);
		}
		canvas.drawText(text, x, y, shadowPaint);
		canvas.drawText(text, x, y, labelPaint);
	}

	/** Draws a two-column legend row at the right side.
	 *  textY is advanced to the next row.
	 */
	void drawLegendRow(Canvas canvas, String label1, String label2) {
		drawOutlinedText(canvas, label1, viewWidth - labelWidth * 2, textY, false);
		drawOutlinedText(canvas, label2, viewWidth - labelWidth, textY, false);
		textY += labelTextSize;
	}

	/** Draws the grids, traces, cursors and axis separators. */
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (dataSet == null || keys == null || keys.size() < 2 || dataSet.nPoints < 2)
			return;

		if (needsRelayout) {
			updateScale();

			// restore the saved cursors
			if (!dataSet.cursor0.isNaN())
				cursors.add(new Cursor(dataSet.cursor0));
			if (!dataSet.cursor1.isNaN())
				cursors.add(new Cursor(dataSet.cursor1));

			pointCount = 0;
		}

		for (Axis a : axes)
			a.computeRange();

		drawXAxis(canvas);
		for (Axis a : axes)
			a.drawSeries(canvas);

		// save the cursor positions in the data set
		if (cursors.size() > 0)
			dataSet.cursor0 = cursors.get(0).value;
		else
			dataSet.cursor0 = Double.NaN;
		if (cursors.size() > 1)
			dataSet.cursor1 = cursors.get(1).value;
		else
			dataSet.cursor1 = Double.NaN;

		// Cursors are drawn after the traces but before the separators; lastCursorValue carries
		// between them in index order.
		for (int i = 0; i < cursors.size(); i++)
			cursors.get(i).draw(canvas, i);

		drawSeparators(canvas);

		if (needsRelayout)
			LogPanel.debug("Graph", "Points drawn: " + pointCount);

		needsRelayout = false;
	}

	/* ======================= XY scale value functions ========================== */

	/** Compute the range of values and adjusts scaling factor to fit the gutter sizes. */
	void updateScale() {
		if (dataSet == null || keys == null || keys.size() < 2 || dataSet.nPoints < 2)
			return;
		
		ResultsData.Waveform xSource = dataSet.getVector(keys.get(0));
		viewMin = xSource.min;
		viewMax = xSource.max;
		if (viewMin == viewMax) {
			if (viewMin == 0) {
				viewMin = -1;
				viewMax = 1;
			} else {
				viewMin -= Math.abs(viewMin) * 0.1;
				viewMax += Math.abs(viewMax) * 0.1;
			}
		}
		// The X vector's logScale flag marks a log axis; viewOrigin and rangeMax are then decades,
		// which needs a positive viewMin.
		viewOrigin = xSource.logScale ? Math.log10(viewMin) : viewMin;
		rangeMax = xSource.logScale ? Math.log10(viewMax) : viewMax;

		// on a log axis the step is the average step per point
		double minStep = xSource.logScale ? ((rangeMax - viewOrigin) / xSource.data.length) : xSource.minStep;

		// leave the gutters free
		minScale = (viewWidth - LEFT_GUTTER * 2) / (rangeMax - viewOrigin);
		maxScale = (viewWidth - LEFT_GUTTER * 2) / 40 / minStep;
		if (maxScale < minScale * 5)
			maxScale = minScale * 5;

		// start fully zoomed out
		xScale = minScale;
		// the origin sits at the left gutter
		panX = LEFT_GUTTER;

		for (Axis a : axes)
			a.resetRange();

		invalidate();
	}

	/** Converts an X pixel position to an axis value. */
	double pixelToValue(float pixel) {
		double value = (pixel - panX) / xScale + viewOrigin;
		return logScale ? Math.pow(10, value) : value;
	}

	/** Converts an X axis value to a pixel position. */
	float valueToPixel(double value) {
		return (float) (((logScale ? Math.log10(value) : value) - viewOrigin) * xScale + panX);
	}

	/* ======================= User driven event handling ========================== */

	/** Computes the centroid of all pointers except the one at target. */
	void computeTouchCentroid(MotionEvent e, int target) {
		touchX = touchY = 0;
		int count = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i == target)
				continue;
			touchX += e.getX(i);
			touchY += e.getY(i);
			count++;
		}
		if (count == 0)
			return;
		touchX /= count;
		touchY /= count;
	}

	/** Recognise commands from a keyboard
	 * 
	 * A, D        pan left, right
	 * S, W        shift the Y axes
	 * F           fit to the view
	 * T, Y        zoom the single Y axis in, out
	 * +, =, Z     zoom in
	 * -, X        zoom out
	 */
	boolean handleKey(int keyCode) {
		requestFocus();

		switch (keyCode) {
			case KeyEvent.KEYCODE_A:
				panX -= viewWidth * 0.1f;
				break;
			case KeyEvent.KEYCODE_D:
				panX += viewWidth * 0.1f;
				break;
			case KeyEvent.KEYCODE_F:
				updateScale();
				return true;
			case KeyEvent.KEYCODE_S:
				for (Axis a : axes)
					a.shift(a.height * 0.1f);
				break;
			case KeyEvent.KEYCODE_W:
				for (Axis a : axes)
					a.shift(-a.height * 0.1f);
				break;
			case KeyEvent.KEYCODE_Y:
				if (Prefs.plotZoomY && axes.size() == 1)
					axes.get(0).zoomBy(1f / 1.2f);
				break;
			case KeyEvent.KEYCODE_T:
				if (Prefs.plotZoomY && axes.size() == 1)
					axes.get(0).zoomBy(1.2f);
				break;

			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_EQUALS:
			case KeyEvent.KEYCODE_Z:
				xScale *= 1.2f;
				if (xScale > maxScale)
					xScale = maxScale;
				break;
			case KeyEvent.KEYCODE_MINUS:
			case KeyEvent.KEYCODE_X:
				xScale /= 1.2f;
				if (xScale < minScale)
					xScale = minScale;
				break;

			default:
				return false;
		}

		invalidate();
		return true;
	}

	/** Ensures only one cursor is active. */
	void selectCursor(int index) {
		for (int i = 0; i < cursors.size(); i++)
			cursors.get(i).selected = i == index;

		removeCallbacks(deselectTask);
		// Any earlier pending deselect is dropped first, so the timeout restarts on each
		// selection.
		if (index >= 0 && Prefs.cursorTimeout > 0)
			postDelayed(deselectTask, Prefs.cursorTimeout);
	}

	/** Event processing occurs in down/scroll/up groups. */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if (dataSet == null || keys == null || keys.size() < 2 || dataSet.nPoints < 2)
			return false;

		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				computeTouchCentroid(event, -1);
				dragging = false;
				multiTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				computeTouchCentroid(event, -1);
				multiTouch = true;
				break;
			case MotionEvent.ACTION_UP:
				if (!multiTouch) {
					if (dragging)
						onDragEnd();
					else
						handleTap(event.getX(), event.getY());
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The lifted pointer is still in this event, so it is left out of the centroid.
				computeTouchCentroid(event, event.getActionIndex());
				break;

			case MotionEvent.ACTION_MOVE:
				float oldTouchX = touchX;
				float oldTouchY = touchY;
				computeTouchCentroid(event, -1);
				float deltaX = touchX - oldTouchX;
				float deltaY = touchY - oldTouchY;

				// see if we should start a drag action.
				if (!dragging && (Math.abs(deltaX) > Prefs.dragThreshold || Math.abs(deltaY) > Prefs.dragThreshold)) {
					dragging = true;
					startDrag();
				}

				if (dragging) {
					// Two fingers always pan; one finger moves a selected cursor before falling
					// back to panning.
					if (multiTouch || !dragCursor()) {
						panView(deltaX, deltaY);
					}
				} else {
					// stay at the start point until a drag begins
					touchX = oldTouchX;
					touchY = oldTouchY;
				}
		}

		return true;
	}

	void onDragEnd() {
		// No action.
	}

	/** Pans the X axis and all Y axes. */
	void panView(float deltaX, float deltaY) {
		// Division by a zero deltaX gives infinity or NaN; infinity counts as vertical and NaN
		// passes both tests unchanged.
		float ratio = Math.abs(deltaY / deltaX);
		// mostly vertical or mostly horizontal moves only pan in that direction
		if (ratio > 1.6f)
			deltaX = 0;
		if (ratio < 0.6f)
			deltaY = 0;

		// keep the data ends inside the gutters
		panX += deltaX;
		// Stops the data sliding past the far gutter: the minimum may not go right of the width
		// minus two gutters, nor the maximum left of two gutters.
		if (valueToPixel(viewMin) > viewWidth - LEFT_GUTTER * 2)
			panX -= valueToPixel(viewMin) - viewWidth + LEFT_GUTTER * 2;
		if (valueToPixel(viewMax) < LEFT_GUTTER * 2)
			panX -= valueToPixel(viewMax) - LEFT_GUTTER * 2;

		for (Axis a : axes)
			a.shift(deltaY);

		invalidate();
	}

	/* ======================== Selection management ======================== */

	void startDrag() {
		dragAnchor = touchX;
	}

	/** Selects, adds, moves or removes a cursor at the tapped position. */
	void handleTap(float targetX, float targetY) {
		int foundIndex = -1;
		float foundScore = Float.MAX_VALUE;

		// Find the nearest cursor
		for (int i = 0; i < cursors.size(); i++) {
			float score = Math.abs(targetX - valueToPixel(cursors.get(i).value));
			if (score < foundScore) {
				foundIndex = i;
				foundScore = score;
			}
		}

		if (foundIndex < 0) {
			cursors.add(new Cursor(pixelToValue(targetX)));
			selectCursor(cursors.size() - 1);
		} else if (foundScore <= Prefs.handleSize) {
			if (cursors.get(foundIndex).selected) {
				// tapping the handle of a selected cursor removes it
				if (targetY <= Prefs.handleSize * 2)
					cursors.remove(foundIndex);
				selectCursor(-1);
			} else
				selectCursor(foundIndex);
		} else {
			// A tap away from every cursor adds one while fewer than two exist, otherwise moves
			// the nearest one there.
			if (cursors.size() < 2) {
				cursors.add(new Cursor(pixelToValue(targetX)));
				selectCursor(cursors.size() - 1);
			} else {
				cursors.get(foundIndex).setValue(pixelToValue(targetX));
				selectCursor(foundIndex);
			}

			// Keeps index order matching screen order, which the delta legend and saved first/last
			// values depend on.
			Collections.sort(cursors);
		}

		invalidate();
	}

	/** Moves the selected cursor along with the finger.
	 * @return true if a cursor was moved and the plot view shouldn't pan.
	 */
	boolean dragCursor() {
		int i, selected = -1;
		for (i = 0; i < cursors.size(); i++)
			if (cursors.get(i).selected)
				selected = i;

		// drag only if selected
		if (selected < 0)
			return false;

		Cursor found = cursors.get(selected);
		// Moves by pixel distance rather than value distance so drags on a log axis follow the
		// finger.
		found.setValue(pixelToValue(valueToPixel(found.value) + touchX - dragAnchor));
		// Each step is measured from the last one, so the anchor has to move with the finger.
		dragAnchor = touchX;
		selectCursor(selected);
		Collections.sort(cursors);

		invalidate();
		return true;
	}

	/** A vertical cursor line at an X value. */
	class Cursor implements Comparable<Cursor>
	{
		/** The X value at the cursor */
		double value;

		/** Indices of the segments that cross the cursor; 0 and -1 mark positions before and after the data. */
		ArrayList<Integer> hits = new ArrayList<>(10);
		boolean selected;

		Cursor(double startX) {
			setValue(startX);
		}

		void setValue(double newValue) {
			// bound the entry to the very edges
			if (newValue < viewMin)
				newValue = viewMin;
			value = newValue > viewMax ? viewMax : newValue;

			double[] x = dataSet.getVector(keys.get(0)).data;
			// index the curve portions that cross this cursor
			hits.clear();
			for (int i = 1; i < x.length; i++) {
				// A point equal to the first X value starts a new sweep; the segment back to it is
				// not real data.
				if (dataSet.multiCurve && x[i] == x[0])    // skip the restart of a new sweep
					continue;

				// the cursor lies within this segment
				if (value > Math.min(x[i - 1], x[i]) && value <= Math.max(x[i - 1], x[i]))
					hits.add(i);
					// matches the ends
				else if (value <= x[i] && x[i] <= viewMin)
					hits.add(i);
				else if (value >= x[i] && x[i] > viewMax)
					hits.add(i);
			}

			// the cursor is outside the data
			if (hits.size() == 0) {
				// 0 and -1 tell drawCursorValues to take the first or last Y value instead of
				// interpolating.
				if (value <= viewMin)
					hits.add(0);
				else if (value >= viewMax)
					hits.add(-1);
			}
		}

		void draw(Canvas canvas, int index) {
			float xPos = valueToPixel(value);

			if (selected) {
				// draw selection marker
				float h = Prefs.handleSize;
				cursorPaint.setColor(Color.WHITE);
				float dot = Prefs.cursorMarkSize;
				canvas.drawLine(xPos - dot, h - dot, xPos + dot, h + dot, cursorPaint);
				canvas.drawLine(xPos - dot, h + dot, xPos + dot, h - dot, cursorPaint);
			}

			cursorPaint.setColor(selected ? Color.WHITE : 0xFFFF8000);
			canvas.drawLine(xPos, 0, xPos, viewHeight, cursorPaint);

			String text = formatValue(value);

			// later cursors also start the delta/slope legend
			labelPaint.setColor(selected ? Color.WHITE : 0xFFFF8000);
			if (index > 0) {
				drawOutlinedText(canvas, text, valueToPixel(value) - tickGap, viewHeight - textSize * 0.5f, true);

				// prepare the delta/slope row
				textY = textSize * 3;

				labelPaint.setColor(Color.WHITE);
				drawLegendRow(canvas, "Delta", "Slope");
			} else {
				drawOutlinedText(canvas, text, valueToPixel(value) + tickGap, viewHeight - textSize * 0.5f, false);
			}

			// write every value at the cursors position
			for (Axis a : axes)
				a.drawCursorValues(canvas, value, hits, index);

			// distance to the previous cursor
			if (index > 0) {
				labelPaint.setColor(Color.WHITE);
				drawLegendRow(canvas, formatValue(lastCursorValue - value), "");
			}

			lastCursorValue = value;
		}

		/** Sort in order of decreasing pixel position. */
		@Override
		public int compareTo(Cursor other) {
			// Reversed comparison, so after sorting index 0 holds the rightmost cursor. Draw
			// relies on this: each later cursor shows the previous cursor's value minus its own.
			return (int) Math.signum(valueToPixel(other.value) - valueToPixel(value));
		}
	}

	/* ======================== Plotting primitives ======================== */

	/** A Y axis with its own strip of the view and the traces drawn on it. */
	class Axis
	{
		/** Height of this axis. */
		float height;
		/** Vertical position. */
		float top;
		/** Y scale, the scale fitting the data and the largest allowed scale. */
		double scale = 1, fitScale = 1, maxAxisScale = 1;
		/** Pixel offset of the Y conversion. */
		float offset = 0;
		/** Unit label of the axis. */
		String label;
		/** Scale type of this axis, and whether it takes no further traces. */
		boolean dbAxis, logAxis, pinned;
		/** This axis was zoomed by the user */
		boolean manualZoom;

		double dataMin = 0, axisLow = 0, dataMax = 1, axisHigh = 0;

		/** Vector indices to be taken from the parent set */
		ArrayList<Integer> seriesKeys = new ArrayList<>(10);

		/** Zooms around the touch position, within the allowed scales. */
		void zoomBy(float ratio) {
			double value = pixelToAxisValue(touchY);
			scale *= ratio;
			if (scale < fitScale)
				scale = fitScale;
			if (scale > maxAxisScale)
				scale = maxAxisScale;
			touchY = axisValueToPixel(value);
			manualZoom = true;
		}

		/** Draws the traces of this axis, leaving out points that would not change the picture. */
		void drawSeries(Canvas canvas) {
			double[] xData = dataSet.getVector(keys.get(0)).data;

			for (int d = 0; d < seriesKeys.size(); d++) {

				ResultsData.Waveform slice = dataSet.getVector(seriesKeys.get(d));
				double[] yData = slice.data;
				linePaint.setColor(paletteColor(slice.colorIndex));
				plotPath.rewind();

				// last drawn point and the lowest and highest points within the current pixel column
				float pX = valueToPixel(xData[0]), minX = pX, maxX = pX;
				float pY = axisValueToPixel(yData[0]), minY = pY, maxY = pY;
				boolean started = false;
				int moveIdx = 0;

				for (int i = 1; i < xData.length; i++) {
					float tX = valueToPixel(xData[i]);
					float tY = axisValueToPixel(yData[i]);

					if (started) {
						boolean draw = false;
						// A step of more than one line width in X starts a new pixel column.
						// Points inside a column are only added when they push its Y extent by
						// more than a line width, which keeps the path short for dense data.
						if (Math.abs(tX - pX) > lineWidth) {
							// finish the column with its last point before moving on
							if (moveIdx != i - 1) {
								lineTo(valueToPixel(xData[i - 1]), axisValueToPixel(yData[i - 1]));
								pointCount++;
							}

							minX = maxX = tX;
							minY = maxY = tY;
							draw = true;
						} else if (tY < minY - lineWidth) {
							minY = tY;
							minX = tX;
							draw = true;
						} else if (tY > maxY + lineWidth) {
							maxY = tY;
							maxX = tX;
							draw = true;
						}

						if (draw) {
							if (dataSet.multiCurve && xData[i] == xData[0])
								moveTo(tX, tY);
							else
								lineTo(tX, tY);

							pointCount++;

							// stop once the trace leaves the view
							if (tX < 0 || tX > viewWidth)
								started = false;

							if (tX > minX + lineWidth / 2) {
								minX = tX;
								minY = tY;
							}
							if (tX > maxX + lineWidth / 2) {
								maxX = tX;
								maxY = tY;
							}

							pY = tY;
							pX = tX;
							moveIdx = i;
						}
					} else {
						// start the path at the first point inside the view
						if (tX >= 0 && tX <= viewWidth) {
							if (dataSet.multiCurve && xData[i] == xData[0]) {
								moveTo(tX, tY);
								pointCount++;
							} else {
								// Joins from the last point outside the view so the trace reaches
								// the edge.
								moveTo(pX, pY);
								lineTo(tX, tY);
								pointCount += 2;
							}

							started = true;
						}

						minY = maxY = pY = tY;
						pX = minX = maxX = tX;
						moveIdx = i;
					}
				}

				canvas.drawPath(plotPath, linePaint);
			}
		}

		/** Path helpers that clamp Y to just outside the view. */
		void moveTo(float pX, float pY) {
			// Clamped just beyond the edge so steep lines still leave the view at the right angle
			// without huge coordinates.
			if (pY < -lineWidth)
				pY = -lineWidth;
			if (pY > viewHeight + lineWidth)
				pY = viewHeight + lineWidth;
			plotPath.moveTo(pX, pY);
		}

		void lineTo(float tX, float tY) {
			if (tY < -lineWidth)
				tY = -lineWidth;
			if (tY > viewHeight + lineWidth)
				tY = viewHeight + lineWidth;
			plotPath.lineTo(tX, tY);
		}

		/** Fits the axis range to the data that is visible on the X axis. */
		void computeRange() {
			// Only points within the plot area, one pixel past each gutter, set the Y range, so
			// the axis refits as the X view pans or zooms.
			double minX = pixelToValue(LEFT_GUTTER - 1), maxX = pixelToValue(viewWidth - LEFT_GUTTER + 1);

			dataMin = Double.MAX_VALUE;
			dataMax = -Double.MAX_VALUE;
			double[] xData = dataSet.getVector(keys.get(0)).data;

			for (int j = 0; j < seriesKeys.size(); j++) {

				double[] y = dataSet.getVector(seriesKeys.get(j)).data;
				for (int i = 0; i < xData.length; i++) {
					double xDataPoint = xData[i], yData = y[i];
					if (xDataPoint >= minX && xDataPoint <= maxX) {
						// find sequence min/max
						if (yData < dataMin)
							dataMin = yData;
						if (yData > dataMax)
							dataMax = yData;
					}
				}
			}

			// widen a flat range
			if (dataMin == dataMax) {
				if (dataMin == 0) {
					dataMin = -1;
					dataMax = 1;
				} else {
					dataMin -= Math.abs(dataMin) * 0.1;
					dataMax += Math.abs(dataMax) * 0.1;
				}
			}
			axisLow = logAxis ? Math.log10(dataMin) : dataMin;
			axisHigh = logAxis ? Math.log10(dataMax) : dataMax;

			// provide some padding for the Y axis
			fitScale = (height - BOTTOM_GUTTER * 2) / (axisHigh - axisLow);
			maxAxisScale = 10 * fitScale;

			if (manualZoom) {
				// Ratio 1 just clamps the user zoom into the new fit/max bounds, and shift(0)
				// pulls the data back inside the gutters.
				zoomBy(1);
				shift(0);
			} else {
				scale = fitScale;
			}
		}

		/** Fits the axis to the full range of its traces. */
		void resetRange() {
			dataMin = Double.MAX_VALUE;
			dataMax = -Double.MAX_VALUE;

			// take the data extents from all related slices
			for (int j = 0; j < seriesKeys.size(); j++) {
				ResultsData.Waveform slice = dataSet.getVector(seriesKeys.get(j));

				if (slice.min < dataMin)
					dataMin = slice.min;
				if (slice.max > dataMax)
					dataMax = slice.max;
			}

			// widen a flat range
			if (dataMin == dataMax) {
				// Unlike computeRange, a flat range at zero stays zero-width here, so fitScale is
				// infinite until computeRange widens it.
				dataMin -= Math.abs(dataMin) * 0.1;
				dataMax += Math.abs(dataMax) * 0.1;
			}

			axisLow = logAxis ? Math.log10(dataMin) : dataMin;
			axisHigh = logAxis ? Math.log10(dataMax) : dataMax;

			// provide some padding for the maxima
			fitScale = (height - BOTTOM_GUTTER * 2) / (axisHigh - axisLow);
			maxAxisScale = 10 * fitScale;
			scale = fitScale;

			// the maximum sits one gutter below the top
			offset = BOTTOM_GUTTER + top;
			manualZoom = false;
		}

		/** Pans a zoomed axis, keeping the data ends inside the gutters. */
		void shift(float dY) {
			// An unzoomed axis always shows its full fit, so there is nothing to pan.
			if (!manualZoom)
				return;

			offset += dY;
			if (axisValueToPixel(dataMax) > height - BOTTOM_GUTTER * 2)
				offset -= axisValueToPixel(dataMax) - height + BOTTOM_GUTTER * 2;
			if (axisValueToPixel(dataMin) < BOTTOM_GUTTER * 2)
				offset -= axisValueToPixel(dataMin) - BOTTOM_GUTTER * 2;
		}

		/** Draws the horizontal grid lines, their values and the unit label. */
		void drawGridLines(Canvas canvas) {
			float y;

			final ArrayList<Double> ticks;

			// dB axes get their ticks in dB
			if (dbAxis) {
				// dB ticks are computed in 20*log10 units and turned back into plain values for
				// the pixel lookup below.
				ticks = computeTicks(Math.log10(pixelToAxisValue(height + top)) * 20, Math.log10(pixelToAxisValue(top)) * 20, false);
			} else
				ticks = computeTicks(pixelToAxisValue(height + top), pixelToAxisValue(top), logAxis);

			for (int i = 0; i < ticks.size(); i++) {
				y = axisValueToPixel(dbAxis ? Math.pow(10, ticks.get(i) / 20) : ticks.get(i));

				// keep to this axis, below the unit label
				if (y >= top + textSize && y <= top + height) {
					// Only every other tick gets a label, to leave room between numbers.
					if ((i & 1) == 0) {
						gridPaint.setColor(0xFF909090);
						canvas.drawText(formatValue(ticks.get(i)), 0, y - tickGap, gridPaint);
					} else
						gridPaint.setColor(0xFF484848);

					canvas.drawLine(0, y, viewWidth, y, gridPaint);
				}
			}

			canvas.drawText(label, viewWidth - tickGap, top + textSize, unitPaint);
		}

		/** Writes the value of each trace at the cursor; later cursors also show delta and slope to the previous one. */
		void drawCursorValues(Canvas canvas, double cursorValue, ArrayList<Integer> hits, int index) {

			double[] x = dataSet.getVector(keys.get(0)).data;
			for (int k = 0; k < seriesKeys.size(); k++) {
				ResultsData.Waveform slice = dataSet.getVector(seriesKeys.get(k));
				double[] y = slice.data;

				// The first cursor drawn holds one value per hit for the later cursor; the later
				// one only shows deltas when its hit count matches.
				if (index == 0)
					slice.cursorValues = new double[hits.size()];
				int j = 0;

				for (Integer i : hits) {
					double pointY;
					if (i == 0)
						// before the first point
						pointY = y[0];
					else if (i < 0)
						// after the last point
						pointY = y[y.length - 1];
					else
						// interpolate within the segment
						pointY = y[i - 1] + (cursorValue - x[i - 1]) * (y[i] - y[i - 1]) / (x[i] - x[i - 1]);

					double shown = dbAxis ? Math.log10(pointY) * 20 : pointY;
					String text = formatValue(shown);

					// number the hits when the data holds several sweeps
					if (dataSet.multiCurve)
						text = j + ": " + text;

					labelPaint.setColor(paletteColor(slice.colorIndex));
					if (index > 0) {
						drawOutlinedText(canvas, text, valueToPixel(cursorValue) - tickGap, axisValueToPixel(pointY) - tickGap, true);

						if (slice.cursorValues.length == hits.size()) {
							String delta = formatValue(slice.cursorValues[j] - shown);
							if (dataSet.multiCurve)
								delta = j + ": " + delta;

							String slope;
							if (dbAxis) {
								// per decade on dB axes
								slope = formatValue((slice.cursorValues[j] - shown) / Math.log10(lastCursorValue / cursorValue));
							} else
								slope = formatValue((slice.cursorValues[j] - shown) / (lastCursorValue - cursorValue));

							drawLegendRow(canvas, delta, slope);
						}
					} else {
						drawOutlinedText(canvas, text, valueToPixel(cursorValue) + tickGap, axisValueToPixel(pointY) - tickGap, false);
						slice.cursorValues[j] = shown;
					}
					j++;
				}
			}
		}

		/** Draws the separator line at the top of the axis. */
		void drawBaseline(Canvas canvas) {
			// The top axis has no separator; the edge of the view already bounds it.
			if (top > BOTTOM_GUTTER)
				canvas.drawLine(0, top, viewWidth, top, separatorPaint);
		}

		double pixelToAxisValue(float pixel) {
			double value = (offset - pixel) / scale + axisHigh;
			if (logAxis)
				return Math.pow(10, value);
			return value;
		}

		float axisValueToPixel(double value) {
			if (logAxis)
				value = Math.log10(value);

			return (float) (offset + (axisHigh - value) * scale);
		}
	}

	static int paletteColor(int index) {
		return Prefs.traceColors[index % Prefs.traceColors.length];
	}
	
	/** Draws the separator lines between the axes. */
	void drawSeparators(Canvas canvas) {
		for (Axis a : axes)
			a.drawBaseline(canvas);
	}

	/** Draws the X axis ticks and unit, then the grid of each Y axis. */
	void drawXAxis(Canvas canvas) {
		ArrayList<Double> ticks = computeTicks(pixelToValue(0), pixelToValue(viewWidth), logScale);

		float x;
		for (int i = 0; i < ticks.size(); i++) {
			x = valueToPixel(ticks.get(i));
			if (x >= 0 && x <= viewWidth) {
				// every other line gets a value
				if ((i & 1) == 0) {
					gridPaint.setColor(0xFF909090);
					canvas.drawText(formatValue(ticks.get(i)), x + tickGap, viewHeight, gridPaint);
				} else {
					gridPaint.setColor(0xFF484848);
				}

				canvas.drawLine(x, 0, x, viewHeight, gridPaint);
			}
		}

		// unit of the X axis
		String label = dataSet.getVector(keys.get(0)).unit;
		canvas.drawText(label, viewWidth - tickGap, viewHeight, unitPaint);

		for (Axis a : axes)
			a.drawGridLines(canvas);
	}

	/**
	 * Shows a new data set, or nothing for null.
	 */
	void setData(ResultsData.Plot newSet) {
		// clear old cursors
		removeCallbacks(deselectTask);

		// drop the old axes and cursors
		axes.clear();
		cursors.clear();
		invalidate();

		dataSet = newSet;
		if (newSet == null)
			return;

		keys = newSet.keys;
		if (keys == null || keys.size() < 2)
			return;
		needsRelayout = true;

		// the first vector is the X axis
		logScale = newSet.getVector(keys.get(0)).logScale;

		for (int i = 1, end = keys.size(); i < end; i++) {
			// a vector that follows one of kind 7 is not plotted
			int previousKey = keys.get(i - 1);

			// The kind comes from the vector's sourceIndex when the set has kinds, otherwise from
			// its position index.
			if ((dataSet.asSpectrum ? dataSet.getVector(previousKey).sourceIndex : ResultsData.getKind(previousKey)) != 7) {
				int curveKey = keys.get(i);
				boolean found = false;

				// The slot among plotted vectors picks the trace colour through paletteColor.
				dataSet.getVector(curveKey).colorIndex = i - 1;

				// share an axis with traces of the same scale and unit
				if (!dataSet.getVector(curveKey).split) {
					for (Axis a : axes) {
						if (a.pinned)
							continue;
						// Log vectors share an axis when the dB flag matches; linear vectors share
						// when the unit suffix matches. Pinned axes take no others.
						if (a.logAxis && dataSet.getVector(curveKey).logScale && a.dbAxis == dataSet.getVector(curveKey).dB ||
								!a.logAxis && !dataSet.getVector(curveKey).logScale && a.label.equals(dataSet.getVector(curveKey).unit)) {
							a.seriesKeys.add(curveKey);
							found = true;
							break;
						}
					}
				}

				// otherwise open a new axis
				if (!found) {
					Axis axis = new Axis();
					axis.logAxis = dataSet.getVector(curveKey).logScale;
					axis.dbAxis = dataSet.getVector(curveKey).dB;
					axis.pinned = dataSet.getVector(curveKey).split;
					axis.label = axis.logAxis ? (axis.dbAxis ? "dB" : "log") : dataSet.getVector(curveKey).unit;
					axes.add(axis);

					axis.seriesKeys.add(curveKey);
				}
			}
		}

		// split the height among the axes
		layoutAxes();
	}

	/** Splits the view height evenly among the axes, from the top down. */
	void layoutAxes() {
		int count = axes.size();
		if (count == 0)
			return;

		// Recomputed on size change too, since setData may run before the view has a size.
		float height = viewHeight / count;
		for (int i = 0; i < count; i++) {
			Axis axis = axes.get(i);

			axis.height = height;
			axis.top = i * height;
		}
	}

	/** Update the view layout for new screen design parameters. */
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);

		viewWidth = width;
		viewHeight = height;

		layoutAxes();
		// The scales and axis offsets follow the new size on the next draw, which restores the
		// cursors saved in the data set.
		cursors.clear();
		needsRelayout = true;
	}

	/** Pinch zooming of the X axis, and of the single Y axis if enabled. */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleX = detector.getCurrentSpanX() / detector.getPreviousSpanX();
			float scaleY = detector.getCurrentSpanY() / detector.getPreviousSpanY();
			// Direction comes from the previous span shape; a zero previous span gives infinity or
			// NaN here.
			float ratio = detector.getPreviousSpanY() / detector.getPreviousSpanX();
			// mostly vertical or mostly horizontal pinches only zoom in that direction
			if (ratio > 1.6f)
				scaleX = 1;
			if (ratio < 0.6f)
				scaleY = 1;

			// ignore tiny changes
			if (scaleX > 0.99 && scaleX < 1.01 && scaleY > 0.99 && scaleY < 1.01)
				return false;

			// Remembers the value under the fingers so it stays under them after the zoom.
			double value = pixelToValue(touchX);
			xScale *= scaleX;
			if (xScale < minScale)
				xScale = minScale;
			if (xScale > maxScale)
				xScale = maxScale;
			touchX = valueToPixel(value);

			if (Prefs.plotZoomY && axes.size() == 1)
				axes.get(0).zoomBy(scaleY);

			invalidate();
			return true;
		}
	}
}

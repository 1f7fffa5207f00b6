// Stand-in for the jiesuo library's LockPatternView (not served anywhere): a 3x3 pattern drawn by touch.
package com.wgs.jiesuo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

	public static class Cell {
		private final int row;
		private final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	private final List<Cell> pattern = new ArrayList<Cell>();
	private final boolean[][] chosen = new boolean[3][3];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener = null;
	private DisplayMode displayMode = DisplayMode.Correct;
	private float lastX, lastY;
	private boolean drawing = false;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		listener = onPatternListener;
	}

	public void clearPattern() {
		pattern.clear();
		chosen[0] = new boolean[3];
		chosen[1] = new boolean[3];
		chosen[2] = new boolean[3];
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	private float cellWidth() {
		return getWidth() / 3f;
	}

	private float cellHeight() {
		return getHeight() / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + cellWidth() * column + cellWidth() / 2;
	}

	private float centerY(int row) {
		return getPaddingTop() + cellHeight() * row + cellHeight() / 2;
	}

	private float dotRadius() {
		return Math.min(cellWidth(), cellHeight()) / 3;
	}

	/** Adds the cell under (x, y) once, when the point lies inside its dot. */
	private void hitCell(float x, float y) {
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column), dy = y - centerY(row);
				if (!chosen[row][column] && dx * dx + dy * dy <= dotRadius() * dotRadius()) {
					chosen[row][column] = true;
					pattern.add(new Cell(row, column));
					if (listener != null) {
						listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		lastX = event.getX();
		lastY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			boolean hadPattern = !pattern.isEmpty();
			clearPattern();
			if (hadPattern && listener != null) {
				listener.onPatternCleared();
			}
			drawing = true;
			if (listener != null) {
				listener.onPatternStart();
			}
			hitCell(lastX, lastY);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			hitCell(lastX, lastY);
			break;
		case MotionEvent.ACTION_UP:
			hitCell(lastX, lastY);
			drawing = false;
			if (!pattern.isEmpty() && listener != null) {
				listener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			clearPattern();
			if (listener != null) {
				listener.onPatternCleared();
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineColor = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
		paint.setStrokeWidth(dotRadius() / 4);
		paint.setColor(lineColor);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1), b = pattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
					centerX(b.getColumn()), centerY(b.getRow()), paint);
		}
		if (drawing && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), lastX, lastY, paint);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				paint.setColor(chosen[row][column] ? lineColor : Color.LTGRAY);
				canvas.drawCircle(centerX(column), centerY(row), dotRadius() / 2, paint);
			}
		}
	}
}

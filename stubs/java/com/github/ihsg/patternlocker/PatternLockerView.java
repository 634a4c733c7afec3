/*
 * Stand-in for the pattern lock views of com.github.ihsg.patternlocker, which are not served to
 * this build: a 3x3 grid of cells, numbered 0 to 8 row by row, that the user draws on.
 */
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** The grid the user draws a pattern on; a disabled view takes no touches. */
public class PatternLockerView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final List<Integer> hitIndexList = new ArrayList<>();
  private boolean isError;
  private n listener;

  public PatternLockerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnPatternChangedListener(n listener) {
    this.listener = listener;
  }

  /** Shows the drawn pattern as wrong (true) or right (false). */
  public void a(boolean isError) {
    this.isError = isError;
    invalidate();
  }

  /** Clears the drawn pattern. */
  public void a() {
    hitIndexList.clear();
    isError = false;
    invalidate();
    if (listener != null) {
      listener.b(this);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        hitIndexList.clear();
        isError = false;
        if (listener != null) {
          listener.a(this);
        }
        hit(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
        hit(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_UP:
        if (listener != null && !hitIndexList.isEmpty()) {
          listener.b(this, new ArrayList<>(hitIndexList));
        }
        break;
      default:
        return false;
    }
    invalidate();
    return true;
  }

  /** Adds the cell under the finger, when the finger is near its centre and it is not drawn yet. */
  private void hit(float x, float y) {
    float cellWidth = getWidth() / 3f;
    float cellHeight = getHeight() / 3f;
    if (cellWidth <= 0 || cellHeight <= 0 || x < 0 || y < 0) {
      return;
    }
    int column = (int) (x / cellWidth);
    int row = (int) (y / cellHeight);
    if (column > 2 || row > 2) {
      return;
    }
    float dx = x - cellWidth * (column + 0.5f);
    float dy = y - cellHeight * (row + 0.5f);
    float reach = Math.min(cellWidth, cellHeight) / 3f;
    int index = row * 3 + column;
    if (dx * dx + dy * dy <= reach * reach && !hitIndexList.contains(index)) {
      hitIndexList.add(index);
      if (listener != null) {
        listener.a(this, new ArrayList<>(hitIndexList));
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    PatternIndicatorView.drawCells(canvas, paint, getWidth(), getHeight(), hitIndexList, isError);
  }
}

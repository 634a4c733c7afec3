/*
 * Stand-in for the pattern lock views of com.github.ihsg.patternlocker, which are not served to
 * this build: a 3x3 grid of cells, numbered 0 to 8 row by row, that the user draws on.
 */
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** Shows a drawn pattern small. */
public class PatternIndicatorView extends View {
  static final int NORMAL_COLOR = Color.rgb(0x15, 0x65, 0xC0);
  static final int ERROR_COLOR = Color.rgb(0xC6, 0x28, 0x28);
  static final int IDLE_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private List<Integer> hitIndexList = new ArrayList<>();
  private boolean isError;

  public PatternIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void a(List<Integer> hitIndexList, boolean isError) {
    this.hitIndexList = new ArrayList<>(hitIndexList);
    this.isError = isError;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawCells(canvas, paint, getWidth(), getHeight(), hitIndexList, isError);
  }

  /** Draws the nine cells, the hit ones in the pattern's colour, joined in drawing order. */
  static void drawCells(Canvas canvas, Paint paint, int width, int height, List<Integer> hits,
      boolean isError) {
    float cellWidth = width / 3f;
    float cellHeight = height / 3f;
    float radius = Math.min(cellWidth, cellHeight) / 4f;
    int hitColor = isError ? ERROR_COLOR : NORMAL_COLOR;
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < 9; i++) {
      paint.setColor(hits.contains(i) ? hitColor : IDLE_COLOR);
      canvas.drawCircle(cellWidth * (i % 3 + 0.5f), cellHeight * (i / 3 + 0.5f), radius, paint);
    }
    paint.setColor(hitColor);
    paint.setStrokeWidth(radius / 2);
    for (int i = 1; i < hits.size(); i++) {
      int from = hits.get(i - 1);
      int to = hits.get(i);
      canvas.drawLine(cellWidth * (from % 3 + 0.5f), cellHeight * (from / 3 + 0.5f),
          cellWidth * (to % 3 + 0.5f), cellHeight * (to / 3 + 0.5f), paint);
    }
  }
}

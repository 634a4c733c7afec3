/*
 * Stand-in for the splash screen views of a loading-animation library that is not served to this
 * build.
 */
package com.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** An eyelid of one colour that closes over the view from the top and opens again, in a loop. */
public class EyelidView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private boolean fromFull;
  private float closed;

  public EyelidView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.GRAY);
    animator.setDuration(1000);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.REVERSE);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        closed = fromFull ? 1f - value : value;
        invalidate();
      }
    });
  }

  public int getColor() {
    return paint.getColor();
  }

  public void setColor(int color) {
    paint.setColor(color);
    invalidate();
  }

  /** True: the eyelid starts closed and opens first. */
  public void setFromFull(boolean fromFull) {
    this.fromFull = fromFull;
    closed = fromFull ? 1f : 0f;
    invalidate();
  }

  public void startAnimator() {
    if (!animator.isStarted()) {
      animator.start();
    }
  }

  public void stopAnimator() {
    animator.cancel();
  }

  /** Starts the loop again from its first frame. */
  public void resetAnimator() {
    animator.cancel();
    animator.start();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(0, 0, getWidth(), getHeight() * closed, paint);
  }
}

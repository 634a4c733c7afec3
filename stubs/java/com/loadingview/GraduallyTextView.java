/*
 * Stand-in for the splash screen views of a loading-animation library that is not served to this
 * build.
 */
package com.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text that shows itself one letter after another, in a loop, while loading. */
public class GraduallyTextView extends TextView {
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private CharSequence fullText = "";

  public GraduallyTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    animator.setDuration(2000);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int shown = Math.round(fullText.length() * (Float) animation.getAnimatedValue());
        SpannableString text = new SpannableString(fullText);
        text.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), shown, fullText.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
      }
    });
  }

  public void startLoading() {
    if (!animator.isStarted()) {
      fullText = getText().toString();
      animator.start();
    }
  }

  /** Stops the loop and shows the whole text. */
  public void stopLoading() {
    if (animator.isStarted()) {
      animator.cancel();
      setText(fullText);
    }
  }
}

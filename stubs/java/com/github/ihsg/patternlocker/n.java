/*
 * Stand-in for the pattern lock views of com.github.ihsg.patternlocker, which are not served to
 * this build: a 3x3 grid of cells, numbered 0 to 8 row by row, that the user draws on.
 */
package com.github.ihsg.patternlocker;

import java.util.List;

/** Listener of PatternLockerView. */
public interface n {
  /** The finger went down on the view. */
  void a(PatternLockerView view);

  /** The finger reached another cell; the cells so far, in drawing order. */
  void a(PatternLockerView view, List<Integer> hitIndexList);

  /** The finger lifted; the cells drawn, in drawing order. */
  void b(PatternLockerView view, List<Integer> hitIndexList);

  /** The pattern was cleared. */
  void b(PatternLockerView view);
}

/*
 * Draws a cropped region of a controller photo, scaled to fit the view, with a marker ring for
 * each control and labelled tags for L1, R1, L2 and R2. Once show() has set a selection, it also
 * draws a caption box with that control's label and its action text. All marker and overlay
 * geometry is given in the photo's own pixel coordinates, and onDraw maps it through the same
 * scale and offset it uses for the bitmap. onDraw records the fitted photo rectangle in frame,
 * which onTouchEvent uses to map a tap back into photo coordinates, pick the nearest control and
 * pass it to the choose callback. Taps are therefore only mapped correctly after at least one draw
 * has filled frame.
 */
package io.github.dalmedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.Consumer;

final class GamepadDiagram extends View {
  /**
   * The shown region of the bitmap, in bitmap pixels; its 610x332 aspect ratio drives both
   * onMeasure and the fit in onDraw.
   */
  private static final Rect CROP = new Rect(209, 534, 819, 866);

  private static final class Point {
    final GamepadBindings.Control control;
    final int x;
    final int y;

    Point(GamepadBindings.Control control, int x, int y) {
      this.control = control;
      this.x = x;
      this.y = y;
    }

    /**
     * These points get a raised tag above the photo, and onTouchEvent gives them a widened hit
     * area.
     */
    boolean hasEdgeLabel() {
      return control == GamepadBindings.Control.L1
          || control == GamepadBindings.Control.R1
          || control == GamepadBindings.Control.L2
          || control == GamepadBindings.Control.R2;
    }
  }

  /**
   * Positions are in photo pixel coordinates inside CROP. Order matters only on ties in hit
   * testing: the comparison there is strict, so the earlier entry wins.
   */
  private static final Point[] POINTS = {
      new Point(GamepadBindings.Control.L1, 253, 608),
      new Point(GamepadBindings.Control.R1, 778, 608),
      new Point(GamepadBindings.Control.LEFT_STICK, 309, 664),
      new Point(GamepadBindings.Control.RIGHT_STICK, 722, 731),
      new Point(GamepadBindings.Control.DPAD_UP, 310, 712),
      new Point(GamepadBindings.Control.DPAD_DOWN, 310, 747),
      new Point(GamepadBindings.Control.DPAD_LEFT, 288, 729),
      new Point(GamepadBindings.Control.DPAD_RIGHT, 332, 729),
      new Point(GamepadBindings.Control.FACE_UP, 723, 638),
      new Point(GamepadBindings.Control.FACE_DOWN, 723, 677),
      new Point(GamepadBindings.Control.FACE_LEFT, 693, 657),
      new Point(GamepadBindings.Control.FACE_RIGHT, 754, 657),
      new Point(GamepadBindings.Control.SELECT, 349, 623),
      new Point(GamepadBindings.Control.START, 683, 622),
      new Point(GamepadBindings.Control.L2, 315, 585),
      new Point(GamepadBindings.Control.R2, 716, 585)
  };

  private final Bitmap photo;
  private final Consumer<GamepadBindings.Control> choose;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final RectF frame = new RectF();
  private final int touchSlop;
  /**
   * Stays null until show() is called; no caption is drawn while it is null.
   */
  private GamepadBindings.Control selected;
  private String action;
  /**
   * Finger position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
   */
  private float downX;
  private float downY;

  GamepadDiagram(Context context, Consumer<GamepadBindings.Control> choose) {
    super(context);
    this.choose = choose;
    photo = ((BitmapDrawable) context.getDrawable(R.drawable.ayn_thor_controls)).getBitmap();
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    setBackground(Appearance.rounded(0xffe5e7e9, Appearance.dp(context, 12)));
    setClipToOutline(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void show(GamepadBindings.Control control, String value) {
    selected = control;
    action = value;
    invalidate();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int natural = Appearance.dp(getContext(), 290);
    // Height that keeps the crop's aspect ratio at this width, truncated by integer division. For
    // example, width 1220 gives 1220*332/610 = 664, which is then capped at 290dp.
    int scaled = width * CROP.height() / CROP.width();
    setMeasuredDimension(width, resolveSize(Math.min(natural, scaled), heightSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Taking the smaller ratio keeps the whole crop visible, and left/top center it with equal
    // margins on the other axis.
    float scale = Math.min((float) getWidth() / CROP.width(), (float) getHeight() / CROP.height());
    float left = (getWidth() - CROP.width() * scale) / 2;
    float top = (getHeight() - CROP.height() * scale) / 2;
    // Kept in a field so onTouchEvent can invert exactly this mapping.
    frame.set(left, top, left + CROP.width() * scale, top + CROP.height() * scale);
    paint.setColor(0xffffffff);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawBitmap(photo, CROP, frame, paint);
    // After these transforms, a point at (CROP.left, CROP.top) lands at (left, top) in view
    // pixels, so all later drawing uses raw photo coordinates until restore().
    canvas.save();
    canvas.translate(left, top);
    canvas.scale(scale, scale);
    canvas.translate(-CROP.left, -CROP.top);
    for (Point point : POINTS) {
      // Stick-press selections have no point of their own, so they light up the matching stick
      // ring instead.
      boolean highlighted = point.control == selected
          || point.control == GamepadBindings.Control.LEFT_STICK && selected == GamepadBindings.Control.LEFT_STICK_PRESS
          || point.control == GamepadBindings.Control.RIGHT_STICK && selected == GamepadBindings.Control.RIGHT_STICK_PRESS;
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(highlighted ? 0xffa4ffda : 0xffefefef);
      paint.setStrokeWidth(highlighted ? 4 : 2);
      boolean stick = point.control == GamepadBindings.Control.LEFT_STICK
          || point.control == GamepadBindings.Control.RIGHT_STICK;
      // Radius in photo pixels: always 22 for sticks; for other controls, 13 when highlighted and
      // 6 otherwise.
      canvas.drawCircle(point.x, point.y, stick ? 22 : highlighted ? 13 : 6, paint);
    }
    // paint is shared, so the fill style, typeface and center alignment set here also apply inside
    // shoulder() and to the caption.
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
        android.graphics.Typeface.NORMAL));
    paint.setTextAlign(Paint.Align.CENTER);
    for (Point point : POINTS) {
      if (point.hasEdgeLabel()) {
        shoulder(canvas, point, point.control.name());
      }
    }
    // The caption box spans x 379 to 653 and both text lines are centered at x 516: selected.label
    // on top, then the action string.
    if (selected != null) {
      paint.setColor(0xee162a29);
      canvas.drawRoundRect(379, 620, 653, 705, 7, 7, paint);
      paint.setColor(0xffd7ffeb);
      paint.setTextSize(22);
      canvas.drawText(selected.label, 516, 652, paint);
      paint.setTextSize(24);
      paint.setColor(0xffffffff);
      canvas.drawText(action, 516, 687, paint);
    }
    canvas.restore();
  }

  /**
   * The tag band covers y 545 to 576 above the point, and the connector runs from the tag's bottom
   * edge to 7 px above the point so it stops short of the ring. The stroke width of 3 stays set on
   * paint afterwards.
   */
  private void shoulder(Canvas canvas, Point point, String text) {
    paint.setColor(0xff172c2b);
    canvas.drawRoundRect(point.x - 24, 545, point.x + 24, 576, 6, 6, paint);
    paint.setColor(0xfff8fffb);
    paint.setTextSize(21);
    canvas.drawText(text, point.x, 568, paint);
    paint.setColor(0xff25805f);
    paint.setStrokeWidth(3);
    canvas.drawLine(point.x, 576, point.x, point.y - 7, paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        return true;
      case MotionEvent.ACTION_UP:
        // A release beyond the system touch slop counts as a drag, and a release outside the drawn
        // photo is ignored; both still consume the event.
        if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop
            || !frame.contains(event.getX(), event.getY())) {
          return true;
        }
        // Inverse of the onDraw mapping. For example, with frame.left 0 and frame width 1220, a
        // tap at x 610 maps to 209 + 610*610/1220 = 514.
        float x = CROP.left + (event.getX() - frame.left) * CROP.width() / frame.width();
        float y = CROP.top + (event.getY() - frame.top) * CROP.height() / frame.height();
        Point chosen = null;
        // Only points closer than 36 photo pixels qualify, and the loop narrows limit so the
        // nearest one is kept.
        double limit = 36;
        for (Point point : POINTS) {
          double distance = Math.hypot(point.x - x, point.y - y);
          // A tap within 25 px either side of a shoulder point, between the tag's top edge (545)
          // and the point, counts as distance 0. Tapping a tag or its connector therefore selects
          // that control.
          boolean shoulderBody = point.hasEdgeLabel()
              && Math.abs(point.x - x) < 25 && y >= 545 && y < point.y;
          if (shoulderBody) {
            distance = 0;
          }
          if (distance < limit) {
            limit = distance;
            chosen = point;
          }
        }
        if (chosen != null) {
          // Runs the view's click handling (listeners, click sound) before the callback receives
          // the control.
          performClick();
          choose.accept(chosen.control);
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }
}

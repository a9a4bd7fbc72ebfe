/*
 * Two-sided row widget: it inflates a layout holding a start and an end text view, then fills
 * their text and icons from styled XML attributes, falling back to the ItemView_Widget style. Each
 * accessor looks its child up by id on every call, so they only work once the layout has been
 * inflated in the constructor. Icons are tinted with SRC_IN, which keeps each icon's shape but
 * paints it in one flat colour.
 */
package norravio.android.docscanner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import norravio.android.docscanner.R;

public class ItemView extends FrameLayout {
  public ItemView(@NonNull Context context) {
    this(context, null);
  }

  public ItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ItemView(
      @NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Must run before the attributes are applied, since every setter below finds its text view by
    // id among the children added here.
    inflate(context, R.layout.item_view, this);

    // With a null attrs set and a zero defStyleAttr, every value comes from the ItemView_Widget
    // default style.
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.ItemView, defStyleAttr, R.style.ItemView_Widget);

    setStartText(a.getString(R.styleable.ItemView_startText));
    setEndText(a.getString(R.styleable.ItemView_endText));
    setStartDrawable(a.getDrawable(R.styleable.ItemView_startDrawable));
    // Only the end icon has a configurable tint; without the attribute it falls back to white, the
    // same fixed tint the start icon always gets.
    setEndDrawable(
        a.getDrawable(R.styleable.ItemView_endDrawable),
        a.getColor(R.styleable.ItemView_endDrawableTintColor, Color.WHITE));
    // Returns the typed array to the shared pool, so it must not be read after this point.
    a.recycle();
  }

  public void setStartText(String startText) {
    ((TextView) findViewById(R.id.start_action)).setText(startText);
  }

  public CharSequence getStartText() {
    return ((TextView) findViewById(R.id.start_action)).getText();
  }

  public void setEndText(CharSequence endText) {
    ((TextView) findViewById(R.id.end_action)).setText(endText);
  }

  public CharSequence getEndText() {
    return ((TextView) findViewById(R.id.end_action)).getText();
  }

  /**
   * Start-relative placement puts the icon on the right in right-to-left layouts, and it also
   * clears the other three compound slots of the start view.
   */
  public void setStartDrawable(Drawable drawable) {
    // A null drawable is ignored rather than cleared, so an icon set earlier stays in place.
    if (drawable != null) {
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, Color.WHITE);
      DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.start_action))
          .setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }
  }

  public void setEndDrawable(Drawable drawable, @ColorInt int color) {
    if (drawable != null) {
      // From API 23 DrawableCompat.wrap returns the drawable itself, and it is not mutated
      // first, so the drawable that was passed in takes the tint too.
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, color);
      DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.end_action))
          .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
    }
  }
}

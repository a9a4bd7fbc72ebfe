/*
 * Toolbar-like bar with a start action, an end action and a title between them, each filled from
 * styled XML attributes with the NavigationView style as default. Taps on the two actions go to
 * one listener field that is read at click time, so the listener may be set, swapped or cleared
 * after construction. Both action icons are tinted white with SRC_IN.
 */
package norravio.android.docscanner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import norravio.android.docscanner.R;

public class NavigationView extends FrameLayout {
  /**
   * Null means taps on either action are ignored.
   */
  private OnNavigationViewListener mOnNavigationViewListener;

  public NavigationView(@NonNull Context context) {
    this(context, null);
  }

  public NavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NavigationView(
      @NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Every instance gets this same fixed id, replacing any id given in XML, so callers can find
    // the bar by id without declaring one.
    setId(R.id.navigation_view);

    inflate(context, R.layout.navigation_view, this);

    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.NavigationView, defStyleAttr, R.style.NavigationView);

    // getText keeps any styling spans in the attribute text, which a plain string read would drop.
    setStartText(a.getText(R.styleable.NavigationView_startText));
    setEndText(a.getText(R.styleable.NavigationView_endText));
    setStartDrawable(a.getDrawable(R.styleable.NavigationView_startDrawable));
    setEndDrawable(a.getDrawable(R.styleable.NavigationView_endDrawable));
    setTitle(a.getText(R.styleable.NavigationView_title));
    a.recycle();

    // The click handlers check the field on each tap, so a tap before setOnNavigationViewListener
    // is called, or after null is passed, does nothing.
    findViewById(R.id.start_action)
        .setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mOnNavigationViewListener != null) {
                  mOnNavigationViewListener.onStartClicked(v);
                }
              }
            });

    findViewById(R.id.end_action)
        .setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mOnNavigationViewListener != null) {
                  mOnNavigationViewListener.onEndClicked(v);
                }
              }
            });
  }

  public void setStartText(CharSequence startText) {
    ((TextView) findViewById(R.id.start_action)).setText(startText);
  }

  public void setEndText(CharSequence endText) {
    ((TextView) findViewById(R.id.end_action)).setText(endText);
  }

  /**
   * Null leaves any existing icon in place; a non-null icon fills the start slot and clears the
   * other three compound slots of that view.
   */
  public void setStartDrawable(Drawable drawable) {
    if (drawable != null) {
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, Color.WHITE);
      DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.start_action))
          .setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }
  }

  /**
   * Same white SRC_IN tint as the start icon, placed in the end slot, which is the left edge in
   * right-to-left layouts.
   */
  public void setEndDrawable(Drawable drawable) {
    if (drawable != null) {
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, Color.WHITE);
      DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
      ((TextView) findViewById(R.id.end_action))
          .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
    }
  }

  public void setTitle(CharSequence title) {
    ((TextView) findViewById(R.id.title)).setText(title);
  }

  public void setOnNavigationViewListener(OnNavigationViewListener l) {
    mOnNavigationViewListener = l;
  }

  /**
   * Each callback receives the tapped action view itself, so a single listener can tell the two
   * apart or anchor UI to that view.
   */
  public interface OnNavigationViewListener {
    void onStartClicked(View action);

    void onEndClicked(View action);
  }

  /**
   * No-op implementation, so callers can subclass it and override only the callback they need.
   */
  public static class SimpleOnNavigationViewListener implements OnNavigationViewListener {

    @Override
    public void onStartClicked(View action) {}

    @Override
    public void onEndClicked(View action) {}
  }
}

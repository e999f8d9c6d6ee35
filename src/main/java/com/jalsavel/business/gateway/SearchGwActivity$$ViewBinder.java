/*
 * Connects SearchGwActivity's searchBtn and circleImg fields to their views by id, and clears them
 * again on unbind. bind looks up each view as required, casts it to ImageView and returns an
 * unbinder that holds the target. That unbinder's unbind nulls both fields and may be called only
 * once.
 */
package com.jalsavel.business.gateway;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class SearchGwActivity$$ViewBinder<T extends SearchGwActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.searchBtn = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.searchBtn, "field 'searchBtn'"), R.id.searchBtn, "field 'searchBtn'");
    target.circleImg = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.circleImg, "field 'circleImg'"), R.id.circleImg, "field 'circleImg'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SearchGwActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call throws, because the first call released the target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.searchBtn = null;
      target.circleImg = null;
    }
  }
}

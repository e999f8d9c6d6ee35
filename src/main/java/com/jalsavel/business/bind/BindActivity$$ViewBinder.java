/*
 * Connects BindActivity's seven view fields to the views in its layout and clears them again. bind
 * looks each id up through the Finder, which requires the view to exist and casts it to the
 * field's type. It then returns an InnerUnbinder holding the activity. Calling unbind on that
 * object nulls every field and drops the reference, so a second call throws.
 */
package com.jalsavel.business.bind;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class BindActivity$$ViewBinder<T extends BindActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created before the lookups; subclasses can supply their own by overriding
    // createUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.macSearchBtn = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.macSearchBtn, "field 'macSearchBtn'"), R.id.macSearchBtn, "field 'macSearchBtn'");
    target.macSearchEt = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.macSearchEt, "field 'macSearchEt'"), R.id.macSearchEt, "field 'macSearchEt'");
    target.errTv = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.errTv, "field 'errTv'"), R.id.errTv, "field 'errTv'");
    target.bleDeviceListview = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.bleDeviceListview, "field 'bleDeviceListview'"), R.id.bleDeviceListview, "field 'bleDeviceListview'");
    target.bindBtn = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.bindBtn, "field 'bindBtn'"), R.id.bindBtn, "field 'bindBtn'");
    target.bindCircle = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.bindCircle, "field 'bindCircle'"), R.id.bindCircle, "field 'bindCircle'");
    target.bindTv = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bindTv, "field 'bindTv'"), R.id.bindTv, "field 'bindTv'");
    return unbinder;
  }

  /**
   * Hook for subclasses to return an InnerUnbinder subclass that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends BindActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Makes unbind single-use: target is set to null after the first call, so any later call
      // fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Must null the same fields that bind assigns; a field added in one place needs adding in the
     * other.
     */
    protected void unbind(T target) {
      target.macSearchBtn = null;
      target.macSearchEt = null;
      target.errTv = null;
      target.bleDeviceListview = null;
      target.bindBtn = null;
      target.bindCircle = null;
      target.bindTv = null;
    }
  }
}

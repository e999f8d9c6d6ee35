/*
 * ButterKnife binding for PwdModifyActivity. bind looks up each required view by id in source,
 * casts it to the field's type and assigns it to the target. It returns an unbinder that later
 * nulls those same fields. bind has to run after the layout is set, as PwdModifyActivity.onCreate
 * does, or the required-view lookup fails.
 */
package com.jalsavel.business.pwd;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;
import com.jalsavel.business.property.MyEditText;

public class PwdModifyActivity$$ViewBinder<T extends PwdModifyActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.confirmBtn = finder.castView(finder.findRequiredView(source, R.id.confirmBtn, "field 'confirmBtn'"), R.id.confirmBtn, "field 'confirmBtn'");
    target.origPwd = finder.castView(finder.findRequiredView(source, R.id.origPwd, "field 'origPwd'"), R.id.origPwd, "field 'origPwd'");
    target.newPwd = finder.castView(finder.findRequiredView(source, R.id.newPwd, "field 'newPwd'"), R.id.newPwd, "field 'newPwd'");
    target.confirmPwd = finder.castView(finder.findRequiredView(source, R.id.confirmPwd, "field 'confirmPwd'"), R.id.confirmPwd, "field 'confirmPwd'");
    target.errTv = finder.castView(finder.findRequiredView(source, R.id.errTv, "field 'errTv'"), R.id.errTv, "field 'errTv'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends PwdModifyActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target makes unbind one-shot; a second call throws instead of touching the
      // activity.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Must null exactly the fields that bind assigns.
     */
    protected void unbind(T target) {
      target.confirmBtn = null;
      target.origPwd = null;
      target.newPwd = null;
      target.confirmPwd = null;
      target.errTv = null;
    }
  }
}

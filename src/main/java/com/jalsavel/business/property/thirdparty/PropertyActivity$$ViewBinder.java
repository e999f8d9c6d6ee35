/*
 * Binds the activity's drawer layout and its two text views by resource id, and returns an
 * unbinder that clears them later. Each lookup requires the view to exist and casts it to the
 * field's type. The unbinder keeps the target until unbind runs, then nulls the same three fields
 * and drops the target.
 */
package com.jalsavel.business.property.thirdparty;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class PropertyActivity$$ViewBinder<T extends com.jalsavel.business.property.thirdparty.PropertyActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.drawerlayout, "field 'drawerlayout'");
    target.drawerlayout = finder.castView(view, R.id.drawerlayout, "field 'drawerlayout'");
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = finder.castView(view, R.id.username, "field 'username'");
    view = finder.findRequiredView(source, R.id.version, "field 'version'");
    target.version = finder.castView(view, R.id.version, "field 'version'");
    return unbinder;
  }

  /**
   * Protected so a subclass can return an InnerUnbinder subclass that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.jalsavel.business.property.thirdparty.PropertyActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // unbind works once: the target is nulled after the first call, so a second call throws
      // here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.drawerlayout = null;
      target.username = null;
      target.version = null;
    }
  }
}

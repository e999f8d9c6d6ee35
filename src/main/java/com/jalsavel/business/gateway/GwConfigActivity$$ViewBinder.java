/*
 * Connects the nine view fields of GwConfigActivity to views in a layout and later clears them.
 * bind looks up each view by its id in the source, casts it to the field's type and stores it on
 * the target, then returns an InnerUnbinder that holds the same target. Calling unbind on that
 * object sets the nine fields back to null and drops the target, so the binding is used once: bind
 * first, then unbind once.
 */
package com.jalsavel.business.gateway;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class GwConfigActivity$$ViewBinder<T extends com.jalsavel.business.gateway.GwConfigActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup but is returned only after all nine lookups
    // succeed; each description string names the field in any error the finder reports.
    InnerUnbinder<T> viewBinding = createUnbinder(target);
    target.wifiPzBtn = finder.castView(finder.<View>findRequiredView(source, R.id.wifiPzBtn, "field 'wifiPzBtn'"), R.id.wifiPzBtn, "field 'wifiPzBtn'");
    target.pzCsBtn = finder.castView(finder.<View>findRequiredView(source, R.id.pzCsBtn, "field 'pzCsBtn'"), R.id.pzCsBtn, "field 'pzCsBtn'");
    target.wifiPzRel = finder.castView(finder.<View>findRequiredView(source, R.id.wifiPzRel, "field 'wifiPzRel'"), R.id.wifiPzRel, "field 'wifiPzRel'");
    target.pzCsRel = finder.castView(finder.<View>findRequiredView(source, R.id.pzCsRel, "field 'pzCsRel'"), R.id.pzCsRel, "field 'pzCsRel'");
    target.gwConfig = finder.castView(finder.<View>findRequiredView(source, R.id.gwConfig, "field 'gwConfig'"), R.id.gwConfig, "field 'gwConfig'");
    target.accountEt = finder.castView(finder.<View>findRequiredView(source, R.id.accountEt, "field 'accountEt'"), R.id.accountEt, "field 'accountEt'");
    target.pwdEt = finder.castView(finder.<View>findRequiredView(source, R.id.pwdEt, "field 'pwdEt'"), R.id.pwdEt, "field 'pwdEt'");
    target.configBtn = finder.castView(finder.<View>findRequiredView(source, R.id.configBtn, "field 'configBtn'"), R.id.configBtn, "field 'configBtn'");
    target.circleImg = finder.castView(finder.<View>findRequiredView(source, R.id.circleImg, "field 'circleImg'"), R.id.circleImg, "field 'circleImg'");
    return viewBinding;
  }

  /**
   * Kept separate and protected so a subclass binder can supply its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends com.jalsavel.business.gateway.GwConfigActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Because target is cleared after the first call, a second unbind fails here instead of
      // nulling the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind assigned, so the activity holds no references to these
     * views after unbinding.
     */
    protected void unbind(T target) {
      target.wifiPzBtn = null;
      target.pzCsBtn = null;
      target.wifiPzRel = null;
      target.pzCsRel = null;
      target.gwConfig = null;
      target.accountEt = null;
      target.pwdEt = null;
      target.configBtn = null;
      target.circleImg = null;
    }
  }
}

/*
 * Binds LoginActivity's annotated view fields by id and wires the login and tenant views to
 * onClick and goToTenantpage through debouncing click listeners. bind fills the target's fields
 * and records the two clickable views in an InnerUnbinder. unbind later uses those views to detach
 * their listeners and null every field. Each required view must exist in the inflated layout; the
 * string arguments only name the field for the failure message.
 */
package com.jalsavel.business.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalsavel.business.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.usernameEdit = finder.castView(finder.findRequiredView(source, R.id.usernameEdit, "field 'usernameEdit'"), R.id.usernameEdit, "field 'usernameEdit'");
    target.passwordEdit = finder.castView(finder.findRequiredView(source, R.id.passwordEdit, "field 'passwordEdit'"), R.id.passwordEdit, "field 'passwordEdit'");
    target.companyEdit = finder.castView(finder.findRequiredView(source, R.id.companyEdit, "field 'companyEdit'"), R.id.companyEdit, "field 'companyEdit'");
    View view;
    view = finder.findRequiredView(source, R.id.loginBtn, "field 'loginBtn' and method 'onClick'");
    target.loginBtn = finder.castView(view, R.id.loginBtn, "field 'loginBtn'");
    // Kept so unbind can clear this view's listener even after target.loginBtn has been nulled.
    unbinder.loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.warnTv = finder.castView(finder.findRequiredView(source, R.id.warnTv, "field 'warnTv'"), R.id.warnTv, "field 'warnTv'");
    view = finder.findRequiredView(source, R.id.iamTenant, "field 'iamTenant' and method 'goToTenantpage'");
    target.iamTenant = finder.castView(view, R.id.iamTenant, "field 'iamTenant'");
    unbinder.tenantView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToTenantpage();
      }
    });
    return unbinder;
  }

  /**
   * A separate factory, so a subclass can supply its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LoginActivity> implements Unbinder {
    private T target;

    View loginView;

    View tenantView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Unbinding is one-shot: the target is dropped afterwards, so a second call fails here
      // instead of touching cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.usernameEdit = null;
      target.passwordEdit = null;
      target.companyEdit = null;
      loginView.setOnClickListener(null);
      target.loginBtn = null;
      target.warnTv = null;
      tenantView.setOnClickListener(null);
      target.iamTenant = null;
    }
  }
}

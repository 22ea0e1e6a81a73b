/*
 * Binds R.layout.activity_login to nineteen typed fields, covering the login fields and the
 * registration fields together. Calls run inflate, then bind, then the private constructor, and
 * bind resolves each id before any instance is made. Both groups of views are required in the same
 * tree, so a layout lacking either group cannot be bound at all. The first id that cannot be found
 * aborts bind with a NullPointerException carrying its resource name.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Held privately and handed out unchanged by getRoot; it is the view bind was given, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and assigned once in the constructor from a lookup that bind has
   * already checked for null.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final TextView btnGoLogin;

  @NonNull
  public final TextView btnGoRegister;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnRegister;

  @NonNull
  public final CheckBox cbAgreeLegal;

  @NonNull
  public final EditText etLoginPassword;

  @NonNull
  public final EditText etLoginPhone;

  @NonNull
  public final EditText etRegisterConfirm;

  @NonNull
  public final EditText etRegisterInviteCode;

  @NonNull
  public final EditText etRegisterPassword;

  @NonNull
  public final EditText etRegisterPhone;

  @NonNull
  public final LinearLayout layoutLogin;

  @NonNull
  public final LinearLayout layoutRegister;

  @NonNull
  public final TextView tabLogin;

  @NonNull
  public final TextView tabRegister;

  @NonNull
  public final TextView tvAgreementLink;

  @NonNull
  public final TextView tvPrivacyLink;

  /**
   * The argument order matches the order bind resolves the ids. A change to the field list has to
   * be mirrored in the parameters, the assignments and the constructor call in bind.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnForgotPassword, @NonNull TextView btnGoLogin,
      @NonNull TextView btnGoRegister, @NonNull TextView btnLogin, @NonNull TextView btnRegister,
      @NonNull CheckBox cbAgreeLegal, @NonNull EditText etLoginPassword,
      @NonNull EditText etLoginPhone, @NonNull EditText etRegisterConfirm,
      @NonNull EditText etRegisterInviteCode, @NonNull EditText etRegisterPassword,
      @NonNull EditText etRegisterPhone, @NonNull LinearLayout layoutLogin,
      @NonNull LinearLayout layoutRegister, @NonNull TextView tabLogin,
      @NonNull TextView tabRegister, @NonNull TextView tvAgreementLink,
      @NonNull TextView tvPrivacyLink) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnForgotPassword = btnForgotPassword;
    this.btnGoLogin = btnGoLogin;
    this.btnGoRegister = btnGoRegister;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.cbAgreeLegal = cbAgreeLegal;
    this.etLoginPassword = etLoginPassword;
    this.etLoginPhone = etLoginPhone;
    this.etRegisterConfirm = etRegisterConfirm;
    this.etRegisterInviteCode = etRegisterInviteCode;
    this.etRegisterPassword = etRegisterPassword;
    this.etRegisterPhone = etRegisterPhone;
    this.layoutLogin = layoutLogin;
    this.layoutRegister = layoutRegister;
    this.tabLogin = tabLogin;
    this.tabRegister = tabRegister;
    this.tvAgreementLink = tvAgreementLink;
    this.tvPrivacyLink = tvPrivacyLink;
  }

  /**
   * Covariant override: callers get the LinearLayout directly, with no cast of their own.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the returned root has no layout params taken
   * from a container.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, because attaching would make it return parent
   * instead of the layout's root. Adding manually afterwards still puts the view in parent while
   * keeping the root for bind.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // parent is @Nullable, yet this branch calls addView on it, so callers passing true must also
    // pass a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go through the descendants of rootView in the order the fields are declared. For
   * example, if cbAgreeLegal and tvPrivacyLink are both absent, the checks stop at cbAgreeLegal
   * and the later ids are never examined.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btnGoLogin;
      TextView btnGoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLogin == null) {
        break missingId;
      }

      id = R.id.btnGoRegister;
      TextView btnGoRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnGoRegister == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      TextView btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.cbAgreeLegal;
      // The found view is cast to CheckBox by the generic return. A different view class with this
      // id throws ClassCastException instead of taking the missing-view path.
      CheckBox cbAgreeLegal = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeLegal == null) {
        break missingId;
      }

      id = R.id.etLoginPassword;
      EditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPassword == null) {
        break missingId;
      }

      id = R.id.etLoginPhone;
      EditText etLoginPhone = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPhone == null) {
        break missingId;
      }

      id = R.id.etRegisterConfirm;
      EditText etRegisterConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterConfirm == null) {
        break missingId;
      }

      id = R.id.etRegisterInviteCode;
      EditText etRegisterInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterInviteCode == null) {
        break missingId;
      }

      id = R.id.etRegisterPassword;
      EditText etRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterPassword == null) {
        break missingId;
      }

      id = R.id.etRegisterPhone;
      EditText etRegisterPhone = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterPhone == null) {
        break missingId;
      }

      id = R.id.layoutLogin;
      LinearLayout layoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogin == null) {
        break missingId;
      }

      id = R.id.layoutRegister;
      LinearLayout layoutRegister = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegister == null) {
        break missingId;
      }

      id = R.id.tabLogin;
      TextView tabLogin = ViewBindings.findChildViewById(rootView, id);
      if (tabLogin == null) {
        break missingId;
      }

      id = R.id.tabRegister;
      TextView tabRegister = ViewBindings.findChildViewById(rootView, id);
      if (tabRegister == null) {
        break missingId;
      }

      id = R.id.tvAgreementLink;
      TextView tvAgreementLink = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementLink == null) {
        break missingId;
      }

      id = R.id.tvPrivacyLink;
      TextView tvPrivacyLink = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyLink == null) {
        break missingId;
      }

      // The LinearLayout cast comes after all nineteen lookups. A root of another type is caught
      // only here, as a ClassCastException.
      return new ActivityLoginBinding((LinearLayout) rootView, btnBack, btnForgotPassword,
          btnGoLogin, btnGoRegister, btnLogin, btnRegister, cbAgreeLegal, etLoginPassword,
          etLoginPhone, etRegisterConfirm, etRegisterInviteCode, etRegisterPassword, etRegisterPhone,
          layoutLogin, layoutRegister, tabLogin, tabRegister, tvAgreementLink, tvPrivacyLink);
    }
    // Maps the failing id to a name such as "com.galrenia.vr:id/cbAgreeLegal" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to recover from an incomplete layout must catch NullPointerException
    // specifically.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

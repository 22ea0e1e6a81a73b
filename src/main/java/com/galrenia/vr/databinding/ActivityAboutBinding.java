/*
 * Wraps the about-screen layout so its back button, three rows and version text can be reached as
 * typed fields. Both inflate methods build the view tree from R.layout.activity_about and pass it
 * to bind. bind looks up every required child by id and returns a fully filled binding, or throws
 * an exception naming the first child it could not find. All fields are final, so a binding never
 * changes after it is built.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and bind only builds one
 * after all five child lookups succeed.
 */
public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final LinearLayout rowAgreement;

  @NonNull
  public final LinearLayout rowMembership;

  @NonNull
  public final LinearLayout rowPrivacy;

  @NonNull
  public final TextView tvVersion;

  /**
   * Stores the references as given; the null checks happen in bind before this runs.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull LinearLayout rowAgreement, @NonNull LinearLayout rowMembership,
      @NonNull LinearLayout rowPrivacy, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rowAgreement = rowAgreement;
    this.rowMembership = rowMembership;
    this.rowPrivacy = rowPrivacy;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent supply layout parameters for the root
    // but leaves attaching to the next step. Calling with attachToParent true therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Lookups run in this fixed order, so only the first missing view is reported. For example, a
    // layout lacking both rowPrivacy and tvVersion fails with rowPrivacy's name.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.rowAgreement;
      LinearLayout rowAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rowAgreement == null) {
        break missingId;
      }

      id = R.id.rowMembership;
      LinearLayout rowMembership = ViewBindings.findChildViewById(rootView, id);
      if (rowMembership == null) {
        break missingId;
      }

      id = R.id.rowPrivacy;
      LinearLayout rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind gets a root that is not a LinearLayout.
      return new ActivityAboutBinding((LinearLayout) rootView, btnBack, rowAgreement, rowMembership,
          rowPrivacy, tvVersion);
    }
    // getResourceName gives the package:type/entry form, for example com.galrenia.vr:id/tvVersion
    // when only tvVersion is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

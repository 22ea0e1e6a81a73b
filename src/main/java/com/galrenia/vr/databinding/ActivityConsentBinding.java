/*
 * Gives typed access to the consent screen's agree and decline buttons, its checkbox, its two link
 * texts and its summary text. The view tree comes from R.layout.activity_consent, either through
 * inflate or from an existing view handed to bind. bind resolves the six required children in a
 * fixed order and either returns a binding whose fields are all set or throws at the first absent
 * id. The binding stores only final view references and adds no behaviour of its own.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

/**
 * Instances exist only through bind, so a caller holding one can use every public field without a
 * null check.
 */
public final class ActivityConsentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAgree;

  @NonNull
  public final TextView btnDecline;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final TextView tvAgreementLink;

  @NonNull
  public final TextView tvConsentSummary;

  @NonNull
  public final TextView tvPrivacyLink;

  /**
   * Takes the already-checked views from bind and keeps them unchanged for the life of the
   * binding.
   */
  private ActivityConsentBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAgree,
      @NonNull TextView btnDecline, @NonNull CheckBox cbAgree, @NonNull TextView tvAgreementLink,
      @NonNull TextView tvConsentSummary, @NonNull TextView tvPrivacyLink) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnDecline = btnDecline;
    this.cbAgree = cbAgree;
    this.tvAgreementLink = tvAgreementLink;
    this.tvConsentSummary = tvConsentSummary;
    this.tvPrivacyLink = tvPrivacyLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that was passed to bind, typed as the LinearLayout that bind cast it
    // to.
    return rootView;
  }

  @NonNull
  public static ActivityConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; if attachToParent is true the root is
    // added just below, and a null parent then fails at addView.
    View root = inflater.inflate(R.layout.activity_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConsentBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Six lookups run from btnAgree to tvPrivacyLink. If cbAgree is the only absent view, the
    // first two succeed, id is left at R.id.cbAgree, and the error names that view.
    missingId: {
      id = R.id.btnAgree;
      TextView btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      TextView btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.cbAgree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.tvAgreementLink;
      TextView tvAgreementLink = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementLink == null) {
        break missingId;
      }

      id = R.id.tvConsentSummary;
      TextView tvConsentSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvConsentSummary == null) {
        break missingId;
      }

      id = R.id.tvPrivacyLink;
      TextView tvPrivacyLink = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyLink == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views. The cast fails with ClassCastException
      // for a root that is not a LinearLayout.
      return new ActivityConsentBinding((LinearLayout) rootView, btnAgree, btnDecline, cbAgree,
          tvAgreementLink, tvConsentSummary, tvPrivacyLink);
    }
    // Failing with a NullPointerException instead of returning null means callers never receive a
    // partly bound object.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

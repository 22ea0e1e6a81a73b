/*
 * Maps the feedback form's layout to typed fields: the back, cancel and submit controls, the
 * contact and description inputs, the contact-type radio group with its four buttons, and three
 * status texts. inflate builds the tree from R.layout.activity_feedback and passes it to bind.
 * bind resolves thirteen children one at a time and only constructs the binding once every lookup
 * has found a view. A missing view ends the lookups and raises a NullPointerException carrying
 * that view's resource name. The binding keeps no state beyond these final references.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

/**
 * The constructor is private and is only reached from bind, so none of the thirteen view fields is
 * ever null.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  /**
   * The root is typed as LinearLayout because bind casts the incoming view to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSubmitFeedback;

  @NonNull
  public final EditText etContact;

  @NonNull
  public final EditText etDescription;

  /**
   * The four contact buttons are bound individually as well as through rgContactType, so a
   * specific button can be checked or queried directly without searching the group.
   */
  @NonNull
  public final RadioButton rbContactEmail;

  @NonNull
  public final RadioButton rbContactNone;

  @NonNull
  public final RadioButton rbContactPhone;

  @NonNull
  public final RadioButton rbContactQq;

  @NonNull
  public final RadioGroup rgContactType;

  @NonNull
  public final TextView tvCharCount;

  @NonNull
  public final TextView tvContactError;

  @NonNull
  public final TextView tvPriorityBadge;

  /**
   * Receives the root plus thirteen children that bind has already confirmed are present, and
   * stores each one unchanged.
   */
  private ActivityFeedbackBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnCancel, @NonNull TextView btnSubmitFeedback, @NonNull EditText etContact,
      @NonNull EditText etDescription, @NonNull RadioButton rbContactEmail,
      @NonNull RadioButton rbContactNone, @NonNull RadioButton rbContactPhone,
      @NonNull RadioButton rbContactQq, @NonNull RadioGroup rgContactType,
      @NonNull TextView tvCharCount, @NonNull TextView tvContactError,
      @NonNull TextView tvPriorityBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCancel = btnCancel;
    this.btnSubmitFeedback = btnSubmitFeedback;
    this.etContact = etContact;
    this.etDescription = etDescription;
    this.rbContactEmail = rbContactEmail;
    this.rbContactNone = rbContactNone;
    this.rbContactPhone = rbContactPhone;
    this.rbContactQq = rbContactQq;
    this.rgContactType = rgContactType;
    this.tvCharCount = tvCharCount;
    this.tvContactError = tvContactError;
    this.tvPriorityBadge = tvPriorityBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root view, which is the view given to bind.
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root has no
    // container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. attachToParent decides whether it is
    // added to parent below, and true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // The thirteen lookups follow a fixed order from btnBack to tvPriorityBadge. For example, if
    // btnBack, btnCancel and btnSubmitFeedback are found but etContact is not, id stays at
    // R.id.etContact and the four remaining lookups never run.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSubmitFeedback;
      TextView btnSubmitFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitFeedback == null) {
        break missingId;
      }

      id = R.id.etContact;
      EditText etContact = ViewBindings.findChildViewById(rootView, id);
      if (etContact == null) {
        break missingId;
      }

      id = R.id.etDescription;
      EditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      // Each radio button is looked up by its own id, so one absent button fails the bind even
      // when rgContactType is present.
      id = R.id.rbContactEmail;
      RadioButton rbContactEmail = ViewBindings.findChildViewById(rootView, id);
      if (rbContactEmail == null) {
        break missingId;
      }

      id = R.id.rbContactNone;
      RadioButton rbContactNone = ViewBindings.findChildViewById(rootView, id);
      if (rbContactNone == null) {
        break missingId;
      }

      id = R.id.rbContactPhone;
      RadioButton rbContactPhone = ViewBindings.findChildViewById(rootView, id);
      if (rbContactPhone == null) {
        break missingId;
      }

      id = R.id.rbContactQq;
      RadioButton rbContactQq = ViewBindings.findChildViewById(rootView, id);
      if (rbContactQq == null) {
        break missingId;
      }

      id = R.id.rgContactType;
      RadioGroup rgContactType = ViewBindings.findChildViewById(rootView, id);
      if (rgContactType == null) {
        break missingId;
      }

      id = R.id.tvCharCount;
      TextView tvCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCharCount == null) {
        break missingId;
      }

      id = R.id.tvContactError;
      TextView tvContactError = ViewBindings.findChildViewById(rootView, id);
      if (tvContactError == null) {
        break missingId;
      }

      id = R.id.tvPriorityBadge;
      TextView tvPriorityBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPriorityBadge == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeeded. The cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityFeedbackBinding((LinearLayout) rootView, btnBack, btnCancel,
          btnSubmitFeedback, etContact, etDescription, rbContactEmail, rbContactNone,
          rbContactPhone, rbContactQq, rgContactType, tvCharCount, tvContactError,
          tvPriorityBadge);
    }
    // For the etContact example above, the message becomes "Missing required view with ID:
    // com.galrenia.vr:id/etContact", using getResourceName's package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

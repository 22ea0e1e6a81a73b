/*
 * Binds R.layout.activity_main to seven typed child views. inflate hands the new tree to bind,
 * which requires each id to be present before building the binding. If any id is missing, bind
 * throws a NullPointerException with that id's resource name; otherwise it casts the root to
 * LinearLayout.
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

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final TextView btnVip;

  @NonNull
  public final LinearLayout cardLocal;

  @NonNull
  public final LinearLayout cardNetwork;

  @NonNull
  public final LinearLayout cardOtg;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, after all seven lookups returned non-null views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnSettings,
      @NonNull TextView btnVip, @NonNull LinearLayout cardLocal, @NonNull LinearLayout cardNetwork,
      @NonNull LinearLayout cardOtg, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.btnVip = btnVip;
    this.cardLocal = cardLocal;
    this.cardNetwork = cardNetwork;
    this.cardOtg = cardOtg;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container and is returned
   * detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches; the root is added afterwards when asked, so bind still receives
   * the layout's own root rather than parent. A true flag with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in declaration order and stops at the first absent one. For example, with cardLocal
   * and tvTitle both missing, only cardLocal is reported.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnSettings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnVip;
      TextView btnVip = ViewBindings.findChildViewById(rootView, id);
      if (btnVip == null) {
        break missingId;
      }

      id = R.id.cardLocal;
      LinearLayout cardLocal = ViewBindings.findChildViewById(rootView, id);
      if (cardLocal == null) {
        break missingId;
      }

      id = R.id.cardNetwork;
      LinearLayout cardNetwork = ViewBindings.findChildViewById(rootView, id);
      if (cardNetwork == null) {
        break missingId;
      }

      id = R.id.cardOtg;
      LinearLayout cardOtg = ViewBindings.findChildViewById(rootView, id);
      if (cardOtg == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting the root last means a non-LinearLayout root fails with ClassCastException, not
      // with the missing-id message.
      return new ActivityMainBinding((LinearLayout) rootView, btnSettings, btnVip, cardLocal,
          cardNetwork, cardOtg, tvSubtitle, tvTitle);
    }
    // The message carries the resource name, for example "com.galrenia.vr:id/cardOtg", rather than
    // the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

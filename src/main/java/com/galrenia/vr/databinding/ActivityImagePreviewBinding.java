/*
 * Exposes the image preview screen's back and rotate buttons, its image list, its top bar and its
 * counter and title texts as typed fields. inflate builds the tree from
 * R.layout.activity_image_preview and passes it to bind. bind resolves six required children and
 * returns a binding only if all six exist, otherwise it throws naming the first missing one.
 * Unlike the other screens here, the root is a FrameLayout.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

/**
 * Construction only happens in bind after every lookup has succeeded, so no field of an instance
 * is null.
 */
public final class ActivityImagePreviewBinding implements ViewBinding {
  /**
   * The root is a FrameLayout, so getRoot returns that type and bind casts the incoming view to
   * it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnRotate;

  @NonNull
  public final RecyclerView recyclerViewImages;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores the checked views exactly as bind passes them.
   */
  private ActivityImagePreviewBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnRotate, @NonNull RecyclerView recyclerViewImages,
      @NonNull LinearLayout topBar, @NonNull TextView tvCounter, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRotate = btnRotate;
    this.recyclerViewImages = recyclerViewImages;
    this.topBar = topBar;
    this.tvCounter = tvCounter;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout parameters and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that attaching is decided by attachToParent below; passing true
    // there with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImagePreviewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Six lookups run from btnBack to tvTitle. If only topBar is absent, the first three succeed,
    // id is left at R.id.topBar, and the error names that view.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRotate;
      TextView btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.recyclerViewImages;
      RecyclerView recyclerViewImages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewImages == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCounter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw ClassCastException even when all
      // six children were found.
      return new ActivityImagePreviewBinding((FrameLayout) rootView, btnBack, btnRotate,
          recyclerViewImages, topBar, tvCounter, tvTitle);
    }
    // For the topBar example the message ends with com.galrenia.vr:id/topBar, the
    // package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the child views of R.layout.activity_local_video. Both inflate overloads
 * end in bind, which looks up each of the twenty child ids in a fixed order and calls the private
 * constructor only after all of them are found. An instance therefore exists only when every field
 * can be filled. A missing id ends bind with a NullPointerException that names it, and a root that
 * is not a LinearLayout fails the cast at construction.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

public final class ActivityLocalVideoBinding implements ViewBinding {
  /**
   * The view tree the binding was built from, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind fills each public field below from the view with the matching id under rootView. None is
   * null once the binding exists, because bind throws instead of passing a null through.
   */
  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnBarCancel;

  @NonNull
  public final TextView btnBarNewFolder;

  @NonNull
  public final TextView btnBarPaste;

  @NonNull
  public final TextView btnSearchClear;

  @NonNull
  public final TextView btnSelAll;

  @NonNull
  public final TextView btnSelCancel;

  @NonNull
  public final TextView btnSelCopy;

  @NonNull
  public final TextView btnSelCut;

  @NonNull
  public final TextView btnSelDelete;

  @NonNull
  public final TextView btnSort;

  @NonNull
  public final LinearLayout cardChooseFolder;

  @NonNull
  public final LinearLayout cardScanAll;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout multiSelectBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewVideos;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSelectionInfo;

  /**
   * Private, so instances come only from bind, directly or through inflate. The constructor checks
   * nothing itself and relies on bind having resolved every argument.
   */
  private ActivityLocalVideoBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionBar,
      @NonNull ImageView btnBack, @NonNull TextView btnBarCancel, @NonNull TextView btnBarNewFolder,
      @NonNull TextView btnBarPaste, @NonNull TextView btnSearchClear, @NonNull TextView btnSelAll,
      @NonNull TextView btnSelCancel, @NonNull TextView btnSelCopy, @NonNull TextView btnSelCut,
      @NonNull TextView btnSelDelete, @NonNull TextView btnSort,
      @NonNull LinearLayout cardChooseFolder, @NonNull LinearLayout cardScanAll,
      @NonNull EditText etSearch, @NonNull LinearLayout multiSelectBar,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewVideos,
      @NonNull TextView tvEmpty, @NonNull TextView tvSelectionInfo) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.btnBack = btnBack;
    this.btnBarCancel = btnBarCancel;
    this.btnBarNewFolder = btnBarNewFolder;
    this.btnBarPaste = btnBarPaste;
    this.btnSearchClear = btnSearchClear;
    this.btnSelAll = btnSelAll;
    this.btnSelCancel = btnSelCancel;
    this.btnSelCopy = btnSelCopy;
    this.btnSelCut = btnSelCut;
    this.btnSelDelete = btnSelDelete;
    this.btnSort = btnSort;
    this.cardChooseFolder = cardChooseFolder;
    this.cardScanAll = cardScanAll;
    this.etSearch = etSearch;
    this.multiSelectBar = multiSelectBar;
    this.progressBar = progressBar;
    this.recyclerViewVideos = recyclerViewVideos;
    this.tvEmpty = tvEmpty;
    this.tvSelectionInfo = tvSelectionInfo;
  }

  /**
   * Returns the same LinearLayout that bind received. The cast done in bind is what lets the
   * return type be narrowed from View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout's root gets no parent-derived layout params and stays detached
   * until the caller places getRoot() somewhere.
   */
  @NonNull
  public static ActivityLocalVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always passes false and adds the root by hand afterwards. LayoutInflater.inflate
   * with attaching returns the parent, not the layout's own root, and bind needs the root. Passing
   * parent anyway lets the inflater build layout params suited to that container.
   */
  @NonNull
  public static ActivityLocalVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_local_video, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent; with null this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Does no inflating, so it can also wrap a tree inflated elsewhere, as long as that tree holds
   * every id. Only the first absent id is reported. For example, with both btnSort and tvEmpty
   * missing, the checks stop at btnSort and the message names only that one.
   */
  @NonNull
  public static ActivityLocalVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.actionBar;
      // The generic result is cast to the declared type. A view of another class under this id
      // would throw ClassCastException here rather than producing null.
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBarCancel;
      TextView btnBarCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnBarCancel == null) {
        break missingId;
      }

      id = R.id.btnBarNewFolder;
      TextView btnBarNewFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnBarNewFolder == null) {
        break missingId;
      }

      id = R.id.btnBarPaste;
      TextView btnBarPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnBarPaste == null) {
        break missingId;
      }

      id = R.id.btnSearchClear;
      TextView btnSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClear == null) {
        break missingId;
      }

      id = R.id.btnSelAll;
      TextView btnSelAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelAll == null) {
        break missingId;
      }

      id = R.id.btnSelCancel;
      TextView btnSelCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSelCancel == null) {
        break missingId;
      }

      id = R.id.btnSelCopy;
      TextView btnSelCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnSelCopy == null) {
        break missingId;
      }

      id = R.id.btnSelCut;
      TextView btnSelCut = ViewBindings.findChildViewById(rootView, id);
      if (btnSelCut == null) {
        break missingId;
      }

      id = R.id.btnSelDelete;
      TextView btnSelDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelDelete == null) {
        break missingId;
      }

      id = R.id.btnSort;
      TextView btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.cardChooseFolder;
      LinearLayout cardChooseFolder = ViewBindings.findChildViewById(rootView, id);
      if (cardChooseFolder == null) {
        break missingId;
      }

      id = R.id.cardScanAll;
      LinearLayout cardScanAll = ViewBindings.findChildViewById(rootView, id);
      if (cardScanAll == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.multiSelectBar;
      LinearLayout multiSelectBar = ViewBindings.findChildViewById(rootView, id);
      if (multiSelectBar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewVideos;
      RecyclerView recyclerViewVideos = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewVideos == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvSelectionInfo;
      TextView tvSelectionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectionInfo == null) {
        break missingId;
      }

      // The root is cast only after every child was found. A root of another class therefore fails
      // with ClassCastException, not with a missing-id message.
      return new ActivityLocalVideoBinding((LinearLayout) rootView, actionBar, btnBack,
          btnBarCancel, btnBarNewFolder, btnBarPaste, btnSearchClear, btnSelAll, btnSelCancel,
          btnSelCopy, btnSelCut, btnSelDelete, btnSort, cardChooseFolder, cardScanAll, etSearch,
          multiSelectBar, progressBar, recyclerViewVideos, tvEmpty, tvSelectionInfo);
    }
    // Turns the numeric id into its full resource name, for example "com.galrenia.vr:id/tvEmpty", so
    // the message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // An incomplete layout surfaces as a NullPointerException rather than a dedicated exception
    // type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

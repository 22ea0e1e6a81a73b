/*
 * Binds the folder-browser layout: the path, empty and selection texts, the search field with its
 * clear button, the sort button, a progress bar and the file list. It also binds two bar
 * containers, one holding cancel, new-folder and paste buttons and one holding select-all, cancel,
 * copy, cut and delete buttons. inflate builds the tree from R.layout.activity_folder_browse and
 * passes it to bind. bind resolves nineteen children in a fixed order and returns a binding only
 * when every one exists, otherwise it throws naming the first missing id. Fields are final and
 * hold views only, with no selection or browsing state.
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

/**
 * Instances can only come from bind, which constructs one only after all nineteen lookups have
 * returned views.
 */
public final class ActivityFolderBrowseBinding implements ViewBinding {
  /**
   * The root is typed as LinearLayout because bind casts the view it receives to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both bar containers are fields alongside their buttons, so code can show or hide a whole bar
   * without reaching into its children.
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
  public final EditText etSearch;

  @NonNull
  public final LinearLayout multiSelectBar;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * A RecyclerView from androidx; the binding only exposes it, and it has no adapter or layout
   * manager until other code sets them.
   */
  @NonNull
  public final RecyclerView recyclerFiles;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSelectionInfo;

  /**
   * Receives the root and nineteen checked children and stores each unchanged; its parameter order
   * matches the order bind looks them up.
   */
  private ActivityFolderBrowseBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionBar, @NonNull ImageView btnBack, @NonNull TextView btnBarCancel,
      @NonNull TextView btnBarNewFolder, @NonNull TextView btnBarPaste,
      @NonNull TextView btnSearchClear, @NonNull TextView btnSelAll, @NonNull TextView btnSelCancel,
      @NonNull TextView btnSelCopy, @NonNull TextView btnSelCut, @NonNull TextView btnSelDelete,
      @NonNull TextView btnSort, @NonNull EditText etSearch, @NonNull LinearLayout multiSelectBar,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerFiles,
      @NonNull TextView tvCurrentPath, @NonNull TextView tvEmpty,
      @NonNull TextView tvSelectionInfo) {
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
    this.etSearch = etSearch;
    this.multiSelectBar = multiSelectBar;
    this.progressBar = progressBar;
    this.recyclerFiles = recyclerFiles;
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmpty = tvEmpty;
    this.tvSelectionInfo = tvSelectionInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view given to bind, typed as the LinearLayout that bind cast it to.
    return rootView;
  }

  @NonNull
  public static ActivityFolderBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and false, so the root gets no
    // container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFolderBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout parameters here. Attaching happens just below when
    // attachToParent is true, which requires a non-null parent or addView fails.
    View root = inflater.inflate(R.layout.activity_folder_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFolderBrowseBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Lookups run from actionBar down to tvSelectionInfo. If, say, actionBar and btnSort are both
    // absent, only actionBar is reported because it is searched first.
    missingId: {
      id = R.id.actionBar;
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

      // etSearch is the one EditText here; it is required like the rest, so a layout without a
      // search field cannot be bound.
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

      // recyclerFiles is typed as RecyclerView, so the view found under this id must be a
      // RecyclerView or the assignment fails with a ClassCastException.
      id = R.id.recyclerFiles;
      RecyclerView recyclerFiles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFiles == null) {
        break missingId;
      }

      id = R.id.tvCurrentPath;
      TextView tvCurrentPath = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPath == null) {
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

      // Reached only when all nineteen lookups succeeded. A root that is not a LinearLayout makes
      // the cast throw ClassCastException.
      return new ActivityFolderBrowseBinding((LinearLayout) rootView, actionBar, btnBack,
          btnBarCancel, btnBarNewFolder, btnBarPaste, btnSearchClear, btnSelAll, btnSelCancel,
          btnSelCopy, btnSelCut, btnSelDelete, btnSort, etSearch, multiSelectBar, progressBar,
          recyclerFiles, tvCurrentPath, tvEmpty, tvSelectionInfo);
    }
    // id still holds the value from the failed step, so the message names exactly that view in
    // getResourceName's package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

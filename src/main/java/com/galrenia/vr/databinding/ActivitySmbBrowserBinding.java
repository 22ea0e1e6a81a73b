/*
 * Holds typed references to the views of the activity_smb_browser layout, so callers can reach
 * them without their own findViewById calls. Either inflate method builds the view tree from that
 * layout and passes its root to bind. bind looks up twenty-one child ids in a fixed order and
 * calls the private constructor only after every lookup has succeeded. An instance therefore
 * exists only when all views were found; if one is missing, bind throws an exception that names
 * it. The object keeps no other state, and its fields are final and set once.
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
 * Gives access to the views defined in @layout/activity_smb_browser.
 */
public final class ActivitySmbBrowserBinding implements ViewBinding {
  /**
   * Root of the layout tree, returned by getRoot. The cast in bind requires that it be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Checked first in bind. When several views are absent, only the earliest one in bind's order is
   * named in the exception.
   */
  @NonNull
  public final LinearLayout bottomActionBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnBottomCancel;

  @NonNull
  public final TextView btnBottomNewFolder;

  @NonNull
  public final TextView btnBottomPaste;

  @NonNull
  public final TextView btnMultiCancel;

  @NonNull
  public final TextView btnMultiCopy;

  @NonNull
  public final TextView btnMultiCut;

  @NonNull
  public final TextView btnMultiDelete;

  @NonNull
  public final TextView btnMultiSelectAll;

  @NonNull
  public final TextView btnSearchClear;

  /**
   * The only editable view in this binding. Its text is not read or changed here.
   */
  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout multiSelectBar;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Shows nothing until the caller gives it an adapter and a layout manager. The binding only
   * finds it.
   */
  @NonNull
  public final RecyclerView recyclerViewFiles;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvPaste;

  @NonNull
  public final TextView tvRefresh;

  @NonNull
  public final TextView tvSort;

  @NonNull
  public final TextView tvTitle;

  private ActivitySmbBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomActionBar, @NonNull ImageView btnBack,
      @NonNull TextView btnBottomCancel, @NonNull TextView btnBottomNewFolder,
      @NonNull TextView btnBottomPaste, @NonNull TextView btnMultiCancel,
      @NonNull TextView btnMultiCopy, @NonNull TextView btnMultiCut,
      @NonNull TextView btnMultiDelete, @NonNull TextView btnMultiSelectAll,
      @NonNull TextView btnSearchClear, @NonNull EditText etSearch,
      @NonNull LinearLayout multiSelectBar, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewFiles, @NonNull TextView tvCurrentPath,
      @NonNull TextView tvEmpty, @NonNull TextView tvPaste, @NonNull TextView tvRefresh,
      @NonNull TextView tvSort, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomActionBar = bottomActionBar;
    this.btnBack = btnBack;
    this.btnBottomCancel = btnBottomCancel;
    this.btnBottomNewFolder = btnBottomNewFolder;
    this.btnBottomPaste = btnBottomPaste;
    this.btnMultiCancel = btnMultiCancel;
    this.btnMultiCopy = btnMultiCopy;
    this.btnMultiCut = btnMultiCut;
    this.btnMultiDelete = btnMultiDelete;
    this.btnMultiSelectAll = btnMultiSelectAll;
    this.btnSearchClear = btnSearchClear;
    this.etSearch = etSearch;
    this.multiSelectBar = multiSelectBar;
    this.progressBar = progressBar;
    this.recyclerViewFiles = recyclerViewFiles;
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmpty = tvEmpty;
    this.tvPaste = tvPaste;
    this.tvRefresh = tvRefresh;
    this.tvSort = tvSort;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This is the view to hand to setContentView or add to a parent. For a binding made by
    // inflate, it is the freshly inflated tree.
    return rootView;
  }

  @NonNull
  public static ActivitySmbBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root gets no layout params from a
    // parent and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmbBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, even when a parent is given. The parent only
    // supplies layout params here, and attaching is done below. This keeps the returned root as
    // the layout's own root rather than the parent, which LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.activity_smb_browser, parent, false);
    // If attachToParent is true and parent is null, this fails with a NullPointerException, so
    // callers that attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmbBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each lookup that returns null breaks out of this block while id still holds the id it was
    // looking for. The code after the block uses that id to name the missing view. A full pass
    // reaches the return instead.
    missingId: {
      id = R.id.bottomActionBar;
      // The result type is inferred from the declared local. If a view of another class has this
      // id, the assignment throws a ClassCastException rather than yielding null.
      LinearLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBottomCancel;
      TextView btnBottomCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomCancel == null) {
        break missingId;
      }

      id = R.id.btnBottomNewFolder;
      TextView btnBottomNewFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomNewFolder == null) {
        break missingId;
      }

      id = R.id.btnBottomPaste;
      TextView btnBottomPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomPaste == null) {
        break missingId;
      }

      id = R.id.btnMultiCancel;
      TextView btnMultiCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiCancel == null) {
        break missingId;
      }

      id = R.id.btnMultiCopy;
      TextView btnMultiCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiCopy == null) {
        break missingId;
      }

      id = R.id.btnMultiCut;
      TextView btnMultiCut = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiCut == null) {
        break missingId;
      }

      id = R.id.btnMultiDelete;
      TextView btnMultiDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiDelete == null) {
        break missingId;
      }

      id = R.id.btnMultiSelectAll;
      TextView btnMultiSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSearchClear;
      TextView btnSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClear == null) {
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

      id = R.id.recyclerViewFiles;
      RecyclerView recyclerViewFiles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewFiles == null) {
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

      id = R.id.tvPaste;
      TextView tvPaste = ViewBindings.findChildViewById(rootView, id);
      if (tvPaste == null) {
        break missingId;
      }

      id = R.id.tvRefresh;
      TextView tvRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tvRefresh == null) {
        break missingId;
      }

      id = R.id.tvSort;
      TextView tvSort = ViewBindings.findChildViewById(rootView, id);
      if (tvSort == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a LinearLayout, for example
      // the root of some other layout.
      return new ActivitySmbBrowserBinding((LinearLayout) rootView, bottomActionBar, btnBack,
          btnBottomCancel, btnBottomNewFolder, btnBottomPaste, btnMultiCancel, btnMultiCopy,
          btnMultiCut, btnMultiDelete, btnMultiSelectAll, btnSearchClear, etSearch, multiSelectBar,
          progressBar, recyclerViewFiles, tvCurrentPath, tvEmpty, tvPaste, tvRefresh, tvSort,
          tvTitle);
    }
    // getResourceName gives the name in package:type/entry form. A missing tvSort would give the
    // message "Missing required view with ID: com.galrenia.vr:id/tvSort".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so bind's @NonNull result always holds a complete set of
    // views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

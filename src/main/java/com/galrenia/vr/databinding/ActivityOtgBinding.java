/*
 * Holds typed references to the views of the activity_otg layout: three LinearLayout bars, a file
 * list, a search field and many text buttons. Both inflate overloads build the tree from that
 * layout and pass its root to bind. bind checks all twenty-four required children in a fixed order
 * and builds the binding only when each one exists; the first absent id stops the search and is
 * reported in a NullPointerException. getRoot returns the LinearLayout root that bind received.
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
 * Final with a private constructor, so bind is the only way to get an instance, and a built
 * instance never holds a null view.
 */
public final class ActivityOtgBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; the other fields are public so callers can use each view
   * directly.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like clipboardBar and multiSelectBar, this is a LinearLayout container; lookups search the
   * whole subtree, so the views inside these bars are found wherever they are nested.
   */
  @NonNull
  public final LinearLayout actionsBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnBarCancel;

  @NonNull
  public final TextView btnBarNewFolder;

  @NonNull
  public final TextView btnBarPaste;

  @NonNull
  public final TextView btnChooseFolder;

  @NonNull
  public final TextView btnMsCancel;

  @NonNull
  public final TextView btnMsCopy;

  @NonNull
  public final TextView btnMsCut;

  @NonNull
  public final TextView btnMsDelete;

  @NonNull
  public final TextView btnMsSelectAll;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final TextView btnSearchClear;

  @NonNull
  public final LinearLayout clipboardBar;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout multiSelectBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewFiles;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvPaste;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvReselect;

  @NonNull
  public final TextView tvSort;

  @NonNull
  public final TextView tvTitle;

  /**
   * The parameter order matches the argument order in bind, so adding or removing a view means
   * changing both lists together.
   */
  private ActivityOtgBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionsBar,
      @NonNull ImageView btnBack, @NonNull TextView btnBarCancel,
      @NonNull TextView btnBarNewFolder, @NonNull TextView btnBarPaste,
      @NonNull TextView btnChooseFolder, @NonNull TextView btnMsCancel,
      @NonNull TextView btnMsCopy, @NonNull TextView btnMsCut, @NonNull TextView btnMsDelete,
      @NonNull TextView btnMsSelectAll, @NonNull TextView btnRefresh,
      @NonNull TextView btnSearchClear, @NonNull LinearLayout clipboardBar,
      @NonNull EditText etSearch, @NonNull LinearLayout multiSelectBar,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewFiles,
      @NonNull TextView tvEmpty, @NonNull TextView tvPaste, @NonNull TextView tvPath,
      @NonNull TextView tvReselect, @NonNull TextView tvSort, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionsBar = actionsBar;
    this.btnBack = btnBack;
    this.btnBarCancel = btnBarCancel;
    this.btnBarNewFolder = btnBarNewFolder;
    this.btnBarPaste = btnBarPaste;
    this.btnChooseFolder = btnChooseFolder;
    this.btnMsCancel = btnMsCancel;
    this.btnMsCopy = btnMsCopy;
    this.btnMsCut = btnMsCut;
    this.btnMsDelete = btnMsDelete;
    this.btnMsSelectAll = btnMsSelectAll;
    this.btnRefresh = btnRefresh;
    this.btnSearchClear = btnSearchClear;
    this.clipboardBar = clipboardBar;
    this.etSearch = etSearch;
    this.multiSelectBar = multiSelectBar;
    this.progressBar = progressBar;
    this.recyclerViewFiles = recyclerViewFiles;
    this.tvEmpty = tvEmpty;
    this.tvPaste = tvPaste;
    this.tvPath = tvPath;
    this.tvReselect = tvReselect;
    this.tvSort = tvSort;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same root object that was passed to bind, not a copy.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to the three-argument overload with a null parent and no attaching.
   */
  @NonNull
  public static ActivityOtgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is left to the explicit
    // addView so the binding is built either way.
    View root = inflater.inflate(R.layout.activity_otg, parent, false);
    // parent has to be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so a throw from bind leaves the root already
    // attached to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOtgBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress so the code after the block knows which one failed.
    int id;
    // A labeled block rather than early returns: every failure path breaks to the one shared throw
    // below the block.
    missingId: {
      id = R.id.actionsBar;
      // Returns null when no matching descendant exists; if several views share the id, the first
      // one found in the search is returned.
      LinearLayout actionsBar = ViewBindings.findChildViewById(rootView, id);
      if (actionsBar == null) {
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

      id = R.id.btnChooseFolder;
      TextView btnChooseFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseFolder == null) {
        break missingId;
      }

      id = R.id.btnMsCancel;
      TextView btnMsCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMsCancel == null) {
        break missingId;
      }

      id = R.id.btnMsCopy;
      TextView btnMsCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnMsCopy == null) {
        break missingId;
      }

      id = R.id.btnMsCut;
      TextView btnMsCut = ViewBindings.findChildViewById(rootView, id);
      if (btnMsCut == null) {
        break missingId;
      }

      id = R.id.btnMsDelete;
      TextView btnMsDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnMsDelete == null) {
        break missingId;
      }

      id = R.id.btnMsSelectAll;
      TextView btnMsSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnMsSelectAll == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSearchClear;
      TextView btnSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClear == null) {
        break missingId;
      }

      id = R.id.clipboardBar;
      LinearLayout clipboardBar = ViewBindings.findChildViewById(rootView, id);
      if (clipboardBar == null) {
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

      // R.id constants are shared across layouts, so progressBar, tvEmpty and btnBack have the
      // same ids used by the network screen; the search is limited to this root, so they do not
      // clash.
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

      id = R.id.tvPath;
      TextView tvPath = ViewBindings.findChildViewById(rootView, id);
      if (tvPath == null) {
        break missingId;
      }

      id = R.id.tvReselect;
      TextView tvReselect = ViewBindings.findChildViewById(rootView, id);
      if (tvReselect == null) {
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

      // Casts the root to LinearLayout; a layout whose top view is another type fails here with
      // ClassCastException after every child lookup has passed.
      return new ActivityOtgBinding((LinearLayout) rootView, actionsBar, btnBack, btnBarCancel,
          btnBarNewFolder, btnBarPaste, btnChooseFolder, btnMsCancel, btnMsCopy, btnMsCut,
          btnMsDelete, btnMsSelectAll, btnRefresh, btnSearchClear, clipboardBar, etSearch,
          multiSelectBar, progressBar, recyclerViewFiles, tvEmpty, tvPaste, tvPath, tvReselect,
          tvSort, tvTitle);
    }
    // Reached only after a break. For a missing tvSort, the message reads "Missing required view
    // with ID: com.galrenia.vr:id/tvSort".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so neither bind nor inflate declares it; letting it propagate
    // stops setup at once instead of leaving a null field to fail later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

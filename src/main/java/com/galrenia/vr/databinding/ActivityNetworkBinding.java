/*
 * Holds typed references to the views of the activity_network layout so callers skip repeated
 * lookups. Either inflate overload builds the view tree and passes its root to bind. bind looks up
 * each of the seventeen required child views by id and returns an instance only when all of them
 * are found; otherwise it throws, naming the first id that was absent. The root must be a
 * LinearLayout, and getRoot hands that same root back so the caller can install or attach it.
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
 * Final with a private constructor, so instances come only from bind, and each public view field
 * is non-null once an instance exists.
 */
public final class ActivityNetworkBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnConnectManual;

  @NonNull
  public final TextView btnDavBrowse;

  @NonNull
  public final TextView btnRescan;

  @NonNull
  public final TextView btnTabDav;

  @NonNull
  public final TextView btnTabSmb;

  @NonNull
  public final LinearLayout davContainer;

  @NonNull
  public final EditText etDavPassword;

  @NonNull
  public final EditText etDavUrl;

  @NonNull
  public final EditText etDavUser;

  @NonNull
  public final EditText etManualIp;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewDevices;

  @NonNull
  public final LinearLayout smbContainer;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvNetworkSubtitle;

  private ActivityNetworkBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnConnectManual, @NonNull TextView btnDavBrowse,
      @NonNull TextView btnRescan, @NonNull TextView btnTabDav, @NonNull TextView btnTabSmb,
      @NonNull LinearLayout davContainer, @NonNull EditText etDavPassword,
      @NonNull EditText etDavUrl, @NonNull EditText etDavUser, @NonNull EditText etManualIp,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewDevices,
      @NonNull LinearLayout smbContainer, @NonNull TextView tvCurrentPath,
      @NonNull TextView tvEmpty, @NonNull TextView tvNetworkSubtitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConnectManual = btnConnectManual;
    this.btnDavBrowse = btnDavBrowse;
    this.btnRescan = btnRescan;
    this.btnTabDav = btnTabDav;
    this.btnTabSmb = btnTabSmb;
    this.davContainer = davContainer;
    this.etDavPassword = etDavPassword;
    this.etDavUrl = etDavUrl;
    this.etDavUser = etDavUser;
    this.etManualIp = etManualIp;
    this.progressBar = progressBar;
    this.recyclerViewDevices = recyclerViewDevices;
    this.smbContainer = smbContainer;
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmpty = tvEmpty;
    this.tvNetworkSubtitle = tvNetworkSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left unattached and gets no layout params from a
   * parent.
   */
  @NonNull
  public static ActivityNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the parent supply layout params for the root,
    // while attaching stays under the explicit addView below.
    View root = inflater.inflate(R.layout.activity_network, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the id being checked when a break
    // leaves the block.
    int id;
    // Each null lookup breaks out of this block, so the first missing view ends the search and
    // later ids are not checked.
    missingId: {
      id = R.id.btnBack;
      // The lookup searches the descendants of rootView, not rootView itself, so a view nested at
      // any depth is found.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConnectManual;
      TextView btnConnectManual = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectManual == null) {
        break missingId;
      }

      id = R.id.btnDavBrowse;
      TextView btnDavBrowse = ViewBindings.findChildViewById(rootView, id);
      if (btnDavBrowse == null) {
        break missingId;
      }

      id = R.id.btnRescan;
      TextView btnRescan = ViewBindings.findChildViewById(rootView, id);
      if (btnRescan == null) {
        break missingId;
      }

      id = R.id.btnTabDav;
      TextView btnTabDav = ViewBindings.findChildViewById(rootView, id);
      if (btnTabDav == null) {
        break missingId;
      }

      id = R.id.btnTabSmb;
      TextView btnTabSmb = ViewBindings.findChildViewById(rootView, id);
      if (btnTabSmb == null) {
        break missingId;
      }

      id = R.id.davContainer;
      LinearLayout davContainer = ViewBindings.findChildViewById(rootView, id);
      if (davContainer == null) {
        break missingId;
      }

      id = R.id.etDavPassword;
      EditText etDavPassword = ViewBindings.findChildViewById(rootView, id);
      if (etDavPassword == null) {
        break missingId;
      }

      id = R.id.etDavUrl;
      EditText etDavUrl = ViewBindings.findChildViewById(rootView, id);
      if (etDavUrl == null) {
        break missingId;
      }

      id = R.id.etDavUser;
      EditText etDavUser = ViewBindings.findChildViewById(rootView, id);
      if (etDavUser == null) {
        break missingId;
      }

      id = R.id.etManualIp;
      EditText etManualIp = ViewBindings.findChildViewById(rootView, id);
      if (etManualIp == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewDevices;
      RecyclerView recyclerViewDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDevices == null) {
        break missingId;
      }

      id = R.id.smbContainer;
      LinearLayout smbContainer = ViewBindings.findChildViewById(rootView, id);
      if (smbContainer == null) {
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

      id = R.id.tvNetworkSubtitle;
      TextView tvNetworkSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkSubtitle == null) {
        break missingId;
      }

      // The cast requires the root of the bound view to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ActivityNetworkBinding((LinearLayout) rootView, btnBack, btnConnectManual,
          btnDavBrowse, btnRescan, btnTabDav, btnTabSmb, davContainer, etDavPassword, etDavUrl,
          etDavUser, etManualIp, progressBar, recyclerViewDevices, smbContainer, tvCurrentPath,
          tvEmpty, tvNetworkSubtitle);
    }
    // getResourceName gives the full "package:id/name" form; for example, a missing etDavUrl
    // yields a message ending in "id/etDavUrl".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the player screen layout: inflate builds
 * R.layout.activity_player and hands its root to bind, which looks up 51 child views by id in a
 * fixed order and only then calls the private constructor to store them in final fields. A missing
 * view stops bind with a NullPointerException naming the first absent id, so a returned binding
 * always holds every view. Callers place getRoot on screen and read the public fields to wire up
 * controls. No other state is kept, and no field changes after construction.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;
import com.galrenia.vr.ui.VmDwellRingView;
import com.galrenia.vr.vr.VrRendererView;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot; bind casts it to FrameLayout before
   * it gets here.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like every public field below, set once by the constructor and never null, because bind throws
   * before construction if its lookup fails.
   */
  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final TextView brightnessIndicator;

  @NonNull
  public final TextView btnAudioTrack;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnDual;

  @NonNull
  public final TextView btnGyro;

  @NonNull
  public final TextView btnLock;

  @NonNull
  public final TextView btnMode;

  @NonNull
  public final TextView btnNextVideo;

  @NonNull
  public final TextView btnOrientation;

  @NonNull
  public final TextView btnPlayMode;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final TextView btnPlaylist;

  @NonNull
  public final TextView btnPrevVideo;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final TextView btnRewind;

  @NonNull
  public final TextView btnSeekForward;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final TextView btnStereo;

  @NonNull
  public final TextView btnSubtitle;

  @NonNull
  public final TextView btnUnlock;

  @NonNull
  public final TextView btnVirtualMouse;

  @NonNull
  public final TextView btnZoomIn;

  @NonNull
  public final TextView btnZoomOut;

  @NonNull
  public final ImageView ivSeekPreview;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * A PlayerView from the media3 UI library, found by the same lookup as the plain widgets, so the
   * layout must declare this class or a subclass under this id.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout rowDisplay;

  @NonNull
  public final LinearLayout rowPlayControl;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvSpeedBadge;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvZoom;

  @NonNull
  public final FrameLayout virtualMouseLayer;

  @NonNull
  public final TextView vmBtnExit;

  @NonNull
  public final TextView vmBtnHide;

  @NonNull
  public final TextView vmBtnOpen;

  @NonNull
  public final FrameLayout vmCursor;

  @NonNull
  public final FrameLayout vmCursorMirror;

  @NonNull
  public final LinearLayout vmDualColumns;

  /**
   * This field and vmDwellRingMirror share the app's own VmDwellRingView class; each needs its own
   * id in the layout, since two views with the same id would hand back the same view to both
   * lookups.
   */
  @NonNull
  public final VmDwellRingView vmDwellRing;

  @NonNull
  public final VmDwellRingView vmDwellRingMirror;

  @NonNull
  public final FrameLayout vmMirrorHost;

  @NonNull
  public final FrameLayout vmOverlayHost;

  @NonNull
  public final LinearLayout vmPanelContainer;

  @NonNull
  public final FrameLayout vmPanelHost;

  @NonNull
  public final SubtitleView vrSubtitleView;

  /**
   * Typed as the app's VrRendererView, so a view of another class under this id fails in bind at
   * its lookup.
   */
  @NonNull
  public final VrRendererView vrView;

  /**
   * Private, so bind is the only way in, and bind calls it only after all 51 lookups have returned
   * non-null views. Parameters are positional and most are TextView, so swapping two arguments
   * still compiles and silently stores each view in the other's field; keep this list, the field
   * list and the call in bind in the same order.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomPanel,
      @NonNull TextView brightnessIndicator, @NonNull TextView btnAudioTrack,
      @NonNull ImageButton btnBack, @NonNull TextView btnDual, @NonNull TextView btnGyro,
      @NonNull TextView btnLock, @NonNull TextView btnMode, @NonNull TextView btnNextVideo,
      @NonNull TextView btnOrientation, @NonNull TextView btnPlayMode,
      @NonNull ImageButton btnPlayPause, @NonNull TextView btnPlaylist,
      @NonNull TextView btnPrevVideo, @NonNull TextView btnReset, @NonNull TextView btnRewind,
      @NonNull TextView btnSeekForward, @NonNull TextView btnSpeed, @NonNull TextView btnStereo,
      @NonNull TextView btnSubtitle, @NonNull TextView btnUnlock, @NonNull TextView btnVirtualMouse,
      @NonNull TextView btnZoomIn, @NonNull TextView btnZoomOut, @NonNull ImageView ivSeekPreview,
      @NonNull ProgressBar loadingSpinner, @NonNull PlayerView playerView,
      @NonNull LinearLayout rowDisplay, @NonNull LinearLayout rowPlayControl,
      @NonNull SeekBar seekBar, @NonNull LinearLayout topBar, @NonNull TextView tvHint,
      @NonNull TextView tvSpeedBadge, @NonNull TextView tvTime, @NonNull TextView tvTitle,
      @NonNull TextView tvZoom, @NonNull FrameLayout virtualMouseLayer,
      @NonNull TextView vmBtnExit, @NonNull TextView vmBtnHide, @NonNull TextView vmBtnOpen,
      @NonNull FrameLayout vmCursor, @NonNull FrameLayout vmCursorMirror,
      @NonNull LinearLayout vmDualColumns, @NonNull VmDwellRingView vmDwellRing,
      @NonNull VmDwellRingView vmDwellRingMirror, @NonNull FrameLayout vmMirrorHost,
      @NonNull FrameLayout vmOverlayHost, @NonNull LinearLayout vmPanelContainer,
      @NonNull FrameLayout vmPanelHost, @NonNull SubtitleView vrSubtitleView,
      @NonNull VrRendererView vrView) {
    // Adding a view takes four matching edits: a field, a parameter, an assignment here, and a
    // lookup plus argument in bind.
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.brightnessIndicator = brightnessIndicator;
    this.btnAudioTrack = btnAudioTrack;
    this.btnBack = btnBack;
    this.btnDual = btnDual;
    this.btnGyro = btnGyro;
    this.btnLock = btnLock;
    this.btnMode = btnMode;
    this.btnNextVideo = btnNextVideo;
    this.btnOrientation = btnOrientation;
    this.btnPlayMode = btnPlayMode;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaylist = btnPlaylist;
    this.btnPrevVideo = btnPrevVideo;
    this.btnReset = btnReset;
    this.btnRewind = btnRewind;
    this.btnSeekForward = btnSeekForward;
    this.btnSpeed = btnSpeed;
    this.btnStereo = btnStereo;
    this.btnSubtitle = btnSubtitle;
    this.btnUnlock = btnUnlock;
    this.btnVirtualMouse = btnVirtualMouse;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.ivSeekPreview = ivSeekPreview;
    this.loadingSpinner = loadingSpinner;
    this.playerView = playerView;
    this.rowDisplay = rowDisplay;
    this.rowPlayControl = rowPlayControl;
    this.seekBar = seekBar;
    this.topBar = topBar;
    this.tvHint = tvHint;
    this.tvSpeedBadge = tvSpeedBadge;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvZoom = tvZoom;
    this.virtualMouseLayer = virtualMouseLayer;
    this.vmBtnExit = vmBtnExit;
    this.vmBtnHide = vmBtnHide;
    this.vmBtnOpen = vmBtnOpen;
    this.vmCursor = vmCursor;
    this.vmCursorMirror = vmCursorMirror;
    this.vmDualColumns = vmDualColumns;
    this.vmDwellRing = vmDwellRing;
    this.vmDwellRingMirror = vmDwellRingMirror;
    this.vmMirrorHost = vmMirrorHost;
    this.vmOverlayHost = vmOverlayHost;
    this.vmPanelContainer = vmPanelContainer;
    this.vmPanelHost = vmPanelHost;
    this.vrSubtitleView = vrSubtitleView;
    this.vrView = vrView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same instance on every call, the one bind received and cast.
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attach: LayoutInflater then ignores the layout_ attributes on the root
    // of the layout, which suits handing the root to Activity.setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, because with true LayoutInflater returns the
    // parent instead of the layout's root, and bind would then cast and search the wrong view. The
    // parent is still used to build layout params for the root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching is done here by hand, after inflating; when attachToParent is true, parent must
    // not be null, or addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after attaching, so a missing view still throws even though the root is already
    // in the parent.
    return bind(root);
  }

  /**
   * rootView must be the root of activity_player or a view with the same child ids, and must
   * itself be a FrameLayout, because the return casts it.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported after the block.
    int id;
    // Each break leaves this labeled block and skips the return, so control falls to the error
    // code after the block; the return at its end is the only normal exit.
    missingId: {
      id = R.id.bottomPanel;
      // Found views live in locals until every lookup succeeds, so no half-filled binding is ever
      // built. findChildViewById searches below the root, not the root itself.
      LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.brightnessIndicator;
      TextView brightnessIndicator = ViewBindings.findChildViewById(rootView, id);
      if (brightnessIndicator == null) {
        break missingId;
      }

      id = R.id.btnAudioTrack;
      TextView btnAudioTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTrack == null) {
        break missingId;
      }

      id = R.id.btnBack;
      // The generic lookup result is cast to the declared type on assignment, so a view of another
      // class under this id throws ClassCastException here instead of taking the break.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDual;
      TextView btnDual = ViewBindings.findChildViewById(rootView, id);
      if (btnDual == null) {
        break missingId;
      }

      id = R.id.btnGyro;
      TextView btnGyro = ViewBindings.findChildViewById(rootView, id);
      if (btnGyro == null) {
        break missingId;
      }

      id = R.id.btnLock;
      TextView btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnMode;
      TextView btnMode = ViewBindings.findChildViewById(rootView, id);
      if (btnMode == null) {
        break missingId;
      }

      id = R.id.btnNextVideo;
      TextView btnNextVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnNextVideo == null) {
        break missingId;
      }

      id = R.id.btnOrientation;
      TextView btnOrientation = ViewBindings.findChildViewById(rootView, id);
      if (btnOrientation == null) {
        break missingId;
      }

      id = R.id.btnPlayMode;
      TextView btnPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMode == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      // Second ImageButton lookup; like btnBack, it throws ClassCastException if the layout puts a
      // TextView under this id.
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPlaylist;
      TextView btnPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylist == null) {
        break missingId;
      }

      id = R.id.btnPrevVideo;
      TextView btnPrevVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevVideo == null) {
        break missingId;
      }

      id = R.id.btnReset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      TextView btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btnSeekForward;
      TextView btnSeekForward = ViewBindings.findChildViewById(rootView, id);
      if (btnSeekForward == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnStereo;
      TextView btnStereo = ViewBindings.findChildViewById(rootView, id);
      if (btnStereo == null) {
        break missingId;
      }

      id = R.id.btnSubtitle;
      TextView btnSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitle == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      TextView btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.btnVirtualMouse;
      TextView btnVirtualMouse = ViewBindings.findChildViewById(rootView, id);
      if (btnVirtualMouse == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      TextView btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      TextView btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.ivSeekPreview;
      // An ImageView lookup; a layout that swaps it for another ImageView subclass still passes
      // this check.
      ImageView ivSeekPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivSeekPreview == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.playerView;
      // If several views are absent, only the first in this order is reported: for example, with
      // both playerView and vrView absent, the break here leaves id at R.id.playerView and the
      // message names playerView alone.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rowDisplay;
      LinearLayout rowDisplay = ViewBindings.findChildViewById(rootView, id);
      if (rowDisplay == null) {
        break missingId;
      }

      id = R.id.rowPlayControl;
      LinearLayout rowPlayControl = ViewBindings.findChildViewById(rootView, id);
      if (rowPlayControl == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvSpeedBadge;
      TextView tvSpeedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedBadge == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvZoom;
      TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom == null) {
        break missingId;
      }

      id = R.id.virtualMouseLayer;
      FrameLayout virtualMouseLayer = ViewBindings.findChildViewById(rootView, id);
      if (virtualMouseLayer == null) {
        break missingId;
      }

      id = R.id.vmBtnExit;
      TextView vmBtnExit = ViewBindings.findChildViewById(rootView, id);
      if (vmBtnExit == null) {
        break missingId;
      }

      id = R.id.vmBtnHide;
      TextView vmBtnHide = ViewBindings.findChildViewById(rootView, id);
      if (vmBtnHide == null) {
        break missingId;
      }

      id = R.id.vmBtnOpen;
      TextView vmBtnOpen = ViewBindings.findChildViewById(rootView, id);
      if (vmBtnOpen == null) {
        break missingId;
      }

      id = R.id.vmCursor;
      FrameLayout vmCursor = ViewBindings.findChildViewById(rootView, id);
      if (vmCursor == null) {
        break missingId;
      }

      id = R.id.vmCursorMirror;
      FrameLayout vmCursorMirror = ViewBindings.findChildViewById(rootView, id);
      if (vmCursorMirror == null) {
        break missingId;
      }

      id = R.id.vmDualColumns;
      LinearLayout vmDualColumns = ViewBindings.findChildViewById(rootView, id);
      if (vmDualColumns == null) {
        break missingId;
      }

      id = R.id.vmDwellRing;
      // The dwell ring lookups expect the custom class; a plain View under this id fails the cast
      // rather than returning null.
      VmDwellRingView vmDwellRing = ViewBindings.findChildViewById(rootView, id);
      if (vmDwellRing == null) {
        break missingId;
      }

      id = R.id.vmDwellRingMirror;
      VmDwellRingView vmDwellRingMirror = ViewBindings.findChildViewById(rootView, id);
      if (vmDwellRingMirror == null) {
        break missingId;
      }

      id = R.id.vmMirrorHost;
      FrameLayout vmMirrorHost = ViewBindings.findChildViewById(rootView, id);
      if (vmMirrorHost == null) {
        break missingId;
      }

      id = R.id.vmOverlayHost;
      FrameLayout vmOverlayHost = ViewBindings.findChildViewById(rootView, id);
      if (vmOverlayHost == null) {
        break missingId;
      }

      id = R.id.vmPanelContainer;
      LinearLayout vmPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (vmPanelContainer == null) {
        break missingId;
      }

      id = R.id.vmPanelHost;
      FrameLayout vmPanelHost = ViewBindings.findChildViewById(rootView, id);
      if (vmPanelHost == null) {
        break missingId;
      }

      id = R.id.vrSubtitleView;
      SubtitleView vrSubtitleView = ViewBindings.findChildViewById(rootView, id);
      if (vrSubtitleView == null) {
        break missingId;
      }

      id = R.id.vrView;
      // Last lookup; reaching the next statement means all 51 views were found.
      VrRendererView vrView = ViewBindings.findChildViewById(rootView, id);
      if (vrView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, even when every child
      // was found. Argument order must match the constructor's parameters one for one.
      return new ActivityPlayerBinding((FrameLayout) rootView, bottomPanel, brightnessIndicator,
          btnAudioTrack, btnBack, btnDual, btnGyro, btnLock, btnMode, btnNextVideo, btnOrientation,
          btnPlayMode, btnPlayPause, btnPlaylist, btnPrevVideo, btnReset, btnRewind,
          btnSeekForward, btnSpeed, btnStereo, btnSubtitle, btnUnlock, btnVirtualMouse, btnZoomIn,
          btnZoomOut, ivSeekPreview, loadingSpinner, playerView, rowDisplay, rowPlayControl,
          seekBar, topBar, tvHint, tvSpeedBadge, tvTime, tvTitle, tvZoom, virtualMouseLayer,
          vmBtnExit, vmBtnHide, vmBtnOpen, vmCursor, vmCursorMirror, vmDualColumns, vmDwellRing,
          vmDwellRingMirror, vmMirrorHost, vmOverlayHost, vmPanelContainer, vmPanelHost,
          vrSubtitleView, vrView);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // "com.galrenia.vr:id/seekBar" when the seek bar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown outside the labeled block, so it runs only after a break; its message carries the
    // resource name worked out above, not the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

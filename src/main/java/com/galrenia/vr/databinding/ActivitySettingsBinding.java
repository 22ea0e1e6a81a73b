/*
 * Wraps the settings screen's inflated layout in one object that holds a typed reference to each
 * view the screen's code uses. Control enters through either inflate overload, which inflates the
 * layout and hands its root to bind, or directly through bind when a view tree already exists.
 * bind looks up each required child by id in a fixed order and stops at the first one missing,
 * turning that id into a readable resource name inside a NullPointerException. Only when every
 * lookup succeeds does it call the private constructor, so a built binding never holds a null
 * view.
 */
package com.galrenia.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrenia.vr.R;

/**
 * Implements ViewBinding so getRoot can hand the inflated tree to callers such as setContentView;
 * the view references are public final fields, read directly rather than through getters.
 */
@SuppressWarnings("unused")
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot; bind fills it by casting the view it was given, so
   * it is the same object the caller passed in, not a copy.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnChangePassword;

  @NonNull
  public final TextView btnDeleteAccount;

  @NonNull
  public final TextView btnLoginRegister;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final TextView btnReset;

  /**
   * The chip fields are grouped by name prefix; the binding itself sets up no selection rules
   * between chips of one group, so any single-choice behaviour has to come from the code that
   * reads these fields.
   */
  @NonNull
  public final TextView chipLongPressSpeed15;

  @NonNull
  public final TextView chipLongPressSpeed20;

  @NonNull
  public final TextView chipLongPressSpeed30;

  @NonNull
  public final TextView chipMode180;

  @NonNull
  public final TextView chipMode360;

  @NonNull
  public final TextView chipModeAuto;

  @NonNull
  public final TextView chipModeNormal;

  @NonNull
  public final TextView chipPlaySequence;

  @NonNull
  public final TextView chipPlayShuffle;

  @NonNull
  public final TextView chipPlaySingle;

  @NonNull
  public final TextView chipSortAsc;

  @NonNull
  public final TextView chipSortDate;

  @NonNull
  public final TextView chipSortDesc;

  @NonNull
  public final TextView chipSortName;

  @NonNull
  public final TextView chipSortSize;

  @NonNull
  public final TextView chipStereoAuto;

  @NonNull
  public final TextView chipStereoOff;

  @NonNull
  public final TextView chipStereoOn;

  /**
   * layoutGuest and layoutLoggedIn are two separate containers; nothing here shows or hides either
   * one, so keeping them in step is up to the screen that uses the binding.
   */
  @NonNull
  public final LinearLayout layoutGuest;

  @NonNull
  public final LinearLayout layoutLoggedIn;

  /**
   * The row fields are typed as LinearLayout, so each matching view in the layout must really be a
   * LinearLayout for bind's typed assignment to succeed.
   */
  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowCheckUpdate;

  @NonNull
  public final LinearLayout rowFeedback;

  @NonNull
  public final LinearLayout rowLanguage;

  @NonNull
  public final LinearLayout rowShare;

  /**
   * SeekBar and Switch fields are handed out untouched, with no listeners, ranges or checked state
   * set here; the current values come entirely from the inflated layout.
   */
  @NonNull
  public final SeekBar seekControlsAlpha;

  @NonNull
  public final SeekBar seekStep;

  @NonNull
  public final Switch switchDualView;

  @NonNull
  public final Switch switchGyro;

  @NonNull
  public final Switch switchHardwareAcceleration;

  @NonNull
  public final Switch switchRememberVideoSettings;

  @NonNull
  public final Switch switchVrFirst;

  /**
   * The tv fields are plain TextViews that bind only finds; their text is whatever the layout
   * declares until other code changes it.
   */
  @NonNull
  public final TextView tvAccountPhone;

  @NonNull
  public final TextView tvCheckUpdate;

  @NonNull
  public final TextView tvCheckUpdateSubtitle;

  @NonNull
  public final TextView tvControlsAlphaValue;

  @NonNull
  public final TextView tvFeedback;

  @NonNull
  public final TextView tvHardwareAcceleration;

  @NonNull
  public final TextView tvLanguage;

  @NonNull
  public final TextView tvMemberExpire;

  @NonNull
  public final TextView tvMemberStatus;

  @NonNull
  public final TextView tvRemainingTime;

  @NonNull
  public final TextView tvSeekStepValue;

  /**
   * Private so that bind is the only way to build an instance, which is what guarantees every
   * argument has already passed its null check; the parameter order must match the call in bind
   * exactly, since many neighbouring arguments share the same type and a swap would still compile.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnChangePassword, @NonNull TextView btnDeleteAccount,
      @NonNull TextView btnLoginRegister, @NonNull TextView btnLogout, @NonNull TextView btnReset,
      @NonNull TextView chipLongPressSpeed15, @NonNull TextView chipLongPressSpeed20,
      @NonNull TextView chipLongPressSpeed30, @NonNull TextView chipMode180,
      @NonNull TextView chipMode360, @NonNull TextView chipModeAuto, @NonNull TextView chipModeNormal,
      @NonNull TextView chipPlaySequence, @NonNull TextView chipPlayShuffle,
      @NonNull TextView chipPlaySingle, @NonNull TextView chipSortAsc, @NonNull TextView chipSortDate,
      @NonNull TextView chipSortDesc, @NonNull TextView chipSortName, @NonNull TextView chipSortSize,
      @NonNull TextView chipStereoAuto, @NonNull TextView chipStereoOff,
      @NonNull TextView chipStereoOn, @NonNull LinearLayout layoutGuest,
      @NonNull LinearLayout layoutLoggedIn, @NonNull LinearLayout rowAbout,
      @NonNull LinearLayout rowCheckUpdate, @NonNull LinearLayout rowFeedback,
      @NonNull LinearLayout rowLanguage, @NonNull LinearLayout rowShare,
      @NonNull SeekBar seekControlsAlpha, @NonNull SeekBar seekStep,
      @NonNull Switch switchDualView, @NonNull Switch switchGyro,
      @NonNull Switch switchHardwareAcceleration, @NonNull Switch switchRememberVideoSettings,
      @NonNull Switch switchVrFirst, @NonNull TextView tvAccountPhone,
      @NonNull TextView tvCheckUpdate, @NonNull TextView tvCheckUpdateSubtitle,
      @NonNull TextView tvControlsAlphaValue, @NonNull TextView tvFeedback,
      @NonNull TextView tvHardwareAcceleration, @NonNull TextView tvLanguage,
      @NonNull TextView tvMemberExpire, @NonNull TextView tvMemberStatus,
      @NonNull TextView tvRemainingTime, @NonNull TextView tvSeekStepValue) {
    // Plain field copies with no checks of their own; the null checks live in bind, before this
    // constructor is reached.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangePassword = btnChangePassword;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLoginRegister = btnLoginRegister;
    this.btnLogout = btnLogout;
    this.btnReset = btnReset;
    this.chipLongPressSpeed15 = chipLongPressSpeed15;
    this.chipLongPressSpeed20 = chipLongPressSpeed20;
    this.chipLongPressSpeed30 = chipLongPressSpeed30;
    this.chipMode180 = chipMode180;
    this.chipMode360 = chipMode360;
    this.chipModeAuto = chipModeAuto;
    this.chipModeNormal = chipModeNormal;
    this.chipPlaySequence = chipPlaySequence;
    this.chipPlayShuffle = chipPlayShuffle;
    this.chipPlaySingle = chipPlaySingle;
    this.chipSortAsc = chipSortAsc;
    this.chipSortDate = chipSortDate;
    this.chipSortDesc = chipSortDesc;
    this.chipSortName = chipSortName;
    this.chipSortSize = chipSortSize;
    this.chipStereoAuto = chipStereoAuto;
    this.chipStereoOff = chipStereoOff;
    this.chipStereoOn = chipStereoOn;
    this.layoutGuest = layoutGuest;
    this.layoutLoggedIn = layoutLoggedIn;
    this.rowAbout = rowAbout;
    this.rowCheckUpdate = rowCheckUpdate;
    this.rowFeedback = rowFeedback;
    this.rowLanguage = rowLanguage;
    this.rowShare = rowShare;
    this.seekControlsAlpha = seekControlsAlpha;
    this.seekStep = seekStep;
    this.switchDualView = switchDualView;
    this.switchGyro = switchGyro;
    this.switchHardwareAcceleration = switchHardwareAcceleration;
    this.switchRememberVideoSettings = switchRememberVideoSettings;
    this.switchVrFirst = switchVrFirst;
    this.tvAccountPhone = tvAccountPhone;
    this.tvCheckUpdate = tvCheckUpdate;
    this.tvCheckUpdateSubtitle = tvCheckUpdateSubtitle;
    this.tvControlsAlphaValue = tvControlsAlphaValue;
    this.tvFeedback = tvFeedback;
    this.tvHardwareAcceleration = tvHardwareAcceleration;
    this.tvLanguage = tvLanguage;
    this.tvMemberExpire = tvMemberExpire;
    this.tvMemberStatus = tvMemberStatus;
    this.tvRemainingTime = tvRemainingTime;
    this.tvSeekStepValue = tvSeekStepValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root that bind cast to LinearLayout, so callers get the concrete type without
    // casting.
    return rootView;
  }

  /**
   * Shortcut for an unattached tree: passes a null parent and false, so the root comes back
   * without layout params from any parent and is not added anywhere.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, because the add step calls parent.addView
   * directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here even when the caller asked to attach, so the inflater returns the
    // layout's own root rather than the parent; parent is still used to build the root's layout
    // params. Adding the view by hand below keeps bind working on the layout root in both cases.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // The view is attached before bind runs, so if bind then throws for a missing view, the root
    // has already been added to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup are split so that bind can also be called on a tree inflated elsewhere.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one made by inflate, but the tree must hold every id below
   * with a view of the matching type, and rootView itself must be a LinearLayout.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaks out at the first missing view; id then holds that view's id.
    int id;
    // A labeled block stands in for a chain of nested ifs: each break jumps straight to the code
    // after the block, which builds the error from whatever id was last stored.
    missingId: {
      // id is assigned before each lookup rather than after, so that when a lookup fails it still
      // holds the id of that lookup and not the previous one; moving this line below the null
      // check would report the wrong view.
      id = R.id.btnBack;
      // findChildViewById searches rootView's descendants for the id; the result is assigned to
      // the declared type, so a view of another class under this id ends in a cast failure rather
      // than a null.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChangePassword;
      TextView btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      TextView btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnLoginRegister;
      TextView btnLoginRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginRegister == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnReset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      // The lookup order follows the field order, so when several views are missing only the first
      // one in this sequence is named in the exception.
      id = R.id.chipLongPressSpeed15;
      TextView chipLongPressSpeed15 = ViewBindings.findChildViewById(rootView, id);
      if (chipLongPressSpeed15 == null) {
        break missingId;
      }

      id = R.id.chipLongPressSpeed20;
      TextView chipLongPressSpeed20 = ViewBindings.findChildViewById(rootView, id);
      if (chipLongPressSpeed20 == null) {
        break missingId;
      }

      id = R.id.chipLongPressSpeed30;
      TextView chipLongPressSpeed30 = ViewBindings.findChildViewById(rootView, id);
      if (chipLongPressSpeed30 == null) {
        break missingId;
      }

      id = R.id.chipMode180;
      TextView chipMode180 = ViewBindings.findChildViewById(rootView, id);
      if (chipMode180 == null) {
        break missingId;
      }

      id = R.id.chipMode360;
      TextView chipMode360 = ViewBindings.findChildViewById(rootView, id);
      if (chipMode360 == null) {
        break missingId;
      }

      id = R.id.chipModeAuto;
      TextView chipModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (chipModeAuto == null) {
        break missingId;
      }

      id = R.id.chipModeNormal;
      TextView chipModeNormal = ViewBindings.findChildViewById(rootView, id);
      if (chipModeNormal == null) {
        break missingId;
      }

      id = R.id.chipPlaySequence;
      TextView chipPlaySequence = ViewBindings.findChildViewById(rootView, id);
      if (chipPlaySequence == null) {
        break missingId;
      }

      id = R.id.chipPlayShuffle;
      TextView chipPlayShuffle = ViewBindings.findChildViewById(rootView, id);
      if (chipPlayShuffle == null) {
        break missingId;
      }

      id = R.id.chipPlaySingle;
      TextView chipPlaySingle = ViewBindings.findChildViewById(rootView, id);
      if (chipPlaySingle == null) {
        break missingId;
      }

      id = R.id.chipSortAsc;
      TextView chipSortAsc = ViewBindings.findChildViewById(rootView, id);
      if (chipSortAsc == null) {
        break missingId;
      }

      id = R.id.chipSortDate;
      TextView chipSortDate = ViewBindings.findChildViewById(rootView, id);
      if (chipSortDate == null) {
        break missingId;
      }

      id = R.id.chipSortDesc;
      TextView chipSortDesc = ViewBindings.findChildViewById(rootView, id);
      if (chipSortDesc == null) {
        break missingId;
      }

      id = R.id.chipSortName;
      TextView chipSortName = ViewBindings.findChildViewById(rootView, id);
      if (chipSortName == null) {
        break missingId;
      }

      id = R.id.chipSortSize;
      TextView chipSortSize = ViewBindings.findChildViewById(rootView, id);
      if (chipSortSize == null) {
        break missingId;
      }

      id = R.id.chipStereoAuto;
      TextView chipStereoAuto = ViewBindings.findChildViewById(rootView, id);
      if (chipStereoAuto == null) {
        break missingId;
      }

      id = R.id.chipStereoOff;
      TextView chipStereoOff = ViewBindings.findChildViewById(rootView, id);
      if (chipStereoOff == null) {
        break missingId;
      }

      id = R.id.chipStereoOn;
      TextView chipStereoOn = ViewBindings.findChildViewById(rootView, id);
      if (chipStereoOn == null) {
        break missingId;
      }

      // Container views are checked the same way as leaf views: only the presence and type of the
      // view with this id are checked, not what it contains.
      id = R.id.layoutGuest;
      LinearLayout layoutGuest = ViewBindings.findChildViewById(rootView, id);
      if (layoutGuest == null) {
        break missingId;
      }

      id = R.id.layoutLoggedIn;
      LinearLayout layoutLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoggedIn == null) {
        break missingId;
      }

      id = R.id.rowAbout;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowCheckUpdate;
      LinearLayout rowCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowCheckUpdate == null) {
        break missingId;
      }

      id = R.id.rowFeedback;
      LinearLayout rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }

      id = R.id.rowLanguage;
      LinearLayout rowLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowLanguage == null) {
        break missingId;
      }

      id = R.id.rowShare;
      LinearLayout rowShare = ViewBindings.findChildViewById(rootView, id);
      if (rowShare == null) {
        break missingId;
      }

      // A SeekBar is required here; a plain ProgressBar under this id would be found but would
      // fail the typed assignment.
      id = R.id.seekControlsAlpha;
      SeekBar seekControlsAlpha = ViewBindings.findChildViewById(rootView, id);
      if (seekControlsAlpha == null) {
        break missingId;
      }

      id = R.id.seekStep;
      SeekBar seekStep = ViewBindings.findChildViewById(rootView, id);
      if (seekStep == null) {
        break missingId;
      }

      // Switch here is the platform android.widget.Switch imported above, so the layout must use
      // that class or a subclass of it, not an unrelated toggle view.
      id = R.id.switchDualView;
      Switch switchDualView = ViewBindings.findChildViewById(rootView, id);
      if (switchDualView == null) {
        break missingId;
      }

      id = R.id.switchGyro;
      Switch switchGyro = ViewBindings.findChildViewById(rootView, id);
      if (switchGyro == null) {
        break missingId;
      }

      id = R.id.switchHardwareAcceleration;
      Switch switchHardwareAcceleration = ViewBindings.findChildViewById(rootView, id);
      if (switchHardwareAcceleration == null) {
        break missingId;
      }

      id = R.id.switchRememberVideoSettings;
      Switch switchRememberVideoSettings = ViewBindings.findChildViewById(rootView, id);
      if (switchRememberVideoSettings == null) {
        break missingId;
      }

      id = R.id.switchVrFirst;
      Switch switchVrFirst = ViewBindings.findChildViewById(rootView, id);
      if (switchVrFirst == null) {
        break missingId;
      }

      // From here on every required view is a TextView; a Button would also pass, since Button
      // extends TextView.
      id = R.id.tvAccountPhone;
      TextView tvAccountPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountPhone == null) {
        break missingId;
      }

      id = R.id.tvCheckUpdate;
      TextView tvCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckUpdate == null) {
        break missingId;
      }

      id = R.id.tvCheckUpdateSubtitle;
      TextView tvCheckUpdateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckUpdateSubtitle == null) {
        break missingId;
      }

      id = R.id.tvControlsAlphaValue;
      TextView tvControlsAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (tvControlsAlphaValue == null) {
        break missingId;
      }

      id = R.id.tvFeedback;
      TextView tvFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedback == null) {
        break missingId;
      }

      id = R.id.tvHardwareAcceleration;
      TextView tvHardwareAcceleration = ViewBindings.findChildViewById(rootView, id);
      if (tvHardwareAcceleration == null) {
        break missingId;
      }

      id = R.id.tvLanguage;
      TextView tvLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguage == null) {
        break missingId;
      }

      id = R.id.tvMemberExpire;
      TextView tvMemberExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberExpire == null) {
        break missingId;
      }

      id = R.id.tvMemberStatus;
      TextView tvMemberStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberStatus == null) {
        break missingId;
      }

      id = R.id.tvRemainingTime;
      TextView tvRemainingTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRemainingTime == null) {
        break missingId;
      }

      // Last check: reaching the return below means all of the lookups above found a view.
      id = R.id.tvSeekStepValue;
      TextView tvSeekStepValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekStepValue == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout is not checked in advance; if the tree's root is
      // another ViewGroup, this throws ClassCastException instead of the missing-view error below.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnChangePassword,
          btnDeleteAccount, btnLoginRegister, btnLogout, btnReset, chipLongPressSpeed15,
          chipLongPressSpeed20, chipLongPressSpeed30, chipMode180, chipMode360, chipModeAuto,
          chipModeNormal, chipPlaySequence, chipPlayShuffle, chipPlaySingle, chipSortAsc,
          chipSortDate, chipSortDesc, chipSortName, chipSortSize, chipStereoAuto, chipStereoOff,
          chipStereoOn, layoutGuest, layoutLoggedIn, rowAbout, rowCheckUpdate, rowFeedback,
          rowLanguage, rowShare, seekControlsAlpha, seekStep, switchDualView, switchGyro,
          switchHardwareAcceleration, switchRememberVideoSettings, switchVrFirst, tvAccountPhone,
          tvCheckUpdate, tvCheckUpdateSubtitle, tvControlsAlphaValue, tvFeedback,
          tvHardwareAcceleration, tvLanguage, tvMemberExpire, tvMemberStatus, tvRemainingTime,
          tvSeekStepValue);
    }
    // This runs only after a break, so id is a real R.id value. getResourceName gives the full
    // "package:type/entry" form, for example "com.galrenia.vr:id/btnBack".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException rather than a checked exception, so inflate and bind declare
    // nothing and callers are not forced to catch it; an app whose layout lacks a required id will
    // fail as soon as the binding is built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

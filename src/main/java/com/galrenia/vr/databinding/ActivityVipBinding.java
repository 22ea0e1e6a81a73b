/*
 * Binds the views of the activity_vip layout to typed final fields. inflate builds the tree and
 * passes its root to bind. bind checks eleven child ids one by one and calls the private
 * constructor only after all are found; otherwise it throws, naming the first missing id. getRoot
 * then returns the root LinearLayout for display.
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

/**
 * Gives access to the views defined in @layout/activity_vip.
 */
public final class ActivityVipBinding implements ViewBinding {
  /**
   * Root of the tree. bind casts the view it receives to LinearLayout before storing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnBuyDay;

  @NonNull
  public final TextView btnBuyForever;

  @NonNull
  public final TextView btnBuyMonth;

  @NonNull
  public final TextView btnRedeemCard;

  /**
   * Declared as a LinearLayout, not a TextView, so a click listener set on it covers the whole
   * container. The view in the layout must have this class, or bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout btnReward;

  @NonNull
  public final TextView btnVipLogin;

  /**
   * A LinearLayout container. bind checks only that it exists and does not look inside it.
   */
  @NonNull
  public final LinearLayout cardMemberInfo;

  @NonNull
  public final TextView tvLoginStatus;

  @NonNull
  public final TextView tvMemberExpire;

  @NonNull
  public final TextView tvMemberType;

  /**
   * Private, so bind is the only caller, and it runs only once every view is non-null.
   */
  private ActivityVipBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnBuyDay, @NonNull TextView btnBuyForever, @NonNull TextView btnBuyMonth,
      @NonNull TextView btnRedeemCard, @NonNull LinearLayout btnReward,
      @NonNull TextView btnVipLogin, @NonNull LinearLayout cardMemberInfo,
      @NonNull TextView tvLoginStatus, @NonNull TextView tvMemberExpire,
      @NonNull TextView tvMemberType) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBuyDay = btnBuyDay;
    this.btnBuyForever = btnBuyForever;
    this.btnBuyMonth = btnBuyMonth;
    this.btnRedeemCard = btnRedeemCard;
    this.btnReward = btnReward;
    this.btnVipLogin = btnVipLogin;
    this.cardMemberInfo = cardMemberInfo;
    this.tvLoginStatus = tvLoginStatus;
    this.tvMemberExpire = tvMemberExpire;
    this.tvMemberType = tvMemberType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVipBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching is requested, so that inflate returns the layout root
    // rather than the parent. The root is then added by hand below.
    View root = inflater.inflate(R.layout.activity_vip, parent, false);
    // With attachToParent true and a null parent, this throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVipBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // A failed lookup breaks out with id set to the view it was seeking. That id is then turned
    // into the exception message below.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBuyDay;
      TextView btnBuyDay = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyDay == null) {
        break missingId;
      }

      id = R.id.btnBuyForever;
      TextView btnBuyForever = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyForever == null) {
        break missingId;
      }

      id = R.id.btnBuyMonth;
      TextView btnBuyMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyMonth == null) {
        break missingId;
      }

      id = R.id.btnRedeemCard;
      TextView btnRedeemCard = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeemCard == null) {
        break missingId;
      }

      id = R.id.btnReward;
      LinearLayout btnReward = ViewBindings.findChildViewById(rootView, id);
      if (btnReward == null) {
        break missingId;
      }

      id = R.id.btnVipLogin;
      TextView btnVipLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnVipLogin == null) {
        break missingId;
      }

      id = R.id.cardMemberInfo;
      LinearLayout cardMemberInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardMemberInfo == null) {
        break missingId;
      }

      id = R.id.tvLoginStatus;
      TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginStatus == null) {
        break missingId;
      }

      id = R.id.tvMemberExpire;
      TextView tvMemberExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberExpire == null) {
        break missingId;
      }

      id = R.id.tvMemberType;
      TextView tvMemberType = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberType == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ActivityVipBinding((LinearLayout) rootView, btnBack, btnBuyDay, btnBuyForever,
          btnBuyMonth, btnRedeemCard, btnReward, btnVipLogin, cardMemberInfo, tvLoginStatus,
          tvMemberExpire, tvMemberType);
    }
    // getResourceName gives package:type/entry. A missing tvMemberType would read "Missing
    // required view with ID: com.galrenia.vr:id/tvMemberType".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

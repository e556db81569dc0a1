/*
 * Gives typed access to the views of the activity_main layout, whose root is a ScrollView. Callers
 * either inflate the layout through one of the inflate methods or pass an already inflated root to
 * bind. Both paths end in bind, which looks up each of twenty child views by id and passes them to
 * the private constructor. The resulting object holds only final references, so it reflects the
 * view tree as it was at bind time and never looks views up again. If any expected child is
 * absent, no binding is created and a NullPointerException naming the missing id is thrown.
 */
package com.selnemex.celllocator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selnemex.celllocator.AccuracyGaugeView;
import com.selnemex.celllocator.CompassView;
import com.selnemex.celllocator.R;

import org.osmdroid.views.MapView;

/**
 * Instances exist only through bind, because the constructor is private, so every field is set to
 * a view that was actually found under the root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot so the ViewBinding contract returns the top-level
   * view of the layout.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is assigned once in the constructor and is non-null for any binding
   * that bind returns, because bind refuses to build the object otherwise.
   */
  @NonNull
  public final TextView cellsText;

  @NonNull
  public final TextView collectorText;

  @NonNull
  public final TextView estimateText;

  @NonNull
  public final AccuracyGaugeView gauge;

  @NonNull
  public final TextView gpsText;

  @NonNull
  public final AccuracyGaugeView insGauge;

  @NonNull
  public final TextView insText;

  @NonNull
  public final TextView learnPill;

  @NonNull
  public final TextView logText;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final Button navClearBtn;

  @NonNull
  public final CompassView navCompass;

  @NonNull
  public final TextView navDestText;

  @NonNull
  public final TextView navDistText;

  @NonNull
  public final LinearLayout navPanel;

  @NonNull
  public final Button settingsBtn;

  @NonNull
  public final Button startStopBtn;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subtitleText;

  /**
   * Stores its arguments without checks; the null checks happen in bind before this is called.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView cellsText,
      @NonNull TextView collectorText, @NonNull TextView estimateText,
      @NonNull AccuracyGaugeView gauge, @NonNull TextView gpsText,
      @NonNull AccuracyGaugeView insGauge, @NonNull TextView insText,
      @NonNull TextView learnPill, @NonNull TextView logText, @NonNull ImageView logoImage,
      @NonNull MapView mapView, @NonNull Button navClearBtn, @NonNull CompassView navCompass,
      @NonNull TextView navDestText, @NonNull TextView navDistText, @NonNull LinearLayout navPanel,
      @NonNull Button settingsBtn, @NonNull Button startStopBtn, @NonNull TextView statusText,
      @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.cellsText = cellsText;
    this.collectorText = collectorText;
    this.estimateText = estimateText;
    this.gauge = gauge;
    this.gpsText = gpsText;
    this.insGauge = insGauge;
    this.insText = insText;
    this.learnPill = learnPill;
    this.logText = logText;
    this.logoImage = logoImage;
    this.mapView = mapView;
    this.navClearBtn = navClearBtn;
    this.navCompass = navCompass;
    this.navDestText = navDestText;
    this.navDistText = navDistText;
    this.navPanel = navPanel;
    this.settingsBtn = settingsBtn;
    this.startStopBtn = startStopBtn;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
  }

  /**
   * Returns the root narrowed from the interface's View type, so callers can use it as a
   * ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, for when the caller places the root
   * later.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the inflater returns the layout's own root rather
    // than the parent; when a parent is given it still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done here instead; attachToParent true with a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains the required ids, not only one just inflated here;
   * the root itself must be a ScrollView, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is overwritten before each lookup so that, when a break leaves the block, it still
      // holds the id that failed; with several views missing, only the first one in this order is
      // reported.
      id = R.id.cellsText;
      TextView cellsText = ViewBindings.findChildViewById(rootView, id);
      if (cellsText == null) {
        break missingId;
      }

      id = R.id.collectorText;
      TextView collectorText = ViewBindings.findChildViewById(rootView, id);
      if (collectorText == null) {
        break missingId;
      }

      id = R.id.estimateText;
      TextView estimateText = ViewBindings.findChildViewById(rootView, id);
      if (estimateText == null) {
        break missingId;
      }

      id = R.id.gauge;
      AccuracyGaugeView gauge = ViewBindings.findChildViewById(rootView, id);
      if (gauge == null) {
        break missingId;
      }

      id = R.id.gpsText;
      TextView gpsText = ViewBindings.findChildViewById(rootView, id);
      if (gpsText == null) {
        break missingId;
      }

      id = R.id.insGauge;
      AccuracyGaugeView insGauge = ViewBindings.findChildViewById(rootView, id);
      if (insGauge == null) {
        break missingId;
      }

      id = R.id.insText;
      TextView insText = ViewBindings.findChildViewById(rootView, id);
      if (insText == null) {
        break missingId;
      }

      id = R.id.learnPill;
      TextView learnPill = ViewBindings.findChildViewById(rootView, id);
      if (learnPill == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.navClearBtn;
      Button navClearBtn = ViewBindings.findChildViewById(rootView, id);
      if (navClearBtn == null) {
        break missingId;
      }

      id = R.id.navCompass;
      CompassView navCompass = ViewBindings.findChildViewById(rootView, id);
      if (navCompass == null) {
        break missingId;
      }

      id = R.id.navDestText;
      TextView navDestText = ViewBindings.findChildViewById(rootView, id);
      if (navDestText == null) {
        break missingId;
      }

      id = R.id.navDistText;
      TextView navDistText = ViewBindings.findChildViewById(rootView, id);
      if (navDistText == null) {
        break missingId;
      }

      id = R.id.navPanel;
      LinearLayout navPanel = ViewBindings.findChildViewById(rootView, id);
      if (navPanel == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      Button settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.startStopBtn;
      Button startStopBtn = ViewBindings.findChildViewById(rootView, id);
      if (startStopBtn == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded.
      return new ActivityMainBinding((ScrollView) rootView, cellsText, collectorText, estimateText,
          gauge, gpsText, insGauge, insText, learnPill, logText, logoImage, mapView, navClearBtn,
          navCompass, navDestText, navDistText, navPanel, settingsBtn, startStopBtn, statusText,
          subtitleText);
    }
    // Converts the numeric id into its resource name, in the form package:id/name, so the message
    // points at the layout entry rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

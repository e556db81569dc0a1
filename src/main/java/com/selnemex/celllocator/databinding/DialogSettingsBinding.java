/*
 * Gives typed access to the views of the dialog_settings layout, whose root is a LinearLayout
 * holding eleven required children: switches, text inputs and one hint text. Both inflate
 * overloads funnel into bind, which looks each child up by id in a fixed order and constructs the
 * binding only when all are found. A missing child aborts with a NullPointerException naming the
 * first absent id, so a caller never receives a partly filled binding.
 */
package com.selnemex.celllocator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.selnemex.celllocator.R;

/**
 * View binding for R.layout.dialog_settings.
 */
public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and set once by the private constructor from views that bind has
   * already checked for null.
   */
  @NonNull
  public final MaterialSwitch gnssSwitch;

  @NonNull
  public final EditText intervalInput;

  @NonNull
  public final TextView learnHintText;

  @NonNull
  public final MaterialSwitch learnSwitch;

  @NonNull
  public final MaterialSwitch mapSwitch;

  @NonNull
  public final EditText navInput;

  @NonNull
  public final MaterialSwitch soundSwitch;

  @NonNull
  public final MaterialSwitch speakNavSwitch;

  @NonNull
  public final MaterialSwitch speakSwitch;

  @NonNull
  public final MaterialSwitch spikeGateSwitch;

  @NonNull
  public final EditText urlInput;

  /**
   * Only bind calls this, after its lookups, and it passes the views in the same order as those
   * lookups.
   */
  private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialSwitch gnssSwitch,
      @NonNull EditText intervalInput, @NonNull TextView learnHintText,
      @NonNull MaterialSwitch learnSwitch, @NonNull MaterialSwitch mapSwitch,
      @NonNull EditText navInput, @NonNull MaterialSwitch soundSwitch,
      @NonNull MaterialSwitch speakNavSwitch, @NonNull MaterialSwitch speakSwitch,
      @NonNull MaterialSwitch spikeGateSwitch, @NonNull EditText urlInput) {
    this.rootView = rootView;
    this.gnssSwitch = gnssSwitch;
    this.intervalInput = intervalInput;
    this.learnHintText = learnHintText;
    this.learnSwitch = learnSwitch;
    this.mapSwitch = mapSwitch;
    this.navInput = navInput;
    this.soundSwitch = soundSwitch;
    this.speakNavSwitch = speakNavSwitch;
    this.speakSwitch = speakSwitch;
    this.spikeGateSwitch = spikeGateSwitch;
    this.urlInput = urlInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, leaving placement to the caller.
   */
  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the returned view is the layout root itself; the parent,
    // if any, is used only for its layout params.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // A true flag with a null parent fails here with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree contains the expected ids; it does not inflate anything itself.
   */
  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so that after a break the variable names the view
      // that was not found.
      id = R.id.gnssSwitch;
      MaterialSwitch gnssSwitch = ViewBindings.findChildViewById(rootView, id);
      if (gnssSwitch == null) {
        break missingId;
      }

      id = R.id.intervalInput;
      EditText intervalInput = ViewBindings.findChildViewById(rootView, id);
      if (intervalInput == null) {
        break missingId;
      }

      id = R.id.learnHintText;
      TextView learnHintText = ViewBindings.findChildViewById(rootView, id);
      if (learnHintText == null) {
        break missingId;
      }

      id = R.id.learnSwitch;
      MaterialSwitch learnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (learnSwitch == null) {
        break missingId;
      }

      id = R.id.mapSwitch;
      MaterialSwitch mapSwitch = ViewBindings.findChildViewById(rootView, id);
      if (mapSwitch == null) {
        break missingId;
      }

      id = R.id.navInput;
      EditText navInput = ViewBindings.findChildViewById(rootView, id);
      if (navInput == null) {
        break missingId;
      }

      id = R.id.soundSwitch;
      MaterialSwitch soundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (soundSwitch == null) {
        break missingId;
      }

      id = R.id.speakNavSwitch;
      MaterialSwitch speakNavSwitch = ViewBindings.findChildViewById(rootView, id);
      if (speakNavSwitch == null) {
        break missingId;
      }

      id = R.id.speakSwitch;
      MaterialSwitch speakSwitch = ViewBindings.findChildViewById(rootView, id);
      if (speakSwitch == null) {
        break missingId;
      }

      id = R.id.spikeGateSwitch;
      MaterialSwitch spikeGateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (spikeGateSwitch == null) {
        break missingId;
      }

      id = R.id.urlInput;
      EditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast requires the root to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new DialogSettingsBinding((LinearLayout) rootView, gnssSwitch, intervalInput,
          learnHintText, learnSwitch, mapSwitch, navInput, soundSwitch, speakNavSwitch, speakSwitch,
          spikeGateSwitch, urlInput);
    }
    // getResourceName turns the numeric id into its package:id/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

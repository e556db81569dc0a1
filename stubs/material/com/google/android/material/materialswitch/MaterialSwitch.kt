/*
 * Stand-in for Material Components' MaterialSwitch: the real package is served, but its
 * resources don't compile with Debian's aapt v1. A plain android.widget.Switch with the
 * constructors that layout inflation calls; it is compiled with the app.
 */
package com.google.android.material.materialswitch

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class MaterialSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : Switch(context, attrs)

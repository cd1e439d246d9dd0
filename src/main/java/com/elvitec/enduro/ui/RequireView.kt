package com.elvitec.enduro.ui

import android.support.v4.app.Fragment
import android.view.View

/**
 * support-fragment 28.0.0 has no requireView(); the fragments here call it.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")

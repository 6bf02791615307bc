package com.bellemex.internal.mraid;

import android.content.DialogInterface;

/**
 * Told when an MRAID modal view's dismiss button is tapped, when the view starts to dismiss and
 * when it has been dismissed.
 */
public interface OnCustomDismissListener {

   void onDismissButtonClicked();

   void onDismissing(DialogInterface dialog);

   void onDismiss(DialogInterface dialog);
}

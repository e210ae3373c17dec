/*
 * Lets a host activity receive dialog view clicks, keyed by fragment tag.
 */
package com.fenriro.b55.ui.dialogs;

import android.view.View;

interface OnDialogEventListener {
    void onDialogClick(String tag, View v);
}

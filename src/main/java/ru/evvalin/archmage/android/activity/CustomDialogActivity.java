/*
 * Contract for activities that can be handed a CustomDialog through setCustomDialog.
 */
package ru.evvalin.archmage.android.activity;

import ru.evvalin.android.view.CustomDialog;

public interface CustomDialogActivity {
    void setCustomDialog(CustomDialog customDialog);
}

package ru.evvalin.android.view;

import android.app.Dialog;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog built by CustomDialogConstructor from a JSON description. Its data map carries values
 * for the dialog's action scripts, e.g. the source JSON under "dialogJSON".
 */
public class CustomGameDialog extends Dialog {

	private Map<String, Object> data = new HashMap<String, Object>();

	public CustomGameDialog(Context context) {
		super(context);
	}

	public Map<String, Object> getData() {
		return data;
	}
}

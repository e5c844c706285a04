/*
 * Runs a JEXL script, given as text, when a view is clicked. The dialog, a view and, if present,
 * the activity and its application are bound as script variables.
 */
package ru.evvalin.archmage.dialog;

import android.app.Activity;
import android.view.View;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import ru.evvalin.android.view.CustomGameDialog;

public class CustomOnClickListener implements View.OnClickListener {
    /**
     * Shared by all listeners. The cache reuses parsed scripts, and silent, non-strict mode keeps
     * script errors and unknown names from throwing.
     */
    private static JexlEngine engine = new JexlBuilder().cache(512).strict(false).silent(true).create();
    private String action;
    private CustomGameDialog dialog;
    private View view;
    private Activity activity;

    public CustomOnClickListener(String action, CustomGameDialog dialog, View view, Activity activity) {
        this.action = action;
        this.dialog = dialog;
        this.view = view;
        this.activity = activity;
    }

    /**
     * This form leaves view null, so scripts see view as null.
     */
    public CustomOnClickListener(String action, CustomGameDialog dialog, Activity context) {
        this.action = action;
        this.dialog = dialog;
        this.activity = context;
    }

    @Override
    public void onClick(View view) {
        JexlContext jc = new MapContext();
        JexlScript script = engine.createScript(action);
        jc.set("dialog", this.dialog);
        // Binds the view given at construction, not the clicked view passed to this method.
        jc.set("view", this.view);
        if(this.activity != null) {
            jc.set("activity", this.activity);
            jc.set("application", this.activity.getApplication());
        }
        script.execute(jc);
    }
}

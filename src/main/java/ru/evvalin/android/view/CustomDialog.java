/*
 * Dialog sized from the activity's screen. The constructor inflates custom_dialog, measures the
 * display once and passes width and height to the root CustomDialogLinearLayout. Every show()
 * centers the window, makes its background transparent and sets its width to a fraction of the
 * screen width, capped at 1200 px. Chained constructors add a width fraction and a DialogData
 * whose positive height replaces the default wrap-content height.
 */
package ru.evvalin.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import ru.evvalin.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {
 
    private DialogData data;
    private Activity activity;
    private int width = 0;
    /**
     * Captured from the activity's configuration at construction; it changes afterwards only
     * through setOrientation.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

	private int height = 0;

	/**
	 * Window height passed to setLayout on each show; stays WRAP_CONTENT unless the DialogData
	 * supplies a value above 0.
	 */
	private int heightLayout = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Fraction of the screen width the window takes, 0.8 unless a constructor overrides it.
	 */
	private float dialogWidthPadding = 0.8f;
	/**
	 * Records that the extra title and text padding of the wide layout has already been added.
	 */
	private boolean widePadded = false;

    public CustomDialog(Activity activity){
		super(activity);
		orientation = activity.getResources().getConfiguration().orientation;
         this.setContentView(R.layout.custom_dialog);
         CustomDialogLinearLayout linear = (CustomDialogLinearLayout)this.findViewById(R.id.customDialogRoot);
         this.activity = activity;
         this.initScreenDimentions();
         int[] dim = new int[] { width, height };
         linear.setDimension(dim);
         linear.setDialog(this);
    }

	public CustomDialog(Activity activity, float dialogWidthPadding) {
		this(activity);
		this.activity = activity;
		this.dialogWidthPadding = dialogWidthPadding;
	}

	public CustomDialog(Activity activity, DialogData data, float dialogWidthPadding) {
		this(activity, dialogWidthPadding);

		this.data = data;
		if (data.getHeightLayout()>0) this.heightLayout = data.getHeightLayout();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public Activity getActivity() {
		return activity;
	}
    
    @Override
	public void show() {
		super.show();
		// Sizing is applied on every show, after super.show(), using the width fraction current at
		// that moment.
		this.setDialogLayoutParams();
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void initScreenDimentions() {
		// Проверяем не была ли проинцилизирована переменная width
		if(width==0) {
      	  // Runs only once per dialog because width is non-zero afterwards; if measuring throws,
      	  // width and height stay 0.
      	  try {
      		  Point size = getDisplaySize(activity.getWindowManager().getDefaultDisplay());
      		  width = size.x;
      		  height = size.y;
      	  } catch (Exception e) {
      		  
      	  }
		}
	}

    private static Point getDisplaySize(final Display display) {
        Point point = new Point();
        point.x = display.getWidth();
        point.y = display.getHeight();
        return point;
    }
	
	private void setDialogLayoutParams() {
        this.getWindow().setGravity(Gravity.CENTER);
        // E.g. 1600 px * 0.8 = 1280 >= 1200, giving a fixed 1200 px width and 25 px extra left
        // padding on title and text, added on the first such show only. 1080 * 0.8 = 864 px is
        // used as is.
        if (dialogWidthPadding*width>=1200) {
        	// Reset so later shows compare 0.8 times the screen width against the cap again.
        	dialogWidthPadding = 0.8f;
        	this.getWindow().setLayout(1200, this.heightLayout);
        	
        	View titleTextView = this.findViewById(R.id.dialogTitle);
        	if (titleTextView!=null && !widePadded) {
        		titleTextView.setPadding(titleTextView.getPaddingLeft()+25, titleTextView.getPaddingTop(), titleTextView.getPaddingRight(), titleTextView.getPaddingBottom());
        	}
        	View dialogText = this.findViewById(R.id.dialogText);
        	if (dialogText!=null && !widePadded) {
        		dialogText.setPadding(dialogText.getPaddingLeft()+25, dialogText.getPaddingTop(), dialogText.getPaddingRight(), dialogText.getPaddingBottom());
        	}
        	widePadded = true;
        } else {
        	this.getWindow().setLayout((int)(this.dialogWidthPadding*width), this.heightLayout);
        }
	}

	@Override
	public void onClick(View v) {
	  
	}

	public DialogData getData() {
		return data;
	}

	public void setData(DialogData data) {
		this.data = data;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}

/*
 * Fills a CustomDialog's views from a DialogData and stores the data on the dialog. Each text
 * field is shown when present and otherwise blanked and hidden. The achievement icon comes from a
 * drawable, an asset or downloaded bytes. Each button with an action gets a click handler that
 * calls a method by name through the BaseActivity and then dismisses the dialog.
 */
package ru.evvalin.android.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;

public class CustomDialogDataMapper {

	public static void mapDialogData(final CustomDialog dialog, final DialogData data) {
		dialog.setData(data);
		Button btn1=null, btn2;
		
		if (data.getTitle()!=null) {
			((TextView)dialog.findViewById(R.id.dialogTitle)).setText(data.getTitle());
			dialog.findViewById(R.id.dialogTitle).setVisibility(View.VISIBLE);
		} else {
			((TextView)dialog.findViewById(R.id.dialogTitle)).setText("");
			// INVISIBLE keeps the title's space in the layout, unlike GONE.
			dialog.findViewById(R.id.dialogTitle).setVisibility(View.INVISIBLE);
		}
		if (data.getText()!=null) {
			((TextView)dialog.findViewById(R.id.dialogContentText)).setText(data.getText());
			dialog.findViewById(R.id.dialogContentText).setVisibility(View.VISIBLE);
		} else {
			((TextView)dialog.findViewById(R.id.dialogContentText)).setText("");
			dialog.findViewById(R.id.dialogContentText).setVisibility(View.INVISIBLE);
		}
		if (data.getCoins()!=null) {
			// The icons panel depends on the coins value alone and is removed from the layout with
			// GONE when there are no coins.
			dialog.findViewById(R.id.dialogIconsPannel).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.dialogIconsPannel).setVisibility(View.GONE);
		}
		if (data.getCoins()!=null) {
			dialog.findViewById(R.id.dialogCoinsPanel).setVisibility(View.VISIBLE);
			((TextView)dialog.findViewById(R.id.dialogCoinsText)).setText(data.getCoins());
		} else {
			dialog.findViewById(R.id.dialogCoinsPanel).setVisibility(View.INVISIBLE);
			((TextView)dialog.findViewById(R.id.dialogCoinsText)).setText("");
		}
		if (data.getAchievText()!=null) {
			dialog.findViewById(R.id.dialogAchievPanel).setVisibility(View.VISIBLE);
			TextView tv = (TextView)dialog.findViewById(R.id.dialogAchievText);
			float defaultTextSize = 22;
			// Text size shrinks in steps with length: 20 characters stays 22 dip, 25 gives 17.6,
			// 35 gives 14.08 and 45 gives about 9.86.
			if (data.getAchievText().length()>20) defaultTextSize = 22*0.8f;
			if (data.getAchievText().length()>30) defaultTextSize = 22*0.8f*0.8f;
			if (data.getAchievText().length()>40) defaultTextSize = 22*0.8f*0.8f*0.7f;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
			tv.setText(data.getAchievText());
		} else {
			dialog.findViewById(R.id.dialogAchievPanel).setVisibility(View.INVISIBLE);
			((TextView)dialog.findViewById(R.id.dialogAchievText)).setText("");
		}
		
		try {
			ImageView iconImg = (ImageView)dialog.findViewById(R.id.dialogAchievIcon);
			// Hidden first so it stays hidden unless a source below succeeds, for example when the
			// asset cannot be opened.
			iconImg.setVisibility(View.GONE);
			// A name without "http:" or "https:" is tried first as a drawable in the app package,
			// then as an asset file of that name.
			if (data.getAchievImg()!=null && !data.getAchievImg().contains("http:") && !data.getAchievImg().contains("https:")) {
				String packName = dialog.getContext().getApplicationContext().getPackageName(); 
				int resId = dialog.getContext().getResources().getIdentifier(packName + ":drawable/" + data.getAchievImg() , null, null);
				if (resId!=0) {
					iconImg.setVisibility(View.VISIBLE);
					iconImg.setImageResource(resId);
				} else {
					try{
						Log.d("customDialog", "get image from asset " + data.getAchievImg());
						Drawable d = Drawable.createFromStream(dialog.getContext().getAssets().open(data.getAchievImg()), null);
						iconImg.setVisibility(View.VISIBLE);
						iconImg.setImageDrawable(d);
					} catch (Exception e) {
						Log.e("customDialog", e.getMessage(), e);
					}
				}
			} else if (data.getAchievImgData()!=null && data.getAchievImgData().length>100){
				Bitmap bitmap = BitmapFactory.decodeByteArray(data.getAchievImgData(), 0, data.getAchievImgData().length);
				iconImg.setVisibility(View.VISIBLE);
				iconImg.setImageBitmap(bitmap);
			}

			// Counts the buttons made visible so the panel can be hidden when neither has an
			// action.
			int buttons = 0;
			
			if (data.getButton1Action()!=null) {
				btn1 = (Button)dialog.findViewById(R.id.dialog_button_1);
				btn1.setVisibility(View.VISIBLE);
				btn1.setText(data.getButton1Text());
				btn1.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
		            	// An action starting with "dialog." names a method invoked on the dialog
		            	// itself with the 7-character prefix removed, so "dialog.x" calls "x"; any
		            	// other action is invoked on the activity. Both paths dismiss afterwards.
		            	if (data.getButton1Action().startsWith("dialog.")) {
		            		((BaseActivity)dialog.getActivity()).invokeMethodOn(dialog, data.getButton1Action().substring(7));
		            		dialog.dismiss();
		            	} else {
		            		((BaseActivity)dialog.getActivity()).invokeMethod(data.getButton1Action());
		                    dialog.dismiss();
		            	}
				    	
				    }
				});
				buttons++;
			} else {
				dialog.findViewById(R.id.dialog_button_1).setVisibility(View.GONE);
			}

			if (data.getButton2Action()!=null) {
				btn2 = (Button)dialog.findViewById(R.id.dialog_button_2);
				btn2.setVisibility(View.VISIBLE);
				btn2.setText(data.getButton2Text());
				btn2.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
		            	// Same dispatch as the first button, reading the second action at click
		            	// time.
		            	if (data.getButton2Action().startsWith("dialog.")) {
		            		((BaseActivity)dialog.getActivity()).invokeMethodOn(dialog, data.getButton2Action().substring(7));
		            		dialog.dismiss();
		            	} else {
		            		((BaseActivity)dialog.getActivity()).invokeMethod(data.getButton2Action());
		                    dialog.dismiss();
		            	}
				    	
				    }
				});
				buttons++;
			} else {
				dialog.findViewById(R.id.dialog_button_2).setVisibility(View.GONE);
			}
			if (buttons==0) {
				// INVISIBLE rather than GONE, so the empty panel still takes its space.
				dialog.findViewById(R.id.dialogButtonsPannel).setVisibility(View.INVISIBLE);
			}
			
		} catch (Exception e) {
    		// An exception while setting the icon skips the button setup entirely, since both
    		// share this block.
    		Log.e("CustomDialog", e.getMessage(), e);
		}
	}

}

/*
 * Shows a bot's image grayed out when the player lacks the wins for it. A lock is drawn on top
 * when the bot is unavailable, or when it is paid while the app runs in lite mode. setBot stores
 * the configuration and picks the color filter; onDraw reads it to decide on the lock.
 */
package ru.evvalin.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.bot.BotConfiguration;

public class BotImageView extends AppCompatImageView {

	private BotConfiguration bot;

	public BotImageView(Context context) {
		super(context);
	}

	public BotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BotImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bot==null) return;
		if (!isBotAvailable(bot) || (bot.isPaid() && ArchmageApplication.getArchmageApplication().isLite())) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.lock);
			// The lock is scaled into the view inset by 5 px on each side; it is decoded on every
			// draw and recycled right after.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(5, 5, this.getWidth()-5, this.getHeight()-5), new Paint());
			bitmap.recycle();
		}
	}

    public void setBot(BotConfiguration bot) {
    	this.bot = bot;
    	if (isBotAvailable(this.bot)) {
    		this.setColorFilter(null);
    	} else {
    		ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(0);
        	this.setColorFilter(new ColorMatrixColorFilter(matrix));
    	}
    	
        invalidate();
        requestLayout();
    }

	public boolean isBotAvailable(BotConfiguration bot) {
		// A null bot counts as available; otherwise wins must reach the bot's minimum, so 3 wins
		// against a minimum of 5 is unavailable and 5 is enough.
		if (bot==null) return true;
		return (!(ArchmageClientApplication.getArchmageApplication().getPlayerConfiguration().getWins()<bot.getMin()));
	}


}

/*
 * Feeds a GridView with every card from the application's card collection, sorted by
 * CardComparator using a fixed totem order. The grid can be narrowed to the totems named in a
 * filter string. Each cell is a CardView sized to the column width, and setSelected must supply
 * the id list before the grid first draws, because getView looks each card up in it.
 */
package ru.evvalin.archmage.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.CardComparator;
import ru.evvalin.archmage.android.view.CardView;
import ru.evvalin.archmage.model.Card;

public class CardsImageAdapter extends BaseAdapter {

	private Context context;
	private List<Card> cards;
	private ArchmageClientApplication application;
	/**
	 * Static, so all instances share one map; each constructor writes the same totem-to-index
	 * pairs again, quarry at 0 through death at 7.
	 */
	private static HashMap<String, Integer> totemOrders = new HashMap<String, Integer>();
	private String order = "quarry,magic,recruits,fire,nature,soul,life,death";
	private List<Integer> selected;

	public CardsImageAdapter(Context context) {
		this.context = context;
		this.application = ArchmageApplication.getArchmageApplication();
		// Without the application object, the context is cast to Activity and finished, and the
		// card list is not built.
		if (this.application == null) {
			((Activity) this.context).finish();
			return;
		}
		
		cards = new ArrayList<Card>(application.getCards().getCards());
		String[] totems = order.split(",");
		for (int i=0;i<totems.length;i++){
			totemOrders.put(totems[i], i);
		}
		Collections.sort(cards, new CardComparator(totemOrders));
	}
	
	public void filter(String totem) {
	    List<Card> result = application.getCards().getCards();
	    cards.clear();

	    for (Card item : result) {
	        // Substring match, so a string such as "fire,nature" keeps cards of both totems;
	        // matches are added in collection order and are not sorted again.
	        if (totem.contains(item.getTotem())) {
	        	cards.add(item);
	        }
	    }
	    
	    notifyDataSetChanged();
	}

	private List<Card> getAllCards() {
		return cards;
	}

	@Override
	public int getCount() {
		return getAllCards().size();
	}

	@Override
	public Object getItem(int position) {
		return getAllCards().get(position);
	}

	@Override
	public long getItemId(int position) {
		return getAllCards().get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Card card = (Card) getItem(position);
		try {
			if (convertView != null) {
				if (convertView.getId() != card.getId()) {
					convertView.setId(card.getId());
				}
			} else {
				convertView = new CardView(context);
				int columnWidth = ((GridView)parent).getColumnWidth();
				// Height is width times 1.339; for example, a 100 px column gives a cell 133 px
				// tall.
				convertView.setLayoutParams(
					new GridView.LayoutParams(
						columnWidth, (int)(columnWidth * 1.339f)));
				convertView.setId(position);
			}
		} catch (Throwable e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
		((CardView)convertView).setCard(card, !selected.contains(new Integer(card.getId())));
		return convertView;
	}

	public void setSelected(List<Integer> selected) {
		this.selected = selected;
	}
}

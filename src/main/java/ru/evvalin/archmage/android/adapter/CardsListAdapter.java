/*
 * Shows the player's profile cards in a GridView, leaving out ids that the card collection marks
 * hidden, sorted by totem and then by id through the inner comparator. Each cell is a
 * RelativeLayout whose child 0 is a CardView and whose child 1 is the inflated card_price block,
 * which shows the cost with a coin icon chosen for it. filter rebuilds the visible list from the
 * unsorted copy kept at construction.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.android.view.CardView;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.CardInfo;

public class CardsListAdapter extends BaseAdapter {

	private Context context;
	private List<CardInfo> cards;
	private List<CardInfo> original;

	public CardsListAdapter(Context context, ArchmageClientApplication application) {
		this.context = context;
		cards = new ArrayList<>(application.getProfile().getCards());
		// Hidden cards are collected first and removed afterwards, because removing from cards
		// while iterating over it would throw ConcurrentModificationException.
		List<CardInfo> hidden = new ArrayList<>();
		for (CardInfo card : cards) {
			if (application.getCards().getHidden().contains(card.getId())) {
				hidden.add(card);
			}
		}
		cards.removeAll(hidden);
		// A separate unsorted copy without the hidden cards; filter rebuilds cards from it in
		// profile order.
		original = new ArrayList<>(cards);
		Collections.sort(cards, new CardTotemComparator(application.getCards()));
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public CardInfo getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return cards.get(position).getId();
	}

	public void filter(String totem) {
	    cards.clear();
		ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
	    for (CardInfo card : original) {
	        // Each profile entry is resolved to its Card to read the totem, and the totem is
	        // matched by substring, so "fire,death" keeps cards of both totems.
	        if (totem.contains(application.getCards().getCardById(card.getId()).getTotem())) {
				cards.add(card);
	        }
	    }
	    
	    notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CardInfo card = getItem(position);
		// The layout is built only for a new cell; recycled cells keep the same two children,
		// which the code below addresses by index.
		if (convertView == null) {
			convertView = new RelativeLayout(context);
			int columnWidth = ((GridView)parent).getColumnWidth();
			int columnHeight = (int)(columnWidth * 1.339f);
			convertView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnHeight));
			final CardView cardView = new CardView(context);
			cardView.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnHeight));
			((RelativeLayout) convertView).addView(cardView);
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.card_price, ((RelativeLayout)convertView));
		}

		((CardView)((RelativeLayout)convertView).getChildAt(0)).setCardInfo(card);
		// The price block is hidden for selected cards and for a missing or non-positive cost;
		// otherwise it shows the cost, and ResourcesUtils picks a coin icon for that amount.
		if (card.getSelected() || card.getCost() == null || card.getCost() <= 0) {
			((RelativeLayout)convertView).getChildAt(1).setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout)convertView).getChildAt(1).setVisibility(View.VISIBLE);
			final AppCompatTextView price = (AppCompatTextView)convertView.findViewById(R.id.coinsNum);
			price.setText(card.getCost().toString());
			price.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
			final AppCompatImageView coins = (AppCompatImageView)convertView.findViewById(R.id.coins);
			coins.setImageResource(ResourcesUtils.getCoinsIconResourceId(card.getCost()));
		}
		return convertView;
	}

	/**
	 * Orders cards by their totem's index in the fixed order string, quarry first and death last,
	 * and by card id within one totem; for example, a magic card (index 1) sorts before a fire
	 * card (index 3) whatever their ids.
	 */
	class CardTotemComparator implements Comparator<CardInfo> {

		private HashMap<String, Integer> totemOrders = new HashMap<>();
		private String order = "quarry,magic,recruits,fire,nature,soul,life,death";
		private CardsCollection cardsCollection;

		public CardTotemComparator(CardsCollection cardsCollection) {
			this.cardsCollection = cardsCollection;
			String[] totems = order.split(",");
			for (int i=0;i<totems.length;i++){
				totemOrders.put(totems[i], i);
			}
		}
		@Override
		public int compare(CardInfo o1, CardInfo o2) {
			int result = totemOrders.get(cardsCollection.getCardById(o1.getId()).getTotem())
					.compareTo(totemOrders.get(cardsCollection.getCardById(o2.getId()).getTotem()));
			if (result == 0) {
				return new Integer(o1.getId()).compareTo(new Integer(o2.getId()));
			}
			return result;
		}
		
	}
	
}

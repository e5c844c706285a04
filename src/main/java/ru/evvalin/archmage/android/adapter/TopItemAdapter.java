/*
 * Builds each row of a top-players list from the TopPlayer at the row's position, inflating the
 * row layout only when no reused view is passed in. It fills rank, name, games and wins, setting
 * the application's "toxia" typeface on the name, games and wins fields. The player picture goes
 * through the application's shared Picasso into a circle-image callback with a default face. Any
 * exception while filling the row is logged, and the view is returned partly filled.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.statistic.TopPlayer;

public class TopItemAdapter extends BaseListAdapter {
    public TopItemAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopPlayer item = (TopPlayer) data.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.topitem, null);
        }

        try {
            TextView tvPosition = (TextView) convertView.findViewById(R.id.position);
            // Ranks are 1-based, so position 0 shows "1" and position 9 shows "10".
            tvPosition.setText((position + 1) +"");


            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            tvName.setText(item.getName());
            tvName.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));

            TextView tvGames = (TextView) convertView.findViewById(R.id.games);
            // A null games or wins value throws here, and the catch below logs it.
            tvGames.setText(item.getGames().toString());
            tvGames.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));

            TextView tvWins = (TextView) convertView.findViewById(R.id.wins);
            tvWins.setText(item.getWins().toString());
            tvWins.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));

            tvName.setTextColor(Color.WHITE);

            // A player with no image gets the default face, also in a row reused from another
            // player.
            ImageView playerImage = (ImageView) convertView.findViewById(R.id.image);
            if (item.getImage() != null) {

                Picasso picasso = ArchmageClientApplication.getArchmageApplication()
                        .getPicasso();

                picasso.load(item.getImage())
                        .into(playerImage, new CircleImageCallback(playerImage, R.drawable.noface));

            } else {
                // Cancelling matters because a reused row may still have a load running for its
                // previous player, which could otherwise finish later and replace the default
                // face.
                ArchmageClientApplication.getArchmageApplication().getPicasso().cancelRequest(playerImage);
                playerImage.setImageResource(R.drawable.noface);
            }
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
        return convertView;
    }
}

/*
 * Shows a dialog titled with the activePlayers string and fills its grid with the given players
 * through PrivatePlayersAdapter, which is handed the dialog as well.
 */
package ru.evvalin.archmage.android.view.dialogue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;

import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.PrivatePlayersAdapter;
import ru.evvalin.archmage.model.game.PlayerInfo;

public class PrivateDialogBuilder {

    private Activity context;
    private List<PlayerInfo> privatePlayers;

    public PrivateDialogBuilder(Activity context, List<PlayerInfo> privatePlayers) {
        this.context = context;
        this.privatePlayers = privatePlayers;
    }

    public void show() {
        // (String) null picks the image-URL overload, so the dialog has no icon.
        Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.players_messages, context.getText(R.string.activePlayers).toString(), (String) null);
        GridView lv = (GridView) dialog.findViewById(R.id.grid);
        lv.setAdapter(new PrivatePlayersAdapter(context, privatePlayers, dialog));
        dialog.show();
    }
}

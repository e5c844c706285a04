/*
 * Shows a player's profile screen, either the user's own (no "id" extra in the intent) or another
 * player's, fetched by that id. onPostResume picks the case: for another player it hides the edit
 * controls and requests the whole profile, and for the own profile it draws from the cached
 * application profile, requesting only the achievements list when none is cached. Replies come
 * back to onResponse, which routes them by body type and request path to updatePlayerInfo and
 * updateAchievementsList. updateAchievementsList rebuilds the achievement grid and stores the list
 * that AchievementItemClickListener later searches by each tile's tag.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.android.view.GrayscaleImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.retrofit.UpdateNameListener;
import ru.evvalin.archmage.android.util.EmailUtil;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.AchievementItem;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.user.UpdateNameRequest;
import ru.evvalin.archmage.model.user.UpdateNameResponse;
import ru.evvalin.archmage.model.user.UserProfileResponse;

public class UserProfileActivity extends NetBaseActivity {

    /**
     * One listener shared by every achievement tile; it finds the item by the clicked view's tag
     * in achievementItems, so it depends on updateAchievementsList having run first.
     */
    final AchievementItemClickListener clickListener = new AchievementItemClickListener();
    /**
     * The list last drawn by updateAchievementsList; null until the first fill.
     */
    private List<AchievementItem> achievementItems;
    /**
     * Picasso holds a Target only weakly, so the ones that load remote achievement icons are kept
     * here.
     */
    private final List<Target> achievementTargets = new ArrayList<>();

    /**
     * Only wires the buttons; loading happens in onPostResume so it repeats each time the screen
     * returns, for example after SelectUserPicActivity closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        setupClickListeners();
    }

    private void setupClickListeners() {
        findViewById(R.id.playerNameChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserName(v);
            }
        });
        findViewById(R.id.playerImgChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUserpic(v);
            }
        });

        findViewById(R.id.contactAdmin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailUtil.openSendEmail(v.getContext(), null);
            }
        });
    }

    public void sendPrivate(final PlayerProfile profile){
        new PrivateChatDialogueBuilder(this,profile).show();
    }



    public void selectUserpic(View v) {
        startActivity(new Intent(this, SelectUserPicActivity.class));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A non-null "id" extra means another player's profile is shown; the same check decides
        // the back behaviour in onBackPressed.
        final String id = getIntent().getStringExtra("id");
        if (id != null) {
            // viewing another player's profile
            findViewById(R.id.playerImgChange).setVisibility(View.GONE);
            findViewById(R.id.playerNameChange).setVisibility(View.GONE);
            findViewById(R.id.sendPrivate).setVisibility(View.VISIBLE);
            // The activity itself is the callback, so the reply lands in onResponse's
            // UserProfileResponse branch, which fills both the header and the achievement grid.
            Call<UserProfileResponse> call = application.getServiceHandler().getUserService().getUserProfile(id);
            showProgressDialog();
            call.enqueue(this);
        } else {
            // The list is requested when either the profile or its achievements are missing;
            // otherwise the cached list is drawn straight away.
            if (application.getProfile() == null || application.getProfile().getAchievementItems() == null) {
                Call<List<AchievementItem>> call = application.getServiceHandler().getUserService().achivementsList();
                showProgressDialog();
                call.enqueue(this);
            } else {
                updateAchievementsList(application.getProfile().getAchievementItems());
            }

            // Own name, title and counters are drawn from the cached profile at once, without
            // waiting for any request; without a cached profile there is nothing to draw yet.
            if (application.getProfile() != null) {
                updatePlayerInfo(application.getProfile());
            }
        }
    }

    public void updatePlayerInfo(final PlayerProfile profile) {

        final AppCompatImageView playerImg = (AppCompatImageView) findViewById(R.id.playerImg);

        // "http" also matches https URLs, and "file:" marks a local file; both go through Picasso
        // with a circular crop and the noface drawable. Any other value is looked up as an asset
        // under "avatar", and a null drawable leaves the current image unchanged.
        if (profile.getImg() != null && (profile.getImg().startsWith("http") || profile.getImg().startsWith("file:"))) {

            ArchmageClientApplication.getArchmageApplication().getPicasso().load(profile.getImg()).into(playerImg, new CircleImageCallback(playerImg, R.drawable.noface));


        } else {
            final Drawable drawable = ResourcesUtils.getImageFromAsset(getResources(), "avatar", profile.getImg());
            if (drawable != null) {
                playerImg.setImageDrawable(drawable);
            }
        }

        TextView textView = (TextView) findViewById(R.id.playerName);
        textView.setText(profile.getName());
        textView.setTypeface(application.getTypeface("toxia"));

        textView = (TextView) findViewById(R.id.playerTitle);
        textView.setText(profile.getTitle());
        textView.setTypeface(application.getTypeface("toxia"));


        textView = (TextView) findViewById(R.id.playerWins);
        textView.setText(profile.getWins().toString());
        textView.setTypeface(application.getTypeface("toxia"));
        textView = (TextView) findViewById(R.id.playerGames);
        textView.setText(profile.getGames().toString());
        textView.setTypeface(application.getTypeface("toxia"));

        // Compares against the signed-in user's own profile, so application.getProfile() must be
        // set here; the private-message button gets a listener only when the shown profile belongs
        // to someone else.
        if(!profile.getUserId().equals(application.getProfile().getUserId())){
            findViewById(R.id.sendPrivate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPrivate(profile);
                }
            });
        }

    }

    /**
     * Opens an input dialog prefilled with the current name; either the OK button or the
     * keyboard's Done action sends the new name, and UpdateNameListener handles the reply instead
     * of onResponse.
     */
    public void changeUserName(final View view) {

        final Dialog dialog = DialogueBuilder.buildDialogue(this, R.layout.customdialoginput, R.string.name, 0);
        final EditText editText = (EditText) dialog.findViewById(R.id.customDialogInput);
        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input dialog is closed before the request so only the progress dialog stays
                // on screen while it runs.
                dialog.dismiss();
                final Call<UpdateNameResponse> callRequest = application.getServiceHandler().getUserService().updateUserName(new UpdateNameRequest(editText.getText().toString()));
                showProgressDialog();
                callRequest.enqueue(new UpdateNameListener(UserProfileActivity.this));
            }
        });
        final AppCompatTextView msgtv = (AppCompatTextView) dialog.findViewById(R.id.customDialogText);
        msgtv.setText(R.string.name_length);
        msgtv.setTypeface(application.getTypeface("toxia"));

        editText.setText(application.getProfile().getName());

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done sends the same request as the OK button; returning false leaves the action
                // unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final Call<UpdateNameResponse> callRequest = application.getServiceHandler().getUserService().updateUserName(new UpdateNameRequest(v.getText().toString()));
                    showProgressDialog();
                    callRequest.enqueue(new UpdateNameListener(UserProfileActivity.this));
                    dialog.dismiss();

                }
                return false;
            }
        });
        dialog.show();


    }

    /**
     * Any button on a DialogInterface dialog that uses this activity as its listener just closes
     * it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d(ArchmageApplication.APPLICATION_TAG, "response: " + response.body());
        hideProgressDialog();
        // Server errors (code 500 and above) go to onFailure with the HTTP message; other codes
        // fall through to the body checks, and an error body that matches none of them reaches the
        // base handler.
        if (response.code() >= 500) {
            onFailure(call, new Throwable(response.message()));
        } else if (response.body() instanceof List && call.request().url().encodedPath().contains("user/achievementsList")) {
            application.getProfile().setAchievementItems((List<AchievementItem>) response.body());
            updateAchievementsList(application.getProfile().getAchievementItems());
        }else if (response.body() instanceof UserProfileResponse) {
            final UserProfileResponse userProfile = (UserProfileResponse) response.body();
            updatePlayerInfo(userProfile.getProfile());
            updateAchievementsList(userProfile.getAchievementItems());
        } else {
            // Every other reply, including a null body, is left to NetBaseActivity.
            super.onResponse(call, response);
        }
    }

    /**
     * Rebuilds the whole grid from acitems: earned items (count above 0) get an active tile with a
     * counter, and unearned ones get a grayscale image; every tile is tagged with its achievement
     * id for the click listener.
     */
    private void updateAchievementsList(List<AchievementItem> acitems) {
        achievementItems = acitems;
        GridLayout layout = (GridLayout) findViewById(R.id.achievList);
        layout.removeAllViews();
        // Dropping the old targets together with the old views means only the tiles currently
        // shown keep their remote loads alive.
        achievementTargets.clear();
        for (AchievementItem aitem : acitems) {
            final RelativeLayout relativeLayout;
            if (aitem.getCount() > 0) {
                // Inflated with a null parent, so the root layout parameters from the XML are not
                // applied, unlike the inactive tile below, which is inflated against the grid.
                relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activeachiv, null);
                relativeLayout.setOnClickListener(clickListener);
                relativeLayout.setTag(aitem.getAcivId());
                final TextView counter = (TextView) relativeLayout.findViewById(R.id.counter);
                counter.setText(aitem.getCount() + "");
                // The counter is shown only for repeats: a count of 3 shows "3", while a count of
                // 1 hides it.
                if (aitem.getCount() == 1) {
                    counter.setVisibility(View.GONE);
                }


                layout.addView(relativeLayout);

                // A remote icon is set as the background of the whole tile once it loads; a local
                // icon comes from assets as achiv/<id>.png and goes into the tile's inner image
                // view.
                if (aitem.getIcon().startsWith("http")) {
                    final Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            relativeLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            Log.d(ArchmageApplication.APPLICATION_TAG, "FAILED");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.d(ArchmageApplication.APPLICATION_TAG, "Prepare Load");
                        }
                    };
                    achievementTargets.add(target);

                    ArchmageClientApplication.getArchmageApplication().getPicasso().load(aitem.getIcon()).into(target);
                } else {
                    final Drawable drawable = ResourcesUtils.getImageFromAsset(getResources(), "achiv", aitem.getAcivId() + ".png");
                    if (drawable != null) {
                        AppCompatImageView achivImage = (AppCompatImageView) relativeLayout.findViewById(R.id.achivImage);
                        achivImage.setImageDrawable(drawable);
                    }

                }


            } else {
                final GrayscaleImageView imageView = (GrayscaleImageView) getLayoutInflater().inflate(R.layout.inactiveachiv, layout, false);
                imageView.setSelected(false);
                imageView.setTag(aitem.getAcivId());
                imageView.setOnClickListener(clickListener);

                layout.addView(imageView);

                if (aitem.getIcon().startsWith("http")) {
                    // For unearned items Picasso loads straight into the view, so no extra Target
                    // needs to be kept.
                    ArchmageClientApplication.getArchmageApplication().getPicasso().load(aitem.getIcon()).into(imageView);
                } else {
                    final Drawable drawable = ResourcesUtils.getImageFromAsset(getResources(), "achiv", aitem.getAcivId() + ".png");
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // When viewing another player, back goes through showTop and closes this screen instead of
        // the default back handling.
        if (getIntent().getStringExtra("id")!=null){
            showTop(null);
            finish();
        }else{
            super.onBackPressed();
        }
    }



    class AchievementItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The tag holds the achievement id set in updateAchievementsList; it is matched
            // case-insensitively, and the first match opens the dialog and stops the loop.
            final String aid = v.getTag().toString();

            for (AchievementItem item : achievementItems) {
                if (aid.equalsIgnoreCase(item.getAcivId())) {

                    String icon;

                    if (item.getIcon().startsWith("http") || item.getIcon().startsWith("file")) {
                        icon = item.getIcon();
                    } else {
                        icon = "file:///android_asset/achiv/" + item.getAcivId() + ".png";
                    }

                    final Dialog dialog = DialogueBuilder.buildDialogue(UserProfileActivity.this, R.layout.base_dialogue, R.string.achievement, icon);

                    final AppCompatTextView title = (AppCompatTextView) dialog.findViewById(R.id.dialogInTitle);
                    title.setText(item.getTitle());
                    title.setTypeface(application.getTypeface("toxia"));

                    final AppCompatTextView message = (AppCompatTextView) dialog.findViewById(R.id.text);
                    // A title without a dot is followed by the item text on a new line, for
                    // example "Winner" becomes "Winner\r\n" plus the text; a title containing a
                    // dot is shown alone.
                    if (item.getTitle() != null && !item.getTitle().contains(".")) {
                        message.setText(item.getTitle() + "\r\n" + item.getText());
                    } else {
                        message.setText(item.getTitle());
                    }
                    message.setTypeface(application.getTypeface("toxia"));

                    dialog.show();
                    break;
                }
            }


        }
    }
}

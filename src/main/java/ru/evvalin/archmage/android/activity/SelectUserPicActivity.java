/*
 * Lets the player change their avatar, either to a bundled image from a grid or to their own
 * photo. Picking a grid item sends the image's asset path to the server. "Select own" launches the
 * crop library with an oval, 1:1 crop. The cropped result is loaded through Picasso at 128x128,
 * compressed to PNG, Base64-encoded and uploaded via imageLoaded. Both routes end in onResponse,
 * which stores the returned path in the profile and closes the activity.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.AvatarsAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.android.util.view.ImageLoadCallback;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.helper.Base64;
import ru.evvalin.archmage.model.avatar.AvatarImage;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarRequest;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarResponse;

public class SelectUserPicActivity extends NetBaseActivity implements AdapterView.OnItemClickListener, ImageLoadCallback {
    /**
     * Picasso holds a Target only weakly, so the one that uploads the cropped picture is kept here.
     */
    private Target cropTarget;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectuserpic);
        fillAvatarGrid();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectUserPicActivity.this.close(v);
            }
        });
        ((AppCompatButton) findViewById(R.id.close)).setTypeface(application.getTypeface("toxia"));

        findViewById(R.id.selectOwn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectUserPicActivity.this.uploadImg(v);
            }
        });
        ((AppCompatButton) findViewById(R.id.selectOwn)).setTypeface(application.getTypeface("toxia"));
    }

    /**
     * The avatar list comes from ResourcesUtils.getAvatarImages and is wrapped in AvatarsAdapter;
     * item clicks go to onItemClick.
     */
    private void fillAvatarGrid() {
        GridView gallery = (GridView) findViewById(R.id.gallery);
        List<AvatarImage> images = ResourcesUtils.getAvatarImages(this);
        gallery.setAdapter(new AvatarsAdapter(this, images));
        gallery.setOnItemClickListener(this);
    }

    public void uploadImg(View view) {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.OVAL)
                .setAspectRatio(1, 1).start(this);
    }

    /**
     * Call for avatar set on server.
     */
    private void callForAcatarUpdate(AvatarImage avatar) {
        Call call = application.getServiceHandler().getUserService()
                .updateUserAvatar(new UpdateUserAvatarRequest("file:///android_asset/" + avatar.getPath(), null));
        showProgressDialog();
        call.enqueue(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AvatarImage avatar = (AvatarImage) adapterView.getAdapter().getItem(position);
        if (avatar.isExtra()) {
            // Extra avatars are allowed in the non-lite app, or in the lite app once the player
            // has at least 200 wins. A lite player with 150 wins gets the explanation dialogue
            // instead.
            if (application.getProfile().getWins() >= 200 || !application.isLite()) {
                callForAcatarUpdate(avatar);
            } else {
                Dialog dialogue = DialogueBuilder.buildDialogue(this, R.layout.base_dialogue, R.string.monsters_avatar,
                        R.drawable.noface);
                AppCompatTextView tt = (AppCompatTextView) dialogue.findViewById(R.id.text);
                tt.setText(R.string.monsters_avatar_text);
                tt.setTypeface(application.getTypeface("toxia"));
                dialogue.show();
            }
        } else {
            callForAcatarUpdate(avatar);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop library's request code is handled here. Other results are left to the
        // superclass call above.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Resize the cropped image to 128x128 before upload
                ArchmageClientApplication.getArchmageApplication().getPicasso().load(result.getUri()).resize(128, 128)
                        .into(cropTarget = new Target() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                imageLoaded(bitmap);

                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // If Picasso cannot load the cropped image, nothing is uploaded
                                // and only an error dialog is shown.
                                showErrorDialog("Not able to change image.");

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The crop library's own error code carries the exception that explains the
                // failure.
                Exception error = result.getError();
                showErrorDialog(error.getMessage());
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d(ArchmageApplication.APPLICATION_TAG, "response: " + response.body());
        hideProgressDialog();
        // Unsuccessful (non-2xx) codes, which carry no body, are routed to onFailure.
        if (!response.isSuccessful()) {
            onFailure(call, new Throwable(response.message()));
        } else {
            // Only the avatar update response is handled here, and any other successful call is
            // passed to the superclass.
            if (call.request().url().encodedPath().contains("user/avatar")) {
                UpdateUserAvatarResponse data = (UpdateUserAvatarResponse) response.body();
                application.getProfile().setImg(data.getPath());
                // After the new path is saved in the profile, the application clears its Picasso
                // cache entry for the user's id, then the activity closes.
                application.clearPicassoCache(application.getProfile().getUserId().toString());
                close(null);
            } else {
                super.onResponse(call, response);
            }
        }
    }

    @Override
    public void imageLoaded(Bitmap bitmap) {
        RoundedBitmapDrawable roundBtmp = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundBtmp.setCircular(true);
        roundBtmp.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0F);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output. The bytes are
        // Base64-encoded into the request.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        Call call = application.getServiceHandler().getUserService()
                .updateUserAvatar(new UpdateUserAvatarRequest(null, Base64.encode(baos.toByteArray())));
        showProgressDialog();
        call.enqueue(this);
    }
}

/*
 * Runs a private chat with one player in a dialog. show builds the dialog, enqueues a fetch of the
 * conversation with this object as the callback, and wires the send button and the keyboard Done
 * action. The fetched history and each message the server accepts from sendMessage are collected
 * in the messages list, and updateView clears the text view and re-renders the whole sorted list.
 * Each line is colored by sender, and ":smile_name:" tokens become inline images whose bitmaps are
 * cached in a static map shared by all instances. updateView finds its views through the dialog
 * last registered on the application, not through a field.
 */
package ru.evvalin.archmage.android.view.dialogue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.ArchmageImageSpan;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.message.Message;

public class PrivateChatDialogueBuilder implements Callback<List<Message>> {
    /**
     * Color of lines whose user id matches the logged-in profile; lines from other senders are
     * white.
     */
    private static final int OWN_MESSAGES_COLOR = Color.parseColor("#895c01");
    /**
     * Keyed by the text between the colons, such as "smile_wink", and static, so decoded bitmaps
     * are reused across dialogs. A name whose decode failed is stored with a null value and tried
     * again on the next lookup.
     */
    private static HashMap<String, Bitmap> smiles = new HashMap<>();
    private Activity context;
    private PlayerInfo playerInfo;
    private PlayerProfile playerProfile;
    private int size = 20;
    /**
     * Grows with each fetch and each successful send; updateView redraws all of it.
     */
    private List<Message> messages = new ArrayList<>();

    public PrivateChatDialogueBuilder(Activity context, PlayerProfile profile) {
        this.context = context;
        this.playerProfile = profile;
    }

    public PrivateChatDialogueBuilder(Activity context, PlayerInfo playerInfo) {
        this.context = context;
        this.playerInfo = playerInfo;
    }

    /**
     * One of playerInfo or playerProfile must be non-null. A profile is first copied into a
     * PlayerInfo, so the rest of the method needs only that one form.
     */
    public void show() {
        if(null == playerInfo && null != playerProfile)
        {
            playerInfo = new PlayerInfo();
            playerInfo.setName(playerProfile.getName());
            playerInfo.setImg(playerProfile.getImg());
            playerInfo.setId(playerProfile.getUserId());
        }
        // The (String) null cast selects the buildDialogue overload that takes an image URL, here
        // giving no icon.
        final Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.private_chat, playerInfo.getName(), (String) null);
        // The history request is enqueued before the dialog is shown. Its answer arrives later in
        // onResponse, which draws into whichever dialog is then registered on the application.
        ArchmageApplication.getArchmageApplication().getServiceHandler().getMessageService().getPrivateMessages(playerInfo.getId()).enqueue(this);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.show();
        AppCompatTextView title = (AppCompatTextView) dialog.findViewById(R.id.title);
        title.setTag(String.valueOf(playerInfo.getId()));
        AppCompatImageView playerImage = (AppCompatImageView) dialog.findViewById(R.id.playerImage);
        // Only http or file images are loaded; otherwise the layout's own image stays.
        if (playerInfo.getImg() != null && (playerInfo.getImg().startsWith("http") || playerInfo.getImg().startsWith("file"))) {
            ArchmageClientApplication.getArchmageApplication().getPicasso().load(playerInfo.getImg()).into(playerImage, new CircleImageCallback(playerImage, R.drawable.noface));
        }
        dialog.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(dialog);
            }
        });
        ((EditText) dialog.findViewById(R.id.edit_text_out)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the input method's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage(dialog);
                }
                return false;
            }
        });
    }

    /**
     * Whitespace-only input is ignored. The field is cleared as soon as the request is enqueued,
     * before the server answers; a send that fails puts the text back.
     */
    private void sendMessage(final Dialog dialog) {

        String toSend = ((TextView) dialog.findViewById(R.id.edit_text_out)).getText().toString().trim();
        if (toSend.length() == 0) {
            return;
        }
        Message m = new Message();
        m.setMessage(toSend);
        m.setRecipientId(playerInfo.getId());
        ArchmageApplication.getArchmageApplication().getServiceHandler().getMessageService().send(m).enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                // An HTTP error goes through onFailure, so the typed text is restored just as for
                // a network failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable(response.message()));
                    return;
                }
                // The message the server returns is appended and the full list redrawn, so the
                // user's own line appears only after the server accepts it.
                messages.add(response.body());
                updateView(messages);
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                ((TextView) dialog.findViewById(R.id.edit_text_out)).setText(toSend);
            }
        });

        ((TextView) dialog.findViewById(R.id.edit_text_out)).setText("");
    }


    @Override
    public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
        // An unsuccessful answer has no body; it is dropped like a failed call.
        if (!response.isSuccessful()) {
            return;
        }
        messages.addAll(response.body());
        updateView(messages);
    }

    /**
     * Builds one line from a title marker, the trimmed text and a CRLF. For example, title "Mage"
     * and text " hi " give " <Mage>hi\r\n", and no title gives " >hi\r\n". Smile images are sized
     * to 1.5 times the view's text size, so 20 px text gives 30 px images. When scrollToDown is
     * set, tv's parent must be a ScrollView.
     */
    public static void appendMessage(TextView tv, Message m, boolean scrollToDown) {
        String title = (m.getTitle() != null) ? " <" + m.getTitle() + ">" : " >";
        int color = Color.WHITE;
        if (m.getUserId().equals(ArchmageApplication.getArchmageApplication().getProfile().getUserId())) {
            color = OWN_MESSAGES_COLOR;
        }
        StringBuilder line = new StringBuilder(title);
        line.append(m.getMessage().trim());
        line.append("\r\n");

        SpannableStringBuilder spannableMessage = new SpannableStringBuilder(line.toString());
        int size = (int) (tv.getTextSize() * 1.5F);
        wrapTextWithSmiles(tv.getContext(), size, spannableMessage);
        // The color span covers the whole line, including the marker, since line.length() equals
        // the length of the spannable.
        wrapTextWithColor(spannableMessage, color, line.length());
        tv.append(spannableMessage);
        if (scrollToDown) {
            final ScrollView scrollbar = (ScrollView) tv.getParent();
            // The 500 ms delay lets the appended text be laid out before the view scrolls to the
            // new bottom.
            scrollbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollbar.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500L);
        }
    }

    @Override
    public void onFailure(Call<List<Message>> call, Throwable t) {

    }

    /**
     * Sorts the messages argument in place by ascending id and renders it from scratch into
     * R.id.in. Any exception, including a missing dialog or view, is logged and the view is left
     * as it is.
     */
    protected void updateView(List<Message> messages) {
        try {
            TextView inView = (TextView) ArchmageClientApplication.getArchmageApplication().getDialog().findViewById(R.id.in);
            inView.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
            size = (int) (inView.getTextSize() * 1.5F);
            inView.setText("");
            final ScrollView sv = (ScrollView) ArchmageClientApplication.getArchmageApplication().getDialog().findViewById(R.id.scrollbar);
            // With a null tag every message is rendered; otherwise only messages whose id is at
            // least the tag value are appended.
            Integer lastMessageId = (Integer) inView.getTag();
            // Measured before new text is added, so the view scrolls only if the reader was within
            // 40 px of the end. For example, content bottom 1000, viewport height 500 and scrollY
            // 470 give 30, so the view follows new messages; a reader scrolled further up keeps
            // the position.
            boolean scroll = ((inView.getBottom() - (sv.getHeight() + sv.getScrollY())) < 40);
            // A null or empty list still leaves the text view cleared.
            if (null == messages || messages.isEmpty()) {
                sv.invalidate();
                if (scroll) {
                    sv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 500L);
                }
                return;
            }
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.getId() - rhs.getId();
                }
            });
            for (Message m : messages) {
                if (null == lastMessageId || (lastMessageId <= m.getId())) {
                    appendMessage(inView, m, false);
                }
            }
            sv.invalidate();
            if (scroll) {
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500L);
            }
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }

    /**
     * Scans for ":smile_" tokens closed by a colon at most 15 characters after the opening colon.
     * For example, ":smile_wink:" gives the name "smile_wink", the base name "wink" and the asset
     * "smiles/base/wink.png". The span covers both colons, so the whole token is drawn as the
     * image. Names containing "_ext" are not loaded here and stay plain text unless a bitmap for
     * them is already cached.
     */
    private static void wrapTextWithSmiles(Context context, int size, SpannableStringBuilder ssb) {
        String textMessage = ssb.toString();
        int indexOf = textMessage.indexOf(":smile_", 0);
        int stop = textMessage.length();
        while (indexOf >= 0 && indexOf < stop) {
            int msgEnd = textMessage.indexOf(":", indexOf + 1);
            // Without a closing colon in range, the search skips 15 characters and looks again, so
            // a stray ":smile_" still moves the scan forward.
            if (msgEnd >= 0 && msgEnd - indexOf <= 15) {
                String smileName = textMessage.substring(indexOf + 1, msgEnd);
                Bitmap bmp = smiles.get(smileName);
                if (null == bmp || bmp.isRecycled()) {
                    try {
                        Bitmap decoded = null;
                        if (!smileName.contains("_ext")) {
                            String baseSmileName = smileName.substring(smileName.indexOf("_") + 1);
                            try {
                                InputStream asset = context.getAssets().open("smiles/base/" + baseSmileName + ".png");
                                decoded = BitmapFactory.decodeStream(asset);
                                asset.close();
                            } catch (Exception e) {

                            }
                        }

                        if (decoded != null) {
                            // Scales to height size and keeps the aspect ratio. For example, a
                            // 60×40 bitmap at size 30 gives a factor of 1.333 and a width of 45.
                            float factor = decoded.getHeight() / (float) size;
                            bmp = Bitmap.createScaledBitmap(decoded, (int) (decoded.getWidth() / factor), size, true);
                            // At height size already, the scaled bitmap is the decoded one itself.
                            if (bmp != decoded) {
                                decoded.recycle();
                            }
                        }
                        smiles.put(smileName, bmp);
                    } catch (Exception e) {
                        Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
                    }
                }
                if (bmp != null) {
                    ArchmageImageSpan span = new ArchmageImageSpan(context, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ssb.setSpan(span, indexOf, msgEnd + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                // The search resumes at the closing colon, so in ":smile_a:smile_b:" the shared
                // colon also starts the second token.
                indexOf = textMessage.indexOf(":smile_", msgEnd);
            } else {
                indexOf += 15;
                indexOf = textMessage.indexOf(":smile_", indexOf);
            }
        }
    }

    /**
     * length is the whole line, so one color span covers all of the text, including smile tokens.
     */
    private static void wrapTextWithColor(SpannableStringBuilder ssb, int color, int length) {
        ssb.setSpan(new ForegroundColorSpan(color), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
}

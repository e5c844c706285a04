/*
 * Shows the global chat. Messages from the application's cache are sorted by id and appended to
 * one TextView as styled text, each with a coloured time header, clickable http and www links and
 * inline smile images. Messages are fetched asynchronously through the message service. Sending
 * posts a Message unless the text starts with "/", which runs a local command instead. The
 * TextView's tag holds the next message id to show, so repeated updateView calls append only new
 * messages, and smile bitmaps are cached per name until onDestroy recycles them.
 */
package ru.evvalin.archmage.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.SmileSelectorAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.listener.retrofit.GetMessagesListener;
import ru.evvalin.archmage.android.listener.retrofit.MessageListener;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.util.EmailUtil;
import ru.evvalin.archmage.android.view.ArchmageImageSpan;
import ru.evvalin.archmage.android.view.InternalURLSpan;
import ru.evvalin.archmage.model.message.Message;

public class GlobalChatActivity extends NetBaseActivity {

    /**
     * Cache of smile bitmaps by smile name, already scaled to the current size. An entry may hold
     * a recycled bitmap, which wrapTextWithSmiles reloads.
     */
    private HashMap<String, Bitmap> smiles = new HashMap<String, Bitmap>();
    /**
     * Target height in pixels for smile images. It is recalculated on every updateView as 1.5
     * times the chat text size, so 20 only applies before the first render.
     */
    private int size = 20;

    @Override
    protected void activityOnCreate() {
        setContentView(R.layout.globalchat);
        ((TextView) findViewById(R.id.in)).setMovementMethod(LinkMovementMethod.getInstance());

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requestForMessages();

        final EditText editText = (EditText) findViewById(R.id.edit_text_out);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false keeps the keyboard's default handling of the Done action
                    // after the message is sent.
                    sendMessage(editText);
                }
                return false;
            }
        });
    }

    private void requestForMessages() {
        if (application.getMessages().isEmpty()) {
            // The progress dialog appears only on a cold start with no cached messages. Otherwise
            // the cached text stays visible while the fetch runs.
            showProgressDialog();
        }
        // The request runs asynchronously, and its result is handled by GetMessagesListener with
        // this activity passed in.
        application.getServiceHandler().getMessageService().getMessages(0).enqueue(new GetMessagesListener(this));
    }

    @Override
    protected void activityOnResume() {
        updateView(application.getMessages());
    }

    public void sendMessage(View view) {
        EditText editText = (EditText) findViewById(R.id.edit_text_out);
        String message = editText.getText().toString().trim();
        if (message.length() == 0) {
            return;
        }
        // Trimmed texts of zero or more than 250 characters are dropped silently, and the input
        // field keeps its text.
        if (message.length() > 250) {
            return;
        }
        if (message.startsWith("/")) {
            applySpecCommand(message);
            editText.setText("");
            return;
        }

        // The input is cleared right after the send is queued, without waiting for MessageListener
        // to report the outcome.
        Message messageModel = new Message();
        messageModel.setMessage(message);
        application.getServiceHandler().getMessageService().send(messageModel).enqueue(new MessageListener<>(this));

        editText.setText("");
    }

    // "/key=value" sets an application property, "/logs" opens an e-mail with the application logs
    private void applySpecCommand(String message) {
        // The key is the text between "/" and the first "=", and the value is everything after it.
        // "/sound=off" sets property "sound" to "off". "/logs" has no "=", so it only opens the
        // e-mail.
        if (message.indexOf("=") > 0) {
            application.setProperty(message.substring(1, message.indexOf("=")), message.substring(message.indexOf("=") + 1, message.length()));
        }
        if (message.startsWith("/logs")) {
            EmailUtil.openSendEmail(this, AppUtils.readApplicationLogs());
        }
    }

    @Override
    public void updateView() {
        updateView(application.getMessages());
    }

    /**
     * Appends only messages whose id is at least the tag value, which is the last appended id plus
     * one. After ids 5, 6 and 7 the tag is 8, so a later call with ids 5 to 9 appends only 8 and
     * 9. Any exception is logged and the view keeps what it already shows.
     */
    public void updateView(List<Message> messages) {
        try {
            final TextView textMessages = (TextView) findViewById(R.id.in);
            size = (int) (textMessages.getTextSize() * 1.5F);
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollbar);
            Integer lastMessageId = (Integer) textMessages.getTag();
            // Measured before anything is appended: the view follows new messages only if the
            // reader was within 40 pixels of the bottom, so someone scrolled up is not pulled
            // down.
            boolean needScrollToBottom = textMessages.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) < 40;

            // Sorts the passed list in place, so the tag ends at the highest id plus one and
            // messages appear in id order.
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.getId().compareTo(rhs.getId());
                }
            });

            if (!messages.isEmpty()) {
                for (int i = 0, messageSize = messages.size(); i < messageSize; i++) {
                    Message message = messages.get(i);
                    if (lastMessageId != null && lastMessageId > message.getId()) {
                        continue;
                    }
                    // The header is "HH:mm <title>" when the message has a title and "HH:mm >"
                    // otherwise. Its length is later used to colour only the header.
                    String date = getDateAsString(message.getLastModify()) + (message.getTitle() != null ? " <" + message.getTitle() + ">" : " >");
                    // Headers of the user's own messages get a grey tint; everyone else's are
                    // white.
                    int colorTitle = (message.getUserId().equals(application.getProfile().getUserId())) ? Color.parseColor("#FF8AAAAA") : Color.WHITE;
                    final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(date + message.getMessage().trim() + "\r\n");
                    wrapTextWithLinkHttp(spannableStringBuilder);
                    wrapTextWithLinkWWW(spannableStringBuilder);
                    wrapTextWithSmiles(spannableStringBuilder);
                    wrapTextWithColor(spannableStringBuilder, colorTitle, date.length());
                    textMessages.append(spannableStringBuilder);
                    textMessages.setTag(message.getId() + 1);
                }
            }
            scrollView.invalidate();
            if (needScrollToBottom) {
                // The scroll is delayed 500 ms so it happens after the appended text has been laid
                // out and the view has grown.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 500);
            }
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }

    private String getDateAsString(Date lastModify) {
        // A message without a modification time is stamped with the current time. The format uses
        // the device's default time zone.
        if (lastModify == null) {
            lastModify = new Date();
        }

        return new SimpleDateFormat("HH:mm").format(lastModify);
    }

    /**
     * Each "http:" occurrence becomes a link ending at the next space, or at the line's "\r\n"
     * when no space follows. The span also covers that one delimiter character. Candidates shorter
     * than 6 characters are skipped by jumping 10 characters ahead.
     */
    private void wrapTextWithLinkHttp(SpannableStringBuilder spannableStringBuilder) {
        String secondaryTextMessage = spannableStringBuilder.toString();
        int startUrl = secondaryTextMessage.indexOf("http:", 0);
        while (startUrl >= 0 && startUrl < secondaryTextMessage.length()) {
            int endUrl = secondaryTextMessage.indexOf(" ", startUrl + 1);
            if (endUrl < 0) {
                endUrl = secondaryTextMessage.indexOf("\r\n", startUrl + 1);
            }
            if (endUrl >= 0 && endUrl - startUrl >= 6) {
                spannableStringBuilder.setSpan(new InternalURLSpan(secondaryTextMessage.substring(startUrl, endUrl)), startUrl, endUrl + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                startUrl = secondaryTextMessage.indexOf("http:", endUrl);
            } else {
                startUrl = secondaryTextMessage.indexOf("http:", startUrl + 10);
            }
        }
    }

    private void wrapTextWithLinkWWW(SpannableStringBuilder spannableStringBuilder) {
        String secondaryTextMessage = spannableStringBuilder.toString();
        int startUrl = secondaryTextMessage.indexOf("www.", 0);
        if (secondaryTextMessage.indexOf("http", 0) > 0) {
            return;
        }
        while (startUrl >= 0 && startUrl < secondaryTextMessage.length()) {
            int endUrl = secondaryTextMessage.indexOf(" ", startUrl + 1);
            if (endUrl < 0) {
                endUrl = secondaryTextMessage.indexOf("\r\n", startUrl + 1);
            }
            if (endUrl >= 0 && endUrl - startUrl >= 5) {
                spannableStringBuilder.setSpan(new InternalURLSpan("http://" + secondaryTextMessage.substring(startUrl, endUrl)), startUrl, endUrl + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                startUrl = secondaryTextMessage.indexOf("www.", endUrl);
            } else {
                startUrl = secondaryTextMessage.indexOf("www.", startUrl + 10);
            }
        }
    }

    /**
     * Each "<smile>name</smile>" is covered by an image span over the whole tag; "</smile>" is 8
     * characters, hence endSmile + 8. An opening tag without a closing one stays plain text.
     */
    private void wrapTextWithSmiles(SpannableStringBuilder spannableStringBuilder) {
        String secondaryTextMessage = spannableStringBuilder.toString();
        int startSmile = 0;
        String smileTag = "<smile>";
        startSmile = secondaryTextMessage.indexOf(smileTag, startSmile);
        while (startSmile >= 0) {
            int endSmile = secondaryTextMessage.indexOf("</smile>", startSmile);
            if (endSmile < 0) {
                break;
            }
            String smileName = secondaryTextMessage.substring(startSmile + smileTag.length(), endSmile);
            Bitmap smileBitmap = smiles.get(smileName);
            if (smileBitmap == null || smileBitmap.isRecycled()) {
                try {
                    InputStream asset = getAssets().open("smiles/base/" + smileName + ".png");
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(asset);
                    asset.close();
                    if (decodedBitmap != null) {
                        // Scaling keeps the aspect ratio at height size. A 40x30 image with size
                        // 20 gives a coefficient of 1.5 and a 26x20 bitmap, the width truncated
                        // from 26.67.
                        float scaleCoefficient = (float) decodedBitmap.getHeight() / size;
                        smileBitmap = Bitmap.createScaledBitmap(decodedBitmap, (int) (decodedBitmap.getWidth() / scaleCoefficient), size, true);
                        // At height size already, the scaled bitmap is the decoded one itself.
                        if (smileBitmap != decodedBitmap) {
                            decodedBitmap.recycle();
                        }
                    }
                    // A failed decode stores null, so the next occurrence of that name tries the
                    // asset again. A missing asset throws, is logged, and leaves the tag as plain
                    // text.
                    smiles.put(smileName, smileBitmap);
                } catch (Exception e) {
                    Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
                }
            }
            if (smileBitmap != null) {
                ArchmageImageSpan imageSpan = new ArchmageImageSpan(this, smileBitmap, ImageSpan.ALIGN_BOTTOM);
                spannableStringBuilder.setSpan(imageSpan, startSmile, endSmile + 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // Moving one character forward is enough to find the next opening tag and ensures the
            // same tag is never matched twice.
            startSmile++;
            startSmile = secondaryTextMessage.indexOf(smileTag, startSmile);
        }
    }

    private void wrapTextWithColor(SpannableStringBuilder spannableStringBuilder, int color, int length) {
        // Colours only the header, from index 0 up to its length, leaving the message body in the
        // TextView's own colour.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Opens a grid of smiles in a dialog. Choosing one appends its tag to the input field with an
     * image span over it and closes the dialog. Errors are logged and the dialog is not shown.
     */
    public void showSmiles(View view) {
        String methodTag = this.getClass().getSimpleName() + ".showSmiles";
        if (ArchmageApplication.isDebug())
            Log.d(ArchmageApplication.APPLICATION_TAG, " > " + methodTag);
        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.smileselector,
                    (ViewGroup) findViewById(R.id.layout_root));

            GridView gridview = (GridView) dialogView.findViewById(R.id.gridview);
            gridview.setAdapter(new SmileSelectorAdapter(this));

            ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.Theme_AppCompat);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each grid item's tag holds the smile name used both in the inserted tag and
                    // for the asset lookup.
                    String smileName = ((String) view.getTag());
                    EditText editText = (EditText) findViewById(R.id.edit_text_out);
                    // The field keeps the raw tag text under the image, so sendMessage sends
                    // "<smile>name</smile>" and receivers render it through wrapTextWithSmiles.
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("<smile>" + smileName + "</smile>");
                    wrapTextWithSmiles(spannableStringBuilder);
                    editText.append(spannableStringBuilder);
                    dialog.dismiss();
                }
            });

            ImageView closeImage = (ImageView) dialogView.findViewById(R.id.close);
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, methodTag + " " + e.getMessage(), e);
        } finally {
            if (ArchmageApplication.isDebug())
                Log.d(ArchmageApplication.APPLICATION_TAG, " < " + methodTag);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every cached bitmap is recycled and the map emptied. wrapTextWithSmiles checks
        // isRecycled, so a stale entry would be reloaded rather than drawn.
        for (Bitmap smileBitmap : smiles.values()) {
            if (smileBitmap != null && !smileBitmap.isRecycled()) {
                smileBitmap.recycle();
            }
        }
        smiles.clear();
    }
}

/*
 * Builds the game's styled dialogs. Each factory wraps the context in a themed
 * ContextThemeWrapper, inflates a layout, paints a shared paper bitmap on the root view, sets the
 * title font and an optional icon, and wires a close button to dismiss. Every built dialog is
 * registered on the application through setDialog, so later code can reach the current dialog
 * without holding a reference. Click handling goes through DialogueOnClickListener objects: the
 * close button gets one, and addListener appends further listeners to it, finding the existing one
 * by reflection on View internals. Callers receive the dialog unshown, except from
 * showErrorDialog, which shows it.
 */
package ru.evvalin.archmage.android.view.dialogue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.IOException;
import java.lang.reflect.Field;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.BitmapUtils;
import ru.evvalin.archmage.android.util.FileUtils;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.dialog.ArchmageDialog;

public class DialogueBuilder {

    /**
     * Shared by every dialog built here; decoded once at dialogue size and reused until it is
     * recycled.
     */
    private static Bitmap bmpDialogueBackground;

    /**
     * Resolves the dialog style by name at runtime through getIdentifier rather than through a
     * compile-time R constant; getIdentifier returns 0 when the package has no such style.
     */
    private static ContextThemeWrapper getContextThemeWrapper(Context context) {
        Resources r = context.getResources();
        int id = r.getIdentifier("Theme_CustomDialog_AppCompact", "style", context.getPackageName());
        return new ContextThemeWrapper(context, id);
    }

    private static void initBackgroundImageForDialog(Context context, View root) {
        int width = context.getResources().getDimensionPixelSize(R.dimen.standard_dialogue_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.standard_dialogue_height);
        // A recycled bitmap cannot be drawn, so it is decoded again; otherwise every dialog shares
        // one decoded bitmap and only the BitmapDrawable wrapper is new.
        if (null == bmpDialogueBackground || bmpDialogueBackground.isRecycled()) {
            bmpDialogueBackground = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.paper, width, height);
        }

        root.setBackground(new BitmapDrawable(context.getResources(), bmpDialogueBackground));
    }

    /**
     * Example: assetName "intro" reads "dialogs/intro.txt" from the app assets, and the JSON text
     * is parsed into an ArchmageDialog. On an IOException the error is logged and null is
     * returned, so callers must check for null. The context must be an Activity because it is cast
     * for setOwnerActivity.
     */
    public static Dialog buildDialogueFromAsset(final Context context, String assetName) {
        ArchmageClientApplication ctx = ArchmageClientApplication.getArchmageApplication();
        String path = "dialogs/" + assetName + ".txt";
        final Dialog dialog;
        try {
            String json = FileUtils.readFileAsString(path, context.getAssets());
            ArchmageDialog dialogJson = ctx.getOm().readValue(json, ArchmageDialog.class);
            dialog = new Dialog(getContextThemeWrapper(context));
            // A transparent window background lets the paper bitmap on the root view define the
            // visible shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ctx.setDialog(dialog);

            // The cast throws ClassCastException for a non-Activity context; the String-image
            // overload of buildDialogue uses scanForActivity instead.
            dialog.setOwnerActivity((Activity) context);
            dialog.setContentView(R.layout.base_dialogue);
            initBackgroundImageForDialog(context, dialog.findViewById(R.id.root));
            final AppCompatTextView title = (AppCompatTextView) dialog.findViewById(R.id.title);
            final DialogueOnClickListener l = new DialogueOnClickListener();
            // The title is shown whenever the layout has the view, even if the parsed title is
            // null.
            if (null != title) {
                title.setText(dialogJson.getTitle());
                title.setVisibility(View.VISIBLE);
                title.setTypeface(ctx.getTypeface("toxia"));
            }

            if (null != dialogJson.getText()) {
                final AppCompatTextView text = (AppCompatTextView) dialog.findViewById(R.id.text);
                if (null != text) {
                    text.setText(dialogJson.getText());
                    text.setVisibility(View.VISIBLE);
                    text.setTypeface(ctx.getTypeface("toxia"));
                }
            }

            final AppCompatImageView iconView = (AppCompatImageView) dialog.findViewById(R.id.icon);
            if (null != dialogJson.getImage()) {
                iconView.setVisibility(View.VISIBLE);
                // Values starting with "http" or "file" are treated as URLs, loaded asynchronously
                // by Picasso and passed to CircleImageCallback. Any other value is taken as a
                // drawable resource name, so "mage" resolves R.drawable.mage by name.
                if (dialogJson.getImage().startsWith("http") || dialogJson.getImage().startsWith("file")) {
                    ArchmageClientApplication.getArchmageApplication().getPicasso().load(dialogJson.getImage()).into(iconView, new CircleImageCallback(iconView));
                } else {
                    // getIdentifier returns 0 for an unknown name.
                    int resId = context.getResources().getIdentifier(dialogJson.getImage(), "drawable", context.getPackageName());
                    iconView.setImageResource(resId);
                }
            } else {
                iconView.setVisibility(View.GONE);
            }

            // The listener object is installed before the dismiss action is added to it, so
            // addListener can later find this same DialogueOnClickListener on the close view and
            // append to it.
            if (null != dialog.findViewById(R.id.close)) {
                dialog.findViewById(R.id.close).setOnClickListener(l);
                l.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            return dialog;
        } catch (IOException e) {
            Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
            return null;
        }

    }

    /**
     * Uses the same layout as asset dialogs, with the disappointment icon. Any exception,
     * including a layout that lacks R.id.text, is logged and swallowed, so reporting an error
     * never throws to the caller.
     */
    public static void showErrorDialog(Activity context, String title, String textMessage) {
        try {
            Dialog dialog = buildDialogue(context, R.layout.base_dialogue, title, R.drawable.disappointment);
            AppCompatTextView text = (AppCompatTextView) dialog.findViewById(R.id.text);
            text.setText(textMessage);
            text.setTypeface(((ArchmageClientApplication) context.getApplication()).getTypeface("toxia"));
            // When the activity is finishing, the dialog is built but not shown, so no window is
            // attached to an activity that is going away.
            if (!context.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }

    /**
     * The title is a plain string. iconId is a drawable resource id, and a value of 0 or less
     * leaves the icon view as the layout defines it. The context must be an Activity, and the
     * dialog closes on a touch outside it.
     */
    @SuppressWarnings("deprecation")
    public static Dialog buildDialogue(Context context, int layout, String title, int iconId) {
        ArchmageClientApplication ctx = ArchmageClientApplication.getArchmageApplication();
        final Dialog dialog = new Dialog(getContextThemeWrapper(context));
        ctx.setDialog(dialog);
        dialog.setOwnerActivity((Activity) context);
        dialog.setContentView(layout);
        initBackgroundImageForDialog(context, dialog.findViewById(R.id.root));
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final AppCompatTextView tv = (AppCompatTextView) dialog.findViewById(R.id.title);
        final DialogueOnClickListener l = new DialogueOnClickListener();
        if (null != tv) {
            tv.setTypeface(ctx.getTypeface("toxia"));
            tv.setText(title);
        }

        if (null != dialog.findViewById(R.id.close)) {
            dialog.findViewById(R.id.close).setOnClickListener(l);
            l.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Resource ids are positive, so 0 serves as "no icon".
        if (iconId > 0) {
            AppCompatImageView iconView = (AppCompatImageView) dialog.findViewById(R.id.icon);
            iconView.setImageResource(iconId);
            iconView.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    /**
     * Same as the String-title overload, but the title is a string resource id passed to setText.
     * It returns null when getArchmageApplication() gives null, before the dialog is registered or
     * inflated.
     */
    @SuppressWarnings("deprecation")
    public static Dialog buildDialogue(Context context, int layout, int titleId, int iconId) {
        ArchmageClientApplication ctx = ArchmageClientApplication.getArchmageApplication();
        final Dialog dialog = new Dialog(getContextThemeWrapper(context));
        if (ctx == null) {
            return null;
        }
        ctx.setDialog(dialog);
        dialog.setOwnerActivity((Activity) context);
        dialog.setContentView(layout);
        initBackgroundImageForDialog(context, dialog.findViewById(R.id.root));
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final AppCompatTextView tv = (AppCompatTextView) dialog.findViewById(R.id.title);
        final DialogueOnClickListener l = new DialogueOnClickListener();
        if (null != tv) {
            tv.setTypeface(ctx.getTypeface("toxia"));
            tv.setText(titleId);
        }

        if (null != dialog.findViewById(R.id.close)) {
            dialog.findViewById(R.id.close).setOnClickListener(l);
            l.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        if (iconId > 0) {
            AppCompatImageView iconView = (AppCompatImageView) dialog.findViewById(R.id.icon);
            iconView.setImageResource(iconId);
            iconView.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    /**
     * Resolves textID to a string and delegates to the overload that takes a String title and a
     * String image, so iconUrl is loaded as an image URL rather than as a resource.
     */
    public static Dialog buildDialogue(Context context, int layout, int textID, String iconUrl) {
        return buildDialogue(context, layout, context.getText(textID).toString(), iconUrl);
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. For example, a
     * ContextThemeWrapper around an Activity yields that Activity, while a chain whose innermost
     * base is neither an Activity nor a wrapper yields null.
     */
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    /**
     * Takes a title string and an image URL. Unlike the other overloads it accepts a non-Activity
     * context and sets an owner only if scanForActivity finds one. A null img leaves the icon view
     * untouched; callers pass (String) null to pick this overload with no icon.
     */
    @SuppressWarnings("deprecation")
    public static Dialog buildDialogue(Context context, int layout, String title, String img) {
        ArchmageClientApplication ctx = ArchmageClientApplication.getArchmageApplication();
        final Dialog dialog = new Dialog(getContextThemeWrapper(context));
        ctx.setDialog(dialog);
        Activity owner = scanForActivity(context);
        if (owner != null) {
            dialog.setOwnerActivity(owner);
        }
        dialog.setContentView(layout);
        initBackgroundImageForDialog(context, dialog.findViewById(R.id.root));
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final AppCompatTextView tv = (AppCompatTextView) dialog.findViewById(R.id.title);
        final DialogueOnClickListener l = new DialogueOnClickListener();
        if (null != tv) {
            tv.setTypeface(ctx.getTypeface("toxia"));
            tv.setText(title);
        }

        if (null != dialog.findViewById(R.id.close)) {
            dialog.findViewById(R.id.close).setOnClickListener(l);
            l.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        if (null != img) {
            final AppCompatImageView iconView = (AppCompatImageView) dialog.findViewById(R.id.icon);
            if (null != iconView) {
                iconView.setVisibility(View.VISIBLE);
                // img is handed to Picasso as it is, without the http/file check used for asset
                // dialogs.
                ArchmageClientApplication.getArchmageApplication().getPicasso().load(img).into(iconView, new CircleImageCallback(iconView));
            }
        }
        return dialog;
    }

    /**
     * Adds listener to the click handling of the view with the given id; nothing happens if the
     * dialog has no such view. For example, the close button already holds a
     * DialogueOnClickListener with the dismiss action, so adding to R.id.close keeps the dismiss
     * and also runs the new listener. A plain listener installed elsewhere is replaced, not kept.
     */
    public static void addListener(final Dialog dialog, final int id, final View.OnClickListener listener) {
        View v = dialog.findViewById(id);
        if (null != v) {
            OnClickListener old = getOnClickListenerV14(v);
            if (null == old) {
                DialogueOnClickListener l = new DialogueOnClickListener();
                l.add(listener);
                v.setOnClickListener(l);
            } else if (old instanceof DialogueOnClickListener) {
                DialogueOnClickListener l = (DialogueOnClickListener) old;
                l.add(listener);
            } else {
                DialogueOnClickListener l = new DialogueOnClickListener();
                l.add(listener);
                v.setOnClickListener(l);
            }
        }
    }

    // Reads the view's current click listener through the private View.mListenerInfo field.
    private static OnClickListener getOnClickListenerV14(final View view) {
        // Any reflective failure, such as a platform without these fields, is logged and yields
        // null, which addListener treats as no listener present.
        try {
            final Class<?> viewClass = Class.forName("android.view.View");
            final Field listenerInfoField = viewClass.getDeclaredField("mListenerInfo");

            Object listenerInfo = null;
            // listenerInfo stays null when the view has never had any listener set, which gives a
            // null result.
            if (null != listenerInfoField) {
                listenerInfoField.setAccessible(true);
                listenerInfo = listenerInfoField.get(view);
            }

            // ListenerInfo is a nested class of View, hence the $ in its binary name.
            final Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            final Field clickListenerField = listenerInfoClass.getDeclaredField("mOnClickListener");

            OnClickListener currentClickListener = null;
            if (null != clickListenerField && null != listenerInfo) {
                currentClickListener = (View.OnClickListener) clickListenerField.get(listenerInfo);
            }
            return currentClickListener;
        } catch (final Exception e) {
            Log.e("Reflection", "No Such Field.");
        }
        return null;
    }
}

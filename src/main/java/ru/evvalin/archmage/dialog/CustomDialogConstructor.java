/*
 * Builds a themed CustomGameDialog from a JSON description, normally loaded from a locale-specific
 * asset under dialogs/. createStandardDialog resolves the asset path with
 * getAppropriateResourceFile, reads the text and passes it to createStandardDialogFromJSONString,
 * which parses it and calls createStandardDialogFromJSON. That method inflates the named layout,
 * finds views by fixed resource id names (title, text blocks, label, images, input) and fills
 * them. It also wires buttons and tagged views to CustomOnClickListener scripts. Localized blocks
 * are objects keyed by the default locale's language code, with a "default" fallback, and failures
 * are logged and surface as a null dialog.
 */
package ru.evvalin.archmage.dialog;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evvalin.android.view.CustomGameDialog;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.FileUtils;

/**
 * Creates CustomGameDialog from json
 */
public class CustomDialogConstructor {
    /**
     * Tag used by every Log call in this class.
     */
    public static final String LOG_TAG = "CustomDialogConstructor";

    /**
     * Return appropriate resource file (for selected locale)
     * Format is: dir/locale/filename
     * Example: dialogs/ru/itemdialog.txt
     */
    public static String getAppropriateResourceFile(String fileName, AssetManager am) {
        // Language code of the default locale, e.g. "ru", which is inserted as a directory between
        // the parent path and the file name.
        String localeDir = Locale.getDefault().getLanguage();
        File file = new File(fileName);
        // For "dialogs/itemdialog.txt" with language "ru" this yields "dialogs/ru/itemdialog.txt";
        // fileName needs a directory part, since getParentFile() is used directly.
        String check = file.getParentFile().getPath() + File.separator + localeDir + File.separator + file.getName();
        try {
            // Lists the localized asset directory and switches to the localized path only if a
            // file with the same name is there; otherwise the unlocalized name is returned
            // unchanged.
            if(Arrays.asList(am.list((new File(check)).getParentFile().getPath())).contains(file.getName())) {
                fileName = check;
            }
        } catch (IOException e) {
            // A listing failure is logged and falls back to the original name.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return fileName;
    }



    /**
     * Reads an asset as UTF-8 and returns its lines without line terminators. On any error it logs
     * and returns the lines read so far, so an unreadable file yields an empty list.
     */
    public static ArrayList<String> readFileAsStringArray(String fileName, AssetManager am) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            InputStream json = am.open(fileName);
            InputStreamReader isr = new InputStreamReader(json, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            while((line = br.readLine()) != null) {
                result.add(line);
            }
            br.close();
            isr.close();
            json.close();
        } catch(Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Malformed JSON is logged and yields null; errors while building are handled inside
     * createStandardDialogFromJSON, which also returns null.
     */
    public static CustomGameDialog createStandardDialogFromJSONString(String json, Activity context) {
        CustomGameDialog result = null;
        try {
            result = createStandardDialogFromJSON(new JSONObject(json), context);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Builds the dialog without showing it. Views are looked up by resource names, so the layout
     * named by "layout" must declare ids such as customDialogTitle and customDialogText when the
     * JSON uses the matching keys. Any exception, such as a missing required key or a view the
     * JSON needs but the layout lacks, is logged and gives null rather than a partial dialog.
     */
    public static CustomGameDialog createStandardDialogFromJSON(JSONObject json, Activity context) {
        Log.d(LOG_TAG, "build dialog from json:\r\n" + json);
        CustomGameDialog result = null;
        try {
            ArchmageClientApplication app = (ArchmageClientApplication) context.getApplication();
            // getIdentifier returns 0 when no style of that name exists.
            int themeid = context.getResources().getIdentifier("Theme_CustomDialog", "style", context.getPackageName());
            result = new CustomGameDialog(new ContextThemeWrapper(context, themeid));
            result.setOwnerActivity(context);
            // The "layout" key is required, and its value is a layout resource name, not an id.
            int layout = context.getResources().getIdentifier(json.getString("layout"), "layout", context.getPackageName());
            result.setContentView(layout);
            result.setCanceledOnTouchOutside(true);
            // A transparent window background leaves only the layout's own background visible.
            result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // findViewById returns null for ids the layout lacks, so each section below either
            // checks its view or needs it to exist.
            int iTitle = context.getResources().getIdentifier("customDialogTitle", "id", context.getPackageName());
            int iContent = context.getResources().getIdentifier("customDialogText", "id", context.getPackageName());
            int iContent2 = context.getResources().getIdentifier("customDialogText2", "id", context.getPackageName());
            int iContent3 = context.getResources().getIdentifier("customDialogText3", "id", context.getPackageName());
            int iTextImage = context.getResources().getIdentifier("customDialogImage", "id", context.getPackageName());

            TextView titleText = (TextView) result.findViewById(iTitle);
            TextView contentText = (TextView) result.findViewById(iContent);
            ImageView textImage = (ImageView) result.findViewById((iTextImage));

            // Key for localized blocks, e.g. "ru"; blocks without that key fall back to their
            // "default" entry.
            String language = Locale.getDefault().getLanguage();

            /*
                Cancelable
             */
            if(!json.isNull("cancelable")) {
                result.setCancelable(json.getBoolean("cancelable"));
            }

            /*
                Title
             */
            if(!json.isNull("title")) {
                // With a "default" entry, title maps languages to {text, font}, and the current
                // language is used if present, else "default". Without "default", title itself is
                // the {text, font} object.
                JSONObject title = json.getJSONObject("title");
                JSONObject titleLocale;
                if(!title.isNull("default")) {
                    if(title.isNull(language)) {
                        titleLocale = title.getJSONObject("default");
                    } else {
                        titleLocale = title.getJSONObject(language);
                    }
                } else {
                    titleLocale = json.getJSONObject("title");
                }
                String titleStr = titleLocale.getString("text");

                // Only the presence of a non-empty font value matters: any such value selects the
                // application's "toxia" typeface.
                if(!titleLocale.isNull("font") && titleLocale.getString("font").length() > 0) {
                    titleText.setTypeface(app.getTypeface("toxia"));
                }
                titleText.setText(titleStr);
            } else {
                // INVISIBLE keeps the title's space in the layout, unlike GONE.
                if(titleText != null)
                    titleText.setVisibility(View.INVISIBLE);
            }
            /*
                Content #2
             */
            if(!json.isNull("content2")) {
                // The whole content2 block is skipped if the layout has no customDialogText2 view.
                TextView content2 = (TextView) result.findViewById(iContent2);
                if(content2 != null) {
                    // The top-level "tag" is attached to the second text view, so scripts can find
                    // it by tag.
                    if(!json.isNull("tag")) {
                        content2.setTag(json.getString("tag"));
                    }
                    String content2Str = null;
                    JSONObject locale = null;
                    // content2 may be a localized object or a plain value; a plain value is shown
                    // as its string form and can't select a font.
                    Object contentJson = json.get("content2");
                    if(contentJson instanceof JSONObject) {
                        if(((JSONObject)contentJson).isNull(language)) {
                            locale = ((JSONObject)contentJson).getJSONObject("default");
                        } else {
                            locale = ((JSONObject)contentJson).getJSONObject(language);
                        }
                        content2Str = locale.getString("text");
                    } else {
                        content2Str = contentJson.toString();
                    }
                    // The view is made visible only for non-empty text, so the layout can keep it
                    // hidden by default.
                    if(content2Str != null && content2Str.length() > 0) {
                        if(locale != null && !locale.isNull("font") && locale.getString("font").length() > 0) {
                            content2.setTypeface(app.getTypeface("toxia"));
                        }
                        content2.setVisibility(TextView.VISIBLE);
                        content2.setText(content2Str);
                    }
                }
            }
            /*
                Content #3
             */
            if(!json.isNull("content3")) {
                TextView content3 = (TextView) result.findViewById(iContent3);
                if(content3 != null) {
                    // content3 must be a localized object; unlike content2 it has no plain-string
                    // form.
                    JSONObject content3JSON = json.getJSONObject("content3"), content3LocalJSON;
                    if(content3JSON.isNull(language)) {
                        content3LocalJSON = content3JSON.getJSONObject("default");
                    } else {
                        content3LocalJSON = content3JSON.getJSONObject(language);
                    }
                    String content3Str = content3LocalJSON.getString("text");
                    if(content3Str != null && content3Str.length() > 0) {
                        if(!content3LocalJSON.isNull("font") && content3LocalJSON.getString("font").length() > 0) {
                            content3.setTypeface(app.getTypeface("toxia"));
                        }
                        content3.setVisibility(TextView.VISIBLE);
                        content3.setText(content3Str);
                    }
                }
            }
            /*
                Content
             */
            if(!json.isNull("content")) {
                JSONObject contentObject = json.getJSONObject("content"), contentObjectLocale;
                // Lookup order for content is the current language, then "default", then the
                // object itself read as {text, font}.
                if(contentObject.isNull(language)) {
                    if(!contentObject.isNull("default")) {
                        contentObjectLocale = contentObject.getJSONObject("default");
                    } else {
                        contentObjectLocale = contentObject;
                    }
                } else {
                    contentObjectLocale = contentObject.getJSONObject(language);
                }
                String content = contentObjectLocale.getString("text");

                if(!contentObjectLocale.isNull("font") && contentObjectLocale.getString("font").length() > 0) {
                    contentText.setTypeface(app.getTypeface("toxia"));
                }
                contentText.setText(content);
            } else {
                if(contentText != null)
                    contentText.setVisibility(View.INVISIBLE);
            }
            /*
                Label
             */
            int iLabel = context.getResources().getIdentifier("customDialogLabel", "id", context.getPackageName());
            TextView labelText = (TextView)result.findViewById(iLabel);
            // The label uses the key customDialogLabel and is hidden with GONE when absent, so it
            // takes no space, unlike title and content.
            if(!json.isNull("customDialogLabel") && labelText != null) {
                JSONObject labelO = json.getJSONObject("customDialogLabel"), labelLocale;
                if(labelO.isNull(language)) {
                    labelLocale = labelO.getJSONObject("default");
                } else {
                    labelLocale = labelO.getJSONObject(language);
                }
                String label = labelLocale.getString("text");

                if(!labelLocale.isNull("font") && labelLocale.getString("font").length() > 0) {
                    labelText.setTypeface(app.getTypeface("toxia"));
                }
                labelText.setText(label);
            } else {
                if(labelText != null)
                    labelText.setVisibility(TextView.GONE);
            }

            /*
                TitleImage
             */
            if(!json.isNull("titleimage")) {
                // titleImage is only touched when the key is present; an unknown drawable name
                // gives 0 and hides the view.
                int iTitleImg = context.getResources().getIdentifier("titleImage", "id", context.getPackageName());
                ImageView textimage = (ImageView) result.findViewById(iTitleImg);
                int resource = findImageResourceByName(json.getString("titleimage"), context);
                if(resource > 0) {
                    textimage.setImageResource(resource);
                    textimage.setVisibility(View.VISIBLE);
                } else {
                    textimage.setVisibility(View.GONE);
                }
            }

            /*
                Input
             */
            if(!json.isNull("input")){
                // The input field is shown whenever "input" is non-null, and its value isn't read;
                // inputTag lets scripts find the field.
                int iInput = context.getResources().getIdentifier("customDialogInput", "id", context.getPackageName());
                EditText input = (EditText) result.findViewById(iInput);
                if(!json.isNull("inputTag")) {
                    input.setTag(json.getString("inputTag"));
                }
                input.setVisibility(View.VISIBLE);
            }
            /*
                TextImage
             */
            if(textImage != null) {
                // textimage is hidden when the key is missing or names no drawable, and left
                // untouched if the layout has no customDialogImage view.
                if(!json.isNull("textimage")) {
                    int resource = findImageResourceByName(json.getString("textimage"), context);
                    if(resource > 0) {
                        textImage.setImageResource(resource);
                        textImage.setVisibility(View.VISIBLE);
                    } else {
                        textImage.setVisibility(View.GONE);
                    }
                } else {
                    textImage.setVisibility(View.GONE);
                }
            }

            /*
                Buttons
             */
            ViewGroup layoutRoot = (ViewGroup) result.findViewById(
                    context.getResources().getIdentifier("root", "id", context.getPackageName())
            );
            // The layout must have a view with id "root", under which buttons and tagged views are
            // searched. Every Button and ImageButton is hidden first, so only the buttons listed
            // in JSON end up visible.
            List<View> buttons = new ArrayList<View>();
            findViewByType(buttons, layoutRoot, Button.class);
            findViewByType(buttons, layoutRoot, ImageButton.class);
            for(int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setVisibility(View.INVISIBLE);
            }
            if(!json.isNull("buttons")) {
                // Each entry is {tag, label?, action}. The tag picks a view under root, and a tag
                // with no match is skipped. For a found view, "action" is required and becomes a
                // JEXL script run on click.
                JSONArray buttonsArray = json.getJSONArray("buttons");
                for(int i = 0; i < buttonsArray.length(); i++) {
                    JSONObject button = (JSONObject) buttonsArray.get(i);

                    View buttonView = layoutRoot.findViewWithTag(button.getString("tag"));

                    if(buttonView != null && !button.isNull("label")) {
                        // The label is either a localized object {text, font} or a plain string.
                        Object labelO = button.get("label");
                        if(labelO instanceof JSONObject) {
                            JSONObject labelLocale;
                            if(((JSONObject)labelO).isNull(language)) {
                                labelLocale = ((JSONObject)labelO).getJSONObject("default");
                            } else {
                                labelLocale = ((JSONObject)labelO).getJSONObject(language);
                            }
                            String label = null;
                            if(!labelLocale.isNull("text")) {
                                label = labelLocale.getString("text");
                                // Text starting with "#" names a string resource, e.g. "#ok" loads
                                // the string resource ok. If no such resource exists, the literal
                                // "#ok" stays.
                                if(label.startsWith("#")) {
                                    // Resource link
                                    int resourceid = context.getResources().getIdentifier(label.substring(1), "string", context.getPackageName());
                                    if(resourceid > 0) {
                                        label = context.getResources().getString(resourceid);
                                    }
                                }
                            }
                            // Here a font key with any value, even an empty one, selects the
                            // typeface.
                            if(!labelLocale.isNull("font")) {
                                ((TextView)buttonView).setTypeface(app.getTypeface("toxia"));
                            }
                            if(label != null)
                                ((TextView)buttonView).setText(label);
                        } else {
                            // Just a string
                            String label = button.getString("label");
                            if(label.startsWith("#")) {
                                // Resource link
                                int resourceid = context.getResources().getIdentifier(label.substring(1), "string", context.getPackageName());
                                if(resourceid > 0) {
                                    label = context.getResources().getString(resourceid);
                                }
                            }
                            ((TextView)buttonView).setText(label);
                        }
                    }
                    if(buttonView != null) {
                        // The listener receives the dialog and this button, so scripts can act on
                        // them.
                        buttonView.setOnClickListener(new CustomOnClickListener(
                                button.getString("action"),
                                result,
                                buttonView,
                                context
                        ));
                        // A listed button is shown even without a label and keeps the layout's own
                        // text.
                        buttonView.setVisibility(View.VISIBLE);
                    }
                }
            }
            /*
                Tagged
             */
            if(!json.isNull("tagged")) {
                // Tagged entries attach an onClick script to any view by tag without changing its
                // visibility; the tag must match a view under root.
                JSONArray taggedArray = json.getJSONArray("tagged");
                for(int i = 0; i < taggedArray.length(); i++) {
                    JSONObject tagged = (JSONObject) taggedArray.get(i);
                    View taggedView = layoutRoot.findViewWithTag(tagged.getString("tag"));
                    if(!tagged.isNull("onClick")) {
                        taggedView.setOnClickListener(new CustomOnClickListener(
                                tagged.getString("onClick"),
                                result,
                                taggedView,
                                context
                        ));
                    }
                }
            }
            try {
                // Sound plays only if the JSON names one and the application's "sound" property is
                // true. The inner catch keeps sound errors from discarding the dialog.
                if(!json.isNull("sound") && app.getBooleanProperty("sound", false)) {
                    // The sound value is a raw resource name.
                    MediaPlayer mp = MediaPlayer.create(context, context.getResources().getIdentifier(String.valueOf(json.getString("sound")), "raw", context.getPackageName()));
                    // The player is released once the sound has played.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            // Stores the source JSON in the dialog's data under "dialogJSON", from where it can be
            // read back later.
            result.getData().put("dialogJSON", json);
            return result;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Loads "dialogs/<fileName>.txt", preferring the current language's copy. A read failure is
     * logged and yields null.
     */
    public static CustomGameDialog createStandardDialog(String fileName, Activity context) {
        try {
            String json = FileUtils.readFileAsString(getAppropriateResourceFile("dialogs/" + fileName + ".txt", context.getAssets()), context.getAssets());
            return createStandardDialogFromJSONString(json, context);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Depth-first walk that appends to the list, in tree order, every descendant whose runtime
     * class name equals type's exactly, so subclasses aren't collected. The starting view itself
     * isn't tested.
     */
    private static void findViewByType(List<View> buttons, View view, Class type) {
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0, c = viewGroup.getChildCount(); i < c; i++) {
                View child = viewGroup.getChildAt(i);
                try {
                    if(child.getClass().getName().equals(type.getName())) {
                        buttons.add(child);
                    }
                    if(child instanceof ViewGroup) {
                        findViewByType(buttons, child, type);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Same walk as findViewByType, but it compares each child's class name against the given
     * string.
     */
    private static void findViewByTag(List<View> buttons, View view, String tag) {
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0, c = viewGroup.getChildCount(); i < c; i++) {
                View child = viewGroup.getChildAt(i);
                try {
                    if(child.getClass().getName().equals(tag)) {
                        buttons.add(child);
                    }
                    if(child instanceof ViewGroup) {
                        findViewByTag(buttons, child, tag);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the drawable id for a name, or 0 if there is none, which callers test with > 0.
     */
    private static int findImageResourceByName(String resource, Activity context) {
        return context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
    }

}

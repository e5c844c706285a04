package ru.evvalin.archmage.model.dialog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Dialog content whose title, text and in-text title are maps from a lowercase language code to a
 * string. A "default" entry is used when the current locale's language has no entry.
 */
public class ArchmageDialog {
	private String						image;
	private HashMap<String, String>		title;
	private HashMap<String, String>		text;
	private HashMap<String, String>		titleInText;

	/**
	 * setText must have been called first. If neither the language nor "default" is in the map,
	 * this returns null.
	 */
	public String getText() {
		// языки be, kk и uk сводятся к ru
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		if (lang.equals("be") || lang.equals("kk") || lang.equals("uk"))
			lang = "ru";

		// если для языка нет значения, берётся значение по умолчанию
		if (text.containsKey(lang))
			return text.get(lang);
		else
			return text.get("default");
	}

	public String getTitle() {
		// языки be, kk и uk сводятся к ru
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		if (lang.equals("be") || lang.equals("kk") || lang.equals("uk"))
			lang = "ru";

		// если для языка нет значения, берётся значение по умолчанию
		if (title.containsKey(lang))
			return title.get(lang);
		else
			return title.get("default");
	}

	public String getTitleInText() {
		// языки be, kk и uk сводятся к ru
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		if (lang.equals("be") || lang.equals("kk") || lang.equals("uk"))
			lang = "ru";

		// если для языка нет значения, берётся значение по умолчанию
		if (titleInText.containsKey(lang))
			return titleInText.get(lang);
		else
			return titleInText.get("default");
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTitle(HashMap<String, String> title) {
		this.title = title;
	}

	public void setTitleInText(HashMap<String, String> titleInText) {
		this.titleInText = titleInText;
	}

	public void setText(HashMap<String, String> text) {
		this.text = text;
	}
}

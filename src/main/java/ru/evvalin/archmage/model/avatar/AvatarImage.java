package ru.evvalin.archmage.model.avatar;

/**
 * Картинка аватара из assets
 */
public class AvatarImage {

    /**
     * Путь к картинке в assets
     */
    private String path;

    /**
     * Признак того, что аватар выбран
     */
    private boolean selected;

    /**
     * Признак дополнительного аватара (из avatars/extra)
     */
    private boolean extra;

    public AvatarImage(String path, boolean selected, boolean extra) {
        this.path = path;
        this.selected = selected;
        this.extra = extra;
    }

    public String getPath() {
        return path;
    }

    public boolean isExtra() {
        return extra;
    }
}

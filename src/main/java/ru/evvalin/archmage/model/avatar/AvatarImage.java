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
     * Признак дополнительного аватара (из avatars/extra)
     */
    private boolean extra;

    /**
     * Признак выбора (selected) не хранится: его никто не читает
     */
    public AvatarImage(String path, boolean selected, boolean extra) {
        this.path = path;
        this.extra = extra;
    }

    public String getPath() {
        return path;
    }

    public boolean isExtra() {
        return extra;
    }
}

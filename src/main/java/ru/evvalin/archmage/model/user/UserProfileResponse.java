/*
 * Server reply that bundles a user's PlayerProfile with the list of their achievements, read by
 * Jackson, which ignores unknown properties. A field absent from the reply stays null, and the
 * setter keeps the list by reference, so callers share the same list it was given.
 */
package ru.evvalin.archmage.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import ru.evvalin.archmage.model.AchievementItem;
import ru.evvalin.archmage.model.PlayerProfile;

/**
 * Профиль пользователя с его достижениями
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileResponse implements Serializable {

    /**
     * Профиль пользователя
     */
    private PlayerProfile profile;

    /**
     * Достижения пользователя
     */
    private List<AchievementItem> achievementItems;

    public UserProfileResponse() {
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public void setProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public List<AchievementItem> getAchievementItems() {
        return achievementItems;
    }

    public void setAchievementItems(List<AchievementItem> achievementItems) {
        this.achievementItems = achievementItems;
    }
}

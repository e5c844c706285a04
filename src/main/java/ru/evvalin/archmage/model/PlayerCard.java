/*
 * Ties a card definition (cardId) to one concrete copy in play (uniqId) and records what a player
 * chose to do with it. Two instances are equal when their uniqId values match, so copies of the
 * same card stay distinct. Transient fields hold per-turn UI and AI state that Java serialization
 * leaves out. setAction keeps the numeric field a in step with the chosen action.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerCard implements Serializable, Cloneable {

    private Integer cardId;
    /**
     * Distinguishes copies of the same card; equals and hashCode use only this field, so two
     * instances whose uniqId is null also compare equal.
     */
    private Integer uniqId;
    private String newCard;

    /**
     * -1 marks a card that has no owning player yet; it is transient, so Java deserialization
     * resets it to 0, not -1.
     */
    private transient int playerId = -1;
    private transient boolean selected;
    private PlayerCardAction action;
    // 1 for APPLY, -1 for DISCARD
    private int a = 0;
    /**
     * Transient, so a score set on one side is not carried through Java serialization.
     */
    private transient float weight;
    private transient boolean autoAction = false;
    private transient boolean canBeUsed;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlayerCard that = (PlayerCard) o;
        return Objects.equals(uniqId, that.uniqId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqId);
    }

    @Override
    public String toString() {
        return "PlayerCard{" +
                "cardId=" + cardId +
                ", uniqId=" + uniqId +
                ", newCard='" + newCard + '\'' +
                ", playerId=" + playerId +
                ", selected=" + selected +
                ", action=" + action +
                ", a=" + a +
                ", weight=" + weight +
                ", autoAction=" + autoAction +
                '}';
    }

    public Integer getCardId() {
        return cardId;
    }

    public void setCardId(Integer cardId) {
        this.cardId = cardId;
    }

    public Integer getUniqId() {
        return uniqId;
    }

    public void setUniqId(Integer uniqId) {
        this.uniqId = uniqId;
    }

    public String getNewCard() {
        return newCard;
    }

    public void setNewCard(String newCard) {
        this.newCard = newCard;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PlayerCardAction getAction() {
        return action;
    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setAutoAction(boolean autoAction) {
        this.autoAction = autoAction;
    }

    public PlayerCard() {
    }

    public PlayerCard(int cardId, int uniqId) {
        this.cardId = cardId;
        this.uniqId = uniqId;
    }

    /**
     * The Integer playerId is unboxed on assignment, so passing null throws.
     */
    public PlayerCard(int cardId, int uniqId, Integer playerId) {
        this.cardId = cardId;
        this.uniqId = uniqId;
        this.playerId = playerId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only APPLY and DISCARD change a; any other action, or null, leaves a at its previous value.
     * Example: setAction(APPLY) then setAction(null) leaves a at 1 with action null.
     */
    public void setAction(PlayerCardAction action) {
        this.action = action;
        if (action != null) {
            switch (action) {
                case APPLY:
                    a = 1;
                    break;
                case DISCARD:
                    a = -1;
                    break;
            }
        }
    }

    /**
     * Object.clone makes a shallow copy, so field references are shared with the original rather
     * than duplicated.
     */
    @Override
    public PlayerCard clone() throws CloneNotSupportedException {
        return (PlayerCard) super.clone();
    }

    public boolean isAutoAction() {
        return autoAction;
    }

    public boolean isCanBeUsed() {
        return canBeUsed;
    }

    public void setCanBeUsed(boolean canBeUsed) {
        this.canBeUsed = canBeUsed;
    }
}

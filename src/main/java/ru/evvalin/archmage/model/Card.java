/*
 * A card definition read from JSON, unknown properties ignored, holding display text, three
 * separate resource costs (magic, brick, zoo), a coin cost and a list of effects. Identity is the
 * numeric id alone, so equals and hashCode treat two cards with the same id as one card whatever
 * their other fields. The cost helpers read costChars, when present, to map a 1-based position to
 * one of the three costs. The effect helpers scan the effect list by action text to classify the
 * card (attack, build, not discardable) or to fetch one effect.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Card implements Serializable, Cloneable {
    private int id;
    private String title;
    private String totem;
    private String description;
    private String image;
    /**
     * Starts true, so a freshly built or deserialized card is visible unless the data says
     * otherwise.
     */
    private boolean visible = true;
    private boolean available;
    private boolean canBeSelected;
    private byte[] img;
    private int magic;
    private int brick;
    private int zoo;
    private int coinsCost;
    private String costChars;
    private ArrayList<CardEffect> effect;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotem() {
        return totem;
    }

    public void setTotem(String totem) {
        this.totem = totem;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }



    public int getMagic() {
        return magic;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }

    public int getBrick() {
        return brick;
    }

    public void setBrick(int brick) {
        this.brick = brick;
    }

    public int getZoo() {
        return zoo;
    }

    public void setZoo(int zoo) {
        this.zoo = zoo;
    }

    public ArrayList<CardEffect> getEffect() {
        return effect;
    }

    public void setEffect(ArrayList<CardEffect> effect) {
        this.effect = effect;
    }

    public String getCostChars() {
        return costChars;
    }

    public void setCostChars(String costChars) {
        this.costChars = costChars;
    }

    /**
     * Ends with a CR LF pair, so logging several cards in a row puts each on its own line.
     */
    @Override
    public String toString() {
        return "Card{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", totem='" + totem + '\'' +
                ", description='" + description + '\'' +
                ", image='" + image + '\'' +
                ", available=" + available +
                ", magic=" + magic +
                ", brick=" + brick +
                ", zoo=" + zoo +
                ", costChars='" + costChars + '\'' +
                ", effect=" + effect +
                "}\r\n";
    }

    public String toShortString() {
        return "Card{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", available=" + available +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Card card = (Card) o;
        return id == card.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getCoinsCost() {
        return coinsCost;
    }

    public void setCoinsCost(int coinsCost) {
        this.coinsCost = coinsCost;
    }

    /**
     * Adds only the three resource costs; coinsCost is not part of this sum.
     */
    public int getTotalCost() {
        return zoo + brick + magic;
    }
    /**
     * Returns the largest of the three resource costs, with zoo as the starting value, so ties
     * keep the first maximum found. Example: zoo 2, brick 5, magic 5 gives 5.
     */
    public int getMaxCost() {
        int n = zoo;
        if(brick > n){
            n = brick;
        }
        if(magic > n){
            n = magic;
        }
        return n;
    }

    /**
     * pos is 1-based and indexes costChars; it must lie between 1 and the string's length, or
     * charAt throws. With costChars null the total is returned whatever pos is. Example: costChars
     * "MB", magic 3, brick 5, pos 2 gives "5"; a letter other than M, B or Z gives "-1".
     */
    public String getCostAtPosition(int pos) {
        if (this.costChars == null) {
            return "" + getTotalCost();
        }

        if (this.costChars.charAt(pos - 1) == 'M') {
            return this.magic + "";
        } else if (this.costChars.charAt(pos - 1) == 'B') {
            return this.brick + "";
        } else if (this.costChars.charAt(pos - 1) == 'Z') {
            return this.zoo + "";
        }
        return "-1";

    }

    /**
     * The checks run in a fixed order. With no costChars, any position past the first gives -1.
     * Next, a card whose three costs are all positive returns magic for every position, before
     * costChars is read. Only then does a null costChars give the total for position 1. Example:
     * magic 2, brick 3, zoo 0, costChars "MB", pos 2 gives 3.
     */
    public int getCostAt(int pos) {
        if (pos > 1 && this.costChars == null) {
            return -1;
        }

        if(magic > 0 && brick > 0 && zoo > 0){
            return magic;
        }

        if (this.costChars == null) {
            return getTotalCost();
        }

        if (this.costChars.charAt(pos - 1) == 'M') {
            return this.magic;
        } else if (this.costChars.charAt(pos - 1) == 'B') {
            return this.brick;
        } else if (this.costChars.charAt(pos - 1) == 'Z') {
            return this.zoo;
        }
        return -1;

    }

    /**
     * A card counts as discardable unless one of its effects has the action CANT_DISCARDED,
     * compared without regard to case.
     */
    public boolean canBeDiscarded() {
        for (int i = 0; i < effect.size(); i++) {
            if ("CANT_DISCARDED".equalsIgnoreCase(effect.get(i).getAction())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first effect whose action equals actionName ignoring case, or null when the list
     * is null, empty or has no match.
     */
    public CardEffect getEffect(String actionName) {
        if (effect == null || effect.isEmpty()) {
            return null;
        }
        for (int i = 0; i < effect.size(); i++) {
            CardEffect e = effect.get(i);
            if (actionName.equalsIgnoreCase(e.getAction())) {
                return e;
            }
        }
        return null;
    }
    /**
     * The containment test runs the other way from getEffect: an effect matches when its action
     * text occurs inside actionName, and the test is case-sensitive. The first match in list order
     * wins.
     */
    public CardEffect getEffectLike(String actionName) {
        for (int i = 0; i < effect.size(); i++) {
            CardEffect e = effect.get(i);
            if (actionName.contains(e.getAction())) {
                return e;
            }
        }
        return null;
    }

    /**
     * An effect counts only if its action starts with ATTACK and contains none of OWN, MAGIC,
     * BRICK or ZOO. So a plain "ATTACK" action qualifies, while "ATTACK_OWN" does not.
     */
    public boolean isAttackCard() {
        for (int i = 0; i < effect.size(); i++) {
            CardEffect e = effect.get(i);
            if (e.getAction().startsWith("ATTACK")) {
                if (!e.getAction().contains("OWN") && !e.getAction().contains("MAGIC") && !e.getAction().contains("BRICK") && !e.getAction().contains("ZOO")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any effect's action starts with GRAIN_OWN_TOWER.
     */
    public boolean isBuildCard() {
        for (int i = 0; i < effect.size(); i++) {
            CardEffect e = effect.get(i);
            if (e.getAction().startsWith("GRAIN_OWN_TOWER")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depends only on the totem name, compared ignoring case against three fixed values; a null
     * totem throws.
     */
    public boolean isMultiCost() {
        return totem.equalsIgnoreCase("death") || totem.equalsIgnoreCase("life") || totem.equalsIgnoreCase("treasure");
    }

    public boolean isCanBeSelected() {
        return canBeSelected;
    }

    public void setCanBeSelected(boolean canBeSelected) {
        this.canBeSelected = canBeSelected;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

}

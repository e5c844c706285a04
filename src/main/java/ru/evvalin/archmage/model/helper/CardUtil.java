/*
 * Parses card definitions from delimited text and scores what applying a card effect would do to a
 * game state. Text flows from parseCards to parseCard, which uses parseCardCost, parseEffects and
 * extractFloat. For scoring, applyCardEffect changes working states of the acting player and the
 * enemy and compares them with their before-move snapshots, returning a float weight. It first
 * calls applyAttackEffects and applySpecialEffects and then runs its own action chain; no action
 * name appears in more than one chain, so at most one of them acts. isEffectCanBeApplied decides
 * whether a conditional effect applies at all, and the static thresholds below tune every score.
 */
package ru.evvalin.archmage.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardEffect;
import ru.evvalin.archmage.model.Damage;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

/**
 * Every member is static; the only shared state is the tuning fields, most of them non-final, so a
 * change made by any caller affects all later parsing and scoring.
 */
public class CardUtil {

    /**
     * Base for move-history thresholds: more than 30 recorded moves (MAX_HISTORY_VIEW * 3) turns
     * on late-game bonuses, and at most 2 moves (MAX_HISTORY_VIEW * 0.2) counts as the opening in
     * STEAL_RESOURCE_CARDS.
     */
    private static final int MAX_HISTORY_VIEW = 10;
    /**
     * Hand limit for GAIN and ENEMY_GAIN: cards are added only while the receiving hand holds
     * fewer than this many cards with no pending action.
     */
    private static final int CARDS = 6;

    /**
     * Low-resource threshold. It is also used scaled, as 22.5 (x1.5) and 30 (x2), as the amount
     * all three resources must exceed before several effects earn their bonus weight.
     */
    public static int RESOURCE_MIN = 15;
    /**
     * High-resource threshold; RESOURCE_MAX / 2 is integer division and gives 35 in the
     * ATTACK_OWN_* checks.
     */
    public static int RESOURCE_MAX = 70;
    /**
     * Tower height below which tower changes get the largest multipliers (x2 or x4) and some
     * discards score ABSOLUTE_APPLY.
     */
    private static int TOWER_CRITICAL = 10;
    /**
     * Computed once at class initialization from TOWER_CRITICAL, so it is 20 and does not follow
     * later changes to TOWER_CRITICAL.
     */
    private static int TOWER_MIN = TOWER_CRITICAL * 2;

    /**
     * Income per turn above which resource and income gains are devalued or penalized by the
     * weight helpers.
     */
    private static int RESOURCE_PER_TURN_MAX = 7;

    /**
     * Sentinel far above any normal score: +ABSOLUTE_APPLY is returned when the enemy tower is
     * destroyed or for some discards at a low own tower; −ABSOLUTE_APPLY when an effect cannot be
     * evaluated, finds nothing, or scores too low; −2 × it when the own tower falls to 0.
     */
    private static float ABSOLUTE_APPLY = 10000f;

    /**
     * Score per wall point lost in calculateDamage, set against 1.4 per tower point.
     */
    private static float ATTACK_WALL_COEFF = 1.2f;
    private static float ATTACK_COEFF = 1.4f;

    /**
     * Parses every record in the input and keeps input order. A record that fails is printed and
     * skipped, so one bad line never aborts the list. Records are separated by '$', trimmed, and
     * skipped when empty or starting with '#'.
     */
    public static ArrayList<Card> parseCards(String input) {

        ArrayList<Card> result = new ArrayList<Card>();
        // The dollar sign is escaped because split takes a regular expression, in which a bare $
        // means end of input.
        String[] lines = input.split("\\$");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();

            // Tested on the trimmed text, so whitespace-only records and indented '#' lines are
            // skipped too.
            if (line.startsWith("#") || line.length() <= 0) {
                continue;
            }

            try {
                Card card = parseCard(line);

                if (card != null) {
                    result.add(card);
                }
            } catch (Exception e) {
                // in case of error simple skip this card
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Parses one record of ';'-separated fields in fixed order: totem, under-construction flag,
     * image, numeric id, title, description, cost, then one field per effect from index 7 on. Any
     * failure (too few fields, non-numeric id or cost, no effect field) is rethrown as a
     * RuntimeException carrying the line and the cause's message, which parseCards catches.
     */
    public static Card parseCard(String line) {

        try {
            String[] parts = line.split(";");

            String totem = parts[0];
            String underConstruction = parts[1];
            String image = parts[2];
            String idStr = parts[3];
            String title = parts[4];
            String description = parts[5];
            String resourceCost = parts[6];

            ArrayList<CardEffect> effects = parseEffects(7, parts);

            Card card = new Card();

            int cardId = Integer.parseInt(idStr);

            card.setId(cardId);
            card.setTotem(totem);
            card.setImage(image);
            // Only the exact flag "1" marks the card unavailable; every other value makes it
            // available.
            card.setAvailable(!"1".equals(underConstruction));
            card.setTitle(title);
            card.setDescription(description);
            card.setEffect(effects);

            // A card needs at least one effect; a record with exactly seven fields gives an empty
            // list and is rejected here.
            if (effects == null || effects.isEmpty()) {
                throw new RuntimeException("effect is null");
            }

            // Cost is parsed after the effects, so a bad cost field also surfaces as the wrapped
            // exception.
            parseCardCost(resourceCost, card);
            return card;
        } catch (Exception e) {
            throw new RuntimeException("error while card parsing: " + 
                line + " " + e.getMessage());
        }
    }

    /**
     * Reads the cost as "magic,zoo,brick" plus an optional fourth part stored as is; for example
     * "5,0,3" gives magic 5, zoo 0, brick 3. Fewer than three parts or a non-integer part throws
     * and fails the whole card.
     */
    private static void parseCardCost(String resourceCost, Card card) {

        String[] costParts = resourceCost.split(",");
        int magic = Integer.parseInt(costParts[0]);
        int zoo = Integer.parseInt(costParts[1]);
        int brick = Integer.parseInt(costParts[2]);

        card.setMagic(magic);
        card.setZoo(zoo);
        card.setBrick(brick);

        if (costParts.length > 3) {

            String costChars = costParts[3];
            card.setCostChars(costChars);
        }
    }

    /**
     * Builds one CardEffect per field from index on. A field is "action,data" or
     * "action,data,compareType,arg1[,arg2]". With exactly three parts the third is ignored and the
     * effect has no condition. A field without a comma throws because eParts[1] is missing.
     */
    private static ArrayList<CardEffect> parseEffects(int index, String[] lines) {

        ArrayList<CardEffect> mEffects = new ArrayList<CardEffect>();

        for (int j = index; j < lines.length; j++) {

            CardEffect effect = new CardEffect();

            String[] eParts = lines[j].split(",");
            String action = eParts[0];

            effect.setAction(action);

            if (eParts.length > 3) {

                effect.setData(eParts[1]);
                // The numeric part of data becomes the effect's base count; data made only of
                // keywords gives 0.
                float f = extractFloat(eParts[1]);
                effect.setCount(f); // default from string
                effect.setCompareType(eParts[2]);
                effect.setCompareArg1(eParts[3]);
                // A missing fifth part leaves the second argument null, which getArgumentValue
                // reads as 0.
                effect.setCompareArg2(eParts.length > 4 ? eParts[4] : null);
            } else {

                effect.setData(eParts[1]);
                float f = extractFloat(eParts[1]);
                effect.setCount(f); // default from string
            }

            mEffects.add(effect);
        }
        return mEffects;
    }
    
    /**
     * Collects every digit, '-' and '.' from anywhere in the string, in order, and parses them as
     * one float. For example "0.5ENEMY_BRICK" gives 0.5, "12x34" gives 1234, and a string with
     * none of these characters gives 0. Scattered minus signs or several dots produce text
     * Float.parseFloat rejects, so a NumberFormatException is thrown.
     */
    private static float extractFloat(String string) {

    	 int length = string.length();
	     StringBuffer numberPart = new StringBuffer();

	     for (int i=0; i<length; i++) {
	   	  char charAt = string.charAt(i);
	   	  if (charAt == '0' || charAt == '1' || charAt == '2' || charAt == '3' || charAt == '4'
	   		 || charAt == '5' || charAt == '6' || charAt == '7' || charAt == '8' 
	   		 || charAt == '9' || charAt == '-' || charAt == '.') {
	   
	   		   numberPart.append(charAt);
	   	  }
	   	 }
	     
	   	 float result = 0f;
	     if (numberPart.length() > 0) {
	   	   // The appended "f" is a float type suffix that Float.parseFloat accepts, so it leaves
	   	   // the value unchanged.
	   	   result = Float.parseFloat(numberPart.toString() + "f");
	     }
	     return result;
    }
    
    /**
     * Applies one effect to the working states player and enemy and returns its weight. count is
     * the effect's numeric part times the multiplier getEffectCount derives from keywords in the
     * data; for data "0.5MAGIC" and 20 player magic that is 20 × 0.5 = 10. playerPlayer and
     * enemyPlayer are the before-move snapshots every score compares against. An action no chain
     * knows changes nothing and returns 0.
     */
    protected static float applyCardEffect(CardEffect ef, NetworkGame game, 
        PlayerInfo player, PlayerInfo enemy, PlayerInfo playerPlayer, 
        PlayerInfo enemyPlayer, CardsCollection collection) throws Exception {

        float initCoeff = getEffectCount(ef.getData(), player, enemy, collection);
        float count = initCoeff * ef.getCount();

        float weight = 0f;

        // At most one of the three chains matches a given action name, so the sum is that chain's
        // result.
        weight += applyAttackEffects(ef, game, player, enemy, playerPlayer, 
        	    enemyPlayer, collection, count, initCoeff);

        weight += applySpecialEffects(ef, game, player, enemy, playerPlayer, 
        	    enemyPlayer, collection, count, initCoeff);

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        GameResource rEnemy = enemy.getResource(GameResourceType.BRICKS);
        GameResource mEnemy = enemy.getResource(GameResourceType.MAGIC);
        GameResource zEnemy = enemy.getResource(GameResourceType.RECRUITS);

        if ("ENEMY_BRICK_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            // Enemy-side changes subtract the enemy's own change score. Called with (player,
            // enemy, enemyPlayer), calculatePerTurnWeight rates the enemy's new value against its
            // snapshot, so a loss for the enemy raises this weight.
            rEnemy.setPerTurn(rPlayer.getPerTurn());
            weight -= calculatePerTurnWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("ENEMY_MAGIC_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            mEnemy.setPerTurn(mPlayer.getPerTurn());
            weight -= calculatePerTurnWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("ENEMY_ZOO_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            zEnemy.setPerTurn(zPlayer.getPerTurn());
            weight -= calculatePerTurnWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("BRICK_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            rPlayer.setPerTurn(rEnemy.getPerTurn());
            // Copying the enemy's income to the player is scored on the player's side and weighted
            // 1.5 times.
            weight += 1.5f * calculatePerTurnWeight("BRICK", enemy, player, playerPlayer);
        } else if ("MAGIC_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            mPlayer.setPerTurn(mEnemy.getPerTurn());
            weight += 1.5f * calculatePerTurnWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("ZOO_PER_TURN_EQUAL".equalsIgnoreCase(ef.getAction())) {
            zPlayer.setPerTurn(zEnemy.getPerTurn());
            weight += 1.5f * calculatePerTurnWeight("ZOO", enemy, player, playerPlayer);
        } else if ("WALL_EQUAL".equalsIgnoreCase(ef.getAction())) {
            // The copy is scaled by count and truncated, so count 1 simply copies the enemy's
            // wall. The weight is the raw wall difference from the snapshot, without clamping.
            player.setWall((int) (count * enemy.getWall()));
            weight += player.getWall() - playerPlayer.getWall();
        } else if ("TOWER_EQUAL".equalsIgnoreCase(ef.getAction())) {
            player.setTower((int) (count * enemy.getTower()));
            // Tower copies score 1.5 per point of difference from the snapshot.
            weight += 1.5f * (player.getTower() - playerPlayer.getTower());
        } else if ("BRICK_EQUAL".equalsIgnoreCase(ef.getAction())) {
            // Resource copies are scored on the player's side and added rather than subtracted.
            rPlayer.setAmount((int) (count * rEnemy.getAmount()));
            weight += calculateResourceWeight("BRICK", enemy, player, playerPlayer);
        } else if ("ZOO_EQUAL".equalsIgnoreCase(ef.getAction())) {
            zPlayer.setAmount((int) (count * zEnemy.getAmount()));
            weight += calculateResourceWeight("ZOO", enemy, player, playerPlayer);
        } else if ("MAGIC_EQUAL".equalsIgnoreCase(ef.getAction())) {
            mPlayer.setAmount((int) (count * mEnemy.getAmount()));
            weight += calculateResourceWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("ENEMY_BRICK_EQUAL".equalsIgnoreCase(ef.getAction())) {
            rEnemy.setAmount((int) (count * rPlayer.getAmount()));
            weight -= calculateResourceWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("ENEMY_MAGIC_EQUAL".equalsIgnoreCase(ef.getAction())) {
            mEnemy.setAmount((int) (count * mPlayer.getAmount()));
            weight -= calculateResourceWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("ENEMY_ZOO_EQUAL".equalsIgnoreCase(ef.getAction())) {
            zEnemy.setAmount((int) (count * zPlayer.getAmount()));
            weight -= calculateResourceWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("ATTACK_BRICK".equalsIgnoreCase(ef.getAction())) {
            // Example: the enemy snapshot has 20 bricks (income at most 7) and count is 5, so
            // bricks end at 15. calculateResourceWeight returns 15 − 20 = −5, with no doubling
            // because the snapshot is above 15, and subtracting it adds 5.
            rEnemy.add(-(int) count);
            weight -= calculateResourceWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("ATTACK_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mEnemy.add(-(int) count);
            weight -= calculateResourceWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("ATTACK_ZOO".equalsIgnoreCase(ef.getAction())) {
            zEnemy.add(-(int) count);
            weight -= calculateResourceWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("ATTACK_OWN_BRICK".equalsIgnoreCase(ef.getAction())) {
            rPlayer.add(-(int) count);
            // Losing own resources scores 1.1 times the change when fewer than 35 remain and a
            // third of it otherwise. With 40 bricks and count 10, 30 remain, so the weight changes
            // by 1.1 × (30 − 40) = −11 against a 40-brick snapshot with no other modifier.
            weight += rPlayer.getAmount() < RESOURCE_MAX / 2 ? 
               1.1f * calculateResourceWeight("BRICK", enemy, player, playerPlayer) : 
               calculateResourceWeight("BRICK", enemy, player, playerPlayer) / 3f;
        } else if ("ATTACK_OWN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mPlayer.add(-(int) count);
            weight += mPlayer.getAmount() < RESOURCE_MAX / 2 ? 
                1.1f * calculateResourceWeight("MAGIC", enemy, player, playerPlayer) : 
                calculateResourceWeight("MAGIC", enemy, player, playerPlayer) / 3f;
        } else if ("ATTACK_OWN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zPlayer.add(-(int) count);
            weight += zPlayer.getAmount() < RESOURCE_MAX / 2 ? 
                1.1f * calculateResourceWeight("ZOO", enemy, player, playerPlayer) : 
                calculateResourceWeight("ZOO", enemy, player, playerPlayer) / 3f;
        } else if ("ATTACK_PER_TURN_BRICK".equalsIgnoreCase(ef.getAction())) {
            // Income attacks are scored with calculatePerTurnWeight, which multiplies heavily when
            // the snapshot income is 4 or less.
            rEnemy.addPerTurn(-(int) count);
            weight -= calculatePerTurnWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("ATTACK_PER_TURN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mEnemy.addPerTurn(-(int) count);
            weight -= calculatePerTurnWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("ATTACK_PER_TURN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zEnemy.addPerTurn(-(int) count);
            weight -= calculatePerTurnWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("ATTACK_PER_TURN_OWN_BRICK".equalsIgnoreCase(ef.getAction())) {
            rPlayer.addPerTurn(-(int) count);
            weight += calculatePerTurnWeight("BRICK", enemy, player, playerPlayer);
        } else if ("ATTACK_PER_TURN_OWN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mPlayer.addPerTurn(-(int) count);
            weight += calculatePerTurnWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("ATTACK_PER_TURN_OWN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zPlayer.addPerTurn(-(int) count);
            weight += calculatePerTurnWeight("ZOO", enemy, player, playerPlayer);
        } else if ("GRAIN_TOWER".equalsIgnoreCase(ef.getAction())) {
            // An integral count is an absolute amount, and a fractional one is a share of the
            // current tower: 0.5 on a 30 tower means 15. Passing it negated makes damagePlayer
            // raise the tower.
            count = (int) count != count ? count * enemy.getTower() : count;
            damagePlayer(Damage.TOWER_ONLY, enemy, -count);

            weight += calculateDamage(enemy, enemyPlayer);
            // Growing the enemy tower gives a negative damage score. It is doubled when the tower
            // still ends below 10 and multiplied by 1.5 below 20.
            weight *= enemy.getTower() < TOWER_CRITICAL ? 2f : 
                      enemy.getTower() < TOWER_MIN ? 1.5f : 1f;
        } else if ("GRAIN_WALL".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * enemy.getWall() : count;
            // The wall grows by the amount or share; growth past the maximum wall is clamped out
            // by calculateDamage.
            damagePlayer(Damage.WALL_ONLY, enemy, -count);
            weight += calculateDamage(enemy, enemyPlayer);
        } else if ("GRAIN_OWN_TOWER".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * player.getTower() : count;
            damagePlayer(Damage.TOWER_ONLY, player, -count);
            // Own tower growth gives a negative damage, so subtracting 1.3 times it adds weight.
            // The result is then multiplied by 4 when the tower ends below 10, and by 2 below 20.
            weight -= calculateDamage(player, playerPlayer) * 1.3f;
            weight *= player.getTower() < TOWER_CRITICAL ? 4f : 
                      player.getTower() < TOWER_MIN ? 2f : 1f;
        } else if ("GRAIN_OWN_WALL".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * player.getWall() : count;
            damagePlayer(Damage.WALL_ONLY, player, -count);
            weight -= calculateDamage(player, playerPlayer) * 1.2f;
        } else if ("GRAIN_BRICK".equalsIgnoreCase(ef.getAction())) {
            // A fractional count adds that share of the current amount, truncated: 0.5 of 25
            // bricks adds 12.
            rEnemy.add((int) ((int) count != count ? count * rEnemy.getAmount() : count));
            weight -= calculateResourceWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("GRAIN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mEnemy.add((int) ((int) count != count ? count * mEnemy.getAmount() : count));
            weight -= calculateResourceWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("GRAIN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zEnemy.add((int) ((int) count != count ? count * zEnemy.getAmount() : count));
            weight -= calculateResourceWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("GRAIN_OWN_BRICK".equalsIgnoreCase(ef.getAction())) {
            rPlayer.add((int) ((int) count != count ? count * rPlayer.getAmount() : count));
            weight += calculateResourceWeight("BRICK", enemy, player, playerPlayer);
        } else if ("GRAIN_OWN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mPlayer.add((int) ((int) count != count ? count * mPlayer.getAmount() : count));
            weight += calculateResourceWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("GRAIN_OWN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zPlayer.add((int) ((int) count != count ? count * zPlayer.getAmount() : count));
            weight += calculateResourceWeight("ZOO", enemy, player, playerPlayer);
        } else if ("GRAIN_PER_TURN_BRICK".equalsIgnoreCase(ef.getAction())) {
            // Income grants always use the truncated count; there is no fractional-share case for
            // income.
            rEnemy.addPerTurn((int) count);
            weight -= calculatePerTurnWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("GRAIN_PER_TURN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mEnemy.addPerTurn((int) count);
            weight -= calculatePerTurnWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("GRAIN_PER_TURN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zEnemy.addPerTurn((int) count);
            weight -= calculatePerTurnWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("GRAIN_PER_TURN_OWN_BRICK".equalsIgnoreCase(ef.getAction())) {
            rPlayer.addPerTurn((int) count);
            weight += calculatePerTurnWeight("BRICK", enemy, player, playerPlayer);
        } else if ("GRAIN_PER_TURN_OWN_MAGIC".equalsIgnoreCase(ef.getAction())) {
            mPlayer.addPerTurn((int) count);
            weight += calculatePerTurnWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("GRAIN_PER_TURN_OWN_ZOO".equalsIgnoreCase(ef.getAction())) {
            zPlayer.addPerTurn((int) count);
            weight += calculatePerTurnWeight("ZOO", enemy, player, playerPlayer);
        } else if ("SWITCH_WALL".equalsIgnoreCase(ef.getAction())) {

            // The weight is the enemy's wall loss minus the player's. With walls 5 and 20 and
            // matching snapshots, the player's score is (5 − 20) × 1.2 = −18 and the enemy's is
            // 18, giving 36.
            int wall = enemy.getWall();
            enemy.setWall(player.getWall());
            player.setWall(wall);

            weight -= calculateDamage(player, playerPlayer);
            weight += calculateDamage(enemy, enemyPlayer);
        } else if ("SWITCH_BRICK_PER_TURN".equalsIgnoreCase(ef.getAction())) {

            // Swaps the two incomes. The weight is the enemy's income change score minus the
            // player's, each measured against its own snapshot.
            replacePerTurnResources(rPlayer, rEnemy);

            weight -= calculatePerTurnWeight("BRICK", enemy, player, playerPlayer);
            weight += calculatePerTurnWeight("BRICK", player, enemy, enemyPlayer);
        } else if ("SWITCH_MAGIC_PER_TURN".equalsIgnoreCase(ef.getAction())) {

            replacePerTurnResources(mPlayer, mEnemy);

            weight -= calculatePerTurnWeight("MAGIC", enemy, player, playerPlayer);
            weight += calculatePerTurnWeight("MAGIC", player, enemy, enemyPlayer);
        } else if ("SWITCH_ZOO_PER_TURN".equalsIgnoreCase(ef.getAction())) {

            replacePerTurnResources(zPlayer, zEnemy);

            weight -= calculatePerTurnWeight("ZOO", enemy, player, playerPlayer);
            weight += calculatePerTurnWeight("ZOO", player, enemy, enemyPlayer);
        } else if ("STEAL".equalsIgnoreCase(ef.getAction())) {

            // Each value is how far the enemy's resource has moved from its snapshot during this
            // evaluation, so an unchanged enemy yields nothing. For example, enemy magic of 20 in
            // the snapshot and 14 now, with count 1, gives the player round(|6 × 1|) = 6 magic.
            final float mValue = enemyPlayer.getResource(GameResourceType.MAGIC).getAmount() - mEnemy.getAmount();
            float zValue = enemyPlayer.getResource(GameResourceType.RECRUITS).getAmount() - zEnemy.getAmount();
            float rValue = enemyPlayer.getResource(GameResourceType.BRICKS).getAmount() - rEnemy.getAmount();

            mPlayer.add(Math.round(Math.abs(mValue * count)));
            zPlayer.add(Math.round(Math.abs(zValue * count)));
            rPlayer.add(Math.round(Math.abs(rValue * count)));

            // The weight is the negated sum of the player's three resource change scores.
            weight += -calculateResourceWeight("MAGIC", enemy, player, playerPlayer) -
                    calculateResourceWeight("BRICK", enemy, player, playerPlayer) -
                    calculateResourceWeight("ZOO", enemy, player, playerPlayer);
        } else if ("DISCARD_OWN".equalsIgnoreCase(ef.getAction())) {
            // Scores giving up the whole hand: −1 for each discardable card, −2 for each
            // affordable card costing at least 15, plus calculateCardResourceIncrease for each.
            // Every card is scored, including ones already marked.
            List<PlayerCard> cards = player.getCards();

            for (int i = 0; i < cards.size(); i++) {

                final PlayerCard playerCard = cards.get(i);
                Card card = collection.getCardById(playerCard.getCardId());

                if (card.canBeDiscarded()) {
                    weight -= 1f;
                }

                if (card.getTotalCost() >= 15 && 
                    cardCanBeUsed(player, card)) {

                    weight -= 2f;
                }

                weight += calculateCardResourceIncrease(player, card);

                // Only cards with no pending action that may be discarded are marked, so earlier
                // decisions on other cards are kept.
                if (playerCard.getAction() == null && card.canBeDiscarded()) {
                    playerCard.setAction(PlayerCardAction.DISCARD);
                }
            }
        } else if ("DISCARD_ENEMY".equalsIgnoreCase(ef.getAction())) {

            // Marks every discardable enemy card for discard and replaces any action already set
            // on it.
            final List<PlayerCard> cards = enemy.getCards();

            for (int i = 0; i < cards.size(); i++) {

                final PlayerCard eCard = cards.get(i);

                Card card = collection.getCardById(eCard.getCardId());
                if (card.canBeDiscarded()) {
                    eCard.setAction(PlayerCardAction.DISCARD);
                }
            }

            // The weight stays 0 unless all three own amounts exceed 22.5, which gives 3 × count.
            // Past 30 recorded moves it becomes 1.1 × count, whether or not the first test passed.
            if (mPlayer.getAmount() > RESOURCE_MIN * 1.5 && 
                zPlayer.getAmount() > RESOURCE_MIN * 1.5 && 
                rPlayer.getAmount() > RESOURCE_MIN * 1.5) {

                weight = 3 * count;
            }

            if (game != null && game.getMoves().size() > MAX_HISTORY_VIEW * 3) {
                weight = 1.1f * count;
            }
        }
        return weight;
    }

    /**
     * Swaps the incomes; the temporary keeps the enemy value before it is overwritten.
     */
    private static void replacePerTurnResources(final GameResource playerResource, GameResource enemyResource) {
        int temp = enemyResource.getPerTurn();
        enemyResource.setPerTurn(playerResource.getPerTurn());
        playerResource.setPerTurn(temp);
    }

    /**
     * True only when each of the three costs is at most the current amount.
     */
    private static boolean cardCanBeUsed(PlayerInfo player, Card card) {
        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        return card.getBrick() <= rPlayer.getAmount() && 
               card.getZoo() <= zPlayer.getAmount() && 
               card.getMagic() <= mPlayer.getAmount();
    }

    /**
     * Same test with one more turn of income added to each amount.
     */
    private static boolean cardCanBeUsedOnNextMove(PlayerInfo player, Card card) {

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        return card.getBrick() <= rPlayer.getAmount() + rPlayer.getPerTurn() &&
               card.getZoo() <= zPlayer.getAmount() + zPlayer.getPerTurn() &&
               card.getMagic() <= mPlayer.getAmount() + mPlayer.getPerTurn();
    }

    /**
     * Handles actions on hands, move history and income choice, and returns their weight, or 0 for
     * an action it does not know. Several branches call game.getNextCardId() or read
     * game.getMoves() without a null check, so those branches need a game.
     */
    private static float applySpecialEffects(CardEffect ef, NetworkGame game, 
      PlayerInfo player, PlayerInfo enemy, PlayerInfo playerPlayer, 
      PlayerInfo enemyPlayer, CardsCollection collection, float count, 
      float initCoeff) {
      
        float weight = 0f;

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        if ("INCREASE_RESOURCES".equalsIgnoreCase(ef.getAction())) {

            // Grants one turn of income to every resource at once.
            rPlayer.add(rPlayer.getPerTurn());
            mPlayer.add(mPlayer.getPerTurn());
            zPlayer.add(zPlayer.getPerTurn());

            weight += calculateResourceWeight("ZOO", enemy, player, playerPlayer) +
                      calculateResourceWeight("BRICK", enemy, player, playerPlayer) +
                      calculateResourceWeight("MAGIC", enemy, player, playerPlayer);
        } else if ("PLAY_AGAIN".equalsIgnoreCase(ef.getAction())) {

            // Extra turns get a flat bonus that does not depend on the state.
            weight += 3;
        } else if ("CHANGE".equalsIgnoreCase(ef.getAction())) {

            // Data is "<fromId>x<toId>". Each hand card with the first id that was not itself
            // produced by a change is marked for discard, and a card with the second id is
            // appended. Marking the new card autoAction stops the loop, which reads the live list
            // size, from converting it again when both ids are equal.
            String[] parts = ef.getData().split("x");

            Integer fromCardId = Integer.parseInt(parts[0]);
            Integer toCardId = Integer.parseInt(parts[1]);

            for (int i = 0; i < player.getCards().size(); i++) {

                PlayerCard playerCard = player.getCards().get(i);
                if (fromCardId.equals(playerCard.getCardId()) && !playerCard.isAutoAction()) {

                    PlayerCard ownNewCard = new PlayerCard(toCardId, game.getNextCardId());
                    player.getCards().add(ownNewCard);

                    playerCard.setAction(PlayerCardAction.DISCARD);

                    ownNewCard.setAutoAction(true);
                }
            }

            // we can change only when can pay for any new card
            if (!(mPlayer.getAmount() < RESOURCE_MIN * 2 ||
                  zPlayer.getAmount() < RESOURCE_MIN * 2 ||
                  rPlayer.getAmount() < RESOURCE_MIN * 2)) {

                // The +4 applies only when all three amounts are at least 30.
                weight += 4;
            }
        } else if ("DISCARD_CARD_FOR_ANOTHER".equalsIgnoreCase(ef.getAction())) {

            // The weight is 4 when some hand card is affordable both now and next turn, and 20
            // when none is.
            boolean can = false;

            for (int i = 0; i < player.getCards().size(); i++) {

                PlayerCard playerCard = player.getCards().get(i);
                Card card = collection.getCardById(playerCard.getCardId());

                if (cardCanBeUsed(player, card) && cardCanBeUsedOnNextMove(player, card)) {
                    can = true;
                }
            }

            weight = can ? 4f : 20;
        } else if ("GAIN_TOP_LEVEL".equalsIgnoreCase(ef.getAction())) {

            final List<PlayerCard> availableCards = new ArrayList<PlayerCard>();

            // Candidates are cards of total cost (int) count that are not held in any state, and
            // one random candidate joins the hand. The weight is 4 if any own amount is at least
            // 15 and 2 otherwise; with no candidate it stays 0.
            final List<Card> levelCards = collection.getCardsByCost((int) count);

            for (int i = 0; i < levelCards.size(); i++) {
                Card card = levelCards.get(i);

                if (!inHands(player, card.getId())) {

                    availableCards.add(new PlayerCard(card.getId(), game.getNextCardId()));
                }
            }

            if (!availableCards.isEmpty()) {

                Collections.shuffle(availableCards);
                player.getCards().add(availableCards.get(0));

                weight += mPlayer.getAmount() >= RESOURCE_MIN || 
                          zPlayer.getAmount() >= RESOURCE_MIN || 
                          rPlayer.getAmount() >= RESOURCE_MIN ? 4f : 2f;
            }
        } else if ("STEAL_RESOURCE_CARDS".equalsIgnoreCase(ef.getAction())) {

            // lets find one card with most weight
            float maxWeight = 0f;
            // Picks the enemy card with no pending action that has the highest positive
            // getCardResourceWeight for this player; because of >=, a later card wins a tie. The
            // player gets a copy with a fresh id and the original is marked for discard.
            PlayerCard maxCard = null;

            for (int i = 0; i < enemy.getCards().size(); i++) {

                PlayerCard eCard = enemy.getCards().get(i);

                Card card = collection.getCardById(eCard.getCardId());

                if (eCard.getAction() == null) {
                    float cardResourceWeight = getCardResourceWeight(card, player);

                    if (cardResourceWeight >= maxWeight && cardResourceWeight > 0) {
                        maxWeight = cardResourceWeight;
                        maxCard = eCard;
                    }
                }
            }

            if (maxCard != null) {

                player.getCards().add(new PlayerCard(maxCard.getCardId(), game.getNextCardId()));
                maxCard.setAction(PlayerCardAction.DISCARD);
            }

            // These bonuses add up independently and apply even when no card was taken: +4.5 for
            // any income of at most 3, +2 for any amount of at most 15, and +1 while at most 2
            // moves are recorded.
            if (mPlayer.getPerTurn() <= 3 || zPlayer.getPerTurn() <= 3 || rPlayer.getPerTurn() <= 3) {
                weight += 4.5f;
            }

            if (mPlayer.getAmount() <= RESOURCE_MIN || 
                zPlayer.getAmount() <= RESOURCE_MIN || 
                rPlayer.getAmount() <= RESOURCE_MIN) {

                weight += 2f;
            }

            if (game != null && game.getMoves().size() <= MAX_HISTORY_VIEW * 0.2) {

                weight += 1.f;
            }
        } else if ("GAIN".equalsIgnoreCase(ef.getAction())) {

            final List<PlayerCard> availableCards = new ArrayList<PlayerCard>();

            Collections.shuffle(collection.getCards());
            for (int i = 0; i < collection.getCards().size(); i++) {
                final Card card = collection.getCards().get(i);

                // Only cards not held in any state and whose id is in the player's available list
                // qualify. Data containing "X" selects by kind: ending in "resources" means any
                // card with a GRAIN effect on its owner's resources or income; otherwise any card
                // whose totem occurs in data, case-sensitively. Without "X", the single card whose
                // id equals (int) count qualifies, and only if data's number is positive.
                if (!inHands(player, card.getId()) && player.getAvailable().contains(new Integer(card.getId()))) {

                    if (ef.getData().contains("X")) {
                        if (ef.getData().endsWith("resources")) {
                            if (card.getEffect("GRAIN_PER_TURN_OWN_MAGIC") != null || 
                                card.getEffect("GRAIN_PER_TURN_OWN_BRICK") != null ||
                                card.getEffect("GRAIN_PER_TURN_OWN_ZOO") != null || 
                                card.getEffect("GRAIN_OWN_MAGIC") != null || 
                                card.getEffect("GRAIN_OWN_BRICK") != null || 
                                card.getEffect("GRAIN_OWN_ZOO") != null) {

                                availableCards.add(new PlayerCard(card.getId(), game.getNextCardId()));
                            }
                        } else if (ef.getData().contains(card.getTotem())) {
                            availableCards.add(new PlayerCard(card.getId(), game.getNextCardId()));
                        }
                    } else if (card.getId() == (int) count && extractFloat(ef.getData()) > 0f) {

                        availableCards.add(new PlayerCard(card.getId(), game.getNextCardId()));
                    }
                }
            }

            if (!availableCards.isEmpty()) {

                Collections.shuffle(availableCards);

                // Adds up to count cards and stops early when candidates run out. The hand-size
                // check runs each round, so a full hand adds nothing. With a float bound, count
                // 2.5 allows three rounds.
                for (int i = 0; i < count && !availableCards.isEmpty(); i++) {

                    if (getCardsCountInHand(player) < CARDS) {
                        if (!availableCards.isEmpty()) {

                            player.getCards().add(availableCards.get(0));
                            availableCards.remove(0);
                        }
                    }
                }

                // The weight is 2 × count when all amounts exceed 30. Past 30 moves it gains (1 +
                // 0.1 × moves) × count, so 40 moves and count 1 add 5. With no candidate at all
                // the effect is rejected with −ABSOLUTE_APPLY.
                if (mPlayer.getAmount() > RESOURCE_MIN * 2 &&
                    zPlayer.getAmount() > RESOURCE_MIN * 2 && 
                    rPlayer.getAmount() > RESOURCE_MIN * 2) {

                    weight = 2 * count;
                }

                if (game != null && game.getMoves().size() > MAX_HISTORY_VIEW * 3) {

                    weight += (1f + game.getMoves().size() * 0.1f) * count;
                }
            } else {
                weight = -ABSOLUTE_APPLY;
            }
        } else if ("SWITCH_CARDS".equalsIgnoreCase(ef.getAction())) {

            // Exchanges all cards with no pending action: each side's originals are marked for
            // discard and fresh-id copies go to the other side. Own cards are scored as in
            // DISCARD_OWN, except that a discardable card adds 1 instead of subtracting it.
            final List<PlayerCard> ownCards = new ArrayList<PlayerCard>();
            List<PlayerCard> enemyCards = new ArrayList<PlayerCard>();

            for (int i = 0; i < player.getCards().size(); i++) {

                PlayerCard playerCard = player.getCards().get(i);

                if (playerCard.getAction() != null) {
                    continue;
                }

                ownCards.add(new PlayerCard(playerCard.getCardId(), game.getNextCardId()));

                Card card = collection.getCardById(playerCard.getCardId());

                // other cards o own hands increase value
                if (card.canBeDiscarded()) {
                    weight += 1f;
                }

                if (card.getTotalCost() >= 15 && cardCanBeUsed(player, card)) {
                    weight -= 2f;
                }

                weight += calculateCardResourceIncrease(player, card);

                playerCard.setAction(PlayerCardAction.DISCARD);
            }

            for (int i = 0; i < enemy.getCards().size(); i++) {

                PlayerCard enemyCard = enemy.getCards().get(i);

                if (enemyCard.getAction() != null) {
                    continue;
                }

                enemyCards.add(new PlayerCard(enemyCard.getCardId(), game.getNextCardId()));

                enemyCard.setAction(PlayerCardAction.DISCARD);
            }

            // switch cards
            enemy.getCards().addAll(ownCards);
            // The copies are appended only after both loops, so neither loop meets the other
            // side's new cards.
            player.getCards().addAll(enemyCards);
        } else if ("GET_LAST_OWN_PLAYED_CARD".equalsIgnoreCase(ef.getAction())) {

            PlayerCard clone = null;

            // Walks the history from newest to oldest and takes the player's latest move whose
            // action value is 1; a copy of that card joins the hand.
            for (int i = 1; i <= game.getMoves().size(); i++) {

                PlayerMoveResponse myResp = game.getMoves().get(game.getMoves().size() - i);

                if (player != null && myResp != null && myResp.getOwner().getId().equals(player.getId())) {

                    if (myResp.getAction().intValue() == 1) {

                        // trying to steal this card
                        clone = new PlayerCard(myResp.getCardId(), game.getNextCardId());
                        player.getCards().add(clone);
                        break;
                    }
                }
            }

            // Without such a move the effect is rejected. If the copy is affordable now or next
            // turn, it is scored by replaying it through GameUtil.applyCard on a cloned game
            // without its last move; otherwise the weight stays 0.
            if (clone == null) {
                weight = -ABSOLUTE_APPLY;
            } else {

                Card card = collection.getCardById(clone.getCardId());

                if (cardCanBeUsed(player, card)
                    || cardCanBeUsedOnNextMove(player, card)) {

                    // trying to calculate weight from this card
                    // play this last card

                    NetworkGame clonedGame = cloneGame(game);
                    // The last move is removed from the clone's own list, so the real history
                    // keeps it.
                    clonedGame.getMoves().removeLast();

                    weight = GameUtil.applyCard(clone, clonedGame, collection).getWeight();
                }
            }
        } else if ("GET_LAST_CARD".equalsIgnoreCase(ef.getAction())) {

            if (game != null && !game.getMoves().isEmpty()) {

                // Copies the last card played by either side into the hand. If it is affordable
                // now or next turn, it is scored by a recursive GameUtil.applyCard on a cloned
                // game. Otherwise getCardResourceWeight decides, and a value below 5 rejects the
                // effect, as an empty or absent history does.
                PlayerMoveResponse last = game.getMoves().get(game.getMoves().size() - 1);

                Card card = collection.getCardById(last.getCardId());
                PlayerCard clone = new PlayerCard(last.getCardId(), game.getNextCardId());
                player.getCards().add(clone);

                if (cardCanBeUsed(player, card) ||
                    cardCanBeUsedOnNextMove(player, card)) {

                    // trying to calculate weight from this card
                    NetworkGame clonedGame = cloneGame(game);

                    // and will play last card
                    clonedGame.getMoves().removeLast();

                    weight = GameUtil.applyCard(clone, clonedGame, collection).getWeight();
                } else {

                    weight = getCardResourceWeight(card, player);
                    if (weight < 5) {
                        weight = -ABSOLUTE_APPLY;
                    }
                }
            } else {
                weight = -ABSOLUTE_APPLY;
            }
        } else if ("GET_LAST_CARD_RESOURCE".equalsIgnoreCase(ef.getAction())) {

            if (game != null && !game.getMoves().isEmpty()) {

                PlayerMoveResponse last = game.getMoves().get(game.getMoves().size() - 1);

                // Only when the player made the last move: refunds count times that card's costs,
                // truncated per resource, so costs of 4 bricks and 6 magic with count 0.5 give 2
                // and 3. If the enemy moved last, nothing changes and the weight stays 0.
                if (last.getOwner().getId().equals(player.getId())) {

                    Card card = collection.getCardById(last.getCardId());

                    rPlayer.add((int) (card.getBrick() * count));
                    zPlayer.add((int) (card.getZoo() * count));
                    mPlayer.add((int) (card.getMagic() * count));

                    // The weight is the negated sum of the player's three resource change scores.
                    weight =
                            -calculateResourceWeight("MAGIC", enemy, player, playerPlayer) -
                                    calculateResourceWeight("ZOO", enemy, player, playerPlayer) -
                                    calculateResourceWeight("BRICK", enemy, player, playerPlayer);
                }
            } else {
                weight = -ABSOLUTE_APPLY;
            }
        } else if ("DISCARD_ATTACK".equalsIgnoreCase(ef.getAction())) {

            // all discards
            for (int i = 0; i < player.getCards().size(); i++) {

                // Marks each own attack card that has no pending action and may be discarded. The
                // weight is then 3 when the own tower is at most 20, and 0 otherwise.
                PlayerCard playerCard = player.getCards().get(i);

                if (playerCard.getAction() != null) {
                    continue;
                }

                Card card = collection.getCardById(playerCard.getCardId());

                if (card.isAttackCard()) {

                    if (card.canBeDiscarded()) {
                        if (playerCard.getAction() == null && 
                            card.canBeDiscarded()) {

                            playerCard.setAction(PlayerCardAction.DISCARD);
                        }
                    }
                }
            }

            // bonus for discard for 2 discards
            weight = (player.getTower() <= TOWER_MIN) ? 3f : weight;
        } else if ("DISCARD_ENEMY_ATTACK".equalsIgnoreCase(ef.getAction())) {

            // all discards
            for (int i = 0; i < enemy.getCards().size(); i++) {

                // Marks enemy attack cards with no pending action that may be discarded. The
                // weight is ABSOLUTE_APPLY when the own tower is at most 10 and 3 when it lies
                // above 10 and up to 20. The second assignment acts only in that middle band, so
                // it never undoes the first.
                PlayerCard eCard = enemy.getCards().get(i);

                if (eCard.getAction() != null) {
                    continue;
                }

                Card card = collection.getCardById(eCard.getCardId());

                if (card.isAttackCard()) {

                    if (card.canBeDiscarded()) {
                        if (eCard.getAction() == null && 
                            card.canBeDiscarded()) {

                            eCard.setAction(PlayerCardAction.DISCARD);
                        }
                    }
                }
            }

            // bonus for discard for 2 discards

            weight = player.getTower() <= TOWER_CRITICAL ? ABSOLUTE_APPLY : weight;
            weight = (player.getTower() <= TOWER_MIN && player.getTower() > TOWER_CRITICAL) ? 3f : weight;
        } else if ("DISCARD_ENEMY_BUILD".equalsIgnoreCase(ef.getAction())) {

            // all discards
            for (int i = 0; i < enemy.getCards().size(); i++) {

                // Same pattern for enemy build cards, with the same tower-based weights.
                PlayerCard eCard = enemy.getCards().get(i);

                if (eCard.getAction() != null) {
                    continue;
                }

                Card card = collection.getCardById(eCard.getCardId());

                if (card.isBuildCard()) {

                    if (card.canBeDiscarded()) {
                        if (eCard.getAction() == null && card.canBeDiscarded()) {
                            eCard.setAction(PlayerCardAction.DISCARD);
                        }
                    }
                }
            }

            // bonus for discard for 2 discards
            weight = player.getTower() <= TOWER_CRITICAL ? ABSOLUTE_APPLY : weight;
            weight = (player.getTower() <= TOWER_MIN && 
                      player.getTower() > TOWER_CRITICAL) ? 3f : weight;
        } else if ("DISCARD_ENEMY_PLAYAGAIN".equalsIgnoreCase(ef.getAction())) {

            // all discards
            for (int i = 0; i < enemy.getCards().size(); i++) {

                // Targets enemy cards that carry a PLAY_AGAIN effect, with the same tower-based
                // weights.
                PlayerCard eCard = enemy.getCards().get(i);

                if (eCard.getAction() != null) {
                    continue;
                }

                Card card = collection.getCardById(eCard.getCardId());

                if (card.getEffect("PLAY_AGAIN") != null) {

                    if (card.canBeDiscarded()) {
                        eCard.setAction(PlayerCardAction.DISCARD);
                    }
                }
            }

            // bonus for discard for 2 discards

            weight = player.getTower() <= TOWER_CRITICAL ? ABSOLUTE_APPLY : weight;
            weight = (player.getTower() <= TOWER_MIN && 
                      player.getTower() > TOWER_CRITICAL) ? 3f : weight;
        } else if ("ADD_RESOURCE_MIN".equalsIgnoreCase(ef.getAction())) {

            // r, m and z first flag a strictly lowest income. Without one, each flag instead means
            // "not strictly highest", and ties are broken at random. With bricks 2, magic 2 and
            // recruits 5, r and m stay set and a coin flip picks one. With all three equal, the
            // split is about 30/30/40 between bricks, magic and recruits.
            boolean r = rPlayer.getPerTurn() < mPlayer.getPerTurn() && 
                        rPlayer.getPerTurn() < zPlayer.getPerTurn();
            boolean m = mPlayer.getPerTurn() < rPlayer.getPerTurn() && 
                        mPlayer.getPerTurn() < zPlayer.getPerTurn();
            boolean z = zPlayer.getPerTurn() < mPlayer.getPerTurn() && 
                        zPlayer.getPerTurn() < rPlayer.getPerTurn();

            if (!r && !m && !z) {

                double random = Math.random();

                r = !(rPlayer.getPerTurn() > mPlayer.getPerTurn() && 
                        rPlayer.getPerTurn() > zPlayer.getPerTurn());
                m = !(mPlayer.getPerTurn() > rPlayer.getPerTurn() && 
                        mPlayer.getPerTurn() > zPlayer.getPerTurn());
                z = !(zPlayer.getPerTurn() > rPlayer.getPerTurn() && 
                		zPlayer.getPerTurn() > mPlayer.getPerTurn());

                if (r && m && z) {

                    r = random < 0.3;
                    m = random > 0.3 && random <= 0.6;
                    z = random > 0.6;
                } else if (r && z) {
                    r = random < 0.5;
                    z = !r;
                } else if (r && m) {
                    r = random < 0.5;
                    m = !r;
                } else if (m && z) {
                    m = random < 0.5;
                    z = !m;
                }
            }

            // The first set flag, in brick, magic, recruit order, gains count more income; this
            // effect adds no weight.
            if (r) {
                rPlayer.addPerTurn((int) count);
            } else if (m) {
                mPlayer.addPerTurn((int) count);
            } else if (z) {
                zPlayer.addPerTurn((int) count);
            }
        } else if ("DISCARD_ENEMY_TOTEM".equalsIgnoreCase(ef.getAction())) {

            for (int i = 0; i < enemy.getCards().size(); i++) {

                PlayerCard eCard = enemy.getCards().get(i);

                if (eCard.getAction() != null) {
                    continue;
                }

                Card card = collection.getCardById(eCard.getCardId());

                // Matches the totem against data ignoring case; only enemy cards with no pending
                // action that may be discarded are marked.
                if (ef.getData().equalsIgnoreCase(card.getTotem())) {

                    if (eCard.getAction() == null && 
                        card.canBeDiscarded()) {

                        eCard.setAction(PlayerCardAction.DISCARD);
                    }
                }
            }

            // The weight is ABSOLUTE_APPLY when the own tower is below 20 and data names death,
            // recruits, fire or nature. It is 10 when the enemy tower is below 20 and data names
            // magic or life. The two sets of totems do not overlap, so the second assignment never
            // cancels the first.
            weight = player.getTower() < TOWER_MIN && 
                    (ef.getData().equalsIgnoreCase("death") || 
                     ef.getData().equalsIgnoreCase("recruits") ||
                     ef.getData().equalsIgnoreCase("fire") || 
                     ef.getData().equalsIgnoreCase("nature")) ?
                 ABSOLUTE_APPLY : weight;

            weight = enemy.getTower() < TOWER_MIN && 
                    (ef.getData().equalsIgnoreCase("magic") || 
                     ef.getData().equalsIgnoreCase("life")) ?
                 10.0f : weight;
        } else if ("DESTROY_CARDS".equalsIgnoreCase(ef.getAction())) {

            // Finds the enemy card with no pending action, allowed to be discarded, with the
            // highest total cost; ties go to the later card. Because cost starts at 0, a free card
            // still qualifies. The card found is marked for discard.
            PlayerCard maxCard = null;
            int cost = 0;

            for (int i = 0; i < enemy.getCards().size(); i++) {

                PlayerCard eCard = enemy.getCards().get(i);

                Card card = collection.getCardById(eCard.getCardId());

                if (eCard.getAction() == null && 
                    card.canBeDiscarded() && 
                    card.getTotalCost() >= cost) {

                    maxCard = eCard;
                    cost = card.getTotalCost();
                }
            }

            if (maxCard != null) {
                maxCard.setAction(PlayerCardAction.DISCARD);
            }

            // The weight is 2 × count when all amounts exceed 22.5, plus the late-game bonus past
            // 30 moves.
            if (mPlayer.getAmount() > RESOURCE_MIN * 1.5f && 
                zPlayer.getAmount() > RESOURCE_MIN * 1.5f && 
                rPlayer.getAmount() > RESOURCE_MIN * 1.5f) {

                weight = 2 * count;
            }

            if (game != null && game.getMoves().size() > MAX_HISTORY_VIEW * 3) {
                weight += (1f + game.getMoves().size() * 0.1f) * count;
            }
        } else if ("STEAL_CARDS".equalsIgnoreCase(ef.getAction())) {

            // Chooses like DESTROY_CARDS, but the enemy's card object itself moves to the player's
            // hand, keeping its id.
            PlayerCard maxCard = null;
            int cost = 0;

            for (int i = 0; i < enemy.getCards().size(); i++) {
                PlayerCard eCard = enemy.getCards().get(i);
                Card card = collection.getCardById(eCard.getCardId());

                if (eCard.getAction() == null && 
                    card.canBeDiscarded() && 
                    card.getTotalCost() >= cost) {

                    maxCard = eCard;
                    cost = card.getTotalCost();
                }
            }

            if (maxCard != null) {
                enemy.getCards().remove(maxCard);
                player.getCards().add(maxCard);
            }

            // The 2 × count weight needs all amounts above 30 here.
            if (mPlayer.getAmount() > RESOURCE_MIN * 2 && 
                zPlayer.getAmount() > RESOURCE_MIN * 2 && 
                rPlayer.getAmount() > RESOURCE_MIN * 2) {

                weight = 2 * count;
            }

            if (game != null && game.getMoves().size() > MAX_HISTORY_VIEW * 3) {
                weight += (1f + game.getMoves().size() * 0.1f) * count;
            }
        } else if ("ENEMY_GAIN".equalsIgnoreCase(ef.getAction())) {
            // Candidates come from the whole collection, with totem equal to data (ignoring case)
            // or id equal to (int) count; hands and availability are not checked. Up to count of
            // them go to the enemy while it holds fewer than 6 cards with no pending action. The
            // weight uses the player's amounts and the late-game bonus.
            final List<PlayerCard> availableCards = new ArrayList<PlayerCard>();

            for (int i = 0; i < collection.getCards().size(); i++) {
                final Card card = collection.getCards().get(i);

                if (card.getTotem().equalsIgnoreCase(ef.getData()) ||
                    card.getId() == (int) count) {

                    availableCards.add(new PlayerCard(card.getId(), game.getNextCardId()));
                }
            }

            Collections.shuffle(availableCards);

            for (int i = 0; i < count && !availableCards.isEmpty(); i++) {

                if (getCardsCountInHand(enemy) < CARDS) {
                    if (!availableCards.isEmpty()) {
                        enemy.getCards().add(availableCards.get(0));
                        availableCards.remove(0);
                    }
                }
            }

            if (rPlayer.getAmount() > RESOURCE_MIN * 2 && 
                mPlayer.getAmount() > RESOURCE_MIN * 2 && 
                zPlayer.getAmount() > RESOURCE_MIN * 2) {

                weight = 2 * count;
            }

            if (game != null && game.getMoves().size() > MAX_HISTORY_VIEW * 3) {
                weight += (1f + game.getMoves().size() * 0.1f) * count;
            }
        }
        return weight;
    }

    /**
     * Counts only cards with no pending action, so cards already marked for discard do not fill
     * the hand.
     */
    private static int getCardsCountInHand(PlayerInfo player) {
        int result = 0;

        for (int j = 0; j < player.getCards().size(); j++) {
            final PlayerCard c = player.getCards().get(j);

            if (c.getAction() == null) {
                result++;
            }
        }
        return result;
    }

    /**
     * Builds a game for recursive scoring. Owner and enemy are cloned, and the moves go into a new
     * LinkedList holding the same move objects, so removing a move from the clone leaves the real
     * history intact.
     */
    private static NetworkGame cloneGame(NetworkGame game) {

        NetworkGame clone = new NetworkGame(game.getGameId());
        clone.setOwner(game.getOwner().clone());
        clone.setEnemy(game.getEnemy().clone());
        clone.setMoves(new LinkedList<PlayerMoveResponse>(game.getMoves()));

        return clone;
    }

    /**
     * Handles damage and tower-setting actions and returns their weight, or 0 for an action it
     * does not know.
     */
    private static float applyAttackEffects(CardEffect ef, NetworkGame game, 
        PlayerInfo player, PlayerInfo enemy, PlayerInfo playerPlayer, 
        PlayerInfo enemyPlayer, CardsCollection collection, float count, 
        float initCoeff) {

        float weight = 0f;

        if ("ATTACK_BY_WALL".equalsIgnoreCase(ef.getAction())) {
            // The damage equals the own wall, multiplied by initCoeff when that is positive, and
            // the wall is then spent. A tower ending at 0 returns ABSOLUTE_APPLY. Otherwise the
            // damage is scored, but it counts for nothing while the own tower is below 20.
            float eValue = player.getWall();
            eValue = initCoeff > 0 ? eValue * initCoeff : eValue;

            damagePlayer(Damage.NORMAL, enemy, eValue);

            player.setWall(0);

            if (enemy.getTower() == 0) {
                // loose's game
                weight = ABSOLUTE_APPLY;
            } else {
                weight = calculateDamage(enemy, enemyPlayer);

                if (player.getTower() < TOWER_MIN) {
                    weight = 0f;
                }
            }
        } else if ("ATTACK_OWN".equalsIgnoreCase(ef.getAction())) {
            // Self-damage scores negatively, and an own tower at or below 0 gives −2 ×
            // ABSOLUTE_APPLY.
            damagePlayer(Damage.NORMAL, player, count);
            weight = -calculateDamage(player, playerPlayer);

            if (player.getTower() <= 0) {
                // loose's game
                weight = -ABSOLUTE_APPLY * 2f;
            }
        } else if ("ATTACK".equalsIgnoreCase(ef.getAction())) {
            damagePlayer(Damage.NORMAL, enemy, count);
            weight = (enemy.getTower() <= 0) ? ABSOLUTE_APPLY : calculateDamage(enemy, enemyPlayer);
        } else if ("ATTACK_BY_LAST_CARD".equalsIgnoreCase(ef.getAction())) {

            if (game != null && !game.getMoves().isEmpty()) {

                // Returns −ABSOLUTE_APPLY at once if the player made the last move. Otherwise the
                // enemy takes count × how far the tower and wall in the last move's enemy record
                // exceed the player's current ones. The player takes count × how far the owner
                // record exceeds the enemy's. For example, record tower 30 and wall 10 against the
                // player's 25 and 5 means the enemy takes count × 10.
                PlayerMoveResponse last = game.getMoves().getLast();

                if (player.getId().equals(last.getOwner().getId())) {
                    // can't calculate this case
                    return -ABSOLUTE_APPLY;
                }

                int hDiff = 0, wDiff = 0;
                int eHDiff = 0, eWDiff = 0;

                if (!last.getOwner().getId().equals(player.getId())) {

                    hDiff = last.getEnemy().getTower() - player.getTower();
                    wDiff = last.getEnemy().getWall() - player.getWall();

                    eHDiff = last.getOwner().getTower() - enemy.getTower();
                    eWDiff = last.getOwner().getWall() - enemy.getWall();
                } else {

                    hDiff = last.getOwner().getTower() - enemy.getTower();
                    wDiff = last.getOwner().getWall() - enemy.getWall();

                    eHDiff = last.getEnemy().getTower() - player.getTower();
                    eWDiff = last.getEnemy().getWall() - player.getWall();
                }

                damagePlayer(Damage.NORMAL, player, count * (eHDiff + eWDiff));
                damagePlayer(Damage.NORMAL, enemy, count * (hDiff + wDiff));

                weight = -calculateDamage(player, playerPlayer) + calculateDamage(enemy, enemyPlayer);
                // Combined scores under 20 reject the effect.
                weight = weight < 20 ? -ABSOLUTE_APPLY : weight;

            } else {
                weight = -ABSOLUTE_APPLY;
            }
        } else if ("ATTACK_OWN_TOWER".equalsIgnoreCase(ef.getAction())) {
            // A fractional count is a share of the current value, so 0.25 of a 40 tower is 10.
            count = (int) count != count ? count * player.getTower() : count;
            damagePlayer(Damage.TOWER_ONLY, player, count);
            weight = -calculateDamage(player, playerPlayer);

            if (player.getTower() <= 0) {
                weight = -ABSOLUTE_APPLY * 2f;
            }
        } else if ("ATTACK_OWN_WALL".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * player.getWall() : count;
            damagePlayer(Damage.WALL_ONLY, player, count);
            weight = -calculateDamage(player, playerPlayer);
        } else if ("ATTACK_TOWER".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * enemy.getTower() : count;
            damagePlayer(Damage.TOWER_ONLY, enemy, count);
            weight = calculateDamage(enemy, enemyPlayer);
        } else if ("ATTACK_WALL".equalsIgnoreCase(ef.getAction())) {
            count = (int) count != count ? count * enemy.getWall() : count;
            damagePlayer(Damage.WALL_ONLY, enemy, count);
            weight = calculateDamage(enemy, enemyPlayer);
        } else if ("SET_ENEMY_TOWER".equalsIgnoreCase(ef.getAction())) {
            // Sets the tower to the truncated count outright. The damage score compares with the
            // snapshot, so lowering the enemy tower adds weight.
            enemy.setTower((int) count);
            weight = calculateDamage(enemy, enemyPlayer);
        } else if ("SET_OWN_TOWER".equalsIgnoreCase(ef.getAction())) {
            player.setTower((int) count);
            weight = -calculateDamage(player, playerPlayer);
        }

        return weight;
    }

    /**
     * Turns keywords in data into a multiplier, 1 when none match. ENEMY anywhere selects the
     * enemy's state, otherwise the player's. BRICK, MAGIC or ZOO, checked in that order, give that
     * resource's amount, or its income when PER_TURN is present. All keyword tests are
     * case-sensitive.
     */
    private static float getEffectCount(String data, PlayerInfo glPlayer, 
    		PlayerInfo glEnemy, CardsCollection collection) {

        float count = 1f;

        PlayerInfo glPi = data.contains("ENEMY") ? glEnemy : glPlayer;
        GameResource rPlayer = glPi.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = glPi.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = glPi.getResource(GameResourceType.RECRUITS);

        if (data.contains("BRICK")) {
            count = data.contains("PER_TURN") ? 
                rPlayer.getPerTurn() : rPlayer.getAmount();
        } else if (data.contains("MAGIC")) {
            count = data.contains("PER_TURN") ? 
                mPlayer.getPerTurn() : mPlayer.getAmount();
        } else if (data.contains("ZOO")) {
            count = data.contains("PER_TURN") ? 
                zPlayer.getPerTurn() : zPlayer.getAmount();
        } else {
            // For other data, later matches overwrite earlier ones. ENEMY_x counts the selected
            // side's cards whose totem occurs in lowercased x, so "ENEMY_FIRE" with two fire cards
            // gives 2. The ATTACK_CARDS and BUILD_CARDS tags below then replace that with counts
            // of attack or build cards.
            if (data.contains("ENEMY_")) {
                String cardTotem = data.replaceFirst("ENEMY_", "");
                count = 0f;
                for (int j = 0; j < glPi.getCards().size(); j++) {
                    PlayerCard card = glPi.getCards().get(j);

                    Card c = collection.getCardById(card.getCardId());

                    if (cardTotem.toLowerCase().contains(c.getTotem())) {
                        count++;
                    }
                }
            }

            if (data.contains("ENEMY_ATTACK_CARDS")) {
                final List<PlayerCard> cards = glEnemy.getCards();
                count = 0f;
                for (int j = 0; j < cards.size(); j++) {
                    final PlayerCard gCard = cards.get(j);

                    final Card card = collection.getCardById(gCard.getCardId());

                    if (card.isAttackCard()) {
                        count++;
                    }
                }
            }

            if (data.contains("OWN_ATTACK_CARDS")) {
                List<PlayerCard> cards = glPlayer.getCards();
                count = 0f;
                for (int j = 0; j < cards.size(); j++) {
                    PlayerCard gCard = cards.get(j);

                    Card card = collection.getCardById(gCard.getCardId());
                    if (card.isAttackCard()) {
                        count++;
                    }
                }
            }

            if (data.contains("ENEMY_BUILD_CARDS")) {
                List<PlayerCard> cards = glEnemy.getCards();
                count = 0f;
                for (int j = 0; j < cards.size(); j++) {
                    PlayerCard gCard = cards.get(j);

                    Card card = collection.getCardById(gCard.getCardId());
                    if (card.isBuildCard()) {
                        count++;
                    }
                }
            }

            if (data.contains("PLAYER_BUILD_CARDS")) {
                List<PlayerCard> cards = glPlayer.getCards();
                count = 0f;
                for (int j = 0; j < cards.size(); j++) {
                    PlayerCard gCard = cards.get(j);

                    Card card = collection.getCardById(gCard.getCardId());
                    if (card.isBuildCard()) {
                        count++;
                    }
                }
            }

            // OWN_x counts totems on the selected side, which is the player's unless data also
            // contains ENEMY. OWN_ATTACK_CARDS is excluded so its own count survives.
            if (data.contains("OWN_") && !data.contains("OWN_ATTACK_CARDS")) {
                String cardTotem = data.replaceFirst("OWN_", "");
                count = 0f;
                for (int j = 0; j < glPi.getCards().size(); j++) {
                    PlayerCard card = glPi.getCards().get(j);

                    Card c = collection.getCardById(card.getCardId());
                    if (cardTotem.toLowerCase().contains(c.getTotem())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Rates how much a card's gains for its owner help this player; each matching effect sets or
     * adds to the running weight, so later effects can replace earlier ones. A GRAIN_PER_TURN_OWN
     * effect starts at 2 and adds 3 × its count for a resource with income at most 3, so +1 brick
     * income at income 2 gives 5. A GRAIN_OWN effect on a resource at or below 15 sets 1 + count.
     */
    private static float getCardResourceWeight(Card card, PlayerInfo playerPlayer) {

        List<CardEffect> effect = card.getEffect();

        GameResource rPlayer = playerPlayer.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = playerPlayer.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = playerPlayer.getResource(GameResourceType.RECRUITS);

        float weight = 0;
        for (int i = 0; i < effect.size(); i++) {
            CardEffect cEffect = effect.get(i);

            if (cEffect.getAction().contains("GRAIN_PER_TURN_OWN")) {
                weight = 2;

                if (cEffect.getAction().contains("MAGIC") && mPlayer.getPerTurn() <= 3) {
                    weight = 2 + cEffect.getCount() * 3;
                }

                if (cEffect.getAction().contains("ZOO") && zPlayer.getPerTurn() <= 3) {
                    weight += cEffect.getCount() * 3;
                }

                if (cEffect.getAction().contains("BRICK") && rPlayer.getPerTurn() <= 3) {
                    weight += cEffect.getCount() * 3;
                }
            }

            if (cEffect.getAction().contains("GRAIN_OWN")) {
                if (cEffect.getAction().contains("MAGIC") && mPlayer.getAmount() <= RESOURCE_MIN) {
                    weight = 1 + cEffect.getCount() * 1;
                }

                if (cEffect.getAction().contains("ZOO") && zPlayer.getAmount() <= RESOURCE_MIN) {
                    weight = 1 + cEffect.getCount() * 1;
                }

                if (cEffect.getAction().contains("BRICK") && rPlayer.getAmount() <= RESOURCE_MIN) {
                    weight = 1 + cEffect.getCount() * 1;
                }
            }
        }

        return weight;
    }

    /**
     * Adjusts the value of giving up a card for each GRAIN effect naming bricks, magic or
     * recruits; only the words are tested, so this holds for either side. An income gain costs 7
     * when the current income is at most 2 and 1 when it is above 7. An amount gain adds 2 when
     * the amount is at most 15 and costs 7 above 70.
     */
    private static float calculateCardResourceIncrease(PlayerInfo player, Card card) {

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        float value = 0f;

        ArrayList<CardEffect> effect = card.getEffect();

        for (int i = 0; i < effect.size(); i++) {
            CardEffect ef = effect.get(i);

            if (ef.getAction().contains("GRAIN") && 
                (ef.getAction().contains("MAGIC") || 
                ef.getAction().contains("BRICK") || 
                ef.getAction().contains("ZOO"))) {

                if (ef.getAction().contains("PER_TURN")) {
                    if (ef.getAction().contains("MAGIC")) {
                        if (mPlayer.getPerTurn() <= 2) {
                            value -= 7f;
                        }
                        if (mPlayer.getPerTurn() > RESOURCE_PER_TURN_MAX) {
                            value -= 1f;
                        }
                    }

                    if (ef.getAction().contains("ZOO")) {
                        if (zPlayer.getPerTurn() <= 2) {
                            value -= 7f;
                        }
                        if (zPlayer.getPerTurn() > RESOURCE_PER_TURN_MAX) {
                            value -= 1f;
                        }
                    }

                    if (ef.getAction().contains("BRICK")) {
                        if (rPlayer.getPerTurn() <= 2) {
                            value -= 7f;
                        }
                        if (rPlayer.getPerTurn() > RESOURCE_PER_TURN_MAX) {
                            value -= 1f;
                        }
                    }
                } else {

                    if (ef.getAction().contains("MAGIC")) {
                        if (mPlayer.getAmount() <= RESOURCE_MIN) {
                            value += 2f;
                        }
                        if (mPlayer.getAmount() > RESOURCE_MAX) {
                            value -= 7f;
                        }
                    }

                    if (ef.getAction().contains("ZOO")) {
                        if (zPlayer.getAmount() <= RESOURCE_MIN) {
                            value += 2f;
                        }
                        if (zPlayer.getAmount() > RESOURCE_MAX) {
                            value -= 7f;
                        }
                    }

                    if (ef.getAction().contains("BRICK")) {
                        if (rPlayer.getAmount() <= RESOURCE_MIN) {
                            value += 2f;
                        }
                        if (rPlayer.getAmount() > RESOURCE_MAX) {
                            value -= 7f;
                        }
                    }
                }
            }
        }

        return value;
    }

    // compares the resource amount of "player" with the one of "playerPlayer"
    private static float calculateResourceWeight(String resource, PlayerInfo enemy, PlayerInfo player, PlayerInfo playerPlayer) {
        // The score is the new amount minus the snapshot amount, divided by 3 if the snapshot
        // exceeded 70. It is replaced by half the raw difference if the snapshot income exceeded
        // 7, which drops the division by 3. It is doubled if the snapshot amount was at most 15,
        // so 10 rising to 15 magic scores 5 × 2 = 10.
        float weight = 0f;

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        GameResource rEnemy = playerPlayer.getResource(GameResourceType.BRICKS);
        GameResource mEnemy = playerPlayer.getResource(GameResourceType.MAGIC);
        GameResource zEnemy = playerPlayer.getResource(GameResourceType.RECRUITS);

        float playerRes = "brick".equalsIgnoreCase(resource) ? rPlayer.getAmount() : 0f;
        float enemyRes = 0;
        float enemyPerTurn = 0;

        if ("brick".equalsIgnoreCase(resource)) {
            playerRes = rPlayer.getAmount();
            enemyRes = rEnemy.getAmount();
            enemyPerTurn = rEnemy.getPerTurn();
        }

        if ("magic".equalsIgnoreCase(resource)) {
            playerRes = mPlayer.getAmount();
            enemyRes = mEnemy.getAmount();
            enemyPerTurn = mEnemy.getPerTurn();
        }

        if ("zoo".equalsIgnoreCase(resource)) {
            playerRes = zPlayer.getAmount();
            enemyRes = zEnemy.getAmount();
            enemyPerTurn = zEnemy.getPerTurn();
        }

        weight = playerRes - enemyRes;

        weight = enemyRes > RESOURCE_MAX ? weight / 3f : weight;
        weight = enemyPerTurn > RESOURCE_PER_TURN_MAX ? (playerRes - enemyRes) / 2f : weight;
        weight = enemyRes <= RESOURCE_MIN ? 2f * weight : weight;

        return weight;
    }

    // compares the per turn income of "player" with the one of "playerPlayer"
    private static float calculatePerTurnWeight(String resource, PlayerInfo enemy, PlayerInfo player, PlayerInfo playerPlayer) {
        // The score is the new income minus the snapshot income, doubled unless above 7, and
        // halved when the snapshot amount exceeded 70. It is multiplied by 6 when the snapshot
        // income was at most 4, so income rising from 3 to 5 scores 2 × 2 × 6 = 24. The variable
        // enemyPerTurn holds the snapshot amount.
        float weight = 0f;

        GameResource rPlayer = player.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = player.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = player.getResource(GameResourceType.RECRUITS);

        GameResource rEnemy = playerPlayer.getResource(GameResourceType.BRICKS);
        GameResource mEnemy = playerPlayer.getResource(GameResourceType.MAGIC);
        GameResource zEnemy = playerPlayer.getResource(GameResourceType.RECRUITS);

        float playerRes = "brick".equalsIgnoreCase(resource) ? rPlayer.getPerTurn() : 0f;
        float enemyRes = 0;
        float enemyPerTurn = 0;

        if ("brick".equalsIgnoreCase(resource)) {
            playerRes = rPlayer.getPerTurn();
            enemyRes = rEnemy.getPerTurn();
            enemyPerTurn = rEnemy.getAmount();
        }

        if ("magic".equalsIgnoreCase(resource)) {
            playerRes = mPlayer.getPerTurn();
            enemyRes = mEnemy.getPerTurn();
            enemyPerTurn = mEnemy.getAmount();
        }

        if ("zoo".equalsIgnoreCase(resource)) {
            playerRes = zPlayer.getPerTurn();
            enemyRes = zEnemy.getPerTurn();
            enemyPerTurn = zEnemy.getAmount();
        }

        weight = playerRes - enemyRes;

        weight = (weight > RESOURCE_PER_TURN_MAX) ? weight : weight * 2f;
        weight = enemyPerTurn > RESOURCE_MAX ? weight / 2f : weight;
        weight = enemyRes <= 4 ? weight * 6f : weight;

        return weight;
    }

    // difference between the state of "playerBeforeMove" and the clamped state of "player"
    private static float calculateDamage(PlayerInfo player, PlayerInfo playerBeforeMove) {

        // The current tower and wall are clamped to 0 and their maximums, so overkill below 0 and
        // growth past the maximum do not count. For a snapshot of tower 30 and wall 10, now 25 and
        // 0, the score is 5 × 1.4 + 10 × 1.2 = 19; growth gives a negative result.
        int eTower = player.getTower() < 0 ? 0 : player.getTower();
        int eWall = player.getWall() < 0 ? 0 : player.getWall();
        eWall = eWall > player.getMaxWall() ? player.getMaxWall() : eWall;
        eTower = eTower > player.getMaxTower() ? player.getMaxTower() : eTower;

        return (playerBeforeMove.getTower().intValue() - eTower) * ATTACK_COEFF + 
        		  ((float) playerBeforeMove.getWall().intValue() - eWall) * ATTACK_WALL_COEFF;
    }

    /**
     * Applies count as damage, and a negative count heals. NORMAL lets the wall absorb first and
     * passes the rest to the tower, so wall 4 and damage 10 leave the wall at 0 and the tower 6
     * lower. WALL_ONLY floors the wall at 0, tower results are not floored, and fractions are
     * truncated.
     */
    private static void damagePlayer(Damage damage, PlayerInfo player, float count) {

        switch (damage) {
            case NORMAL:
                if (player.getWall() < count) {
                    float wDiff = count - player.getWall();

                    player.setWall(0);
                    player.setTower((int) (player.getTower() - wDiff));
                } else {
                    player.setWall((int) (player.getWall() - count));
                }
                break;

            case WALL_ONLY:
                player.setWall((int) (player.getWall() - count));
                if (player.getWall() < 0) {
                    player.setWall(0);
                }

                break;

            case TOWER_ONLY:
                player.setTower((int) (player.getTower() - count));
                break;
        }
    }

    /**
     * Effects with no compare type always apply. Otherwise arg1 is read from the player's snapshot
     * and arg2 from the enemy's, so "LESS,WALL,WALL" holds when the player's wall was lower.
     * Operators may be words or symbols, and an unknown operator makes the effect not apply.
     */
    protected static boolean isEffectCanBeApplied(CardEffect ef, PlayerInfo playerPlayer, PlayerInfo enemyPlayer, CardsCollection collection) {

        if (ef.getCompareType() == null) {
            return true;
        }

        String type = ef.getCompareType();
        String varA = ef.getCompareArg1();
        String varB = ef.getCompareArg2();

        float varAValue = getArgumentValue(playerPlayer, varA, collection);
        float varBValue = getArgumentValue(enemyPlayer, varB, collection);

        if ("EQUAL".equalsIgnoreCase(type) || "=".equalsIgnoreCase(type)) {
            return varAValue == varBValue;
        } else if ("NOT_EQUAL".equalsIgnoreCase(type) || "!=".equalsIgnoreCase(type)) {
            // Written as less-or-greater, so it holds when the two values differ.
            return varAValue > varBValue || varAValue < varBValue;
        } else if ("LESS".equalsIgnoreCase(type) || "<".equalsIgnoreCase(type)) {
            return varAValue < varBValue;
        } else if ("GREAT".equalsIgnoreCase(type) || ">".equalsIgnoreCase(type)) {
            return varAValue > varBValue;
        } else if ("LESS_EQUAL".equalsIgnoreCase(type) || "<=".equalsIgnoreCase(type)) {
            return varAValue <= varBValue;
        } else if ("GREAT_EQUAL".equalsIgnoreCase(type) || ">=".equalsIgnoreCase(type)) {
            return varAValue >= varBValue;
        }
        return false;
    }

    /**
     * Exact keywords are checked before totem substrings, so "MAGIC" alone is the magic amount
     * while a longer word containing MAGIC counts magic-totem cards. DEATH is tested first, so a
     * word naming two totems counts death cards. Anything else must be an integer literal, or
     * Integer.parseInt throws NumberFormatException.
     */
    private static float getArgumentValue(PlayerInfo glPlayer, String arg, CardsCollection collection) {

        if (arg == null || "ZERO".equalsIgnoreCase(arg) || "0".equalsIgnoreCase(arg)) {
            return 0f;
        } else if ("WALL".equalsIgnoreCase(arg)) {
            return glPlayer.getWall();
        } else if ("TOWER".equalsIgnoreCase(arg)) {
            return glPlayer.getTower();
        }

        GameResource rPlayer = glPlayer.getResource(GameResourceType.BRICKS);
        GameResource mPlayer = glPlayer.getResource(GameResourceType.MAGIC);
        GameResource zPlayer = glPlayer.getResource(GameResourceType.RECRUITS);

        if ("MAGIC_PER_TURN".equalsIgnoreCase(arg)) {
            return mPlayer.getPerTurn();
        } else if ("ZOO_PER_TURN".equalsIgnoreCase(arg)) {
            return zPlayer.getPerTurn();
        } else if ("BRICK_PER_TURN".equalsIgnoreCase(arg)) {
            return rPlayer.getPerTurn();
        } else if ("PER_TURN_OWN_MAGIC".equalsIgnoreCase(arg)) {
            return mPlayer.getPerTurn();
        } else if ("PER_TURN_OWN_ZOO".equalsIgnoreCase(arg)) {
            return zPlayer.getPerTurn();
        } else if ("PER_TURN_OWN_BRICK".equalsIgnoreCase(arg)) {
            return rPlayer.getPerTurn();
        } else if ("MAGIC".equalsIgnoreCase(arg)) {
            return mPlayer.getAmount();
        } else if ("ZOO".equalsIgnoreCase(arg)) {
            return zPlayer.getAmount();
        } else if ("BRICK".equalsIgnoreCase(arg)) {
            return rPlayer.getAmount();
        } else {
            if (arg.contains("DEATH")) {
                return collection.getCardsCountByTotem("death", glPlayer);
            }
            if (arg.contains("LIFE")) {
                return collection.getCardsCountByTotem("life", glPlayer);
            }
            if (arg.contains("FIRE")) {
                return collection.getCardsCountByTotem("fire", glPlayer);
            }
            if (arg.contains("NATURE")) {
                return collection.getCardsCountByTotem("nature", glPlayer);
            }
            if (arg.contains("MAGIC")) {
                return collection.getCardsCountByTotem("magic", glPlayer);
            }
            if (arg.contains("QUARRY")) {
                return collection.getCardsCountByTotem("quarry", glPlayer);
            }
            if (arg.contains("RECRUITS")) {
                return collection.getCardsCountByTotem("recruits", glPlayer);
            }
            if (arg.contains("SOUL")) {
                return collection.getCardsCountByTotem("soul", glPlayer);
            }

            return Integer.parseInt(arg);
        }
    }

    /**
     * Matches by card id over the whole list, including cards already marked for discard.
     */
    public static boolean inHands(PlayerInfo playerPlayer, int cardId) {

        for (int j = 0; j < playerPlayer.getCards().size(); j++) {
            final PlayerCard card = playerPlayer.getCards().get(j);

            if (card.getCardId().intValue() == cardId) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Applies tower-specific bonuses after a card is played, reading each player's tower name and
 * comparing current states with copies taken before the move. The card's own effects must already
 * be applied, because the before-move copies are only read and never changed.
 */
package ru.evvalin.archmage.model.helper;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;

class TowerProcessing {
	
	static void applyMove(Card cardAdded, 
								PlayerInfo playerInfo, 
								PlayerInfo opponentInfo,
								PlayerInfo playerInfoBeforeMove,
								PlayerInfo opponentInfoBeforeMove) {
		
		String towerName = playerInfo.getTowerName();
		String opponentTowerName = opponentInfo.getTowerName();
		
		// Each resource gains one if its card cost is positive: brick 3, magic 0, zoo 2 gives +1
		// bricks, +0 magic, +1 recruits.
		if ("archmage".equals(towerName)) {
			playerInfo
				.getResource(GameResourceType.BRICKS)
					.add((cardAdded.getBrick() > 0) ? 1 : 0);
			playerInfo
				.getResource(GameResourceType.MAGIC)
					.add((cardAdded.getMagic() > 0) ? 1 : 0);
			playerInfo
				.getResource(GameResourceType.RECRUITS)
					.add((cardAdded.getZoo() > 0) ? 1 : 0);
		}
		
		// бараки
		if("barraks".equals(towerName)) {
			playerInfo
				.getResource(GameResourceType.RECRUITS)
					.add((cardAdded.getZoo() > 0) ? 2 : 0);
		}
		
		
		// This check is independent of the player's, so both sides can gain 2 recruits from one
		// card.
		if("barraks".equals(opponentTowerName)) {
			opponentInfo
				.getResource(GameResourceType.RECRUITS)
					.add((cardAdded.getZoo() > 0) ? 2 : 0);
		}
		
		
		// если противник потерял уровень замка или стены, убийца
		// снимает с его замка ещё один уровень
		if("assasin".equals(towerName) && (opponentInfoBeforeMove.getTower() > opponentInfo.getTower() || 
				opponentInfoBeforeMove.getWall() > opponentInfo.getWall() )) {
			opponentInfo.setTower(opponentInfo.getTower() - 1);
		}
		
		// замок противника - крепость: если его уровень понизился, он восстанавливается на единицу
		if("fortress".equals(opponentTowerName) && opponentInfoBeforeMove.getTower() > opponentInfo.getTower()) {
			// This runs after the assassin step, so an assassin's extra hit is undone: tower 20,
			// hit to 18, assassin 17, fortress back to 18.
			opponentInfo.setTower(opponentInfo.getTower() + 1);
		}
		
		
		
		// наш замок понизился - замок противника повысил уровень
		if("fortress".equals(towerName) && playerInfoBeforeMove.getTower() > playerInfo.getTower()) {
			opponentInfo.setTower(opponentInfo.getTower() + 1);
		}
	}
}

/*
 * Turns a bot configuration into a PlayerInfo ready to join a game. It copies the names and image,
 * negates the id, sets the tower and wall limits, and parses the semicolon-separated start string
 * into tower, wall and three resources.
 */
package ru.evvalin.archmage.android.util;

import java.util.Arrays;

import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;

public class BotUtil {
    public static PlayerInfo configurationToPlayerInfo(BotConfiguration configuration) {
        PlayerInfo info = new PlayerInfo();
        // типа собственный ai
        info.setId(-configuration.getId());
        info.setName(configuration.getName());
        info.setTowerName(configuration.getTowerName());
        info.setWallName(configuration.getWallName());
        info.setImg(configuration.getPlayerImg());
        // The start string needs at least eight fields, or indexing throws
        // ArrayIndexOutOfBoundsException. A non-number throws NumberFormatException.
        String[] start = configuration.getStart().split(";");
        // A minimum above 100 raises the tower cap to 120; anything else gives 100.
        info.setMaxTower(configuration.getMin() > 100 ? 120 : 100);
        info.setTower(Integer.parseInt(start[0]));
        info.setMaxWall(60);
        info.setWall(Integer.parseInt(start[1]));
        // Each resource takes one field from 5 to 7 as its second constructor argument and one
        // from 2 to 4 as its third. For example, "20;10;1;2;1;5;5;5" gives bricks (5, 1) and magic
        // (5, 2).
        GameResource brick = new GameResource(GameResourceType.BRICKS,
                Integer.parseInt(start[5]), Integer.parseInt(start[2]));
        GameResource magic = new GameResource(GameResourceType.MAGIC,
                Integer.parseInt(start[6]), Integer.parseInt(start[3]));
        GameResource zoo = new GameResource(GameResourceType.RECRUITS,
                Integer.parseInt(start[7]), Integer.parseInt(start[4]));
        info.setResources(Arrays.asList(brick, magic, zoo));
        return info;
    }
}

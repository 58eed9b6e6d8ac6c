// Stand-in for Minecraft's Level: only its game time.
package net.minecraft.world.level;

public class Level {
    private long gameTime;

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}

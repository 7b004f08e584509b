package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkTest {

    @Test
    public void walkingMovesPlayerAndCameraAndWallsBlock() throws Exception {
        start(true);
        register("walker");
        Unit player = GameScreen2.actors[0];
        // up walks up-right, 4 px across and 2 px up a frame, into the top wall row
        display().keyPressed(UP);
        waitFor("the top wall", () -> player.y <= 12);
        Thread.sleep(300);
        display().keyReleased(UP);
        Thread.sleep(200);
        assertTrue("x " + player.x, player.x > 100);
        // the wall tile in row 0 stops the player at y 12; the map's edge alone would allow 6
        assertEquals(12, player.y);
        assertEquals(Math.min(player.x - GameScreen2.viewWidth / 2, 240 - GameScreen2.viewWidth), GameScreen2.cameraX);
        // the scrolled map is drawn, tiles cut at the view's edge included
        while (GameScreen2.cameraX % 12 == 0) hold(UP, 80);
        Image shot = Image.createImage(176, 208);
        GameScreen2.instance.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 2, 100, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0);
    }
}

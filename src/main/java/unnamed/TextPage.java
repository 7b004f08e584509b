/*
 * Shows a block of text as centered, word-wrapped lines on a white canvas, with one back command
 * that returns to the screen passed in at construction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class TextPage extends Canvas implements CommandListener {

    private Displayable returnTo;
    private String[] lines;
    private int scroll;

    public TextPage(Displayable returnTo, String title, String body) {
        this.returnTo = returnTo;
        // Wrapped once, at construction, to 10 pixels less than GameScreen2.viewWidth rather than
        // this canvas's own width.
        this.lines = GameScreen2.wrapText(body, GameScreen2.viewWidth - 10, Sprite.font);
        this.addCommand(new Command("返回", Command.BACK, 0));
        this.setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        GameScreen2.display.setCurrent(returnTo);
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.setFont(Sprite.font);
        int lineHeight = Sprite.font.getHeight();
        int totalHeight = lineHeight * lines.length;
        // Centers the block vertically; when the lines are taller than the canvas, the block starts
        // at the top and the up and down keys scroll it.
        int y = Math.max(0, (this.getHeight() - totalHeight) / 2) - scroll;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], this.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    protected void keyPressed(int keyCode) {
        int lineHeight = Sprite.font.getHeight();
        int most = Math.max(0, lineHeight * lines.length - this.getHeight());
        int action = this.getGameAction(keyCode);
        if (action == UP) {
            scroll = Math.max(0, scroll - lineHeight);
        } else if (action == DOWN) {
            scroll = Math.min(most, scroll + lineHeight);
        }
        this.repaint();
    }
}

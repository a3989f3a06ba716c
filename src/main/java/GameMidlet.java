/*
 * Builds the game canvas, shows it and runs it on its own thread; pausing switches a game in state
 * 2 to state 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
    extends MIDlet
{
    /**
     * Set in the constructor, before pauseApp can read it.
     */
    private static ChainCanvas canvas;

    public GameMidlet()
    {
        canvas = new ChainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        (new Thread(canvas)).start();
    }

    public void startApp() {
    }

    public void pauseApp() {
        // 中断されたらプレイ中 → 休憩
        if(canvas.state == 2)
        {
            canvas.state = 3;
            canvas.setSoftKey(0, "再開");
        }
    }

    public void destroyApp(boolean unconditional) {
    }
    
}

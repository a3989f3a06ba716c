import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
    extends MIDlet
{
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
        // on pause, move from state 2 to state 3 and label soft key 0 for resuming
        if(canvas.state == 2)
        {
            canvas.state = 3;
            canvas.setSoftKey(0, "\u518D\u958B");
        }
    }

    public void destroyApp(boolean unconditional) {
    }
    
}

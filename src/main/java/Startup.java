/*
 * MIDlet entry point: the constructor builds Game and registers itself in Game.startup, startApp
 * shows the game and calls init, pauseApp calls resume, and destroyApp and quit stop the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
    public Display display;
    public Game world;

    public Startup() {
        try {
            world = new Game();
            Game.startup = this;
        } catch (IOException e) { }
    }

    public void startApp() { 
        display = Display.getDisplay(this);
        display.setCurrent(world);
        world.init();
    }

    public void destroyApp(boolean unconditional) {        
        Game.stopGame();
    }

    protected void pauseApp() { 
        world.resume(); 
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

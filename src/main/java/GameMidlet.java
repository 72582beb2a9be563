/*
 * Lifecycle entry for the MIDP runtime. startApp stores the running instance for the static quit
 * and builds the GameScreen only on the first call, so a resume after pauseApp keeps the same
 * screen; quit needs startApp to have run first.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the screen once; the screen makes itself current.
 */
public final class GameMidlet extends MIDlet {

    private static GameMidlet instance;

    private boolean started = false;

    protected void startApp() {
        instance = this;
        if (!started) {
            started = true;
            new GameScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }

    /**
     * Asks the billing service to charge billingId. True only once it is paid.
     */
    public static boolean charge(String billingId) {
        return Billing.charge(billingId);
    }
}

/*
 * Registers a BubScr with Gl once, then runs Gl's startApp.
 */
import JGP.Gl;

public class BoboElf extends Gl {
    public void startApp() {
        if( !Gl.hasStarted ) {
            Gl.initApp(this, new BubScr(), 5, 0, 0);
        }
        super.startApp();
    }
}

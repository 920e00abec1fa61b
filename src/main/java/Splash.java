/*
 * Shows a splash image and text once, then moves to scene 1 after three seconds.
 */
import javax.microedition.lcdui.Graphics;

/*Shows splash for 3 secs.*/
final class Splash extends Screen2
{
    //== variables
    private boolean shown = true;
    private long startTime = System.currentTimeMillis();
    
    //== Constructors
    public Splash()
    {
    }    
    //== Methods
    final void paint(Graphics g)
    {
        // Drawn on the first paint only; later paints leave the screen as it is.
        if (shown)
        {
            GameUi.fillBackground(g, 0x000000);
            GameUi.drawImageNamed(g, "studio", 10, 50);
            GameUi.drawText(g, "www.studio.example", 25, 72, 2);
            shown = false;
        }
    }
    final void update()
    {
        if (System.currentTimeMillis()- startTime > 3000)
        {
            GunsMIDlet.navigator.switchScene(1);
        }
    }
    
    //== EOF
}

import javax.microedition.lcdui.Graphics;

/**
 * Base screen whose hooks do nothing; subclasses override only those they need.
 */
public class Screen2
{
    void keyPressed(int keyCode)
    {
    }

    void paint(Graphics g)
    {
    }

    void update()
    {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    void onHide()
    {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onCommand(int cmd)
    {
    }

}

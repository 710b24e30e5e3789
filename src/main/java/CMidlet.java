import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
	static CMidlet	instance;
	MainCanvas		canvas;

	public CMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if( canvas == null )
		{
			canvas = new MainCanvas();
			// Full screen before it is shown: MicroEmulator lays the screen out when it becomes current.
			canvas.setFullScreenMode( true );
			new Thread( canvas ).start();
			// Once only: MicroEmulator answers a setCurrent of the canvas already shown with
			// showNotify, then hideNotify, which would leave it hidden on the pause screen.
			Display.getDisplay( this ).setCurrent( canvas );
		}
	}

	protected void pauseApp()
	{}

	public void destroyApp( final boolean unconditional )
	{
		notifyDestroyed();
	}
}

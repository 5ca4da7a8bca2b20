/*
 * Shows a startup screen while the application finishes loading. The constructor takes its images
 * out of the shared DisplayHost.images table. run, on its own thread, repaints once a second until
 * AppConfig.ready is set and at least three passes have elapsed, then calls AppConfig.setStage(0).
 * paint fills the screen white, tiles the top and bottom strips across the width, and draws each
 * image still held at its UiLayout position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseCanvas implements Runnable 
{	
	public Image etrImage,huntImage,splashImage,topImage,bottomImage;
	private int tileCount, tileWidth;
	public SplashScreen() 
	{
		super("");
		byte[] bytes;
		// Decoded bytes take priority over the image in the table, and a decode failure is ignored
		// so that the table entry is used instead.
		if ((bytes = ResourceLoader.loadSplashBytes())!=null&&bytes.length>0) 
		{
			try 
			{
				splashImage=Image.createImage(bytes, 0, bytes.length);
			} 
			catch (Exception e) {}
		}
		// Either way, "splash1" is removed from the table, so the map stops holding it.
		if (splashImage==null)
		{
			AppConfig.statusText="";
			splashImage=(Image)DisplayHost.images.remove("splash1");
		}
		else
			DisplayHost.images.remove("splash1");		
		
		etrImage=(Image)DisplayHost.images.remove("etr");
		huntImage=(Image)DisplayHost.images.remove("hunt");
		topImage=(Image)DisplayHost.images.remove("spltop");
		bottomImage=(Image)DisplayHost.images.remove("splbt");
		tileWidth=topImage.getWidth();
		// Rounds up so the strips cover the full width: with screenWidth 240 and tileWidth 100,
		// tileCount is 2 + 1 = 3.
		tileCount=(BaseCanvas.screenWidth/tileWidth)+((BaseCanvas.screenWidth%tileWidth)!=0?1:0);		
	}
	public final void run()
	{
		int count = 0;
		while ((!AppConfig.ready)||count<3)
		{
			// A failed sleep is ignored, but the pass still refreshes only after the count has
			// gone up.
			try
			{
				Thread.sleep(1000);
				count++;
				refresh();
			}
			catch(Exception e)
			{
			}			
		}
		AppConfig.setStage(0);
		// Once these are null, later paint calls skip them.
		etrImage=huntImage=null;
	}
	public final void onKeyPressed(int keyCode) {}
	public final void onKeyReleased(int keyCode) {}
	public final void onPointerEvent(int eventType) {}
	public final void paint() 
	{
		BaseCanvas.graphics.setColor(0xffffff);
		BaseCanvas.graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		for (int i=0;i<tileCount;i++)
		{
			BaseCanvas.graphics.drawImage(topImage, i*tileWidth, 0, Graphics.TOP|Graphics.LEFT);			
			BaseCanvas.graphics.drawImage(bottomImage, i*tileWidth, BaseCanvas.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
		}
		if (null!=huntImage) BaseCanvas.graphics.drawImage(huntImage, UiLayout.huntImagePos.x, UiLayout.huntImagePos.y, UiLayout.huntImagePos.anchor);
		if (etrImage!=null) BaseCanvas.graphics.drawImage(etrImage, UiLayout.etrImagePos.x, UiLayout.etrImagePos.y, UiLayout.etrImagePos.anchor);
		if (null!=splashImage) BaseCanvas.graphics.drawImage(splashImage, UiLayout.splashImagePos.x, UiLayout.splashImagePos.y, UiLayout.splashImagePos.anchor);
	}	
}

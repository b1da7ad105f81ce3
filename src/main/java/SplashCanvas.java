/*
 * Shows a timed splash sequence on a full-screen canvas. A background thread repaints every 400 ms
 * while the canvas is visible, and each paint advances a frame counter that moves through pages.
 * Page 0 centres the logo, pages 1 and 2 draw the front image and play sound 1, and page 3 frees
 * the images and switches the display to the app's main menu. showNotify and hideNotify load and
 * drop the images and wake or park the thread through waitOrNotify.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends FullCanvas implements Runnable {

    private FortAtFire app; 
    int screenWidth;
    int screenHeight;
    
    
    private  Thread splash;
    private boolean visible;
		    
    
    byte currentPage;
    byte frameCount;
    
    Image welcome;    
    Image front;
    Image dum;
    
    public SplashCanvas(FortAtFire app) {
    
    welcome =null;
    front=null;
    
    screenWidth = getWidth();
    screenHeight = getHeight();
   
    currentPage = 0;
    frameCount = 0;     
    
   	this.app = app;  
  }
  
	public final void loadImages() {

        try {  
        	
        welcome = Image.createImage("/logo.png");
        front = Image.createImage("/front.jpg");      
           
        } catch (Exception e) {
            
        }
    }

    public final void unloadImages() {
        welcome = null;        
        front = null;
        System.gc();        
    }
    
       
	public final void showNotify() {		
		
        visible = true;              
        loadImages();        
        // The thread is created only once; later calls just wake it from its indefinite wait in
        // run.
        if (splash == null) {
            splash = new Thread(this);
            splash.start();
        }
        waitOrNotify(-1);
    }
	
	public final void hideNotify() {
		visible = false;				
		app.stopSounds();
        unloadImages();        
	}
	
	public final void drawFront(Graphics g) {                		  
			g.drawImage(front, 0, 0, 0);  		
		  }
	
    public final void paint(Graphics g) {         	 
        g.setColor(0,0,0);
		g.fillRect(0, 0, screenWidth, screenHeight);        
        switch (currentPage) {
            case 0:
                g.drawImage(welcome, (screenWidth - welcome.getWidth())/ 2, (screenHeight - welcome.getHeight()) / 2, 0); 
                sceneCount();
                break;
                
            case 1:
            case 2:
            	
            	drawFront(g);            	
            	app.playSound(1);
            	sceneCount();            	
                break;
                

            case 3:
            
            	// Page 3 hands over through buildMenu and setCurrent directly, so the app's screen
            	// number stays 0.
            	unloadImages(); 
            	 
            	app.buildMenu(1);
            	app.display.setCurrent(app.menu);            	
                break;
          
        }        
    }

    /**
     * Each page lasts four paints: frameCount counts from 0 to 3, and the paint that finds it at 3
     * moves to the next page and resets it.
     */
    public final void sceneCount() {        
        if (frameCount <= 2) { 
            frameCount++;           
        }else{
            currentPage++;          
            frameCount = 0;            
        }
    }

             
    /**
     * Loops while splash still refers to this thread. When the canvas is hidden, the thread waits
     * until showNotify notifies it.
     */
    public final void run() {           
		Thread currentThread = Thread.currentThread();
		while (splash == currentThread) {
			if (visible) {
				waitOrNotify(400);
				repaint();
			} else 
				waitOrNotify(0);			
		}
	}
    
    // 0 waits until notified, -1 notifies, any other value waits that many milliseconds
    public final void waitOrNotify(int time) {
		try {
			synchronized (this) {
				if (time == 0)
					wait();
				
				else if (time == -1) 
					notify();
				
				else
					wait(time);
			}
		} catch (Exception e) {
		}
	}
    
}

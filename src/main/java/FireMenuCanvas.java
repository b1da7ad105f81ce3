/*
 * Shows a full-screen menu of text items over the game's background, with a fire animation that
 * plays before the title appears. A background thread, started in the constructor, repaints every
 * 50 to 100 ms while the canvas is shown and blocks in waitFor while hidden; showNotify wakes it
 * and hideNotify parks it. Each paint advances the fire by one stage through drawFire, and the
 * title is drawn only once that reaches stage 8. Up and down keys move a wrapping selection inside
 * a window of visibleRows items kept by adjustWindow, and the two soft keys pass the left and
 * right commands to the listener.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class FireMenuCanvas  extends FullCanvas implements Runnable {
	

public int screenWidth = getWidth();

 public int screenHeight = getHeight();
    
public int capacity = 20; 

public int rowGap     = 3;

/**
 * Vertical shift for the menu: rows start this far above mid-screen, and the No Data message is
 * drawn at this y. With a 208-pixel screen it is 41.
 */
public int centerOffset    = screenHeight / 5;
 
 CommandListener listener = null;

 FortAtFire owner = null;
    
 String title = null;
    
 int itemCount = 0; 

int selectedIndex = 0; 

int textAnchor = Graphics.TOP | Graphics.LEFT;

    
/**
 * Fixed storage of capacity entries; appendItem writes at itemCount, and firstVisible..lastVisible
 * index into it.
 */
String[] items = new String[capacity];

   int firstVisible;

int lastVisible;

Command leftCommand  = null;

Command rightCommand = null;

Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   int fontHeight = font.getHeight();

/**
 * Height of the scroll window in rows; adjustWindow and appendItem keep lastVisible - firstVisible
 * at most visibleRows - 1.
 */
int visibleRows = 6;


//for threads
 boolean visible;
/**
 * Created with the field initialisers and started in the constructor; run keeps looping only while
 * this field still refers to the running thread.
 */
Thread thread = new Thread(this);

byte textPos; 
/**
 * Animation step used by drawFire: 1 to 6 draw a frame, 7 releases the last frame, and 8 means
 * finished, which paint uses to show the title and run uses to start advancing textPos.
 */
byte fireStage = 1;

Image[] fireFrames = new Image[6];
Image arrowImage ;


/**
 * Moves the window firstVisible..lastVisible so it contains selectedIndex, then clamps it to the
 * item range. With 10 items and window 0..5, moving to 6 gives 1..6, and wrapping from 0 up to 9
 * gives 4..9. When the window is narrower than visibleRows, as after a removal, it grows by one
 * row upward.
 */
private final void adjustWindow()  {
       if(selectedIndex < firstVisible)  {
          firstVisible = selectedIndex; 
        lastVisible  = firstVisible + visibleRows - 1;
	}
      else if(selectedIndex > lastVisible)  {
          lastVisible  = selectedIndex; 
         firstVisible = lastVisible - visibleRows + 1;
	}
      else if(lastVisible - firstVisible < visibleRows - 1)   firstVisible--;
      //if at the last item
      if(lastVisible >= itemCount)   lastVisible = itemCount - 1;
      // Both clamps run after every branch, so a window that ran past either end of the list is
      // pulled back inside 0..itemCount-1.
      if(firstVisible < 0)   firstVisible = 0; 

}

/**
 * Game actions UP and DOWN are checked first, then the raw key code, so the soft keys, reported as
 * -6 for left and -7 for right, are handled by the second switch.
 */
public final void keyPressed(int keyCode)  {
        switch(getGameAction(keyCode))  {
          case UP:
              //making a wrap-around vertical scrolling
            if(itemCount > 0) {
			 owner.playSound(6);
	       // Adding itemCount before the second modulo keeps the result non-negative: from 0 with
	       // 5 items, (-1 % 5 + 5) % 5 = 4.
	       selectedIndex = ((selectedIndex-1)%itemCount+itemCount)%itemCount;
              //its value should be 0..itemCount-1
		adjustWindow();
             repaint();
	} 
            break;

            case DOWN:
            if(itemCount > 0) {  
          owner.playSound(6);
         selectedIndex = (selectedIndex + 1)%itemCount;
        //its value should be 0..itemCount-1
       adjustWindow();
       repaint();
	} 
            break;

 }

 switch(keyCode) {
         case -7: 
        if(listener != null) listener.commandAction(rightCommand, this);
         break;

         case -6: 
         if(listener != null) listener.commandAction(leftCommand, this);
          break;
 }

}

/**
 * Only owner and title are stored; the thread starts at once but finds visible false and waits in
 * waitFor until showNotify. Any exception, such as when sign.png cannot be loaded, is swallowed.
 */
public FireMenuCanvas(FortAtFire owner,String title,Image ul,Image rl) {
    try {

	this.owner = owner;
       this.title = title;

	

	thread.start();

	textPos = 0;

	arrowImage  = Image.createImage("/sign.png");

    } catch(Exception e) {}
    }


// Shows one frame of the fire animation per call and releases the previous frame
public final  void  drawFire(Graphics g,int curY) {

	try {
	switch(fireStage) {

                     case 1:
		if(fireFrames[0]==null)
		fireFrames[0] = Image.createImage("/menu/fire/fire0.png");
 	// Each frame image is loaded on first use and centred horizontally; the first frame is drawn
 	// 10 pixels higher than the rest.
 	g.drawImage(fireFrames[0],(screenWidth-fireFrames[0].getWidth())/2,curY-10,0);
           fireStage++;
           break;

		case 2:
		if(fireFrames[1]==null)
		fireFrames[1] = Image.createImage("/menu/fire/fire1.png");
 	g.drawImage(fireFrames[1],(screenWidth-fireFrames[1].getWidth())/2,curY,0);
          fireStage++;
		// Dropping the previous frame once the next is drawn keeps at most one fire image
		// referenced between calls.
		fireFrames[0] = null;
		break;

		case 3:
		if(fireFrames[2] == null)
	fireFrames[2] = Image.createImage("/menu/fire/fire2.png");

		 g.drawImage(fireFrames[2],(screenWidth-fireFrames[2].getWidth())/2,curY,0);
	
	                fireStage++;
		fireFrames[1] = null;
		break;

		case 4:
		if(fireFrames[3] == null)
	fireFrames[3] = Image.createImage("/menu/fire/fire3.png");

		
	 		g.drawImage(fireFrames[3],(screenWidth-fireFrames[3].getWidth())/2,curY,0);
		fireStage++;
		fireFrames[2] = null;
		break;

		case 5:
		if(fireFrames[4] == null)
	fireFrames[4] = Image.createImage("/menu/fire/fire4.png");

		
	 		g.drawImage(fireFrames[4],(screenWidth-fireFrames[4].getWidth())/2,curY,0);
			
			fireFrames[3] = null;
		fireStage++;
	
		break;

		case 6:

		if(fireFrames[5] == null)
	fireFrames[5] = Image.createImage("/menu/fire/fire5.png");


		
	g.drawImage(fireFrames[5],(screenWidth-fireFrames[5].getWidth())/2,curY,0);
	fireFrames[4] = null;
	 fireStage++;
	
		break;

		// Stage 7 draws nothing and only releases the last frame; from stage 8 on no case matches,
		// so later calls do nothing.
		case 7:
		     fireFrames[5] = null;
	fireStage++;
			break;	

		       }

	            }catch(Exception e) {System.out.println("err in msgMenu");e.printStackTrace();}

    }


public final void paint(Graphics g) {

	owner.navigating = false;
    g.setFont(font);

     int row   = 0;


	g.setColor(102,85,136);
	   g.fillRect(0, 0, getWidth(), getHeight());
	 // The background is filled, then the smoke image is drawn twice 10 pixels apart, then the
	 // game panel, and the fire only after gameCanvas reports drawn, which showNotify clears.
	 g.drawImage(owner.gameCanvas.smoke,0,0,Graphics.TOP | Graphics.LEFT);
             g.drawImage(owner.gameCanvas.smoke,10,0,Graphics.TOP | Graphics.LEFT);

     owner.gameCanvas.drawPanel(g);
	
	if(owner.gameCanvas.drawn)
	drawFire(g,-10);


	g.setColor(255,255,34);	

     //Title 
    
    if(title!=null && fireStage==8)  {
	if(title!=null && title=="FORT at FIRE")
	 g.drawString(title,70,8,0);
	else
        g.drawString(title,(screenWidth - font.stringWidth(title))/2,8,0);

	}

    
    // No Data does not depend on gameCanvas.drawn, while the item list waits for it.
    if(itemCount<=0)   
         g.drawString("No Data", (screenWidth-g.getFont().stringWidth("No Data"))/2 + 1, centerOffset,textAnchor);
     
    //if Items in the Menu
     else if(owner.gameCanvas.drawn) {
       for(int i = firstVisible; i <= lastVisible; i++)  {

        if(selectedIndex == i)   {
		int itemX = (screenWidth - g.getFont().stringWidth(items[i]))/2;
		// Rows are spaced fontHeight+rowGap apart, starting centerOffset above mid-screen; row
		// counts rows within the window, not item indices.
		int itemY = (screenHeight/2) - centerOffset+row*(fontHeight+rowGap);
              
		// The arrow marks the selection 22 pixels left of the text and 5 pixels below its top.
		g.drawImage(arrowImage,itemX-22,itemY+5,Graphics.TOP | Graphics.LEFT);
		g.setColor(255,255,34);
              g.drawString(items[i],itemX,itemY,textAnchor);
           }
	else {
             //Menu Color  
	  g.setColor(255,255,255);
            g.drawString(items[i], (screenWidth - g.getFont().stringWidth(items[i]))/2,(screenHeight/2) - centerOffset+row*(fontHeight+rowGap),textAnchor);
          }
              row++; 
        }
    }


    g.setColor(0,0,0);
         
    //Soft key images

	if(leftCommand!=null)
		g.drawImage(owner.selectImage,0,screenHeight-owner.selectImage.getHeight(),0);

	if(rightCommand!=null)  {
   	
		// The right soft key shows the exit image when its command is labelled Exit, otherwise the
		// back image.
		if(rightCommand.getLabel()=="Exit")
		g.drawImage(owner.exitImage,screenWidth-owner.exitImage.getWidth(),screenHeight-owner.exitImage.getHeight(),0);
	else
	g.drawImage(owner.backImage,screenWidth-owner.backImage.getWidth(),screenHeight-owner.backImage.getHeight(),0);
	}

		
	// Each paint clears the splash canvas's front and welcome image references once the menu is on
	// screen.
	if(owner.splashCanvas.front!=null) {

	owner.splashCanvas.front = null;
	}

	if(owner.splashCanvas.welcome != null) {
	owner.splashCanvas.welcome = null;
	}

   }

/**
 * While visible, repaints every 50 ms during fire stage 1 and every 100 ms afterwards; once the
 * fire has finished it also advances textPos one step per pass, up to title.length() - 1. When
 * hidden it blocks in waitFor(0).
 */
public final  void  run()  {
        
	  Thread runner = Thread.currentThread();
                while (runner == thread)  {
	  //check is visible true 
	 
	            if(visible)  {

	    if(fireStage == 8)  {

		if(textPos < title.length()-1)
	 	textPos++;
	        }

	            repaint();

	  synchronized(this) { 
	   try  {
		if(fireStage>1)
	 	Thread.sleep(100);
		else
		  Thread.sleep(50);
	    } catch (InterruptedException ex) { }
			}
	            } //visible 
	    else  waitFor(0);    
       } //while          
   }
    
    /**
     * 0 waits while the menu is hidden, -1 wakes one waiting thread, and any other value waits
     * that many milliseconds.
     */
    public final void waitFor(int mode)  {
        try {
            synchronized(this)  {
                // The visible check is made while holding the lock, and showNotify sets visible
                // before calling notify, so a show that comes first keeps this thread from
                // waiting.
                if(mode == 0)  { if(!visible) wait(); }
                 else if(mode == -1)  notify();
                else wait(mode); 
		//waits certain Milli secs
            }
        } catch (Exception e)   { }
   }

    
public final void removeCommand(Command command)  {
       if(command == leftCommand) leftCommand = null;
        else if(command == rightCommand)  rightCommand = null;
}
    
/**
 * Position 0 sets the left soft key; any other value sets the right one.
 */
public final void setCommandAt(Command command, int position) {
       if(position == 0)  leftCommand = command;
        else   rightCommand = command;
  }
    
public final void setCommandListener(CommandListener commandListener)  {
       listener = commandListener;
 }
    
/**
 * The image is not used; only the text is stored.
 */
public final void appendItem(String text,Image image)  {
	appendItem(text);
 }
    
public final void appendItem(String text)  {
        items[itemCount] = text;
          itemCount++;
// The window grows with the list until it holds visibleRows items: after the sixth append it is
// 0..5, and a seventh leaves it unchanged.
if(lastVisible-firstVisible < visibleRows-1 && lastVisible < itemCount-1) lastVisible++;
   }
    
   public final void setTitle(String newTitle)   {
        title = newTitle;
   }
    
   public final int getSelectedIndex()   {
       return selectedIndex;
   }
    
   /**
    * The flag is ignored and the window is not moved; it follows the new index on the next key
    * press or removal.
    */
   public final void setSelectedIndex(int index, boolean selected)  {
        selectedIndex = index;
   }
    
   public final int size()  {
       return itemCount;
   }
    
   /**
    * Shifts later items down by one and clears the old last slot. The selection moves up only when
    * it was on the last item and at the bottom of the window; adjustWindow then fixes the window.
    */
   public final void removeItem(int index) {
        if(index < itemCount && itemCount > 0)  {
              for(int i = index; i < itemCount; i++)  {
            items[i] = items[i+1];
          }
	items[itemCount] = null;
          itemCount--;
        if(selectedIndex >= itemCount && selectedIndex != 0 && lastVisible == selectedIndex)  {
              selectedIndex--;
          }
        adjustWindow();
        repaint();
   }
 }
    
public final void showNotify() { 

try  {
		// Clearing drawn holds back the fire and the item list until the game canvas sets it
		// again; waitFor(-1) then wakes the run loop.
		owner.gameCanvas.drawn = false;
	    visible = true;
            if(thread == null) {
            thread = new Thread(this);thread.start();
        }
          waitFor(-1);
    } catch(Exception e) { }
    }

    public final void hideNotify()  {
        // Setting visible false sends run into waitFor(0) on its next pass.
        visible = false;
	owner.stopSounds();
    }
}

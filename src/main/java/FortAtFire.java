/*
 * Runs the MIDlet's screen navigation. The constructor loads settings, sound players and soft-key
 * images, builds the shared menu and text canvases, and shows the splash screen. Screen numbers
 * are nested: a child's number is its parent's number times ten plus an entry number. This lets
 * commandAction compute the next screen from the menu selection and lets Back return to screen /
 * 10. showScreen switches the display and records the number in screen, while buildMenu refills
 * the one FireMenuCanvas for every menu screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class FortAtFire extends MIDlet implements CommandListener {
	public GameCanvas gameCanvas;
	public Display display;

	
	SplashCanvas splashCanvas;
	GameSettings settings;
	/**
	 * Number of the screen last shown; commandAction derives both the next screen (screen * 10 +
	 * an entry number) and the Back target (screen / 10) from it.
	 */
	int screen;
	TextLoader textLoader=null;
	FireMenuCanvas menu;
	

	Image icon;
	Image scrollUpImage;
	Image scrollDownImage;
	
	public FortAtFire() {
		display = Display.getDisplay(this);

		settings = new GameSettings();
		
		settings.load();
		 
		loadSounds();
		 
		try{
			selectImage = Image.createImage("/menu/select.png");
			backImage = Image.createImage("/menu/back.png");
			exitImage = Image.createImage("/menu/exit.png");
			pauseImage = Image.createImage("/menu/pause.png");
			okImage = Image.createImage("/menu/ok.png");
			
			scrollUpImage=Image.createImage("/up.png");
			scrollDownImage=Image.createImage("/down.png");
		}catch(Exception e){}
		
		menu = new FireMenuCanvas(this, "Menu", null, null);
		menu.setCommandListener(this);

		splashCanvas = new SplashCanvas(this);
		
		showScreen(0);
		
		gameCanvas = new GameCanvas(this, settings);
		
		textCanvas = new TextCanvas(this, "", icon);
		textCanvas.setCommandListener(this);
		textCanvas.addCommand(backCommand);
		textLoader=new TextLoader("/Text.txt");
	}

	/**
	 * Set after a Back command. While it is true, further Back commands are ignored; showScreen
	 * and buildMenu clear it.
	 */
	boolean navigating;
	Command backCommand = new Command("Back", Command.EXIT, 1), secondBackCommand = new Command("Back", Command.EXIT, 1),
			exitCommand = new Command("Exit", Command.EXIT, 1), selectCommand = new Command("Select", Command.OK, 0);
	TextCanvas textCanvas;

	Image selectImage, backImage, exitImage, pauseImage,okImage;

	
	
	
	String soundFiles[] = { "welcome.mid",
					"congs.mid",
					"throw.mid",
					"level.mid",
					"blast.mid",
					"menu.mid",
					"gameover.mid" };

	Player players[] = new Player[soundFiles.length];

	/**
	 * Creates one MIDI player per sound file. An exception stops the loop, so entries after the
	 * failing file stay null.
	 */
	final void loadSounds() {

		try {

			for (int i = 0; i < players.length; i++) {
				players[i] = Manager.createPlayer(new DataInputStream(getClass()
						.getResourceAsStream("/sound/"			
						+ soundFiles[i])), "audio/midi");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plays sound number sound, counted from 1, so playSound(1) uses players[0] built from
	 * welcome.mid. Every other non-null player is deallocated and stopped first. The chosen
	 * player, unless it is already started, is closed and replaced by a fresh player from its
	 * resource, then realized and started. With sound off, all players are stopped instead.
	 */
	public final void playSound(int sound) {

		if (!settings.soundOff) {

			try {
				for (int i = 0; i < players.length; i++) {

					if (sound - 1 != i && players[i] != null) {
						players[i].deallocate();
						players[i].stop();
					}

				}
				if (players[sound - 1].getState() != Player.STARTED) {
					
						players[sound - 1].close();						
						players[sound - 1] = Manager.createPlayer(
								new DataInputStream(getClass().getResourceAsStream(
										"/sound/" + soundFiles[sound - 1])),
								"audio/midi");
						players[sound - 1].realize();
						players[sound - 1].start();
					}				
			} catch (Exception e) {
				System.out.println(" In Exception play " + (sound - 1));
				e.printStackTrace();

			}

		} else {
			try {
				for (int i = 0; i < players.length; i++) {
					players[i].deallocate();
					players[i].stop();
				}
			} catch (Exception e) {

			}
		}

	}

	public final void stopSounds() {
		try {
			for (int i = 0; i < players.length; i++) {

				players[i].deallocate();
				players[i].stop();

			}
		} catch (Exception e) {}
	}
	
	public final void showMainMenu() {
		showScreen(1);
	}

	/**
	 * Clears the shared menu and refills it for menu number scr; a number without a case leaves it
	 * empty. The entry order in each case must match the index arithmetic in commandAction, which
	 * maps entries of menus 1, 13 and 131 onto screens scr * 10 + n.
	 */
	final void buildMenu(int scr) {
		try{
		int size = menu.size();
		for (int q = 0; q < size; q++)
			menu.removeItem(0);
		System.gc();
		
		navigating = false;
		
		switch (scr) {

		case 1:

			menu.setTitle("FORT at FIRE");

			try{
			// Resume is listed only when a game can be resumed. When it is absent, commandAction
			// adds one to the index so the other entries keep their screen numbers.
			if (settings.resumeAvailable)
				menu.appendItem("Resume", null);
			menu.appendItem("New Game", null);			
			menu.appendItem("Info", null);
			
			
			if (!settings.soundOff)
				menu.appendItem("Sound-ON", null);
			else
				menu.appendItem("Sound-OFF", null);

			menu.setCommandAt(selectCommand, 0);
			menu.setCommandAt(exitCommand, 1);
			break;}catch(Exception e){}
			break;

		case 13:
		
			try{
			menu.setTitle("Info");
			menu.appendItem("High Score", null);
			menu.appendItem("Help", null);
			menu.appendItem("About Us", null);
			menu.appendItem("Disclaimer", null);  
			
			menu.removeCommand(exitCommand);
			menu.setCommandAt(secondBackCommand, 1);}
			catch(Exception e){}
			break;

			
		// Not a real menu: toggles the sound flag, saves it and rebuilds the main menu. It then
		// puts the cursor back on the Sound entry, which is index 3 when Resume is listed and 2
		// otherwise.
		case 14:
			// toggle sound and persist the setting
			if(!settings.soundOff){
				settings.soundOff =true;
			}		
			else if(settings.soundOff){
				settings.soundOff=false;
			}

			settings.save();
			buildMenu(1);
			
			if(settings.resumeAvailable)
				menu.setSelectedIndex(3, true);
			else
				menu.setSelectedIndex(2, true);
			
			break;

		case 131:
			menu.setTitle("Help");
			try{			
			menu.appendItem("Theme",null);			
			menu.appendItem("To Play",null);
			menu.appendItem("Keys",null);
			menu.appendItem("Scoring",null);
			menu.removeCommand(exitCommand);
			menu.setCommandAt(secondBackCommand, 1);}
			catch(Exception e){}
			break;

			
		case 140:		
			menu.setTitle("Sound");
			try{
			menu.appendItem("On", null);			
			menu.appendItem("Off", null);}   
			catch(Exception e){}			
			
			if(settings.soundOff) menu.setSelectedIndex(1, true);			
			
			break;
		
		
		
		}
		}catch(Exception ex){}
	}

	/**
	 * Displays screen num and records it in screen. Menu numbers go through buildMenu; 11 and 102
	 * start a new game and 10 resumes one. The text screens fill textCanvas from sections of
	 * Text.txt, or from the best score for 130.
	 */
	public final void showScreen(int num) {
		try{
		navigating = false;

		switch (num) {
		
		case 0:
			display.setCurrent(splashCanvas);
			screen = 0;
			break;

		case 1:
		case 12:
		case 13:
		case 14:
		case 131:
		case 140:
		case 141:
			
			buildMenu(num);
			
			if (num == 1 || num == 131) {
				display.setCurrent(menu);
				menu.setSelectedIndex(0, true);
			} else if ((num / 100) == 0 && num != 14) {
				display.setCurrent(menu);
				menu.setSelectedIndex(0, true);
			} else
				display.setCurrent(menu);

			screen = num;
			// The sound toggle lands back on the main menu, so it is recorded as screen 1 and
			// later Select or Back work from there.
			if(screen==14) screen=1;
			break;

		case 11:
			
			try{
			gameCanvas.startNewGame();
			display.setCurrent(gameCanvas);}catch(Exception e){}

			screen = 11;
			break;
			

		case 102:
			
			try{
			gameCanvas.startNewGame();
			display.setCurrent(gameCanvas);}catch(Exception e){}

			screen = 11;
			break;

		case 10:
			
			gameCanvas.resumeGame();

			display.setCurrent(gameCanvas);

			screen = 10;
			break;
			
		case 1310:		
			textCanvas.setTitle("Theme");
			textCanvas.setText(textLoader.load("Theme"));
			
			display.setCurrent(textCanvas);
			screen = 1310;
			break;
		
		case 1311:		
			textCanvas.setTitle("To Play");
			textCanvas.setText(textLoader.load("Toplay"));
			display.setCurrent(textCanvas);
			screen = 1311;
			break;
			
		case 1312:		
			textCanvas.setTitle("Keys");
			textCanvas.setText(textLoader.load("Keys"));
			display.setCurrent(textCanvas);
			screen = 1312;
			break;
		case 1313:
			textCanvas.setTitle("Scoring");
			textCanvas.setText(textLoader.load("Scoring"));
			display.setCurrent(textCanvas);
			screen = 1313;
			break;
		case 133:	
			textCanvas.setTitle("Disclaimer");
			textCanvas.setText(textLoader.load("Disclaimer"));
			display.setCurrent(textCanvas);
			screen = 133;
			break;	
			
			case 132:		
			
			try{
				textCanvas.setTitle("About Us");
				textCanvas.setText(textLoader.load("Aboutus"));}catch(Exception e){}
			display.setCurrent(textCanvas);
			screen = 132;
			break;
			
		case 130:		
			
			textCanvas.setTitle("High Score");			
			textCanvas.setText(settings.bestScore+"");			
			display.setCurrent(textCanvas);			
			screen = 130;			
			break;			
			
		}
		
		navigating = false;
		}
		catch(Exception ex){
			
		}
	}
	
	protected final void startApp() {
		
	}

	protected final void pauseApp() {
		if (!settings.quitting)
			gameCanvas.endGame();
	}

	
	
	/**
	 * The first call stops the game canvas, marks quitting and saves settings. Later calls skip
	 * that part, and notifyDestroyed runs every time.
	 */
	protected final void destroyApp(boolean unconditional) {
		if (!settings.quitting) {
			
			gameCanvas.active = false;
			
			settings.quitting = true;
			
			settings.save();
			
		}
		notifyDestroyed();
	}

	/**
	 * Select maps the highlighted entry to screen * 10 + n. On the main menu with Resume listed,
	 * entries 0 to 3 give 10, 11, 13 and 14 (resume, new game, Info, sound toggle). Without Resume
	 * the index is raised by one first, so New Game still gives 11. In Info (13) and Help (131)
	 * the index is used as is; for example, Help entry 2 gives 1312. Back shows screen / 10, so
	 * 1312 returns to 131.
	 */
	public final void commandAction(Command c, Displayable s) {

		try {

			int num, scrNum;

			if (c == List.SELECT_COMMAND || c == selectCommand) {
				
				// Screen is still 0 after the splash hands over to the menu, so this branch sets
				// it to 1 before the target is computed.
				if (screen / 10 == 0) {
					num = menu.getSelectedIndex();
					screen = 1;
					if (!settings.resumeAvailable)
						num++;					
				} 
				else if (screen /100== 0)
					num = menu.getSelectedIndex();
				
				else num = menu.getSelectedIndex();
				// map the selected index to the next screen number
				if (!(num==1&&(screen==1 || screen==13||screen==131)))
					if(!(num==2&&(screen==13||screen==131)))
					if(!((num==3)&&(screen==131||screen==13)))
					if(num>0)num++;
				scrNum =  screen * 10+num;
				
				
				showScreen(scrNum);
				
			}
			else if (c == secondBackCommand || c== backCommand) {

				
				// Returns without action while navigating is set. The previous Back leaves it true
				// until a later showScreen or buildMenu call clears it.
				if (navigating)		return;
				
				scrNum = screen / 10;
				showScreen(scrNum);
				navigating = true;}
			
			else if (c == exitCommand) {				

				destroyApp(true);
				return;
			}
		}
				
		catch( Exception e){}
	}
}

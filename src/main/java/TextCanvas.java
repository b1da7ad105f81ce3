/*
 * Draws a titled block of text on a full-screen canvas. setText word-wraps a string into the lines
 * array to fit the width, and paint draws lines from scrollOffset down to just above the bottom
 * bar. keyPressed scrolls with the up and down game actions. Commands are kept in two fields
 * rather than the platform's command bar, and the primary one is passed to the listener when its
 * soft key is pressed.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextCanvas extends FullCanvas {

	String emptyText = "No Data ";
	String title;
	String lines[] = {
			null, null, null, null, null
	};
	/**
	 * Number of wrapped lines. It is 0 before any setText, which shows emptyText; when it is
	 * exactly 1, that line is drawn at screen centre.
	 */
	int lineCount;
	int scrollOffset;
	int totalLines;
	int lastShownLine; 
	
	int textWidth;
	int textHeight;
	int lineHeight;
	int padding = 5;
	Font font;
	int fullHeight;
	int fullWidth;
	Command primaryCommand;
	Command secondaryCommand;
	CommandListener commandListener;
	
	

	FortAtFire app;

	public TextCanvas(FortAtFire app, String title, Image icon) {

		
		
		
		font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);		
		fullHeight=getHeight();
		fullWidth=getWidth();
		
		font.getHeight();

		

		this.app = app;

		this.title = title;

		textWidth = getWidth();
		textHeight = getHeight();
		lineHeight = font.getHeight() + padding;
	}
	
	
	public final void setTitle(String title) {

		this.title = title;
	}
	
	public final void paint(Graphics g) {

		int y = 3;

		int i; // starting line to show
		
		try{
		g.setColor(250, 210, 130);
		g.setColor(102, 85, 136); 
		
		g.fillRect(0, 0, getWidth(), getHeight());
		
		app.gameCanvas.drawPanel(g);
		if (title != null) {

			g.setColor(255, 255, 255);
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			
			if(title!= null)
				g.drawString(title, textWidth / 2, y, Graphics.HCENTER | Graphics.TOP);

			y = font.getHeight() + padding/2 + 2;
		}
		g.setColor(255, 255, 255);
		g.setFont(font);
		y+=4;
		if (lineCount == 0) { // no items
			g.drawString(emptyText, (textWidth - font.stringWidth(emptyText)) / 2, y + padding / 2, Graphics.LEFT | Graphics.TOP);
		}
		else if (lineCount == 1) { // single item
			g.drawString(lines[0], fullWidth / 2, fullHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
		else {
			// draw as many lines as fit above the bottom bar
			for (i = scrollOffset; i < lineCount && (y + lineHeight)<(textHeight-25); i++) {

				g.drawString(lines[i], 10, y + 10, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
			}

			// One past the last index drawn. It equals lineCount when every remaining line fitted,
			// which hides the down arrow.
			lastShownLine = i;
		}

		if (primaryCommand != null) {

			
			g.drawImage(app.okImage, 0, textHeight - app.backImage.getHeight(), 0);

			
		}

		
		if (scrollOffset > 0 && lineCount > 1)
			g.drawImage(app.scrollUpImage, (textWidth / 2) - 15, textHeight - app.scrollUpImage.getHeight() - 3, 0);
		
		if (lastShownLine < lineCount && lineCount > 1) 
			g.drawImage(app.scrollDownImage, (textWidth / 2) + 15, textHeight - app.scrollDownImage.getHeight() - 3, 0);}catch(Exception ex){}

	
	}

	public final void removeCommand(Command c) {

		if (c == primaryCommand) {

			primaryCommand = null;
		}

		else if (c == secondaryCommand) {

			secondaryCommand = null;
		}
	}

	/**
	 * Commands of type BACK, CANCEL, EXIT or OK become the primary command and any other becomes
	 * the secondary, replacing the previous one. The app's Back command is EXIT type, so it
	 * becomes primary.
	 */
	public final void addCommand(Command c) {

		int type = c.getCommandType();

		if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.OK)
			primaryCommand = c;
		
		else
			secondaryCommand = c;
	}
	

	public final void setCommandListener(CommandListener c) {

		commandListener = c;
	}

	/**
	 * Wraps text so each line stays within scrollPix, the width minus an M and 10 pixels.
	 * charWidth sums the widths of pending characters since lastPos, and lastConstruct is the
	 * width already on the current line. A space commits the pending word plus the space, and a
	 * line break commits the pending characters and starts a new line. When the sum passes
	 * scrollPix, the pending word moves to a new line if the line has a space; otherwise the long
	 * word is cut at i.
	 */
	public final void setText(String text) {
	
				
		int lastPos = 0, lastConstruct = 0, lastX = 0, i, charWidth;
		boolean spaceFound = false;
		char ch[];
		int scrollPix=textWidth - font.stringWidth("M") - 10;
		
		
		scrollOffset = 0;
		lineCount = 0;
				
		lines[lineCount] = "";
		ch = null;		
				
		// The trailing space makes the final word commit through the space branch. For "ab", the
		// space at index 2 gives lines[0] = "ab " and a final lineCount of 1.
		text = text + " ";
		ch = text.toCharArray(); // get the chars for the string
									// specified.

		charWidth = 0;
		for (i = 0; i < ch.length; i++) {
			charWidth += font.charWidth(ch[i]);

			if (ch[i] == '\r' || ch[i] == '\n') {
				lines[lineCount] = lines[lineCount] + new String(ch, lastPos, i - lastPos);
				lineCount++;
				growLines(lineCount);
				lines[lineCount] = "";
				lastConstruct = 0;
				charWidth = 0;
				spaceFound = false;
				lastPos = i + 1; // 1 step ahead of the line break
			}
			else if (ch[i] == ' ') {

				lines[lineCount] = lines[lineCount] +  new String(ch, lastPos, i - lastPos) + " ";
				charWidth = 0;
				lastConstruct = font.stringWidth(lines[lineCount]);

				lastPos = i + 1; // 1 step ahead of space
				spaceFound = true;

			}

			else if (charWidth + lastConstruct > scrollPix) {
				if (spaceFound) {
					lineCount++;
					growLines(lineCount);
					lines[lineCount] = new String(ch, lastPos, i - lastPos);
					spaceFound = false;

				}
				else {
					lines[lineCount] = lines[lineCount] +
					new String(ch, lastPos, i - lastPos);
					lineCount++;
					growLines(lineCount);
					lines[lineCount] = "";
				}
				charWidth = font.charWidth(ch[i]);

				lastConstruct = font.stringWidth(lines[lineCount]);

				lastPos = i;

			}
		}

		// Counts the last, still open line, so lineCount becomes the number of lines.
		lineCount++;
		growLines(lineCount);
		totalLines = lineCount;
	}
	
	
	/**
	 * Grows lines by five slots once size has reached its length, copying the existing entries.
	 * Callers pass each new lineCount, so lines[lineCount] stays a valid index.
	 */
	public final void growLines(int size) {

		if (size == lines.length) {

			String extraLines[] = new String[lines.length + 5];

			System.arraycopy(lines, 0, extraLines, 0, lines.length);
			
			lines = null;
			
			lines = extraLines;
			
			System.gc();
		}
	}

	public final void keyPressed(int code) {

		if (getGameAction(code) == DOWN) {

			if (totalLines > lastShownLine) 
				scrollOffset++;
			
		}
		else if (getGameAction(code) == UP) {

			if (scrollOffset > 0)
				scrollOffset--;
			
		}
		else if (code == -6) { // primary command
			// The soft key sends the primary command to the listener. From FortAtFire that is
			// Back, which shows screen / 10.
			if (primaryCommand != null && commandListener != null) {

				commandListener.commandAction(primaryCommand, this);
			}
		}
		

		repaint();
	}

	public final void showNotify() {

		repaint();
	}

	public final void hideNotify() {
	}
}

/*
 * Holds the game's shared state as static fields (profile, money, rank, race results, slot tables,
 * flags) and the drawing helpers for a 128x128 screen. Most helpers call loadImage, which writes
 * into the shared currentImage field. They then draw one cell of a sprite strip by setting a clip
 * rectangle and shifting the image so that cell lies under it. Numbers come from digitsImage,
 * which has 6-pixel digit cells and symbol cells at fixed columns, and text comes from the 5-pixel
 * glyphs of f_varchar. It also has text splitting and wrapping, time formatting, random tips, tone
 * playback through TrackScreen.engineSound, and getHistory, which reads GameUi.history after each
 * loadRecord call.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Common UI elements
 */
public final class GameUi {
	// Format fonts
	static final Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	static final Font fontSmall=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	static final Font textFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	static final Font fontLarge=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);

	/**
	 * drawTime reuses this buffer to build the lap number and clears it before each use.
	 */
	static StringBuffer textBuffer=new StringBuffer();
	public static String playerName="";
	public static String supportEmail="info@game.example";
	public static int bonus,cash;
	/**
	 * drawStats shows a rank of 0 as "NA".
	 */
	public static int rank=3;

	public static boolean paused;
	public static boolean profileLoaded;

	public static String password="";
	public static String mobileNo;
	public static String serverMessage;
	public static String billingInfo;
	public static int level=1;
	public static boolean firstRun=true,timeAttack;
	public static boolean practice,newsShown=false;
	public static int zone=0; 
	public static int specialZone;
	public static String specialZoneDescription="";
	public static int selectedIndex=0;
	public static int raceId;
	static Random random=new Random();

	/**
	 * Empty by default, so drawPods falls back to the "pods" resource until data is loaded here.
	 */
	public static byte[] imageData=new byte[0];
	// Results
	public static int[] scores;
	public static String[] bestRacers=new String[3];
	public static int[] bestRanks=new int[3];
	public static String[] bestDates=new String[3];
	/**
	 * Parallel tables that share one slot index, 16 entries each.
	 */
	public static int[] slotScores=new int[16];
	public static String[] slotNames= new String[16];
	public static int[] slotPlayers=new int[16];
	public static int[] slotPrizes=new int[16];
	public static TrackScreen race;
	// For storing media
	public static boolean useCustomImage;
	public static byte[] customImageData;
	public static int upgradeCost;
	public static String trackName;
	public static int onlinePlayers;
	public static int pendingRaces;
	public static int secondsToStart;
	public static String[] racerNames;
	public static int[] racerTimes;
	public static boolean resultsFinal=false;
	public static boolean vibrateEnabled;
	public static boolean flagU=true;
	public static boolean cheatEnabled=false;
	public static int cheatPreset=0;
	public static int[] history;
	public static boolean hasBestTime;
	public static boolean trackLoaded;
	// Image buffer
	static Image currentImage;
	static Graphics currentGraphics;
	static DirectGraphics directGraphics;
	/**
	 * Loaded once when the class is initialised. If loading fails, drawDigits and drawTime draw
	 * nothing.
	 */
	static Image digitsImage=loadImage("f_num");
	static Image timeExtImage=loadImage("timeext");
	/**
	 * splitText returns this one shared zero-length array for every empty input.
	 */
	static final String[] emptyArray = new String[0];

	/**
	 * The path is resolved through the class of the shared Random, so callers pass an absolute
	 * path such as "/st.ott". The data is copied in 512-byte chunks until read returns a count of
	 * zero or less. An IOException yields null.
	 */
	public static final byte[] readResource(String fileName){
		try {
			// Get an input stream for the resource
			InputStream in= random.getClass().getResourceAsStream(fileName);
			// Read the data
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[512];
			int bytesRead;
			while((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			// Cleanup
			in.close();
			return out.toByteArray();
		} catch (IOException ex){
			return null;
		}
	}

	/**
	 * Produces minutes'seconds"hundredths, with seconds and hundredths padded to two digits. For
	 * example, 83456 ms gives minutes 1, seconds 83-60=23 and hundredths 456/10=45, so the result
	 * is 1'23"45.
	 */
	static final  String  formatTime(long msec){
		int minutes=(int) msec/60000;
		int seconds=(int)msec/1000 - minutes*60;
		int hundredth =(int) (msec % 1000) /10;
		StringBuffer sb=new StringBuffer(String.valueOf(minutes)).append("'");
		if(seconds<10){
			sb.append("0").append(seconds).append("\"");
		}
		else sb.append(seconds).append("\"");
		if(hundredth<10){
			sb.append("0").append(hundredth);
		}
		else {
			sb.append(hundredth);
		}
		return sb.toString() ;
	}
	/**
	 * Fill screen with a color
	 */
	static final void fillBackground(javax.microedition.lcdui.Graphics g, int c){
		g.setClip(0,0,128,128);
		g.setColor(c);
		g.fillRect(0,0,128,128);
	}

	/**
	 * Draw the header and footer
	 */
	static final void drawFrame(javax.microedition.lcdui.Graphics g, boolean hasHeader){
		// The four corners are cells of one h_corner strip, each clipped to 19x20. For example,
		// the top-right clip at x 107 with the image at 88 shows image columns 19-37. Bottom-left
		// shows columns 38-56 and bottom-right shows 57-75.
		currentImage=loadImage("h_corner");
		if (currentImage!=null){
			// Draw the corners
			g.setClip(2,2,19,20);
			g.drawImage(currentImage,2, 2,Graphics.TOP|Graphics.LEFT);
			g.setClip(107,2,19,20);
			g.drawImage(currentImage,88,2,Graphics.TOP|Graphics.LEFT);
			g.setClip(2,94,19,20);
			g.drawImage(currentImage,-36,94,Graphics.TOP|Graphics.LEFT);
			g.setClip(107,94,19,20);
			g.drawImage(currentImage,50,94,Graphics.TOP|Graphics.LEFT);
		}

		// The clip is reset to the full screen before the header and command bar are drawn.
		g.setClip(0,0,128,128);
		if (hasHeader){
			currentImage=loadImage("h_header");
			g.drawImage(currentImage,12,0,Graphics.TOP|Graphics.LEFT);
		}
		currentImage=loadImage("h_cmd");
		g.drawImage(currentImage,0,115,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Read an image from the resources. In case of an error a null is returned.
	 */
	static final Image loadImage(String name){
		// currentImage is cleared first, so a failed load returns null rather than an earlier
		// image. For example, the name "cmds" loads "/cmds.png".
		currentImage=null;
		try {
			currentImage=Image.createImage("/"+name+".png");
		} catch (IOException ex){
		}
		return currentImage;
	}


	/**
	 * Draw an image into the graphics context.
	 */
	static final void drawImageNamed(javax.microedition.lcdui.Graphics g, String name,int x,int y){
		currentImage=loadImage(name);
		if (currentImage!=null){
			g.drawImage(currentImage,x,y,Graphics.TOP|Graphics.LEFT);
		}
		currentImage=null;
	}

	/**
	 * Draw two commands at the bottom of the screen. Drawn from the button image.
	 */
	static final void drawCommands(javax.microedition.lcdui.Graphics g, short leftCommand,short rightCommand){
		// cmds is a vertical strip of 9-pixel labels. Command n is shown by moving the image up
		// n*9, and -1 draws nothing. For example, leftCommand 2 places the image at y 99, so its
		// rows 18-26 fill the clip at rows 117-125.
		currentImage=loadImage("cmds");
		if (currentImage!=null){
			g.setClip(0,117,128,9);
			if (leftCommand!=-1){
				g.drawImage(currentImage,11,117-leftCommand*9,Graphics.TOP|Graphics.LEFT);
			}
			if (rightCommand!=-1){
				g.drawImage(currentImage,71,117-rightCommand*9,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw the pod image, from the loaded data if there is any, else from the resources
	 */
	static final void drawPods(javax.microedition.lcdui.Graphics g){
		g.setClip(0,0,128,128);
		// Loaded pod data is used when present. If decoding it throws, the "pods" resource is used
		// instead.
		if (imageData!=null && imageData.length > 0){
			try {
				currentImage=Image.createImage(imageData,0,imageData.length);
			} catch (Exception ex){
				currentImage=loadImage("pods");
			}
		}
		else currentImage=loadImage("pods");	

		if (currentImage!=null){
			g.drawImage(currentImage,36, 17,Graphics.TOP|Graphics.LEFT);
		}
		currentImage=null;
	}

	
	/**
	 * Draw statistics relating to car and player name, credits, payment details and rank
	 */
	static final void drawStats(javax.microedition.lcdui.Graphics g){
		currentImage=loadImage("trophy");
		g.setClip(80,53,20,10);
		if (currentImage!=null){
			g.drawImage(currentImage,80,53,Graphics.TOP|Graphics.LEFT);
		}
		currentImage=null;
		currentImage=loadImage("podstats");

			// The stats clip depends on the Billing letter. With none of C, L or S, the 20x10
			// trophy clip set above still applies.
			if(GunsMIDlet.instance.getAppProperty("Billing").startsWith("C") || GunsMIDlet.instance.getAppProperty("Billing").startsWith("L")){
				g.setClip(10,56,40,53);
			}
			else if(GunsMIDlet.instance.getAppProperty("Billing").startsWith("S")){
				g.setClip(10,50,40,53);
			}
			if (currentImage!=null){
				g.drawImage(currentImage,10,56,Graphics.TOP|Graphics.LEFT);
			}
			// Every value is drawn with anchor 2, so it uses the second glyph row of the font
			// strip.
			drawText(g, playerName, 35, 57, 2);
			if (rank==0){
				drawText( g, "NA", 102, 57, 2);
			}
			else {
				drawText(g, String.valueOf(rank), 102, 57, 2);
			}
			drawText(g, new StringBuffer().append (String.valueOf( ChargeSprite.baseSpeed)).append("mph/s").toString(), 55, 68, 2);
			drawText(g, new StringBuffer().append (String.valueOf( ChargeSprite.limit)).append("mph/s").toString(), 55, 75, 2);
			drawText( g, new StringBuffer().append (String.valueOf(ChargeSprite.limitMax)).append("mph/s").toString(), 55, 82, 2);
			drawText(g, String.valueOf( ChargeSprite.grip), 55, 89, 2);
			drawText( g, new StringBuffer().append("$").append (String.valueOf(cash)).toString(), 55, 96, 2);
			// The bonus line is left out for S billing.
			if(!GunsMIDlet.instance.getAppProperty("Billing").startsWith("S"))
			  drawText( g, String.valueOf(bonus), 55, 103, 2);
	}

	/**
	 * Draw the zone indicators, five of them or four. 
	 */
	static final void drawZones( javax.microedition.lcdui.Graphics g){
		// The zones image is moved only offset pixels per indicator while the clip moves 21, so
		// indicator i shows image columns from 18*i. For example, i=2 shows columns 36-53.
		currentImage=loadImage("zones");
		int offsetX=16;
		int count=5;
		int offset=3;
		// Reduces to practice or specialZone==0. In that case four indicators are drawn from x=23
		// instead of five from x=16.
		if ((practice || (!practice && specialZone==0))){
			// Only 4 zones
			count=4;
			offsetX=23;
			offset=3;
		}
		if (currentImage!=null){
			for (int i=0; i < count; i++){
				g.setClip(offsetX+i*21,30,18,20);
				g.drawImage(currentImage,offsetX+i*offset,30,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw the three background buttons and the track preview images. 
	 */
	static final void drawTracks( javax.microedition.lcdui.Graphics g){
		//Draw the buttons
		currentImage=loadImage("ico_button");
		if (currentImage!=null){
			// Three buttons, 32 pixels apart, starting at x 18.
			g.setClip(0,25,128,28);
			for (int i=0; i < 3; i++){
				g.drawImage(currentImage,18+i*32,25,Graphics.TOP|Graphics.LEFT);
			}
		}
		//Draw track names
		currentImage=null;
		currentImage=loadImage("tracklabel");
		if (currentImage!=null){
			for (int i=0; i < 3; i++){
				// Label i has an 8-pixel clip at 40+32*i, and the image is shifted left by 8*i, so
				// it shows image columns 8*i to 8*i+7.
				g.setClip(40+i*32,45,8,9);
				g.drawImage(currentImage,(40+i*32)-i*8,45,Graphics.TOP|Graphics.LEFT);
			}
		}
		// Draw the tracks
		currentImage=null;
		currentImage=loadImage("tracks");
		if (currentImage!=null){
			for (int i=0; i < 3; i++){
				g.setClip(20+i*32,29,24,18);
				// Previews are 24 pixels wide, and zone selects a page of three. For
				// example, zone 1 with i=2 shows preview 5, which is columns 120-143.
				g.drawImage(currentImage,(20+i*32)-((zone*3+i)*24),29,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw the custom image, if one is set.
	 */
	 static final void drawCustomImage( javax.microedition.lcdui.Graphics g){
		 // Clearing first means a disabled or undecodable custom image draws nothing rather than a
		 // stale image.
		 currentImage=null;
		 if (useCustomImage && customImageData!=null){
			 try {
				 currentImage=Image.createImage(customImageData,0,customImageData.length);
			 } catch (Exception ex){
			 }
		 }

		 if (currentImage!=null){
			 g.drawImage(currentImage, 45, 18, Graphics.TOP|Graphics.LEFT);
		 }
		 currentImage=null;
	 }
	 /**
	  * Draw a number using the digit image
	  */
	 static final void drawDigits(javax.microedition.lcdui.Graphics g, int value, int x, int y){
		 // Negative values draw nothing. Digit d at position i is clipped at x+6*i with the image
		 // at x+6*(i-d), so cell d shows. For value 47 at x 10, the '4' is drawn with the image at
		 // -14, which shows columns 24-29.
		 if (digitsImage!=null && value>=0){
			 String valueStr=String.valueOf(value);
			 int index;
			 for(int i=0; i < valueStr.length(); i++){
				 index=Integer.parseInt(valueStr.substring(i,i+1));
				 g.setClip(x+i*6,y,6,7);
				 g.drawImage(digitsImage,x+((i-index)*6),y,Graphics.TOP|Graphics.LEFT);
			 }
		 }
	 }
	 /**
	  * Draw a time given in milliseconds. With advance set, a sign symbol is drawn
	  * in front of it; otherwise an optional lap number is drawn first, placed to the
	  * left of x when edge is set.
	  */
	 static final void drawTime( javax.microedition.lcdui.Graphics g, long msec, int x, int y, boolean advance, int lap,boolean edge){
		 int index; 
		 if (digitsImage!=null){
			 int delta=0;
			 // Check for negative times
			 if (advance){
				 if (msec>0){
					 delta=60;
				 } else if (msec < 0){
					 delta=67;
					 msec=-msec;
				 } else {
					 advance=false;
				 }
			 }
			 // Split as in formatTime. The minutes occupy a single 6-pixel cell.
			 int minutes=(int) msec/60000;
			 int seconds=(int)msec/1000 - minutes*60;
			 int hundredth=(int) (msec % 1000) /10;

			 int ptr=x;
			 if (advance){
				 g.setClip(ptr,y,7,7);
				 g.drawImage(digitsImage,(ptr-delta),y,Graphics.TOP|Graphics.LEFT);
				 ptr=ptr+7;
			 }
			 else if (lap>=0){
				 // The lap is shown 1-based. With edge set, drawing starts at x minus the digits
				 // and their 3-pixel separator, so the lap number ends at x. For example, lap 9 is
				 // shown as "10" and starts at x-15.
				 textBuffer.delete(0,textBuffer.length()).append(lap+1);
				 if (edge){
					 ptr=ptr-(textBuffer.length()*6+3);
				 }
				 for(int i=0; i < textBuffer.length(); i++){
					 index=textBuffer.charAt(i)-48; // '0'=48
					 g.setClip(ptr,y,6,7);
					 g.drawImage(digitsImage,(ptr-(index*6)), y,Graphics.TOP|Graphics.LEFT);
					 ptr=ptr+6;
				 }
				 g.setClip(ptr,y,3,7);
				 // The 3-pixel cell at column 77 follows the lap number.
				 g.drawImage(digitsImage,(ptr-77), y, Graphics.TOP|Graphics.LEFT);
				 ptr=ptr+3;
			 }
			 g.setClip(ptr,y,6,7);
			 g.drawImage(digitsImage,(ptr-(minutes*6)), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+6;

			 g.setClip(ptr,y,3,7);
			 g.drawImage(digitsImage,(ptr-74), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+3;
				
			 g.setClip(ptr,y,6,7);
			 g.drawImage(digitsImage,(ptr-((seconds/10)*6)), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+6;
			 g.setClip(ptr,y,6,7);
			 g.drawImage(digitsImage,(ptr-((seconds % 10)*6)), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+6;
			 g.setClip(ptr,y,3,7);
			 g.drawImage(digitsImage,(ptr-74), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+3;
			 g.setClip(ptr,y,3,7);
			 g.drawImage(digitsImage,(ptr-74), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+3;
			 g.setClip(ptr,y,6,7);
			 g.drawImage(digitsImage,((ptr-((hundredth/10)*6))), y, Graphics.TOP|Graphics.LEFT);
			 ptr=ptr+6;
			 g.setClip(ptr,y,6,7);
			 g.drawImage(digitsImage,((ptr-((hundredth % 10)*6))), y, Graphics.TOP|Graphics.LEFT);
		 }
	 }
	 /**
	  * Print a string to the screen using a variable pitch font. Anchor 2 selects
	  * the second row of the font image. Returns the number of line breaks.
	  */
	 static final int drawText(javax.microedition.lcdui.Graphics g, String str,int x, int y, int anchor){
		 // Anchor 2 shifts the font image up 5 pixels so its second 5-pixel row is shown. Any
		 // other anchor uses the first row.
		 int index,cx,cy,lines=0;
		 int vOffset=0;
		 int ch;
		 if (str!=null){
			 if (anchor==2){
				 vOffset=5;
			 }
			 currentImage=loadImage("f_varchar");
			 // Uppercasing maps lowercase letters onto the same glyphs.
			 str=str.toUpperCase();
			 cx=x;
			 cy=y;
			 int size=str.length();
			 for (int i=0; i < size; i++){
				 ch=str.charAt(i);
				 // A space moves 5 pixels without drawing. A newline returns to x, moves down 5
				 // pixels and is counted in the returned value.
				 if (ch==32){
					 cx=cx+5;
				 } else if (ch==10){
					 cx=x;
					 cy=cy+5;
					 lines++;
				 }

				 else {
					 // Codes 33-96 map to glyph index ch-33. For example, 'A' (65) is index 32 and
					 // is drawn with the image at cx-160. Other codes are skipped without moving
					 // the cursor.
					 if ( ch>=32 && ch<=96){
						 index=ch-33;
					 } else {
						 continue;
					 }
					 g.setClip(cx,cy,5,5);
					 if (currentImage!=null){
						 g.drawImage(currentImage,(cx-index*5),(cy-vOffset),Graphics.TOP|Graphics.LEFT);
					 }
					 cx=cx+5;
				 }
			 }
		 }
		 return lines;
	 }
	 /**
	  * Break text into lines narrower than boundry, counting size pixels per character
	  */
	 public static final String[] wrapText(String text,int size,int boundry){

		 // Returns null for null text. A word that starts a line and is as wide as the boundary or
		 // wider is cut hard after boundry/size characters. For example, size 5 and boundary 60
		 // cut at 12 characters, and joined words fit only while (length)*5 < 60, so at most 11.
		 int length=0;
		 int ptr=0;String temp;
		 String[] lines=null;
		 if (text!=null){
			 // Each newline-separated piece is wrapped on its own. Empty pieces never arrive,
			 // because splitText drops them.
			 Vector stark=new Vector();
			 //Ensure client newlines take precedence
			 String[] words=GameUi.splitText(text,'\n');
			 for (int i=0; i < words.length; i++){
				 String word=words[i];
				 length=word.length();
				 ptr=0;
				 // Keep breaking words
				 int nextptr=0;
				 int pageCount=0;
				 StringBuffer newLine=new StringBuffer();
				 // Each chunk runs from ptr up to the next space and keeps its leading space,
				 // which trim removes later. For example, "GO FAST" with size 5 and boundary 60
				 // takes "GO" (10<60), then " FAST" ((2+5)*5=35<60), giving the single line "GO
				 // FAST". pageCount advances by each built line's length until the piece is used
				 // up.
				 while ( pageCount < length){

					 // Estimate width
					 newLine.delete(0,newLine.length());
					 boolean first=true;
					 while ((newLine.toString().length()*size)<boundry && ptr<length){
						 nextptr=word.indexOf(" ",ptr+1);
						 if (nextptr==-1) nextptr=word.length();
						 temp=word.substring(ptr,nextptr);
						 if (first && temp.length()*size >= boundry ){
							 int cut=(boundry/size);
							 newLine.append(word.substring(ptr,ptr+cut));
							 ptr+=cut;
							 first=false;
						 }
						 else if ((newLine.toString().length()+temp.length())*size<boundry) {
							 newLine.append(word.substring(ptr,nextptr));
							 ptr=nextptr;
							 first=false;
						 }
						 else {
							 break;
						 }
					 }
					 pageCount+=newLine.length();
					 stark.addElement(newLine.toString().trim());
				 }
			 }
			 // The lines are copied from the Vector in their original order.
			 lines=new String[stark.size()];
			 for (int i=lines.length; i > 0 ; i--){
				 lines[i-1]=(String)stark.elementAt(i-1);
			 }
		 }
		 return lines;
	 }
	 /**
	  * Runs of the token collapse, and leading or trailing tokens give no empty strings, so
	  * "a\n\nb\n" becomes ["a","b"]. A null input returns null, an empty input returns emptyArray,
	  * and a string made only of tokens gives a new zero-length array.
	  */
	 public static final String[] splitText(String s,final char token){
		 if (s != null){
			 int matchOffset=0;  

			 final int len=s.length();

			 if (len != 0){
				 final Vector accumulator=new Vector();

				 int snipFrom=0;  

				 boolean pending=false;

				 do {

					 if (s.charAt(matchOffset) == token){
						 if (pending){

							 accumulator.addElement(s.substring(snipFrom, matchOffset));

							 pending=false;
						 }

						 snipFrom=++matchOffset;
					 }
					 else {
						 pending=true;

						 ++matchOffset;
					 }
				 } while (matchOffset < len);

				 if (pending){
					 accumulator.addElement(s.substring(snipFrom, matchOffset));
				 }
				 final String[] result=new String[accumulator.size()];

				 for (int i=0; i<accumulator.size(); i++){
					 result[i]=(String) accumulator.elementAt(i);
				 }

				 return result;
			 }
			 else return emptyArray;
		 }
		 return null;
	 }

	 public static final String randomTip(){
		 final String[] tips=new String[]{
				 "Take the outside line of a turn for maximum speed.",
				 "Collect gems for booster. Collect all the gems for quick times.",
				 "Tap the controls to avoid oversteering.",
				 "Balance your upgrades. Too much speed and too little traction is not good.",
				 "Get more opponents in a multiplayer race to increase the cash reward."
		 };
		 // randomInt(5) yields 0-4, so each of the five tips can be picked.
		 return tips[randomInt(5)];
	 }
	 static final int randomInt(int mod){
		 // The generator is reseeded from the clock on every call, so calls within the same
		 // millisecond return the same value. The absolute remainder keeps the result in 0 to
		 // mod-1.
		 random.setSeed(System.currentTimeMillis());
		 return Math.abs(random.nextInt() % mod);
	 }
	 /**
	  * Set up clip sound
	  */
	 static final void startMusic(){
		 // The sound is built only once. Any failure is swallowed and leaves engineSound null,
		 // which makes playSound and stopSound do nothing.
		 if (TrackScreen.engineSound==null){ 
			 try {
				 byte[] data=readResource("/st.ott");
				 TrackScreen.engineSound=new Sound(data,Sound.FORMAT_TONE);
				 TrackScreen.engineSound.setGain(255);
				 TrackScreen.engineSound.init(data,Sound.FORMAT_TONE);
			 } catch (Exception ex){ 
			 }
		 }
	 }

	 static boolean soundEnabled=true;
	 /**
	  * Play sound
	  */
	 public static final void playSound(){
		 // soundEnabled gates playback only. stopSound ignores it.
		 if (TrackScreen.engineSound!=null && soundEnabled ){ 
			 try {
				 TrackScreen.engineSound.play(0);
			 } catch (Exception ex){ 
			 }
		 }
	 }
	 /**
	  * Stop sound
	  */
	 public static final void stopSound(){
		 if (TrackScreen.engineSound!=null){ 
			 try {
				 TrackScreen.engineSound.stop();
			 } catch (Exception ex){ 
			 }
		 }
	 }
	 /**
	  * Join array into string
	  */
	 public static final String joinValues(){
		 final StringBuffer sb=new StringBuffer();
		 // Expects lapRecords to have at least one element. For example, {12,15,9} gives
		 // "12,15,9".
		 final int len=TrackScreen.lapRecords.length;
		 for(int i=0;i<len-1;i++){
			 sb.append(TrackScreen.lapRecords[i]).append(",");
		 }
		 sb.append(TrackScreen.lapRecords[len-1]);
		 return sb.toString();
	 }
	 /**
	  * Get the last history entry of records 2 to 5
	  */
	 public static final int[] getHistory(){
		 // Records are loaded in the order 5, 4, 3, 2. After each load, the last entry of
		 // GameUi.history goes to index record-2, and an empty history leaves 0 there. When this
		 // returns, history holds what the record 2 load left.
		 int[] result=new int[4];
		 GunsMIDlet.instance.loadRecord(5);
		 if (GameUi.history.length>0) result[3]=GameUi.history[GameUi.history.length-1];
		 GunsMIDlet.instance.loadRecord(4);
		 if (GameUi.history.length>0) result[2]=GameUi.history[GameUi.history.length-1];
		 GunsMIDlet.instance.loadRecord(3);
		 if (GameUi.history.length>0) result[1]=GameUi.history[GameUi.history.length-1];
		 GunsMIDlet.instance.loadRecord(2);
		 if (GameUi.history.length>0) result[0]=GameUi.history[GameUi.history.length-1];
		 return result;
	 }
}

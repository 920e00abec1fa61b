/*
 * Runs the game as a MIDP application: on start it builds the shared request queue and game
 * screen, restores the player account from a record store and shows the screen. Other classes
 * reach these objects through static fields, so startApp must run before them. Persistence uses
 * one store with five records: record 1 holds account settings and car stats from GameUi and
 * ChargeSprite, and records 2 to 5 hold a best-time flag and lap times. saveRecord and loadRecord
 * each open and close the store themselves, and loadRecord rebuilds all five records when fewer
 * exist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GunsMIDlet extends MIDlet {
    
    //== variables
    public static GunsMIDlet instance;
    /** Links Game Scenes to Game UI layer */
    public static GameScreen navigator;
    /** Queues Network requests */
    public static RequestQueue network;
    /** Record store name*/
    private static String  recordStoreName = "PodStore";
    /** MSISDN mode optional*/
    public static String optionalMode = "optional";
     /** MSISDN mode required*/
    public static String requiredMode = "required";
    /** Light mode*/
    public static String lightMode = "light";
     /** Development mode*/
    public static String devMode = "dev";
    /** Staging mode*/
    public static String stagingMode ="staging";
    
   
    //== Constructor

    public GunsMIDlet() {
    }
    //== Methods   
    public final void  startApp() {   
        // Set first because Protocol reaches the application through this field. MIDP may call
        // startApp again after a pause, and each call builds a fresh queue and screen.
        instance = this;      
        network = new RequestQueue();
        navigator = new GameScreen(this);   
        // Loads the account into GameUi and ChargeSprite before the screen shows; on a store with
        // fewer than five records this also writes default records.
        loadRecord(1);      
        showScreen(navigator);    
    }        
    
    public final void  pauseApp() {    
    }        
    
    public final void  destroyApp(boolean unconditional) {  
    }        
    
    public final void  exit() {
        // Tells the platform the application has ended; destroyApp is not called on this path, so
        // nothing is saved here.
        notifyDestroyed();
    }        
    
    public final void  showScreen(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }        
    /** Save persistent data in Record 1 (player account), Records 2-5 (track flag and lap records)*/
    public final boolean  saveRecord(int recordID) {
        // Stays true unless the store is full or an exception occurs; callers see false but no
        // detail.
        boolean         result = true;
        ByteArrayOutputStream  stream = null;
        DataOutputStream        writer = null;
        
        RecordStore recordStore = null;        
        try {   // open record store and stream
            recordStore = RecordStore.openRecordStore(recordStoreName, true);            
            stream = new ByteArrayOutputStream();
            writer = new DataOutputStream(stream);
            // The record layout must match loadRecord field by field, in the same order and
            // widths.
            switch (recordID) {
                case 1 : // save game data 
                    writer.writeBoolean(GameUi.firstRun);
                    writer.writeUTF(GameUi.playerName);  
                    writer.writeUTF(GameUi.password);
                    writer.writeBoolean(GameUi.soundEnabled);
                    writer.writeBoolean(GameUi.vibrateEnabled);
                    // Level and the four car stats are stored as two-byte values, so the reader
                    // gets them back as signed shorts.
                    writer.writeShort((short) GameUi.level); 
                    writer.writeShort(ChargeSprite.baseSpeed);
                    writer.writeShort(ChargeSprite.limit);
                    writer.writeShort(ChargeSprite.limitMax);
                    writer.writeShort(ChargeSprite.grip);
                    // The image length goes ahead of the raw bytes so loadRecord can size the
                    // array before reading.
                    writer.writeShort(GameUi.imageData.length);
                    writer.write(GameUi.imageData);   
                    break;                            
                // Records 2 to 5 all take the same content: the current best-time flag, a short
                // count and one int per lap time from TrackScreen.lapRecords; the record id only
                // selects where it is written.
                case 2 : //flags
                case 3 :
                case 4 :
                case 5 :// lap history
                    writer.writeBoolean(GameUi.hasBestTime);
                    writer.writeShort((short)TrackScreen.lapRecords.length);
                    for (int i = 0; i < TrackScreen.lapRecords.length; i++) {
                        writer.writeInt((TrackScreen.lapRecords[i]));
                    }
                    break;
            }
            writer.flush();  
            // write data to store
            byte[]  data = stream.toByteArray();
            try {
                try {
                    // setRecord fails with InvalidRecordIDException when the id does not exist
                    // yet; addRecord then appends under the next free id, which matches recordID
                    // only when records are created in order 1 to 5, as loadRecord does on a fresh
                    // store.
                    recordStore.setRecord(recordID, data, 0, data.length);                
                } catch (InvalidRecordIDException exception) {
                    recordStore.addRecord(data, 0, data.length);                
                }
            } catch (RecordStoreFullException exception) {                
                result = false;
            }            
            writer.close();
            stream.close();            
        } catch (Exception exception) {
            result = false;            
        } finally {            
            // Closing in finally matches every open with a close, whether or not the write
            // succeeded.
            try {
                if (recordStore != null){
                    recordStore.closeRecordStore();                            
                }    
            } catch (Exception exception) {                
            }            
        }        
        return  result;        
    }        
    
    /** Load persistent data from Record 1 (player account), Records 2-5 (track flag and lap history)*/
    public final void  loadRecord(int recordID) {
        ByteArrayInputStream    stream = null;
        DataInputStream          reader = null;
        RecordStore              recordStore = null;        
        try {            
            recordStore = RecordStore.openRecordStore(recordStoreName, true); 
            // Fewer than five records means the ids cannot be relied on, so the store is deleted
            // and rebuilt: record 1 from the current in-memory account values, then records 2 to 5
            // each with an empty lap list and no best time.
            if (recordStore.getNumRecords() < 5) { // new install 
                // The store must be closed before deleteRecordStore, and each saveRecord call
                // opens its own handle.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                saveRecord(1) ; // save account data for the first time
                TrackScreen.lapRecords = new int[]{}; // empty track record for all tracks
                GameUi.hasBestTime = false;               
                saveRecord(2) ; // save lapHistory for the first time for each persistent track
                saveRecord(3) ;  
                saveRecord(4) ; 
                saveRecord(5) ;  
                // Reopened so the getRecord below reads from the rebuilt store.
                recordStore = RecordStore.openRecordStore(recordStoreName, true);                
            }            
            stream = new ByteArrayInputStream(recordStore.getRecord(recordID));
            reader = new DataInputStream(stream);  
            switch(recordID) {
                case 1 : // load game data
                    GameUi.firstRun = reader.readBoolean(); 
                    GameUi.playerName = reader.readUTF();
                    GameUi.password = reader.readUTF(); 
                    GameUi.soundEnabled = reader.readBoolean();
                    GameUi.vibrateEnabled = reader.readBoolean();
                    GameUi.level =reader.readShort();
                    ChargeSprite.baseSpeed = reader.readShort();
                    ChargeSprite.limit = reader.readShort();
                    ChargeSprite.limitMax = reader.readShort();
                    ChargeSprite.grip = reader.readShort();
                    // The image array is sized from the stored short length before its bytes are
                    // read.
                    GameUi.imageData = new byte[reader.readShort()];
                    reader.read(GameUi.imageData);   
                    break;
                case 2 :  // load lap History
                case 3 : 
                case 4 :
                case 5 :                
                    // Lap records are read into GameUi.history, not back into
                    // TrackScreen.lapRecords; loadTrack compares this array with the track's
                    // finish times.
                    GameUi.hasBestTime = reader.readBoolean();
                    GameUi.history = new int [reader.readShort()]; //length of history
                    for (int i = 0; i < GameUi.history.length; i++) {
                        GameUi.history[i] = reader.readInt();
                    }                    
                    break;
            }
            reader.close();
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();            
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
            }
        }
    }      
    
    public final void  showLobby() {
        // AccountForm takes a mode: 2 for the lobby, 0 for home, 1 for results.
        showScreen(new AccountForm(2));     
    }    
    
    public final void  showHome() {        
        showScreen(new AccountForm(0));  
    }       
    
    public final void  showResults() { 
        showScreen(new AccountForm(1)); 
        // The current game scene is dropped only after the results form is set on the display.
        navigator.scene = null;
    }     
} 

//== EOF

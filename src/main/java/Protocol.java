/*
 * Builds request strings for the game server and decodes its binary replies into the static fields
 * of GameUi, TrackScreen and ChargeSprite. sendRequest gathers common and request-specific
 * key-value pairs into the shared params buffer and hands them to the request queue with the
 * request id; handleResponse receives the reply bytes with that same id and, after decoding,
 * switches scene or shows a message stage. handleJoinReply reads error replies and falls back to a
 * connection-lost message when even that fails. readGameData decodes a track layout used both by
 * several replies and by loadTrack, which reads it from a bundled resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class Protocol{   
   
    //== variables
    static StringBuffer params = new StringBuffer();
    
    /**
     * Rejects a count read from the stream when it is negative or larger than the bytes still
     * unread, throwing IOException so the reply takes the failure path instead of allocating an
     * invalid array; a short read as -1 fails here. It compares against bytes, not entries, so it
     * is only an upper bound.
     */
    private static int readLength(DataInputStream stream, int length) throws IOException {
        if (length < 0 || length > stream.available()) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }
    
    //== Methods
    public static final void sendRequest(int requestID) {   
        // With a first run and no player name yet, every request except 14 diverts to scene 13 and
        // sends nothing.
        if (GameUi.firstRun && GameUi.playerName.equals("") && requestID != 14) { 
            GunsMIDlet.navigator.switchScene(13);
            return;
        }
        try {             
            // Clears what the previous request left in the shared buffer.
            params.delete(0, params.length());            
            //== Common params
            appendParam("nam", GameUi.playerName);
            appendParam("pwd", GameUi.password);
            appendParam("plf", "400");
            appendParam("ver", GunsMIDlet.instance.getAppProperty("MIDlet-Version"));
            appendParam("pgr", GunsMIDlet.instance.getAppProperty("Player-Group"));
            appendParam("ico", String.valueOf(GameUi.flagU));     

            switch (requestID) {
                case 10:
                    appendParam("sol", String.valueOf(GameUi.timeAttack));     
                    appendParam("stg", String.valueOf(GameUi.specialZone));
                    break;
                case 11:
                    appendParam("zon", String.valueOf(GameUi.zone + 1));
                    break;
                case 12:
                    // scores keeps four ints per entry and the first of each group is sent;
                    // selectedIndex 2 sends scores[8].
                    appendParam("stg", String.valueOf(GameUi.scores[GameUi.selectedIndex * 4]));
                    break;

                case 13:
                case 22:
                    // Request 22 shares the fields of 13 but sends the race id ahead of them.
                    if (requestID == 22){
                        appendParam("rac", String.valueOf(GameUi.raceId));
                    }
                    appendParam("cpt", GameUi.joinValues());
                    appendParam("trk", String.valueOf(GameUi.selectedIndex));
                    appendParam("ttc", String.valueOf(TrackScreen.finalTime));
                    break;
                case 14:
                    // When the MSISDN property is one of the two modes the number typed by the
                    // player is sent; otherwise the property value itself is sent as the number.
                    if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.optionalMode) || GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.requiredMode)) {
                        appendParam("mob", GameUi.mobileNo);
                    } else {
                        appendParam("mob", String.valueOf(GunsMIDlet.instance.getAppProperty("MSISDN")));
                    }
                    appendParam("nws", String.valueOf(0));
                    appendParam("eml", String.valueOf(GameUi.supportEmail));
                    break;
                case 15:
                    if (GameUi.firstRun) {
                        // frs is added only on a first run; otherwise request 15 carries just the
                        // common fields.
                        appendParam("frs", String.valueOf(GameUi.firstRun));
                    }
                    break;
                case 20 :  
                    // Sends the first int of the selected slot's group of four, which the reply to
                    // request 19 fills as slotScores[i * 4].
                    appendParam("rac", String.valueOf(GameUi.slotScores[GameUi.selectedIndex * 4]));
                    break;
                case 21 :
                    appendParam("rac", String.valueOf(GameUi.raceId));
                    break;
                case 24 :  
                    appendParam("zon", String.valueOf(GameUi.zone + 1));
                    appendParam("trk", String.valueOf(GameUi.scores[GameUi.selectedIndex * 4])); // using t as track not scroll
                    break;
                }
                //== common
                appendParam("req", String.valueOf(requestID));            
                // The request id travels both as the req field, appended last, and as the queue's
                // own id, which handleResponse later receives as active.
                GunsMIDlet.network.enqueue(params.toString(), requestID);                            
        } catch (IOException e) {
        }
    }    
    
    /**
     * Decodes a reply for request id active; each case must read fields in exactly the order and
     * widths the server writes them. Any IOException, including running out of bytes, ends
     * decoding and goes to the failure path below, leaving fields already assigned in place.
     */
    public static final void  handleResponse(byte[] bytes, int active) {   
        
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            // Skips the three-byte header, a short and a byte, which no case uses.
            stream.readShort();            
            stream.readByte();
            switch (active) {
                case 11 :
                    // Result 0 carries an unused int, twelve score ints and up to three best-racer
                    // entries; any other value carries only a message.
                    byte result = stream.readByte();
                    if (result == 0) {
                        stream.readInt();
                        GameUi.scores = new int[12];
                        for (int i = 0; i < 12; i++) {
                            GameUi.scores[i] = stream.readInt();
                        }
                        
                        for (int j = 0; j < 3; j++) {
                            // Each of the three entries is preceded by a flag; when it is false
                            // nothing is read for that entry and the previous bestRacers,
                            // bestRanks and bestDates values stay.
                            boolean valuesExist = stream.readBoolean();
                            if (valuesExist) {
                                GameUi.bestRacers[j] = stream.readUTF();
                                GameUi.bestRanks[j] = stream.readInt();
                                GameUi.bestDates[j] = stream.readUTF();
                            }                            
                        }                        
                        GunsMIDlet.navigator.switchScene(3);
                    } else {
                        GameUi.serverMessage = stream.readUTF();                        
                        GunsMIDlet.instance.showLobby();
                    }   
                    break;
                case 16 :
                    // Read only when the Billing property starts with C or L; for other values the
                    // reply is ignored and the screen does not change.
                    if (GunsMIDlet.instance.getAppProperty("Billing").startsWith("C") || GunsMIDlet.instance.getAppProperty("Billing").startsWith("L")) {
                        GameUi.serverMessage = stream.readUTF();
                        if (GameUi.paused) {
                            GameUi.serverMessage += "\n" + stream.readUTF();
                        }
                        else {
                            GameUi.serverMessage = stream.readUTF();
                        }
                        GunsMIDlet.instance.showLobby();                         
                    }                    
                    break;
                
                 case 10 :
                    // In time-attack mode the reply is a start-or-refuse reply with its own
                    // layout.
                    if (GameUi.timeAttack) {
                        boolean successful = stream.readBoolean();
                        if (successful) {                        
                            readGameData(stream);
                            GameUi.serverMessage = stream.readUTF();                            
                            GunsMIDlet.navigator.switchScene(10);
                        } else {                     
                            String title = stream.readUTF();
                            GameUi.serverMessage = stream.readUTF(); 
                            GunsMIDlet.navigator.startStage(title, GameUi.serverMessage, 4);
                        }
                        break;
                    }
                    // otherwise the reply is read as a race join reply
                case 20 :
                case 24 :    
                    // A joined reply holds race id, seconds to start, the track data and an
                    // int-counted list of racer names; a refusal holds one message.
                    boolean joined = stream.readBoolean();
                    if (joined) {
                        GameUi.raceId = stream.readInt();
                        GameUi.secondsToStart = stream.readInt();
                        
                        readGameData(stream);
                        
                        GameUi.racerNames = new String[readLength(stream, stream.readInt())];
                        for (int i = 0; i < GameUi.racerNames.length; i++) {
                            GameUi.racerNames[i] = stream.readUTF();

                        }
                        GunsMIDlet.navigator.switchScene(6);
                        
                    } else {
                        GameUi.serverMessage = stream.readUTF();
                        GunsMIDlet.navigator.startStage("  JOIN A RACE", GameUi.serverMessage,  5);
                    }
                    break;
                
                case 12 :
                    
                    readGameData(stream);
                    GunsMIDlet.navigator.switchScene(10);
                  
                    break;
                    
                case 13 :
                   
                    GameUi.trackLoaded = true;
                    // When no custom image follows, nothing else is read and the scene stays as it
                    // is.
                    GameUi.useCustomImage = stream.readBoolean();
                
                    if (GameUi.useCustomImage) {
                        GameUi.customImageData = new byte[readLength(stream, stream.readShort())];
                        stream.read(GameUi.customImageData);                                  
                        GameUi.upgradeCost = stream.readInt();
                        GameUi.trackName = stream.readUTF();                      
                        // Cost above cash picks scene 19, otherwise 15; with cost 500 and cash 300
                        // scene 19 is chosen, and with equal values scene 15.
                        if (GameUi.upgradeCost > GameUi.cash) {  
                            GunsMIDlet.navigator.switchScene(19);                                                                       
                        } else {                                                    
                            GunsMIDlet.navigator.switchScene(15);                                                
                        }                      
                    } 
                  
                // Requests garbage collection after the possibly large image array has been
                // allocated.
                System.gc();                    
                    break;
                    
                case 19 :                    
                    boolean successful = stream.readBoolean();
                    
                    if (successful) {
                        GameUi.onlinePlayers = stream.readInt();
                        GameUi.pendingRaces = stream.readInt();                     
                        // The slot count is a short, checked against the remaining bytes before
                        // four arrays are sized from it.
                        int slotCount = readLength(stream, stream.readShort());  
                        
                        // slotScores keeps four ints per slot; the wire order per slot is the
                        // first int, name, player count, prize, then the other three ints, so
                        // index i * 4 is filled apart from i * 4 + 1 to 3.
                        GameUi.slotScores = new int[slotCount * 4];
                        GameUi.slotNames = new String[slotCount];
                        GameUi.slotPlayers = new int[slotCount];                         
                        GameUi.slotPrizes = new int[slotCount]; 
                        
                        for (int i = 0; i < slotCount; i++) {
                            GameUi.slotScores[i * 4] = stream.readInt();
                            GameUi.slotNames[i] = stream.readUTF();                    
                            GameUi.slotPlayers[i] = stream.readInt();
                            GameUi.slotPrizes[i] = stream.readInt();
                            GameUi.slotScores[i * 4 + 1] = stream.readInt();
                            GameUi.slotScores[i * 4 + 2] = stream.readInt();
                            GameUi.slotScores[i * 4 + 3] = stream.readInt();                    
                        }                           
                        
                        GunsMIDlet.navigator.switchScene(5);                        
                    } else { // goto error message prompt
                        String title = stream.readUTF();
                        GameUi.serverMessage = stream.readUTF();
                        GunsMIDlet.navigator.startStage(title, GameUi.serverMessage, 4);
                    }                    
                    break;              
                        
                case 14 :
                    // Code 0 means the account was accepted; the cleared first-run state is saved
                    // to record 1 before the welcome stage is shown.
                    byte code = stream.readByte();
                    
                    if (code == 0) {
                        GameUi.bonus = stream.readInt();
                        GameUi.billingInfo = stream.readUTF();                        
                        GameUi.firstRun = false;
                        GunsMIDlet.instance.saveRecord(1);
                        GameUi.newsShown = true;                          
                        // Java evaluates arguments left to right, so the title is read before the
                        // message.
                        GunsMIDlet.navigator.startStage(stream.readUTF(), stream.readUTF(),  1);                        
                        GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);                        
                    } else {
                        String title = stream.readUTF();
                        // Clearing the name while firstRun is still true makes later requests
                        // other than 14 divert to scene 13 again.
                        GameUi.playerName = "";
                        Alert alert = new Alert("Error", title, null, null);
                        alert.setTimeout(Alert.FOREVER);
                        alert.setType(AlertType.ERROR);      
                        // The alert stays until dismissed, then the display moves to the home
                        // form.
                        Display.getDisplay(GunsMIDlet.instance).setCurrent(alert, new AccountForm(0));
                    } 
                    break;
                    
                case 15 :
                    // Skips a leading int this reply does not use.
                    stream.readInt();                        
                    GameUi.playerName = stream.readUTF();
                    // Bonus and cash arrive as shorts in this reply, while replies 22 and 23 send
                    // cash as an int, so the width depends on the reply.
                    GameUi.bonus = stream.readShort();
                    GameUi.cash = stream.readShort();
                    GameUi.rank = stream.readInt();
                    GameUi.imageData = new byte [readLength(stream, stream.readShort())];
                    stream.read(GameUi.imageData);
                    GameUi.level = stream.readShort();
                    ChargeSprite.baseSpeed = stream.readShort();
                    ChargeSprite.limit = stream.readShort();
                    ChargeSprite.limitMax = stream.readShort();
                    ChargeSprite.grip = stream.readShort();
                    GameUi.serverMessage = stream.readUTF();
                    GameUi.billingInfo = stream.readUTF();
                    GameUi.specialZone = stream.readInt();
                    GameUi.specialZoneDescription = stream.readUTF();                  
                   
                    if (GameUi.firstRun) {
                        GameUi.firstRun = false;
                    }
                            
                    // The account and car stats are saved on every profile reply, not only the
                    // first.
                    GunsMIDlet.instance.saveRecord(1);
                                              
                    // profileLoaded makes the switch to scene 11 happen once per session; later
                    // profile replies update fields without moving the screen.
                    if (!GameUi.profileLoaded) {
                        GameUi.profileLoaded = true;
                        GunsMIDlet.navigator.switchScene(11);  //runs once per session only
                    }    
                              
                    break;
                
                case 21 :
                    // Unlike reply 22, the racer count here is an int.
                    GameUi.racerNames = new String[readLength(stream, stream.readInt())];
                    for (int i = 0; i < GameUi.racerNames.length; i++) {
                        GameUi.racerNames[i] = stream.readUTF();
                    }   
                    GunsMIDlet.navigator.switchScene(6);                   
                    break;
                    
                case 22 :
                   
                    // Counts for names and times are shorts; the image part and cash follow only
                    // when resultsFinal is true, while the bonus short always ends the reply.
                    GameUi.resultsFinal = stream.readBoolean();
                    GameUi.racerNames = new String[readLength(stream, stream.readShort())];
                    for (int i = 0; i < GameUi.racerNames.length; i++) {
                        GameUi.racerNames[i] = stream.readUTF();
                    }  
                    GameUi.racerTimes = new int[readLength(stream, stream.readShort())];
                    for (int i = 0; i < GameUi.racerTimes.length; i++) {
                        GameUi.racerTimes[i] = stream.readInt();
                    }              
                    
                    if (GameUi.resultsFinal) {                        
                        GameUi.useCustomImage = stream.readBoolean();
                        if (GameUi.useCustomImage) {
                            GameUi.customImageData = new byte[readLength(stream, stream.readShort())];
                            stream.read(GameUi.customImageData);                        
                            GameUi.upgradeCost = stream.readInt();
                            GameUi.trackName = stream.readUTF();
                        }    
                        GameUi.cash = stream.readInt();                        
                    }
                    GameUi.bonus = stream.readShort();                    
                    GunsMIDlet.navigator.switchScene(16);
                    // Track resources are released after switching to the results scene, then
                    // collection is requested.
                    TrackScreen.releaseResources();
                System.gc();
                    break;
                    
                case 23 :                  
                    // The level is read before the pass flag, so it is updated even when the
                    // upgrade is refused.
                    GameUi.level = stream.readShort();
                    boolean passed = stream.readBoolean();
                    if (passed) {
                        // On a pass the new image, four car stats and cash replace the old ones
                        // and are saved to record 1.
                        GameUi.imageData = new byte [readLength(stream, stream.readShort())];
                        stream.read(GameUi.imageData);
                        ChargeSprite.baseSpeed = stream.readShort();
                        ChargeSprite.limit = stream.readShort();
                        ChargeSprite.limitMax = stream.readShort();
                        ChargeSprite.grip = stream.readShort();                        
                        GameUi.cash = stream.readInt();
                        GunsMIDlet.instance.saveRecord(1);                        
                        GunsMIDlet.navigator.switchScene(11);
                    } else { // goto error message prompt
                        GameUi.serverMessage = stream.readUTF();
                        GunsMIDlet.navigator.startStage("Unable to upgrade", GameUi.serverMessage, 4);
                    }                    
                    break;
                 
            }                     
            } catch (IOException e)
            {
                // A truncated or malformed reply is reported as a failed request, which
                // RequestQueue hands on as an empty reply.
                handleJoinReply(new byte[0], active);
            }
        }
        
        /**
         * Reads an error reply: header, then an int code. Codes 3 and 20 lead to results, or to
         * scene 20 while firstRun is set; any other code shows a heading and message, releases the
         * track and stops sound, except for request 21, which shows nothing.
         */
        public static final void  handleJoinReply(byte[] bytes, int requestId)
        {
            try
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
                stream.readShort();
                stream.readByte();
                int errorCode = stream.readInt();
                
                if ( errorCode != 3 && errorCode != 20)
                {
                    if (requestId != 21)
                    {
                        String heading = stream.readUTF();
                        String msg = stream.readUTF();
                        GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);
                        GunsMIDlet.navigator.startStage(heading, msg, 1);
                        TrackScreen.releaseResources();
                        GameUi.stopSound();
                    }
                }
                else 
                {
                    if (GameUi.firstRun) {                        
                        GunsMIDlet.navigator.switchScene(20);
                    } else {                             
                        GunsMIDlet.instance.showResults();
                    }
                }
            }
            catch (IOException e)
            {                
                // An empty or short reply lands here, since the first readShort already runs out
                // of bytes; request 21 stays silent and the others show the time-out stage.
                if (requestId != 21) {
                    GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);
                    GunsMIDlet.navigator.startStage("Time Out!", "Network connection lost. Please try again or try the following:" + "\n" + "1.Go somewhere with better reception" + "\n" + "2.Restart the game" + "\n" + "3.Restart your phone", 1);
                    TrackScreen.releaseResources();
                    GameUi.stopSound();
                }
            }
        }
        
        public static final void  loadTrack(int trackIndex)
        {
            try {
                String path = "/t" + GameUi.zone + ".dat";                            
                // The path starts with a slash, so it is looked up from the root of the packaged
                // resources; zone 2 opens /t2.dat.
                InputStream in = GameUi.random.getClass().getResourceAsStream(path);                                 
                
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int count;
                // Copies the whole resource into memory in 512-byte chunks, so the byte array
                // stream behind readGameData reports exact remaining bytes to readLength.
                while ((count = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, count);
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
                readGameData(stream);                
                
                // readGameData has just set zone from the file, so the record id is zone + 2: zone
                // 0 maps to record 2 and zone 3 to record 5.
                GunsMIDlet.instance.loadRecord(GameUi.zone + 2); // now load the current track's lap history
                int tLen = TrackScreen.finishTimes.length;
                int hLen = GameUi.history.length;               
                // The stored history replaces the finish times only when both have the same length
                // and the stored last entry is lower; a stored last of 41000 against a file last
                // of 45000 takes the stored list.
                if (tLen == hLen && GameUi.history[hLen - 1] < TrackScreen.finishTimes[tLen - 1]){
                    TrackScreen.finishTimes = GameUi.history;
                }                   
                stream.close();                                                                       
                in.close();                
            }
            catch (IOException e){
            }            
        }
        
        /**
         * Decodes the track layout shared by replies 10, 12, 20 and 24 and by loadTrack; every
         * count goes through readLength.
         */
        public static final void  readGameData(DataInputStream stream) throws IOException {
            GameUi.zone = stream.readShort();
            GameUi.selectedIndex = stream.readShort();
            
            // Five color rows of sixteen ints each, read row by row; j * 4 + k walks 0 to 15, so
            // 80 ints in all.
            TrackScreen.colorTable = new int[5][16];
            for (int i = 0; i < 5; i++) {                                
                for (int j = 0  ; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {                                        
                        TrackScreen.colorTable[i][j * 4 + k] = stream.readInt();
                    }                                                  
                } 
            }            
            TrackScreen.lapCount = stream.readByte();
            
            //== Track specific
            TrackScreen.segments = new int[readLength(stream, stream.readInt())];
            for (int i = 0; i < TrackScreen.segments.length; i++) {
                // Segments come in groups of four: positions 0 and 3 of each group are shorts
                // scaled by 1000, positions 1 and 2 single signed bytes; a short of 12 becomes
                // 12000.
                if (i % 4 ==0 || i % 4 == 3) {
                    TrackScreen.segments[i] = stream.readShort() * 1000;
                } else {
                    TrackScreen.segments[i] = stream.readByte();                  
                }
            }            
            TrackScreen.eventTimes = new int[readLength(stream, stream.readInt())];          
            
            for (int i = 0; i < TrackScreen.eventTimes.length; i++) {  
                // Events come in groups of three: a short scaled by 1000, then two signed bytes.
                if (i % 3 == 0)  {                    
                    TrackScreen.eventTimes[i] = stream.readShort() * 1000;                                    
                } else {
                    TrackScreen.eventTimes[i] = stream.readByte();                           
                }                
            }            
            TrackScreen.gridColor = stream.readInt();
            TrackScreen.leftMarkerColor = stream.readInt();
            TrackScreen.checkpointColor = stream.readInt();
            TrackScreen.fillColor = stream.readInt();
            // Two ints are read and dropped to keep the following fields aligned.
            stream.readInt();
            stream.readInt();
            TrackScreen.speedPercent = stream.readInt();            
            // The finish time count is one signed byte, so a value above 127 arrives negative and
            // readLength rejects it.
            TrackScreen.finishTimes = new int[readLength(stream, stream.readByte())];
            for (int i = 0; i < TrackScreen.finishTimes.length; i++) {
                TrackScreen.finishTimes[i] = stream.readInt();
            }
            
        }                
        
        /**
         * Appends name=value& to params, putting a backslash before any backslash, newline,
         * ampersand or equals sign in the value; value a&b under nam becomes nam=a\&b&. A null
         * value leaves name=&, and a null name appends nothing.
         */
        public static final void appendParam(String name, String value) {            
            if (name != null) {
                params.append(name + "=");            
                if (value != null) {
                    for (int i = 0; i < value.length(); i++) {
                        char c = value.charAt(i);
                        if (c == '\\' || c == '\n' || c == '&' || c == '=') 
                            params.append('\\');
                        params.append(c);
                    }
                }
                else 
                    params.append("");

                params.append('&');
            }
            
        }
           //== EOF
}

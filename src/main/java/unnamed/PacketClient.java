/*
 * Runs the game's HTTP packet exchange with a server. Static send helpers serialize request fields
 * into a buffer, buildFrame wraps them as a typed frame, and enqueue queues the frame under a
 * request id that the helper returns. A background thread started by start() sends the queued
 * frames together in one POST and splits each reply body into typed packets. It appends each
 * packet to receivedPackets together with its request id. processReceived drains those pairs and
 * updates the current GameScreen, player data and record stores, matching replies to screens by
 * the request id the sender got back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import pip.kWulinMIDlet;

/**
 * The static instance field holds the client that every static sender enqueues on; it is null
 * before start() and after stop(), and then senders either skip sending or return -1.
 */
public  final class PacketClient implements Runnable {
	public static PacketClient instance;
	public static String serverListUrl = "http://203.0.113.94:7000/wulinipd/serverlist2?type=http";
	/**
	 * While false, the network thread holds a downloaded body and rechecks every 50 ms instead of
	 * parsing it, so no packets reach receivedPackets.
	 */
	public static boolean receiving;
	/**
	 * Flat list of alternating entries: a byte[] packet whose byte 0 is its type, then an Integer
	 * request id; the network thread adds them in pairs and processReceived removes them in pairs.
	 */
	public static Vector receivedPackets;
	public static String httpEntryUrl;
	/**
	 * Checked by run() at the top of each cycle and again around the HTTP exchange; set only by
	 * stop().
	 */
	public boolean stopped;
	/**
	 * Five bytes opening every outgoing envelope; parsePackets reads and ignores the five matching
	 * bytes of each incoming one.
	 */
	public final byte[] protocolHeader = new byte[] {
			'U', 'W', 'A', 'P', '1'
	};
    
    /**
     * Zero until the first reply arrives; parsePackets copies the server's id in once, and
     * writePacket sends it in every later envelope.
     */
    private int sessionId;
    
    private int lastRequestId;
    
    /**
     * Index-aligned queues: entry i of outgoingIds is the request id of frame i in
     * outgoingPackets. Both are changed only while holding this object's lock, in enqueueWithId
     * and in run().
     */
    private Vector outgoingPackets, outgoingIds;
    
	/**
	 * Writes one envelope for one frame: header bytes, session id, request id, length, a packet
	 * count, the frame, then a zero trailer byte.
	 */
	private void writePacket(byte[] packet, int requestId, DataOutputStream out)
			throws Exception {
		System.out.println(new StringBuffer().append("send type:")
				.append((int) packet[0]).toString());
		int trailer = 0;
		// The length counts the 19 fixed bytes plus the frame but not the trailer; a 6-byte poll
		// frame gives 25 while 26 bytes are written.
		int length = 19 + packet.length;
		out.write(protocolHeader);
		System.out.println(new StringBuffer().append("id:").append(sessionId)
				.toString());
		out.writeInt(sessionId);
		out.writeInt(requestId);
		out.writeInt(length);
		// Each envelope carries exactly one packet, so a batch of n queued frames becomes n
		// envelopes back to back in one POST body.
		out.writeShort(1);
		if (packet.length > 0) {
			out.write(packet);
		}
		out.writeByte(trailer);
		return;
	}

	/**
	 * Reads one incoming envelope from the in-memory body, appends each of its packets to packets
	 * and returns the envelope's request id, which run() attaches to all of them. At the end of
	 * the body the first readFully throws EOFException, which is how run() leaves its parse loop.
	 */
	private int parsePackets(DataInputStream in,
			Vector packets) throws Exception {
		byte[] header = new byte[5];
		in.readFully(header);
		int id = in.readInt();
		// Only the first reply sets the session id; ids in later envelopes are read and discarded.
		if(sessionId == 0){
			sessionId = id;
		}
		int requestId = in.readInt();
		// Skips the envelope length field.
		in.skip(4);
		short count = in.readShort();
		int index = 0;
		while (index < count) {
			byte type = in.readByte();
			System.out.println(new StringBuffer().append("receive type:")
					.append(type).toString());
			// The length counts the 6-byte prefix (type byte, this int, one spare byte) plus the
			// payload, the same layout buildFrame produces.
			int length = in.readInt();
			in.readByte();
			// size is the type byte plus the payload. Example: length 10 gives size 5, so 4
			// payload bytes go into positions 1 to 4 and position 0 gets the type. A length below
			// 6, or a payload longer than what is left in the body, ends parsing with
			// EOFException.
			int size = length - 5;
			if (size < 1 || size - 1 > in.available()) {
				throw new EOFException();
			}
			byte[] packet = new byte[size];
			in.readFully(packet, 1, size - 1);
			packet[0] = type;
			packets.addElement(packet);
			++index;

		}

		// Consumes the trailer byte that closes each envelope, as writePacket also writes.
		in.readByte();
		return requestId;
	}
    
    /**
     * Builds the frame and queues it with its id under the object's lock, which run() also holds
     * when it empties both queues. With requestId -1 the counter advances and its new value is
     * returned, e.g. 4 becomes 5; any other value is queued and returned as given.
     */
    public final synchronized int enqueueWithId(ByteArrayOutputStream buffer, byte type, int requestId) {
        int id = 0;
        byte[] frame = PacketClient.buildFrame(buffer, type);
        if(requestId == -1) {
            ++this.lastRequestId;
            // When the counter has wrapped past Integer.MAX_VALUE to a negative number it restarts
            // at zero, and this request goes out with id 0.
            if(this.lastRequestId < id) {
                this.lastRequestId = 0;
            }
            else {
                id = this.lastRequestId;
            }

            this.outgoingIds.addElement(new Integer(id));
        }
        else {
            id = requestId;
            this.outgoingIds.addElement(new Integer(id));
        }

        this.outgoingPackets.addElement(frame);
        requestId = id;
        return requestId;
    }
    
	static {
		// Starts with no client and with receiving on, so a new client's replies are parsed as
		// soon as they arrive.
		PacketClient.instance = null;
		PacketClient.receivedPackets = new Vector();
		PacketClient.httpEntryUrl = "http://203.0.113.93:8180/wulinlei/httpentry";
		PacketClient.receiving = true;
	}

	public String serverUrl;
	private long lastPollTime;
	/**
	 * Sets up empty queues for a client that POSTs to url once its run() is started on a thread.
	 */
	public PacketClient(String url) {
		sessionId = 0;
		this.serverUrl = null;
		this.stopped = false;
		this.outgoingPackets = new Vector();
		this.outgoingIds = new Vector();
		// Starting the poll clock now means an idle client waits about three seconds before its
		// first empty poll.
		this.lastPollTime = System.currentTimeMillis();
		this.serverUrl = url;
		return;
	}
    
    /**
     * Queues a type 23 packet with the challenge id and the player's name, color value and stats,
     * which are the fields case 23 of processReceived reads, followed by a zero short. Nothing is
     * queued when no client is running or a write fails.
     */
    public final static void sendRoomEntry(int challengeId, boolean accepted) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(challengeId);
            out.writeUTF(GameScreen2.actors[0].name);
            out.writeInt(GameScreen2.actors[0].color);
            PacketClient.writeIntArray(out, GameScreen2.actors[0].stats);
            out.writeShort(0);
            out.flush();
            if(PacketClient.instance != null) {
                PacketClient.instance.enqueue(buffer, (byte) 23);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }
    }
    
    
    /**
     * Queues a type 21 packet in the layout case 21 of processReceived reads: a leading int, here
     * -1, then the challenge id.
     */
    public final static void sendCancelChallenge(int challengeId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(-1);
            out.writeInt(challengeId);
            out.flush();
            if(PacketClient.instance != null) {
                PacketClient.instance.enqueue(buffer, (byte) 21);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }
    }
    
    /**
     * Flags the running thread to exit and clears instance at once, so later static sends are
     * skipped or return -1 while the thread finishes its current cycle.
     */
    public final static void stop() {
        if(PacketClient.instance != null) {
            PacketClient.instance.stopped = true;
            PacketClient.instance = null;
        }

    }
    
    /**
     * Creates a client for httpEntryUrl, publishes it in instance and runs it on a new thread.
     */
    public final static void start() throws Exception {
        PacketClient.instance = new PacketClient(PacketClient.httpEntryUrl);
        new Thread(PacketClient.instance).start();
    }
    
    /**
     * Handles the packets queued by the network thread. Once resource packages
     * have been stored, the game is reloaded from them when the queue is empty.
     */
    public final static void processReceived() throws IOException {
    	// Set by case 4 once a resource package is written to the PAK store; the reload after the
    	// loop runs only then, using the package arrays held in the variables below.
    	int packageStored = 0;
    	
    	byte[] stageChunks = null;
    	
    	byte[] eventData = null;
    	
    	short[] flags = null;
    	
    	short[] taskIds = null;
    	
    	String[] taskNames = null;
    	
    	
        // Each pass takes one packet and its request id; the loop ends when fewer than two entries
        // remain. Several cases return early, which leaves later pairs queued for the next call
        // and skips the package reload.
        while(true) {
            if(PacketClient.receivedPackets.size() <= 1) {
                break;
            }

            byte[] packet = ((byte[])PacketClient.receivedPackets.elementAt(0));
            int requestId = ((Integer)PacketClient.receivedPackets.elementAt(1)).intValue();
            // Removing index 0 twice drops both the packet and the id that followed it.
            PacketClient.receivedPackets.removeElementAt(0);
            PacketClient.receivedPackets.removeElementAt(0);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
            byte type = in.readByte();
            // Most replies act only when this view still waits for the same request id, so replies
            // meant for screens that were closed are read and dropped.
            GameScreen view = GameScreen2.currentView;
            switch(type) {
                // Generic reply with a message. For a view waiting on this request in overlay
                // state 2 it finishes the pending action and returns; a waiting view of screen
                // type 3 only shows the message.
                case -1: {
                    in.readShort();
                    String message = in.readUTF();
                    System.out.println(message);
                    if(view != null && view.pendingRequest == requestId) {
                        if(view.overlayState == 2) {
                            // Hands the held attachment on if it is non-empty, except on screen
                            // type 21 in state 1.
                            if(view.attachment != null && view.attachment.length > 0 && (view.screenType != 21 || view.state != 1)) {
                                GameScreen.receiveAttachment(view.attachment);
                            }

                            // Screen type 12 rebuilds the player's record names and record bytes
                            // from the view's combo lists, index by index, so both stay aligned.
                            if(view.screenType == 12 && view.comboIds != null) {
                                Vector itemNames = GameScreen2.actors[0].getRecordNames();
                                byte[] items = GameScreen2.actors[0].getRecords();
                                itemNames.removeAllElements();
                                kWulinMIDlet.resetItems(items);
                                for(int i = 0; i < view.comboIds.size(); i++) {
                                    kWulinMIDlet.appendRecord(items, ((byte[])view.comboIds.elementAt(i)));
                                    itemNames.addElement(view.comboNames.elementAt(i));
                                }
                            }

                            // Clears the wait and puts the view back into the mode saved in
                            // pendingMode.
                            view.pendingRequest = 0;
                            view.setState(view.pendingMode);
                            view.timeoutStart = 0L;
                            view.overlayState = 1;
                            view.statusText = message;
                            GameScreen2.display.setCurrent(GameScreen2.instance);
                            // Returning here leaves the remaining packets for the next call.
                            return;
                        }

                        if(view.screenType == 3) {
                            view.statusText = message;
                        }
                    }
                    continue;
                }
                // Save-data reply, used only while a screen of type 3 is in state 3; the leading
                // fields are read just to reach the save bytes.
                case 2: {
                    in.readInt();
                    in.readInt();
                    in.readUTF();
                    in.readShort();
                    in.readUTF();
                    byte[] save = PacketClient.readBytes(in);
                    in.readInt();
                    if(view != null && view.screenType == 3 && view.state == 3) {
                        GameScreen next = new GameScreen((byte) 2);
                        next.username = view.username;
                        try {
                            // A failure to store the save is ignored; the new screen still starts
                            // from the bytes in memory.
                            GameScreen2.saveRecord("SAV", "psave", save, true);
                        }
                        catch(Exception ex) {}

                        // The saved position is the short at offset 4 of the save bytes.
                        next.savedPosition = kWulinMIDlet.readShort(save, 4);
                        GameScreen2.setView(next);
                        GameScreen2.display.setCurrent(GameScreen2.instance);
                    }
                    continue;
                }
                // Resource reply whose first short picks the mode: 1 and 3 deliver a package, 2 a
                // single record, 4 an alert text; other modes are read no further.
                case 4: {
                    byte mode = (byte) in.readShort();
                    in.readShort();
                    if(view != null && view.pendingRequest == requestId) {
                        if(mode != 1 && mode != 3) {
                            if(mode == 2) {
                                byte[] summaryData = PacketClient.readBytes(in);
                                try {
                                    Object[] record;
                                    kWulinMIDlet.applyRecord(record = kWulinMIDlet.parseRecord(new ByteArrayInputStream(summaryData)));
                                    // Records whose flag short at index 7 has the bit of value 2
                                    // clear are also marked in recordFlags and listed in
                                    // recordList; flags 5 are listed, flags 6 are not.
                                    if((((Short)record[7]).shortValue() & 2) == 0) {
                                        kWulinMIDlet.setFlag(kWulinMIDlet.recordFlags, ((Short)record[0]).shortValue());
                                        kWulinMIDlet.recordList.addElement(record[8]);
                                    }

                                    GameScreen2.setView(null);
                                    continue;
                                }
                                catch(IOException ex) {
                                    continue;
                                }
                            }

                            if(mode == 4) {
                                String text = GameScreen2.readUtfString(PacketClient.readBytes(in));
                                view.state = 1;
                                view.overlayState = 0;
                                GameScreen.showAlert(text, view.list);
                            }
                            continue;
                        }

                        // Package reply: the five arrays are kept for the reload after the loop,
                        // so a later package in the same batch replaces them.
                        stageChunks = PacketClient.readBytes(in);
                        eventData = PacketClient.readBytes(in);
                        flags = PacketClient.readShortArray(in);
                        taskIds = PacketClient.readShortArray(in);
                        taskNames = PacketClient.readStringArray(in);
                        try {
                            try {
                                // The old PAK store is dropped first so none of its entries
                                // survive; when no store exists the delete throws and that is
                                // ignored.
                                RecordStore.deleteRecordStore("PAK");
                            }
                            catch(Exception ex) {}

                            short count = in.readShort();
                            for(int i = 0; i < count; i++) {
                                String name = in.readUTF();
                                // Each entry is a name and a byte block; the last argument is true
                                // for names ending in .etf or .s.
                                GameScreen2.saveRecord("PAK", name, PacketClient.readBytes(in), name.endsWith(".etf") || name.endsWith(".s"));
                            }
                            packageStored = 1;
                        }
                        catch(Exception ex) {
                            // Any storage failure puts an error on the view and abandons the rest
                            // of this batch, including the reload.
                            view.statusText = "\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1";
                            view.state = 2;
                            return;
                        }
                    }
                    continue;
                }
                // Chat message: sender id and name, a target or channel int, a third id and the
                // text; names[2] becomes sender name, colon, text. slots[3] gets a value picked by
                // the target for -1, -2, -3 and -4, and any other target marks the message as
                // highlighted.
                case 5: {
                    Sprite message = new Sprite(0, 4, 3);
                    message.slots[0] = in.readInt();
                    message.names[0] = in.readUTF();
                    message.slots[1] = in.readInt();
                    message.names[1] = in.readUTF();
                    message.slots[2] = in.readInt();
                    message.names[2] = new StringBuffer().append(message.names[0]).append(":").append(in.readUTF()).toString();
                    int highlighted = 0;
                    if(message.slots[1] == -1) {
                        message.slots[3] = 16777215;
                    }
                    else if(message.slots[1] == -2) {
                        message.slots[3] = 16777113;
                    }
                    else if(message.slots[1] == -4) {
                        message.slots[3] = 10079487;
                    }
                    else if(message.slots[1] == -3) {
                        message.slots[3] = 16777215;
                    }
                    else {
                        message.slots[3] = 16751001;
                        highlighted = 1;
                    }

                    // Every message goes to pendingTexts and only highlighted ones go to
                    // dialogQueue, whose oldest entry is dropped whenever it holds 10 or more,
                    // whether or not this message is added.
                    GameScreen2.pendingTexts.addElement(message);
                    if(GameScreen2.dialogQueue.size() >= 10) {
                        GameScreen2.dialogQueue.removeElementAt(0);
                    }

                    if(highlighted != 0) {
                        GameScreen2.dialogQueue.addElement(message);
                    }

                    // Remember the last five senders of messages addressed to the player
                    if(message.slots[1] == GameScreen2.actors[0].color && message.slots[0] > 0) {
                        Integer senderId = new Integer(message.slots[0]);
                        // A sender already listed keeps its place; a new sender at five entries
                        // pushes out the oldest id and name together, keeping the two vectors
                        // aligned.
                        if(!GameScreen2.senderIds.contains(senderId)) {
                            if(GameScreen2.senderIds.size() == 5) {
                                GameScreen2.senderIds.removeElementAt(0);
                                GameScreen2.senderNames.removeElementAt(0);
                            }

                            GameScreen2.senderIds.addElement(new Integer(message.slots[0]));
                            GameScreen2.senderNames.addElement(message.names[0]);
                        }
                    }
                    continue;
                }
                // Another actor's position and profile; updates carrying the player's own color
                // value are skipped.
                case 7: {
                    int actorId = in.readInt();
                    if(GameScreen2.actors[0] != null && actorId == GameScreen2.actors[0].color) {
                        continue;
                    }

                    String name = in.readUTF();
                    in.readShort();
                    short level = in.readShort();
                    short stage = in.readShort();
                    short packedX = in.readShort();
                    short packedY = in.readShort();
                    byte kind = in.readByte();
                    String info = in.readUTF();
                    String title = in.readUTF();
                    // The leading '<' count is taken from the raw title before stripMarkers
                    // removes every marker; "<<Hero>" gives 2 marks and the title Hero.
                    int marks = PacketClient.countLeadingMarks(title);
                    GameScreen2.updateActorRecord(actorId, name, level, stage, packedX, packedY, kind, PacketClient.stripMarkers(title), info, marks);
                    continue;
                }
                // List page for a waiting screen of type 11: page number, page count, then count
                // entries of id and name; selection points at the first entry, or -1 when the page
                // is empty.
                case 10: {
                    if(view != null && view.screenType == 11 && requestId == view.pendingRequest) {
                        in.readShort();
                        int page = in.readInt();
                        int pages = in.readInt();
                        in.readByte();
                        short count = in.readShort();
                        Sprite[] entries = new Sprite[count];
                        for(int i = 0; i < count; i++) {
                            entries[i] = new Sprite(10, 1, 1);
                            entries[i].slots[0] = in.readInt();
                            entries[i].names[0] = in.readUTF();
                        }

                        view.noticePage = page;
                        view.noticePages = pages;
                        view.mailCount = count;
                        view.notices = entries;
                        if(entries.length > 0) {
                            view.selection = 0;
                        }
                        else {
                            view.selection = -1;
                        }

                        view.state = 15;
                        view.overlayState = 0;
                    }
                    continue;
                }
                // Notice text for the view waiting on this request; the view moves to state 16.
                case 13: {
                    Sprite notice = new Sprite(11, 0, 1);
                    notice.names[0] = in.readUTF();
                    GameScreen current = GameScreen2.currentView;
                    if(current != null && requestId == current.pendingRequest) {
                        current.lastMessage = notice;
                        current.state = 16;
                        current.overlayState = 0;
                    }
                    continue;
                }
                case 14: {
                    if(view != null && view.screenType == 17) {
                        Sprite.showMessage(null);
                    }
                    continue;
                }
                // Same save-reply layout as case 2 but matched by request id; it also stores the
                // view's username in the DATA store and does not switch the display.
                case 18: {
                    if(view != null && view.pendingRequest == requestId) {
                        in.readInt();
                        in.readInt();
                        in.readUTF();
                        in.readShort();
                        in.readUTF();
                        byte[] save = PacketClient.readBytes(in);
                        GameScreen next = new GameScreen((byte) 2);
                        next.username = view.username;
                        try {
                            GameScreen2.saveRecord("SAV", "psave", save, true);
                            GameScreen2.saveRecord("DATA", "username", GameScreen2.encodeString(0, view.username), false);
                        }
                        catch(Exception ex) {}

                        next.savedPosition = kWulinMIDlet.readShort(save, 4);
                        GameScreen2.setView(next);
                    }
                    continue;
                }
                case 19: {
                    // Status text, plus a username that replaces the view's only when non-empty.
                    if(view != null && view.pendingRequest == requestId) {
                        view.statusText = in.readUTF();
                        String name = in.readUTF();
                        if(name.length() != 0) {
                            view.username = name;
                        }
                    }
                    continue;
                }
                case 20: {
                    // Incoming challenge from another player
                    String name = in.readUTF();
                    int challengerId = in.readInt();
                    in.readInt();
                    int[] stats = PacketClient.readIntArray(in);
                    short stake = in.readShort();
                    int challengeId = in.readInt();
                    // A challenge is taken only while no screen is open; otherwise a type 22
                    // status goes back with the challenge id and processing stops for this call.
                    if(GameScreen2.currentView == null) {
                        // A stake above the player's stat 6 is declined with a status reply; stake
                        // 500 against 300 declines.
                        if(stake > GameScreen2.actors[0].getStat(6)) {
                            PacketClient.sendStatus(1, "\u6ca1\u94b1\uff01", challengeId);
                            return;
                        }

                        // When the low four bits of stageCode are not all set, a type 14 screen
                        // asks the player; stageCode 0x2F has all four set and takes the
                        // auto-accepting type 31 branch instead.
                        if((GameScreen2.stageCode & 0xf) != 15) {
                            GameScreen challenge = new GameScreen((byte) 14);
                            challenge.state = 2;
                            Unit opponent = new Unit((byte) 7);
                            // The stats array must hold at least 8 values; only the first 8 are
                            // copied.
                            for(int i = 0; i < 8; i++) {
                                opponent.stats[i] = stats[i];
                            }

                            opponent.setStat(8, 0);
                            opponent.color = challengerId;
                            opponent.name = name;
                            challenge.requestId = challengeId;
                            challenge.bet = stake;
                            challenge.fighter = opponent;
                            GameScreen2.setView(challenge);
                            continue;
                        }

                        GameScreen challenge = new GameScreen((byte) 31);
                        challenge.state = 2;
                        Unit opponent = new Unit((byte) 7);
                        for(int i = 0; i < 8; i++) {
                            opponent.stats[i] = stats[i];
                        }

                        opponent.setStat(8, 0);
                        opponent.color = challengerId;
                        opponent.name = name;
                        challenge.requestId = challengeId;
                        challenge.bet = stake;
                        challenge.fighter = opponent;
                        challenge.statusText = "\u6536\u5230\u51b3\u6597\u8bf7\u6c42";
                        GameScreen2.setView(challenge);
                        // The type 31 screen accepts at once by sending the room entry back.
                        PacketClient.sendRoomEntry(challengeId, true);
                        continue;
                    }

                    PacketClient.sendStatus(1, "\u5bf9\u65b9\u6b63\u5728\u5fd9\u788c", challengeId);
                    return;
                }
                // The challenger cancelled: the open screen for that challenge id is closed and a
                // popup shown.
                case 21: {
                    in.readInt();
                    int challengeId = in.readInt();
                    GameScreen current = GameScreen2.currentView;
                    if(current != null && current.requestId == challengeId) {
                        GameScreen2.setView(null);
                        GameScreen2.showPopup("\u5bf9\u65b9\u53d6\u6d88PK", ((byte)-1));
                    }
                    continue;
                }
                // Challenge status: a type 14 screen moves to state 5 and a type 31 screen to
                // state 3, each only for the matching challenge id.
                case 22: {
                    in.readShort();
                    String statusMessage = in.readUTF();
                    int challengeId = in.readInt();
                    GameScreen current = GameScreen2.currentView;
                    if(current != null) {
                        if(current.screenType == 14) {
                            if(challengeId == current.requestId) {
                                current.state = 5;
                                current.statusText = statusMessage;
                                current.overlayState = 0;
                            }
                            continue;
                        }

                        if(current.screenType == 31 && challengeId == current.requestId) {
                            current.state = 3;
                            current.statusText = statusMessage;
                            current.overlayState = 0;
                        }
                    }
                    continue;
                }
                // The other side's room entry in the layout sendRoomEntry writes: builds the
                // opponent from its name, id and first 8 stats and starts the waiting phase.
                case 23: {
                    int challengeId = in.readInt();
                    String name = in.readUTF();
                    int opponentId = in.readInt();
                    int[] stats = PacketClient.readIntArray(in);
                    GameScreen current = GameScreen2.currentView;
                    if(current != null && challengeId == current.requestId) {
                        Unit opponent = new Unit((byte) 7);
                        opponent.color = opponentId;
                        opponent.name = name;
                        for(int i = 0; i < 8; i++) {
                            opponent.stats[i] = stats[i];
                        }

                        current.state = 4;
                        current.fighter = opponent;
                        current.beginWait(true, false, 0, null, (byte)2);
                    }
                    continue;
                }
                // Battle start with a shared seed. The type 14 side pays the bet out of stat 6
                // before the battle and passes true; the type 31 side passes false and pays
                // nothing here. Stat 6 of 300 with bet 100 leaves 200.
                case 24: {
                    int challengeId = in.readInt();
                    GameScreen current = GameScreen2.currentView;
                    short seed = in.readShort();
                    if(current != null) {
                        if(current.screenType == 14) {
                            if(challengeId == current.requestId) {
                                int money = GameScreen2.actors[0].getStat(6) - current.bet;
                                GameScreen2.actors[0].setStat(6, money);
                                GameScreen2.startBattle(current.fighter, current.requestId, current.bet, seed, true);
                            }
                            continue;
                        }

                        if(current.screenType == 31 && challengeId == current.requestId) {
                            GameScreen2.startBattle(current.fighter, current.requestId, current.bet, seed, false);
                        }
                    }
                    continue;
                }
                // Battle result for the view whose requestId equals the first int; two turn
                // entries follow, then a flag byte that, when non-zero, is followed by one more
                // short.
                case 26: {
                    if(view != null && view.requestId == in.readInt()) {
                        Sprite result = new Sprite(17, 5, 0);
                        result.rows = new Object[1];
                        result.slots[0] = in.readShort();
                        view.allocTurnTable(2);
                        for(int i = 0; i < 2; i++) {
                            Sprite turn = new Sprite(18, 6, 1);
                            turn.rows = new Object[1];
                            turn.slots[0] = in.readInt();
                            turn.slots[1] = in.readByte();
                            turn.names[0] = in.readUTF();
                            turn.rows[0] = PacketClient.readBytes(in);
                            turn.slots[2] = in.readInt();
                            turn.slots[3] = in.readShort();
                            turn.slots[4] = in.readShort();
                            turn.slots[5] = in.readShort();
                            view.turnTable[i] = turn;
                        }

                        result.slots[1] = in.readByte();
                        if(result.slots[1] != 0) {
                            result.slots[3] = in.readShort();
                        }

                        result.slots[4] = view.turnTable.length;
                        view.resultRecord = result;
                        // A view still busy with an action keeps its current state; only an idle
                        // view moves to state 3.
                        if(!view.actionPending) {
                            view.state = 3;
                        }
                    }
                    continue;
                }
                // Assigns the view's requestId, which the challenge packets in cases 21 to 26 are
                // matched against.
                case 29: {
                    if(view != null && view.pendingRequest == requestId) {
                        view.overlayState = 0;
                        view.requestId = in.readInt();
                    }
                    continue;
                }
                // Mail sent: the returned game state is loaded and a message shown.
                case 52: {
                    if(view != null && view.pendingRequest == requestId) {
                        in.readInt();
                        GameScreen2.loadGameState(PacketClient.readBytes(in));
                        view.showError("\u4fe1\u4ef6\u53d1\u9001\u6210\u529f");
                        view.state = 3;
                    }
                    continue;
                }
                // Mail list page: two shorts skipped, then page, page count and count entries of
                // an id and two strings.
                case 54: {
                    if(view != null && view.pendingRequest == requestId) {
                        in.readShort();
                        in.readShort();
                        int page = in.readInt();
                        int pages = in.readInt();
                        short count = in.readShort();
                        Vector mails = new Vector(count);
                        for(int i = 0; i < count; i++) {
                            Sprite mail = new Sprite(13, 1, 2);
                            mail.slots[0] = in.readInt();
                            mail.names[0] = in.readUTF();
                            mail.names[1] = in.readUTF();
                            mails.addElement(mail);
                        }

                        view.noticePage = page;
                        view.noticePages = pages;
                        view.mailCount = count;
                        view.mailList = mails;
                        view.overlayState = 0;
                    }
                    continue;
                }
                // Opened mail: id, two strings and attachment bytes, with the trailing int stored
                // in slots[1]; the view moves to state 1.
                case 56: {
                    if(view != null && view.pendingRequest == requestId) {
                        Sprite mail = new Sprite(14, 2, 2);
                        mail.slots[0] = in.readInt();
                        mail.names[0] = in.readUTF();
                        mail.names[1] = in.readUTF();
                        view.mailAttachment = mail;
                        view.attachment = PacketClient.readBytes(in);
                        mail.slots[1] = in.readInt();
                        view.state = 1;
                        view.overlayState = 0;
                        view.list = null;
                    }
                    continue;
                }
                // Attachment taken: the game state is reloaded and the attachment emptied, and
                // case -1 does not hand on an empty attachment.
                case 58: {
                    if(view != null && view.pendingRequest == requestId) {
                        GameScreen2.loadGameState(PacketClient.readBytes(in));
                        view.attachment = new byte[0];
                        view.overlayState = 0;
                        view.state = 0;
                    }
                    continue;
                }
                // Mail deleted: the entry at the list's selected index is removed and selection
                // clamped; three mails with selection 2 leave two mails and selection 1.
                case 60: {
                    if(view != null && view.pendingRequest == requestId) {
                        view.mailList.removeElementAt(view.list.getSelectedIndex());
                        if(view.selection >= view.mailList.size()) {
                            view.selection = view.mailList.size() - 1;
                        }

                        view.overlayState = 0;
                        view.state = 0;
                        view.list = null;
                    }
                    continue;
                }
                case 82: {
                    if(view != null && view.pendingRequest == requestId) {
                        Sprite arena = new Sprite(15, 0, 1);
                        arena.names[0] = in.readUTF();
                        view.arenaInfo = arena;
                        view.overlayState = 0;
                    }
                    continue;
                }
                // Routine submitted: the state is reloaded and the view switched to screen type
                // 12, state 1.
                case 84: {
                    if(view != null && view.pendingRequest == requestId) {
                        GameScreen2.loadGameState(PacketClient.readBytes(in));
                        view.showError("\u5957\u8def\u63d0\u4ea4\u5b8c\u6210");
                        view.screenType = 12;
                        view.state = 1;
                    }
                    continue;
                }
                // Server time in seconds, kept in milliseconds next to the local clock at receipt;
                // 1200 becomes 1200000.
                case 90: {
                    GameScreen2.lastFrameTime = in.readInt() * 1000L;
                    GameScreen2.startTime = System.currentTimeMillis();
                    continue;
                }
                // A true flag stops the client and quits the application; otherwise a popup is
                // queued.
                case 91: {
                    in.readUTF();
                    if(in.readBoolean()) {
                        PacketClient.stop();
                        kWulinMIDlet.instance.quit();
                        continue;
                    }

                    Sprite popup = new Sprite(17, 0, 0);
                    GameScreen2.popupQueue.addElement(popup);
                    continue;
                }
                // Replaces a record parsed from the data and echoes the kind and bytes back under
                // the same request id; a parse failure skips the echo.
                case 92: {
                    byte kind = in.readByte();
                    byte[] data = PacketClient.readBytes(in);
                    ByteArrayInputStream recordStream = new ByteArrayInputStream(data);
                    try {
                        kWulinMIDlet.replaceRecord(kWulinMIDlet.parseRecord(recordStream));
                        GameScreen2.sendPacket(kind, data, requestId);
                        continue;
                    }
                    catch(IOException ex) {
                        continue;
                    }
                }
                case 99: {
                    GameScreen2.loadGameState(PacketClient.readBytes(in));
                    continue;
                }
                // Unknown types are dropped; their pair has already left the queue.
                default: {
                    continue;
                }
            }
        }

        // Reload after a package, in a fixed order from package info and records through flags,
        // game state and save chunks to the stage at the player's position. Any failure shows a
        // load error on the view that was current before the reload.
        if(packageStored != 0) {
            GameScreen error = GameScreen2.currentView;
            try {
                GameScreen2.loadPackageInfo();
                GameScreen2.restoreRecords(eventData);
                kWulinMIDlet.loadIndexTable(flags);
                kWulinMIDlet.loadFlags(taskIds, taskNames);
                GameScreen2.loadGameState(null);
                GameScreen2.loadSaveChunks(stageChunks);
                GameScreen2.loadStage(GameScreen2.stageCode, false, GameScreen2.actors[0].x, GameScreen2.actors[0].y);
                GameScreen2.loadGoods();
                GameScreen2.setView(null);
                // While loadingFlag stays set, each run() cycle saves a checkpoint and queues
                // sendHello before sending.
                GameScreen2.pausedFlag = true;
                GameScreen2.popupStartFrame = GameScreen2.frameCount;
                GameScreen2.loadingFlag = true;
            }
            catch(Exception ex) {
                error.statusText = "\u8f7d\u5165\u9519\u8bef";
                error.state = 2;
            }
        }
    }
    
    /**
     * Writes a short count then each int, the layout readIntArray reads back; arrays longer than
     * 32767 do not fit the count.
     */
    public static final void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(((short)values.length));
        int index = 0;
        while(index < values.length) {
            out.writeInt(values[index]);
            ++index;
        }

    }
    
    /**
     * Length as a short, then the bytes; readBytes reads back only arrays of up to 32767 bytes,
     * and data must be non-null.
     */
    public static final void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }
    
    /**
     * Reads a short count then that many shorts; a negative count makes the allocation throw
     * NegativeArraySizeException.
     */
    public static final short[] readShortArray(DataInputStream in) throws IOException {
        short count = in.readShort();
        short[] values = new short[count];
        int index;
        for(index = 0; index < count; ++index) {
            values[index] = in.readShort();
        }

        return values;
    }
    
    /**
     * Counterpart of writeIntArray: short count, then that many ints.
     */
    public static final int[] readIntArray(DataInputStream in) throws IOException {
    	short count = in.readShort();
        int[] values = new int[count];
        int index;
        for(index = 0; index < count; ++index) {
            values[index] = in.readInt();
        }

        return values;
    }
    
    /**
     * Read a length-prefixed array of bytes from the provided data stream.
     */
    public static final byte[] readBytes(DataInputStream in) throws IOException {
        // readFully blocks until the array is filled, or throws EOFException when the stream ends
        // first.
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }
    
    /**
     * Type 3 request with the device model, a 1, the mode (3 when full, else 1), id and version.
     * Returns its request id, or -1 without a client or on a write error.
     */
    public final static int sendAction(short id, short version, boolean full) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int mode = 1;
        if(full) {
            mode = 3;
        }

        try {
            out.writeUTF(PacketClient.getDeviceModel());
            out.writeShort(1);
            out.writeShort(mode);
            out.writeShort(id);
            out.writeShort(version);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 3);
        }
        catch(IOException ex) {
            return -1;
        }
    }
    
    /**
     * Example: a 3-byte payload gives a 9-byte frame with 9 written at offset 1, the same prefix
     * layout parsePackets expects in replies.
     */
    public static final byte[] buildFrame(ByteArrayOutputStream buffer, byte type) {
		byte[] payload = buffer.toByteArray();
		byte[] frame = new byte[payload.length + 6];
		// Frame: type byte, five header bytes, then the payload.
		frame[0] = type;
		kWulinMIDlet.putInt(frame, 1, frame.length);
		frame[5] = 0;
		System.arraycopy(payload, 0, frame, 6, payload.length);
		return frame;
	}
    
    /**
     * Empty type 81 frame, 6 bytes once framed; -1 when no client runs.
     */
    public final static int sendHeartbeat() {
        return PacketClient.instance != null ? PacketClient.instance.enqueue(new ByteArrayOutputStream(), ((byte)81)) : -1;
    }
    
    /**
     * Type 11 request: the id followed by one zero byte, since result is still 0 when written.
     */
    public static final int sendRequest(int id) {
        int result = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(id);
            out.write(result);
            out.flush();
            
            if(PacketClient.instance == null) {
                result = -1;
            } else {
                result = PacketClient.instance.enqueue(buffer, (byte) 11);
            }

            return result;
        }catch(IOException ex) {

        }

        return -1;
    }
    
    /**
     * Type 51 mail: -1 and an empty string lead, then recipient, title, body, attachment bytes, an
     * amount and extra bytes; both byte arrays must be non-null.
     */
    public static final int sendTransfer(String recipient, String title, String body, byte[] attachment, int amount, byte[] extra) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(-1);
            out.writeUTF("");
            out.writeUTF(recipient);
            out.writeUTF(title);
            out.writeUTF(body);
            PacketClient.writeBytes(out, attachment);
            out.writeInt(amount);
            PacketClient.writeBytes(out, extra);
            out.flush();
            return PacketClient.instance == null ? -1 : PacketClient.instance.enqueue(buffer, ((byte)51));
        }
        catch(IOException ex) {
            return -1;
        }
    }
    
    /**
     * Type 25 request with id, slot as a short, name, length-prefixed data and order.
     */
    public final static void sendItem(int id, int slot, String name, byte[] data, int order) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(id);
            out.writeShort(slot);
            out.writeUTF(name);
            PacketClient.writeBytes(out, data);
            out.writeInt(order);
            out.flush();
            if(PacketClient.instance != null) {
                PacketClient.instance.enqueue(buffer, (byte) 25);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }
        
    }
    
    /**
     * Type 5 chat in the layout case 5 reads: channel fills the int case 5 uses to pick the
     * message style, and text the last string.
     */
    public static final void sendText(int channel, String text) {
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(-1);
            out.writeUTF("");
            out.writeInt(channel);
            out.writeUTF("");
            out.writeInt(-1);
            out.writeUTF(text);
            out.flush();
            if(PacketClient.instance != null) {
            	PacketClient.instance.enqueue(buffer, (byte) 5);
            }
        }
        catch(IOException ex) {
            return;
        }
    }
    
    /**
     * Type 14 sync: takes the player id and a save index from the serialized state and a version
     * from the first two bytes of the chunk data, then sends both blobs, extra data, flags and the
     * flag. With chunks null, the current chunks are serialized first.
     */
    public final static void sendHello(byte[] chunks, boolean flag) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        byte[] state = GameScreen2.serializeState();
        if(chunks == null) {
            chunks = GameScreen2.serializeChunks();
        }

        short chunkVersion = kWulinMIDlet.readShort(chunks, 0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
        try {
        	// Walks the state's fixed layout: 4 bytes, three shorts, a string, the player id, a
        	// short, 2 bytes, then the save index int, cut to a short.
        	in.skip(4L);
        	in.readShort();
        	in.readShort();
        	in.readShort();
        	in.readUTF();
        	int playerId = in.readInt();
        	in.readShort();
        	in.skip(2L);
        	short saveIndex = (short) in.readInt();
            out.writeInt(playerId);
            out.writeInt(2055);
            out.writeShort(saveIndex);
            out.writeShort(chunkVersion);
            PacketClient.writeBytes(out, state);
            PacketClient.writeBytes(out, chunks);
            PacketClient.writeBytes(out, kWulinMIDlet.serializeExtra());
            PacketClient.writeBytes(out, kWulinMIDlet.serializeFlags());
            out.writeBoolean(flag);
            out.flush();
            if(PacketClient.instance != null) {
            	PacketClient.instance.enqueue(buffer, (byte) 14);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }

    }
    
    /**
     * Type 1 request with username, password, a fixed int, true, device model and credential;
     * returns its request id or -1.
     */
    public final static int sendLogin(String username, String password, String credential) {
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeInt(2055);
            out.writeBoolean(true);
            out.writeUTF(PacketClient.getDeviceModel());
            out.writeUTF(credential);
            out.flush();
            return PacketClient.instance == null ? -1 : PacketClient.instance.enqueue(buffer, ((byte)1));
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 59 request carrying the mail id; returns its request id or -1.
     */
    public static final int deleteMail(int mailId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(mailId);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 59);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Removes every '<' and '>' from the text.
     */
    public static final String stripMarkers(String text) {
        // A buffer as long as the input collects the kept characters, so the result is never
        // longer than the text; "<a>b" gives "ab".
        char[] chars = new char[text.length()];
        int length = 0;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c != '<' && c != '>') {
                chars[length++] = c;
            }
        }

        return new String(chars, 0, length);
    }

    /**
     * Type 57 request with the mail id and length-prefixed data; returns its request id or -1.
     */
    public static final int takeMailAttachment(int mailId, byte[] data) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(mailId);
            PacketClient.writeBytes(out, data);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 57);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Fixed model string sent by login, register and the type 3 requests.
     */
    public static final String getDeviceModel() {
        return "NK-40";
    }

    /**
     * Counts '<' characters before the first other character; "<<a<" gives 2 and an empty string
     * gives 0.
     */
    public static final int countLeadingMarks(String text) {
        int count;
        for(count = 0; count < text.length() && text.charAt(count) == '<'; count++) {
        }

        return count;
    }

    /**
     * Type 8 request: id, two strings and one zero byte.
     */
    public static final void sendTextPair(int id, String first, String second) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(id);
            out.writeUTF(first);
            out.writeUTF(second);
            out.write(0);
            out.flush();
            if(PacketClient.instance != null) {
                PacketClient.instance.enqueue(buffer, (byte) 8);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }
    }

    /**
     * Short count then that many strings in the modified UTF-8 form DataOutputStream.writeUTF
     * writes.
     */
    public static final String[] readStringArray(DataInputStream in) throws IOException {
        short count = in.readShort();
        String[] values = new String[count];
        for(int index = 0; index < count; index++) {
            values[index] = in.readUTF();
        }

        return values;
    }

    /**
     * Type 22 status in the layout case 22 reads: a zero short, the text and the challenge id.
     */
    public static final void sendStatus(int code, String text, int challengeId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(0);
            out.writeUTF(text);
            out.writeInt(challengeId);
            out.flush();
            if(PacketClient.instance != null) {
                PacketClient.instance.enqueue(buffer, (byte) 22);
            }

            return;
        }
        catch(IOException ex) {
            return;
        }
    }

    /**
     * Type 17 registration with username, password, type, a fixed int, device model and channel
     * id; returns its request id or -1.
     */
    public static final int sendRegister(String username, String password, int type) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeShort(type);
            out.writeInt(2055);
            out.writeUTF(PacketClient.getDeviceModel());
            out.writeUTF(kWulinMIDlet.channelId);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 17);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 9 request: page as a short, filter int and one zero byte.
     */
    public static final int requestListPage(int page, int filter) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort((short) page);
            out.writeInt(filter);
            out.write(0);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 9);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Like sendAction with mode 2 and, in place of a version, bits 4 to 15 of stageCode; stageCode
     * 0x1235 sends 0x123.
     */
    public static final int sendItemAction(short id) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(PacketClient.getDeviceModel());
            out.writeShort(1);
            out.writeShort(2);
            out.writeShort(id);
            out.writeShort(GameScreen2.stageCode >> 4 & 0xfff);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 3);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 55 request carrying the mail id; returns its request id or -1.
     */
    public static final int readMail(int mailId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(mailId);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 55);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 53 request: -1, page as a short and the filter.
     */
    public static final int requestMailList(int page, int filter) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(-1);
            out.writeShort(page);
            out.writeInt(filter);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 53);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 20 challenge in the layout case 20 reads: an empty name, -1 where the reader expects
     * the challenger id, the target id in the int it skips, the player's stats, the stake as a
     * short, and -1 for the challenge id.
     */
    public static final int sendChallenge(int targetId, int stake, boolean flag) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF("");
            out.writeInt(-1);
            out.writeInt(targetId);
            PacketClient.writeIntArray(out, GameScreen2.actors[0].stats);
            out.writeShort(stake);
            out.writeInt(-1);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 20);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Type 3 request with -1 and mode 4, the id and the full stageCode.
     */
    public static final int sendStageAction(short id) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(PacketClient.getDeviceModel());
            out.writeShort(-1);
            out.writeShort(4);
            out.writeShort(id);
            out.writeShort(GameScreen2.stageCode);
            out.flush();
            if(PacketClient.instance == null) {
                return -1;
            }

            return PacketClient.instance.enqueue(buffer, (byte) 3);
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Network loop: every 500 ms it checks whether anything is queued or three seconds have
     * passed, empties both queues under the lock and POSTs one envelope per frame, or a single
     * poll frame. It then reads the length-prefixed reply body and parses envelopes from it until
     * EOFException. Every error is printed and the loop goes on with the next cycle.
     */
    public final void run() {
        while(true) {
            if(stopped) {
                return;
            }

            HttpConnection connection = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            try {
                Thread.sleep(500L);
                // Poll the server at least every three seconds even when nothing is queued
                if(outgoingPackets.size() == 0 && System.currentTimeMillis() - lastPollTime < 3000L) {
                    continue;
                }

                lastPollTime = System.currentTimeMillis();
                Object[] packets;
                Object[] ids;
                synchronized(this) {
                    // A checkpoint is saved and a sync queued inside the same lock, before the
                    // snapshot is taken; the nested enqueue takes the same monitor again, which
                    // Java allows.
                    if(GameScreen2.actors[0] != null && GameScreen2.loadingFlag) {
                        GameScreen2.saveCheckpoint();
                        GameScreen2.saveCurrentChunk();
                        PacketClient.sendHello(null, false);
                    }

                    packets = new Object[outgoingPackets.size()];
                    ids = new Object[outgoingIds.size()];
                    outgoingPackets.copyInto(packets);
                    outgoingIds.copyInto(ids);
                    // The queues are emptied before the request is made, so frames from a failed
                    // exchange are not sent again.
                    outgoingPackets.setSize(0);
                    outgoingIds.setSize(0);
                }

                connection = (HttpConnection) Connector.open(serverUrl);
                connection.setRequestMethod("POST");
                out = connection.openDataOutputStream();
                for(int i = 0; i < packets.length; i++) {
                    writePacket((byte[]) packets[i], ((Integer) ids[i]).intValue(), out);
                }

                if(packets.length == 0) {
                    // Nothing queued: send an empty type 90 frame as a poll
                    byte[] poll = new byte[6];
                    // Request id -1 marks the poll, and the frame length 6 counts only the prefix.
                    poll[0] = 90;
                    kWulinMIDlet.putInt(poll, 1, 6);
                    poll[5] = 0;
                    writePacket(poll, -1, out);
                }

                // A stop during the write ends the thread here; finally still closes the stream
                // and the connection.
                if(stopped) {
                    return;
                }

                out.close();
                out = null;
                // A non-200 status skips reading the body, and the next cycle starts with new
                // queues.
                if(connection.getResponseCode() != 200) {
                    continue;
                }

                in = connection.openDataInputStream();
                if(stopped) {
                    return;
                }

                // The body is a 4-byte length followed by that many bytes of envelopes, read fully
                // into memory so parsing does not touch the connection.
                int bodyLength = in.readInt();
                if(bodyLength < 0) {
                    throw new IOException("Invalid response length");
                }

                byte[] body = PacketClient.readBody(in, bodyLength);
                in.close();
                in = new DataInputStream(new ByteArrayInputStream(body));
                try {
                    // Envelopes are parsed until the buffer runs out, which parsePackets signals
                    // by EOFException; while receiving is false the thread waits in 50 ms steps
                    // without parsing.
                    while(true) {
                        if(receiving) {
                            Vector packetsIn = new Vector();
                            int requestId = parsePackets(in, packetsIn);
                            for(int i = 0; i < packetsIn.size(); i++) {
                                try {
                                    // Each packet is followed by its envelope's request id,
                                    // forming the pairs processReceived removes two at a time.
                                    receivedPackets.addElement(packetsIn.elementAt(i));
                                    receivedPackets.addElement(new Integer(requestId));
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            continue;
                        }

                        Thread.sleep(50L);
                    }
                }
                catch(EOFException ex) {
                    kWulinMIDlet.trace(25);
                }
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
            finally {
                // Each resource is closed if still open; out is already null after a normal write.
                try {
                    if(out != null) {
                        out.close();
                    }

                    if(in != null) {
                        in.close();
                    }

                    if(connection != null) {
                        connection.close();
                    }
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Type 83 routine: -1, the name, a one-byte count, then each name with the bytes at the same
     * index of data, then extra. The count keeps only the low 8 bits, so 300 names announce 44;
     * names and data must have the same length.
     */
    public static final int sendRoutine(String name, Vector names, Vector data, byte[] extra) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(-1);
            out.writeUTF(name);
            out.write(names.size());
            for(int i = 0; i < names.size(); i++) {
                out.writeUTF((String) names.elementAt(i));
                PacketClient.writeBytes(out, (byte[]) data.elementAt(i));
            }

            PacketClient.writeBytes(out, extra);
            out.flush();
            if(PacketClient.instance != null) {
                return PacketClient.instance.enqueue(buffer, (byte) 83);
            }

            return -1;
        }
        catch(IOException ex) {
            return -1;
        }
    }

    /**
     * Queues with an automatically assigned request id and returns it.
     */
    public final int enqueue(ByteArrayOutputStream buffer, byte type) {
        return enqueueWithId(buffer, type, -1);
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, since a single read may return fewer;
     * a stream that ends early throws EOFException. 10000 bytes take at least three reads, of
     * 4096, 4096 and 1808.
     */
    private static byte[] readBody(DataInputStream in, int length) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while(remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if(read < 0) {
                throw new EOFException();
            }

            collected.write(chunk, 0, read);
            remaining -= read;
        }

        return collected.toByteArray();
    }
}

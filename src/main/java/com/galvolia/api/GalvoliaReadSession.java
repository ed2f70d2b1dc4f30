/*
 * Wraps one native read session, opened lazily through set_readsession. The enable and set calls
 * first build the flags mask and query. The first start, read, sync or message count then opens
 * the session with those values plus the address, group, thread and listener hash, and registers
 * it in the shared map keyed by its handle. Because openSession returns early once a handle
 * exists, later flag changes reach native code only through enableReadReceipt or a restart. Native
 * callbacks arrive in onSessionFlags and onSyncEvent, which set the readPending, readComplete and
 * syncComplete state that read and sync consult; stop or finalize unregisters and closes the
 * handle.
 */
package com.galvolia.api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalvoliaReadSession {
    /**
     * Bit values OR-ed into flags by setFlag; FLAG_CLOSE is never stored there and is only sent
     * alone by closeSession.
     */
    private static final int FLAG_READ_RECEIPT = 1;
    private static final int FLAG_UNREAD_MESSAGES = 2;
    private static final int FLAG_FIFO = 4;
    private static final int FLAG_MESSAGES = 32;
    private static final int FLAG_CHAT_LIST = 16;
    private static final int FLAG_THREADS = 64;
    private static final int FLAG_FILES = 128;
    private static final int FLAG_INCOMING_CALLS = 8192;
    private static final int FLAG_OUTGOING_CALLS = 16384;
    private static final int FLAG_MISSED_CALLS = 4096;
    private static final int FLAG_CLOSE = 512;

	/**
	 * Kept as a long but cast to int when the session opens; every bit defined above fits in an
	 * int.
	 */
	private long flags = 0;
	/**
	 * 0 means no native session is open; hasSession tests exactly this, and closeSession resets it
	 * to 0.
	 */
	private long sessionHandle = 0;
    private boolean readPending= false;
    private boolean readComplete=false;
    private boolean summary = false;
    private boolean syncComplete=false;

    private String address = null;
	private String query = null;
	private long groupId =0;
	private long threadId=0;
	private GalvoliaProfile profile = null;
	
    /**
     * Sets or clears an arbitrary bit; like the other enable calls it only reaches native code if
     * made before the session opens.
     */
    public void enableFlagInternalUseOnly(int flag, boolean enable) {
        setFlag(flag, enable);
    }

    private int findIndex(String value) {
        return -1;
    }

    /**
     * Returns 0 when no listener was given or the weakly held listener has been collected; this
     * hash is passed on open, close and read-receipt updates.
     */
    private int getListenerHash()
    {
        Galvolia.MessageListener ml = getMessageListener();
        if(null == ml)
            return 0;

        return ml.hashCode();
    }

    /**
     * Weak, so the session never keeps the listener reachable; every reader must handle get()
     * returning null.
     */
    WeakReference<Galvolia.MessageListener> messageListenerRef = null;
    public Galvolia.MessageListener getMessageListener()
    {
        if(null ==  messageListenerRef)
            return null;

        return messageListenerRef.get();
    }

    public static GalvoliaReadSession createReadSession(Galvolia.MessageListener listener) {
        return new GalvoliaReadSession(listener);
    }

    /**
     * setSummary(true) also sets FLAG_CHAT_LIST, so a summary session opens as a chat-list read.
     */
    public static GalvoliaReadSession createReadSummarySession(Galvolia.MessageListener listener) {
        GalvoliaReadSession s = new GalvoliaReadSession(listener);
        s.setSummary(true);
        return s;
    }

	private boolean hasSession() {
		return (0 == sessionHandle)?false:true;
	}

    /**
     * Resets the read state before asking native code for a handle, since a new session starts
     * unread; if the returned handle is 0 nothing is registered, and callers see hasSession()
     * false and return -1.
     */
    private void openSession() {
        if(hasSession()) return;
        readComplete = false;
        readPending = false;

        int hash = getListenerHash();
        sessionHandle = Galvolia.getNativeApi().set_readsession(sessionHandle, (int) flags, threadId, address, groupId, query, hash);
        // Registration in the shared map is guarded by the Galvolia instance lock, the same lock
        // closeSession uses when removing.
        synchronized (Galvolia.getInstance()) {
            if(hasSession())
                Galvolia.getReadSessions().put(sessionHandle, this);
        }
    }

    public GalvoliaReadSession(Galvolia.MessageListener listener) {
        configure(null, 0, listener);
    }

    /**
     * Copies the sessions into a list first, because stop() removes each one from the shared map,
     * and the map must not change while its values are being iterated.
     */
    public static void endAllSessions() {
        ArrayList<GalvoliaReadSession> readSessions = null;
        if(null != Galvolia.getReadSessions()) {
            readSessions = new ArrayList<GalvoliaReadSession>(Galvolia.getReadSessions().values());
            for (GalvoliaReadSession rs  : readSessions)
                rs.stop();
        }
    }

	/**
	 * A handle of 0 never maps to a session, so it returns null without a lookup.
	 */
	public static GalvoliaReadSession getInstance(long session) {
        if(0 == session)
            return null;

        return Galvolia.getReadSessions().get(session);
	}

    /**
     * Sets or clears the outgoing, incoming and missed call bits together.
     */
    public void enableCalls(boolean enabled) {
        setFlag((FLAG_OUTGOING_CALLS | FLAG_INCOMING_CALLS | FLAG_MISSED_CALLS), enabled);
    }

    public void enableChatList(boolean enabled) {
        setFlag(FLAG_CHAT_LIST, enabled);
    }

    public void enableFifo(boolean enabled) {
        setFlag(FLAG_FIFO, enabled);
    }

    public void enableFiles(boolean enabled) {
        setFlag(FLAG_FILES, enabled);
    }

    public void enableIncomingCalls(boolean enable) {
        setFlag(FLAG_INCOMING_CALLS, enable);
    }

    public void enableMessages(boolean enabled) {
        setFlag(FLAG_MESSAGES, !enabled);
    }

    public void enableMissedCalls(boolean enabled) {
        setFlag(FLAG_MISSED_CALLS, enabled);

    }

    public void enableOutgoingCalls(boolean enabled) {
        setFlag(FLAG_OUTGOING_CALLS, enabled);
    }

    /**
     * Enabling makes this the active read session; disabling leaves that setting untouched. If a
     * session is already open, native code is updated at once with just 1 or 0 as the flags
     * argument and a null query, instead of the full mask.
     */
    public void enableReadReceipt(boolean enabled) {
        if (enabled) {
            Galvolia.setActiveReadSession(this);
        }

        setFlag(FLAG_READ_RECEIPT, enabled);
        if(hasSession()) {
            Galvolia.getNativeApi().set_readsession(sessionHandle,
                    enabled ? 1 : 0, threadId, address, groupId, null, getListenerHash());
        }
    }

    public void enableThreads(boolean enabled) {
        setFlag(FLAG_THREADS, enabled);
    }

    public void enableUnreadMessages(boolean enabled) {
        setFlag(FLAG_UNREAD_MESSAGES, enabled);
    }

@Override public void finalize() {
        closeSession();
    }

	public int getFailedMessageCount() {
		return getMessageCount(-4);
	}

	/**
	 * Opens the session if needed and returns -1 when no handle could be had; the wrappers below
	 * differ only in the selector they pass as flag.
	 */
	public int getMessageCount(int flag) {
        openSession();
        if(!hasSession())
            return -1;

        return Galvolia.getNativeApi().get_rs_message_count(sessionHandle, flag);
    }
	
	public GalvoliaProfile getProfile() {
		return profile;
	}

	public int getReceivedMessageCount() {
		return getMessageCount(-3);
	}

	public int getSentMessageCount() {
		return getMessageCount(-2);
	}

	public long getSession() {
		return sessionHandle;
	}

	public int getTotalMessageCount() {
        return getMessageCount(-1);
	}

	public int getUnreadMessageCount() {
		return getMessageCount(0x12);
	}

	/**
	 * Returns false unless the read-receipt bit is set and the chat-list bit is clear; only then
	 * does the message get compared with this session's address and group.
	 */
	public boolean isReading(GalvoliaMessageProperties message) {
		if(0==(flags&FLAG_READ_RECEIPT) || 
				(flags&FLAG_CHAT_LIST) >0)
			return false;
		
		if(message.compare(address, groupId))
			return true;
		return false;
	}

    public boolean isSummary() {
        return summary;
    }

    /**
     * After native code reports the end of the session, returns 0 without a native call until
     * onSyncEvent clears readComplete. Otherwise it opens if needed, marks the profile in use for
     * non-summary sessions, and clears readPending before asking for count items.
     */
    public int read(int count) {
        if(readComplete)
            return 0;

        openSession();
        if(!hasSession())
            return -1;

        if(!isSummary()) {
            if (null != profile)
                profile.setInUse();
        }
        readPending = false;
        return Galvolia.getNativeApi().read(sessionHandle, count);
    }

    /**
     * The parameter shadows the field of the same name. The bits are acted on only while the
     * listener is still reachable, and false tells the caller it was collected. Both bits only
     * ever set their state to true here.
     */
    public boolean onSessionFlags(long flags) {
        Galvolia.MessageListener ml = getMessageListener();
        if(null == ml) return false;

        // read pending
        if((flags&0x800000L) >0)
            readPending = true;

        // end of the session reached
        if((flags&0x4000000L) >0)
            readComplete = true;

        return true;
    }

    public void resetSync() {
        syncComplete = false;
    }
	/**
	 * Closes the handle and resets address, group, query and read state, but keeps flags and,
	 * because the listener argument is null, the existing listener reference; the next open call
	 * creates a fresh native session.
	 */
	public void restart() {
        stop();
        configure(address, groupId, null);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Once summary is true, later calls return at once, so a summary session can't be turned back
	 * into a normal one.
	 */
	public void setSummary(boolean enable) {
        if(summary) return;

		summary = enable;
        setFlag(FLAG_CHAT_LIST, enable);
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	/**
	 * Returns 0 when a handle exists after opening and -1 otherwise.
	 */
	public int start() {
        openSession();
        if(!hasSession())
            return -1;


		return 0;
	}
	
	public void stop() {
        closeSession();
	}
	
	/**
	 * A null listener keeps the previous one. If syncing already finished, or native sync returns
	 * less than 1, completion is reported at once through onSyncEvent(0, 0).
	 */
	public void sync(int count, Galvolia.SyncListener listener) {
        openSession();
        if (hasSession()) {
            if (null != listener)
                syncListenerRef = new WeakReference<Galvolia.SyncListener>(listener);
            if (syncComplete || (Galvolia.getNativeApi().sync(sessionHandle, count) < 1))
                onSyncEvent(0, 0);
        }
    }

    WeakReference<Galvolia.SyncListener> syncListenerRef = null;
    /**
     * A mid of 0 marks sync finished, while a positive mid clears readComplete so that read()
     * calls native code again; the weakly held sync listener is told in both cases if it is still
     * reachable.
     */
    public void onSyncEvent(int mid, long count) {
        if(0 == mid)
            syncComplete = true;
        if(mid > 0)
            readComplete = false;

        if(null != syncListenerRef) {
            Galvolia.SyncListener l = syncListenerRef.get();
            if(null != l) {
                l.Galvolia_onSync(this, mid);
            }
        }
    }

    /**
     * Also clears the query, so a query set before restart() is lost. The listener reference is
     * replaced only when a non-null listener is given.
     */
    private void configure(String address, long groupId, Galvolia.MessageListener listener) {
        this.address = address;
        this.groupId = groupId;
        this.query = null;
        this.readComplete = false;
        this.readPending = false;
        Galvolia.checkInitialized();
        if (null != listener)
            this.messageListenerRef = new WeakReference<Galvolia.MessageListener>(listener);
    }

    /**
     * Takes this object's lock, then the Galvolia instance lock; openSession takes only the
     * latter. The session is unregistered before the native close and the handle is zeroed last,
     * so a later open creates a new session instead of returning early.
     */
    private synchronized void closeSession() {
        if(!hasSession())
            return;

        synchronized (Galvolia.getInstance()) {
            Galvolia.getReadSessions().remove(sessionHandle);
        }

        int hash = getListenerHash();
        Galvolia.getNativeApi().set_readsession(sessionHandle, FLAG_CLOSE, 0, address, groupId, query, hash);
        sessionHandle = 0;
    }

	private void setFlag(int newFlag, boolean set) {
		if(set)
			flags |= newFlag;
		else
			flags &= ~newFlag;
	}

	/**
	 * p must not be null, since its address and group are read at once; the profile is also marked
	 * in use by read() for non-summary sessions.
	 */
	public GalvoliaReadSession(GalvoliaProfile p, Galvolia.MessageListener listener) {
        profile = p;
        configure(profile.getAddress(), profile.getGroupId(), listener);
    }
}

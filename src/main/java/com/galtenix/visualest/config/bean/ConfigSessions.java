package com.galtenix.visualest.config.bean;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the configuration sessions.
 */
public class ConfigSessions {
    /**
     * The list of config sessions.
     * Most recently added first in the list.
     */
    @Expose
    private List<ConfigSession> sessions;

    public ConfigSessions() {
        sessions = new ArrayList<>();
    }

    public List<ConfigSession> getSessions() {
        return sessions;
    }

    public ConfigSessions setSessions(List<ConfigSession> sessions) {
        this.sessions = sessions;
        return this;
    }

    /**
     * Adds new session to the top of the list.
     * Removes from the list first identical session if present and
     * any previously activated session (by setting its "isActive" field to false)
     */
    public ConfigSessions addSession(ConfigSession newSession) {
        // Paths match case-insensitively after trimming, so "/A.json " and "/a.json" are the same
        // session. removeSession drops only the first match, and the loop below drops any further
        // ones.
        removeSession(newSession);

        Iterator<ConfigSession> itr = sessions.iterator();
        while (itr.hasNext()) {
            ConfigSession session = itr.next();
            if (session.getConfigFilePath().trim().equalsIgnoreCase(newSession.getConfigFilePath().trim())) {
                itr.remove();
            }

            // This check also runs for an entry that was just removed above. That is harmless, and
            // it leaves at most one active session once the new one is added.
            if (newSession.isActive() && session.isActive()) {
                session.setActive(false);
            }
        }

        // add at top of the list the newest session
        sessions.add(0, newSession);

        return this;
    }

    /**
     * Removes only the first entry whose trimmed path matches case-insensitively. The break is
     * required: removing from the list inside a for-each and then continuing would throw
     * ConcurrentModificationException.
     */
    public ConfigSessions removeSession(ConfigSession session) {
        for (ConfigSession item : sessions) {
            if (item.getConfigFilePath().trim().equalsIgnoreCase(session.getConfigFilePath().trim())) {
                sessions.remove(item);
                break;
            }
        }
        return this;
    }

    /**
     * Gets the configuration file path of active session.
     */
    public String getActiveConfigFilePath() {
        for(ConfigSession session : sessions) {
            if (session != null && session.isActive()) {
                return session.getConfigFilePath();
            }
        }
        return null;
    }

    /**
     * Despite the name, this keeps the active session and any null entries; only inactive sessions
     * are removed.
     */
    public void clear() {
        Iterator<ConfigSession> itr = sessions.iterator();
        while (itr.hasNext()) {
            ConfigSession session = itr.next();
            if (session != null && !session.isActive()) {
                itr.remove();
            }
        }
    }
}

/*
 * Holds a process-wide list of Message objects, newest first, behind a synchronized lazily created
 * singleton. addMessage and clear lock on the list itself. getModel returns that same list, so
 * only a reader that also locks on it is kept apart from concurrent add and clear.
 */
package com.ralnorex.app.connect;

import com.ralnorex.app.connect.entity.Message;

import java.util.ArrayList;

public class MessageModelManager {

    private ArrayList<Message> model = new ArrayList<Message>();
    private static MessageModelManager instance = null;

    public static synchronized MessageModelManager getInstance() {
        MessageModelManager result;
        if (instance != null) {
            result = instance;
        } else {
            result = new MessageModelManager();
            instance = result;
        }
        return result;
    }

    public ArrayList<Message> getModel() {
        return model;
    }

    public void addMessage(final Message message) {
        synchronized (model) {
            // Inserting at index 0 keeps the most recent message first.
            model.add(0,message);
        }
    }

    public void clear() {
        synchronized (model) {
            model.clear();
        }
    }
}

/*
 * Keeps strings in insertion order for later delivery. pop removes the oldest and throws
 * IndexOutOfBoundsException when empty, so callers check hasMessage first.
 */
package com.bellemex.adframework;

import java.util.ArrayList;
import java.util.List;

public class MessageQueue {
    List<String> messages;

    public MessageQueue() {
        this.messages = new ArrayList<>();
    }

    public void clear() {
        messages.clear();
    }

    public boolean hasMessage() {
        return !messages.isEmpty();
    }

    public String pop() {
        String first = messages.get(0);
        messages.remove(0);
        return first;
    }

    public void push(String message) {
        messages.add(message);
    }
}

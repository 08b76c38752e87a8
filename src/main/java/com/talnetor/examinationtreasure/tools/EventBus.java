/*
 * Dispatches an input value to handler blocks chosen by an integer level and collects their
 * outputs. For each key name, register keeps a chain of Information objects with the newest in
 * front and older registrations linked behind it. postEvent walks every key's chain and invokes at
 * most one block per key, and unregister drops a key's whole chain.
 */
package com.talnetor.examinationtreasure.tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static EventBus bus = null;
    private Map<String, Information> handler = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        if (bus == null) {
            synchronized (EventBus.class) {
                if (bus == null) bus = new EventBus();
            }
        }
        return bus;
    }

    @SuppressWarnings("unchecked")
    private <I, O> void invokeOfBlock(I inData, List<O> results, Information information) {
        O out = (O) information.block.invoke(inData);
        if (results != null) results.add(out);
    }

    /**
     * Only wraps the level and block; nothing receives events until the result is passed to
     * register.
     */
    public <I, O> Information obtain(int level, Block<I, O> block) {
        return new Information(level, block);
    }

    public <I, O> void postEvent(int level, I inData, List<O> results) {
        boolean handled = false;

        // per key, only the newest registration with a matching level is invoked
        for (Map.Entry<String, Information> entry : handler.entrySet()) {
            Information information = entry.getValue();
            // The head is the newest registration, so a match here skips the older ones behind it.
            if (information.level == level) {
                invokeOfBlock(inData, results, information);
                handled = true;
                continue;
            }
            while (information.hasNext()) {
                information = information.next();
                if (information.level == level) {
                    invokeOfBlock(inData, results, information);
                    handled = true;
                    break;
                }
            }
        }

        // When no block matched, one null is appended so the caller still gets a result. Results
        // follow the map's iteration order over keys, not the order of registration.
        if (!handled && results != null) results.add(null);

    }

    public void register(String keyName, Information eventBlock) {
        Information previous = handler.get(keyName);
        // Registering level 1 and then level 2 under "a" makes the chain 2 then 1, so posting
        // level 1 walks past 2 and invokes 1.
        if (previous != null) eventBlock.setEntry(previous);
        handler.put(keyName, eventBlock);
    }

    public void unregister(String keyName) {
        handler.remove(keyName);
    }

    public static class Information {
        private int level;
        @SuppressWarnings("rawtypes")
        private Block block = null;
        private Information entry = null;

        Information(int level, Block<?, ?> block) {
            this.level = level;
            this.block = block;
        }

        private boolean hasNext() {
            return entry != null;
        }

        private Information next() {
            return entry;
        }

        private void setEntry(Information information) {
            entry = information;
        }
    }

    public interface Block<I, O> {
        O invoke(I data);
    }
}

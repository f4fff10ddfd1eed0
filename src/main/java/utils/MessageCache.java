package utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.ItgMessage;

/**
 * Async requests waiting for a reply, by track code. Consumers run on their own threads and
 * handlers may reply from others, so the map is concurrent.
 */
public class MessageCache {

    private final Map<String, ItgMessage> messages = new ConcurrentHashMap<>();

    /**
     * Returns null when the track code is not cached.
     */
    public ItgMessage getMessage(String trackCode) {
        return messages.get(trackCode);
    }

    public void setMessage(String trackCode, ItgMessage message) {
        messages.put(trackCode, message);
    }

    public void remove(String trackCode) {
        messages.remove(trackCode);
    }
}

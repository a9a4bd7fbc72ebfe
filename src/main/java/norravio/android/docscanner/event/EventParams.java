/*
 * Holds an analytics event and its key/value segmentation; the Builder collects the pairs in
 * insertion order, and build hands out a fixed snapshot.
 */
package norravio.android.docscanner.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: what happened and its segmentation (key/value details).
 */
public class EventParams {

    private final Event event;
    private final Map<String, String> segmentation;

    private EventParams(Event event, Map<String, String> segmentation) {
        this.event = event;
        // Callers get a read-only view, and putting into it throws UnsupportedOperationException.
        this.segmentation = Collections.unmodifiableMap(segmentation);
    }

    public Event getEvent() {
        return event;
    }

    public Map<String, String> getSegmentation() {
        return segmentation;
    }

    @Override
    public String toString() {
        return event + " " + segmentation;
    }

    public static class Builder {

        private final Event event;
        private final Map<String, String> segmentation = new LinkedHashMap<>();

        public Builder(Event event) {
            if (event == null) {
                throw new NullPointerException("event is null");
            }
            this.event = event;
        }

        public Builder addSegmentation(String key, String value) {
            // A repeated key replaces the earlier value but keeps its first position.
            segmentation.put(key, value);
            return this;
        }

        public EventParams build() {
            // The map is copied, so later additions to this builder don't change params that were
            // already built.
            return new EventParams(event, new LinkedHashMap<>(segmentation));
        }
    }
}

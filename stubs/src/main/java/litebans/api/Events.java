/* Stand-in for the LiteBans API (no registry serves it): only the members that the plugin calls. */
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Events {

    private static final Events EVENTS = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static Events get() {
        return EVENTS;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    /** Stand-in server: hands a newly added entry to the registered listeners. */
    public void add(Entry entry) {
        for (Listener listener : listeners) listener.entryAdded(entry);
    }

    public interface Listener {
        void entryAdded(Entry entry);
    }
}

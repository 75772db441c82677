/*
 * Tracks a lifecycle owner's state. Each event is mapped to the state it leads to and stored as
 * currentState before anything else runs. A sync is then either deferred by setting requiresSync
 * or run inline, with handlingEvent guarding against re-entry.
 */
package unnamed;

import java.util.ArrayList;

public class LifecycleTracker extends Lifecycle {
    public final LifecycleOwner owner;

    public unnamed.a<LifecycleObserver, Object> observerMap = new unnamed.a<>();

    public int addCount = 0;

    public State currentState;

    public boolean handlingEvent = false;

    public boolean requiresSync = false;

    public ArrayList<State> pendingStates = new ArrayList<>();

    public LifecycleTracker(LifecycleOwner owner) {
        this.owner = owner;
        this.currentState = State.INITIALIZED;
    }

    /**
     * ON_CREATE and ON_STOP both give CREATED, and ON_START and ON_PAUSE both give STARTED, since
     * stopping falls back to CREATED and pausing falls back to STARTED. Any other value throws.
     */
    public static State stateForEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
            default:
                throw new IllegalArgumentException(Utils.concatStringObject("Unexpected event value ", event));
        }
    }

    public void handleLifecycleEvent(Event event) {
        currentState = stateForEvent(event);

        // A nested call, or one made while addCount is nonzero, only records the new state and
        // sets requiresSync, leaving the sync to the code already running.
        if (handlingEvent || addCount != 0) {
            requiresSync = true;
            return;
        }
        handlingEvent = true;
        unnamed.b map = observerMap;
        if (map.b != 0) {
            map.a();
            throw null;
        }
        requiresSync = false;
        handlingEvent = false;
    }
}

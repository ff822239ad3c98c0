package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards every event to the registered listeners in the order they were added.
 */
public class MulticastCoverageListener implements CoverageListener {

	/**
	 * With copy-on-write, a listener may add or remove listeners while an event is forwarded. The
	 * running loop keeps its snapshot, so the change applies from the next event.
	 */
	private final List<CoverageListener> listeners = new CopyOnWriteArrayList<CoverageListener>();

	/**
	 * Registers a listener.
	 *
	 * @param listener the listener
	 */
	public void addCoverageListener(CoverageListener listener) {
		// Adding the same listener twice makes it receive every event twice.
		listeners.add(listener);
	}

	/**
	 * Removes a listener.
	 *
	 * @param listener the listener
	 */
	public void removeCoverageListener(CoverageListener listener) {
		// Removes only the first occurrence. An unregistered listener is ignored.
		listeners.remove(listener);
	}

	/**
	 * Forwards the event to every listener.
	 *
	 * @param label the reached label
	 */
	public void labelReached(String label) {
		// An exception thrown by one listener stops forwarding, so later listeners miss the event.
		for (CoverageListener listener : listeners) {
			listener.labelReached(label);
		}
	}

	/**
	 * Forwards the event to every listener.
	 *
	 * @param method the method
	 * @param lineOffset the index of the instruction's line
	 * @param bcIndex the instruction's offset
	 * @param state the state
	 * @param transition the reach
	 */
	public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
			CoverageMethod.State state, Transition transition) {
		for (CoverageListener listener : listeners) {
			listener.coveredMethodOffset(method, lineOffset, bcIndex, state, transition);
		}
	}

	/**
	 * Forwards the event to every listener.
	 *
	 * @param result the result of the run
	 */
	public void coverageFinished(CoverageResult result) {
		for (CoverageListener listener : listeners) {
			listener.coverageFinished(result);
		}
	}
}

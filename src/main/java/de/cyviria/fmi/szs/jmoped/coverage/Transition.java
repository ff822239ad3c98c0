package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Identifies a reach reported by the checker; the checker rebuilds its witness from the three ids.
 */
public class Transition {

	private final int entryorig;

	private final int captrule;

	private final int entrydest;

	/**
	 * Creates a transition from the ids the checker reported.
	 *
	 * @param entryorig the first id
	 * @param captrule the second id
	 * @param entrydest the third id
	 */
	public Transition(int entryorig, int captrule, int entrydest) {
		this.entryorig = entryorig;
		this.captrule = captrule;
		this.entrydest = entrydest;
	}

	/**
	 * Returns the first id.
	 *
	 * @return the first id
	 */
	public int getEntryorig() {
		return entryorig;
	}

	/**
	 * Returns the second id.
	 *
	 * @return the second id
	 */
	public int getCaptrule() {
		return captrule;
	}

	/**
	 * Returns the third id.
	 *
	 * @return the third id
	 */
	public int getEntrydest() {
		return entrydest;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) is false.
		if (!(obj instanceof Transition)) {
			return false;
		}
		Transition t = (Transition) obj;
		return entryorig == t.entryorig && captrule == t.captrule && entrydest == t.entrydest;
	}

	@Override
	public int hashCode() {
		// Mixes the three ids that equals compares. Overflow just wraps. For example, (1, 2, 3)
		// gives (1*31 + 2)*31 + 3 = 1026.
		return (entryorig * 31 + captrule) * 31 + entrydest;
	}

	@Override
	public String toString() {
		return "Transition(" + entryorig + ", " + captrule + ", " + entrydest + ")";
	}
}

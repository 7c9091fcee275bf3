/**
 * Holds one public boolean, ready, with no behaviour of its own.
 */
public final class StateFlag {
	public boolean ready;
}

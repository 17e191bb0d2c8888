package net.syralia.cm.operation;

/**
 * One state of the configuration state machine.
 */
public interface State {
/**
 * Runs this state.
 *
 * @return true if the machine should run its (new) current state at once, false to stop.
 */
	boolean process();
}//end State interface

package net.syralia.cm.operation;

/**
 * This class represent the disconnected state for the appliance configuration.
 * There are not actions and the class simply move to the next state.
 */
public class Disconnected
	extends AbstractState {
/**
 * Constructor of the disconnect state.
 * 
 * @param sm state machine that controls the configuration operational state.
 */		
	public Disconnected(StateMachine sm){
		super(sm);
	}//end constructor

/**
 * Moves to the next state and stops processing until the next connection
 * event drives the state machine again.
 *
 * @return boolean true if processing should continue immediately to the next
 * state or false if processing should stop.
 */
	public boolean process(){
		machine.setState(trans.next(this));		
		// Stops the loop with the next state already set to ConnectionWaiter, ready for the next
		// execute call.
		return false; //always false
	}//end process method	
	
}//end Disconnected class

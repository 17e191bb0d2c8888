package net.syralia.cm.operation;

import net.syralia.dp.api.Session;

/**
 * State class used when waiting for connection events from the appliance.
 * This class shows the appropriate device connection message and continues
 * as long as there is no result specified.
 */
public class ConnectionWaiter
	extends AbstractState {
/**
 * Constructor of the connection waiter state.
 * 
 * @param sm state machine instance controlling operational state.
 */		
	public ConnectionWaiter(StateMachine sm){
		super(sm);
	}//end constructor

/**
 * Process the out event and report the appropriate message.
 *
 * @return boolean true if processing should continue immediately, otherwise
 * false if processing should stop.
 */
	public boolean process(){
		Session s = machine.getSession();
		// The device identifier is passed in, but the message shown does not depend on it.
		showAppropriateMessage(s.getDeviceIdentifier());
		machine.setState(trans.next(this));
		// Always continues into ConfigChecker in the same pass.
		return true;
	}//end process method	
	
/**
 * Used to display the appropriate connection message to the client device.
 * 
 * @param id device identifier used to identify the appliance
 */
	private void showAppropriateMessage(String id){
		machine.display("Checking configuration...");
	}//end showAppropriateMessage method
	
}//end ConnectionWaiter class

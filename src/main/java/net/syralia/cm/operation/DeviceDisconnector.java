package net.syralia.cm.operation;

/**
 * State class used to perform a disconnect of the appliance.
 */
public class DeviceDisconnector
	extends AbstractState {
/**
 * Constructor of the disconnector that disconnects the session from the
 * client device.
 * 
 * @param sm state machine.
 */	
	public DeviceDisconnector(StateMachine sm){
		super(sm);
	}//end constructor

/**
 * Process method that simply disconnects the session when the process is called.
 *
 * @return boolean true if processing should continue otherwise false if
 * processing is complete for this state.
 */
	public boolean process(){
		// Ends the session first, then continues immediately into the Disconnected state.
		machine.getSession().done();
		machine.setState(trans.next(this));		
		return true;
	}//end process method	
}//end DeviceDisconnector class

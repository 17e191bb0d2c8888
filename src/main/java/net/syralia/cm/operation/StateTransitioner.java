package net.syralia.cm.operation;

import net.syralia.dp.api.Loggable;

/**
 * Transistioner class used to advance the state transitions for the state machine
 * of the running appliance instance.
 */
public class StateTransitioner
{

/**
 * Reference to the core state machine that controlling the application.
 */		
	private StateMachine machine;
	
/**
 * Constructor of the transitioner class.
 * 
 * @param sm state machine driving the application processing.
 */
	public StateTransitioner(StateMachine sm){
		machine = sm;
	}//end constructor

/**
 * Returns the initial state of the state machine.
 * 
 * @return first state in the machine.
 */
    public State next()
	{
		// The overloads below are chosen by each state's static type when it calls
		// trans.next(this), so a new state class needs its own overload here. This one gives the
		// initial state.
		return new ConnectionWaiter(machine);
	}//end next	method	    

/**
 * Handle the transition to the ConfigChecker state.
 *  
 * @param current running application instance.
 * 
 * @return the ConfigChecker state of the application.
 */
	public State next(ConnectionWaiter current){		
		return new ConfigChecker(machine);
	}//end next	method	
	
/**
 * Handle the transition state of the running application.
 * If an update is required update state is returned if not the
 * disconnect state is returned.
 *
 * @param current running application instance.
 * 
 * @return update state or disconnect state of the application.
 */
	public State next(ConfigChecker current){
		// Only ConfigChecker's flag decides whether an update runs; with no update the session is
		// disconnected immediately.
		if (current.needsUpdate()){
			return new ConfigUpdater(machine);
		}//end if
		
		return new DeviceDisconnector(machine);
	}//end next	method	
	
/**
 * Handle the transition state of the running application.
 *
 * @return ConfigUpdateWaiter state.
 */
	public State next(ConfigUpdater current){
		return new ConfigUpdateWaiter(machine);
	}//end next	method	
	

/**
 * Handle the transition state of the running application.
 * 	
 * @return DeviceDisconnector if the update was aborted or completed,
 * otherwise the current waiting state.
 */
	public State next(ConfigUpdateWaiter current){
		// Aborted is checked first, but both outcomes lead to the same disconnector.
		if (current.updateAborted()){
			return new DeviceDisconnector(machine);
		}//end if
		if (current.updateComplete()){
			return new DeviceDisconnector(machine);
		}//end if
		
		//
		// No work yet, come back and try again.
		// 
		return current;		
	}//end next	method	
	

/**
 * Handle the transition state of the running application.
 *
 * @param current running application instance.
 * 
 * @return the Disconnected state.
 */
	public State next(DeviceDisconnector current){
		// Disconnected follows the end of the session; after it the cycle restarts at
		// ConnectionWaiter.
		return new Disconnected(machine);
	}//end next	method	

/**
 * Handle the transition state of the running application.
 * 
 * @param current running application instance.
 * 
 * @return the ConnectionWaiter state.
 */
	public State next(Disconnected current){
		return new ConnectionWaiter(machine);
	}//end next	method	
	
/**
 * Issue a logging event in the application.
 * 
 * @param message text message representing the logging event.
 */
	private void log(String message){
		machine.log(message);
	}//end log method
	
/**
 * Issue a logging event in the application.
 * 
 * @param message loggable message representing the logging event.
 */
	private void log(Loggable message){
		machine.log(message);
	}//end log method


}//end StateTransitioner

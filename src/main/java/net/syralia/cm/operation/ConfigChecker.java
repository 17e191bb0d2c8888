package net.syralia.cm.operation;

import net.syralia.cm.ConfigManager;
import net.syralia.dp.apicomp.ServerInfo;

/**
 * State used to determine if the configuration has changed.
 */
public class ConfigChecker
	extends AbstractState {
/**
 * True when changes to the configuration have been detected.
 */		
	private boolean needsUpdate;
	
/**
 * Constructor  for class object.
 * 
 * @param sm state machine instance controlling the application.
 */	
	public ConfigChecker(StateMachine sm){
		super(sm);
	}//end constructor

/**
 * Used to process the initial state change to determine whether changes to the
 * appliance configuration has occurred.	
 * 
 * @return true if processing of the state machine should continue immediately.
 */
	public boolean process(){
		ConfigManager cm = getConfigManager();
		// A missing manager counts as no update, so the machine goes straight to the disconnector.
		needsUpdate = cm != null && cm.needsUpdate(machine.getSession());
		// The transitioner reads needsUpdate(), so the flag must be set before this call.
		machine.setState(trans.next(this));
		// Returning true lets the next state run in the same pass.
		return true;
	}//end process method
	
/**
 * Method invoked by the state machine to check if a configuration update is 
 * needed.
 * 
 * @return true if the update has been identified as needing an update
 */
	public boolean needsUpdate(){
		return needsUpdate;
	}//end needsUpdate	method
	
/**
 * Used get an instance of the configuration manager used to control the
 * synchronization of the appliance with configuration changes.
 *
 * @return the configuration manager instance used to control appliance
 * configuration.
 */
	private ConfigManager getConfigManager(){
		ServerInfo si = ServerInfo.getInstance();
		return (ConfigManager)si.getExtension("ConfigManager");
	}//end getConfigManager	method	
}//end ConfigChecker class

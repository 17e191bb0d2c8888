package net.syralia.cm.operation;

import net.syralia.cm.ConfigManager;
import net.syralia.dp.api.Session;
import net.syralia.dp.apicomp.ServerInfo;

/**
 * State to identify where the appliance needs a configuration update
 * and start the associated process.  This class never blocks and immediately
 * continues processing, as long as changes to the configuration have been
 * identified.
 */
public class ConfigUpdater
	extends AbstractState {
/**
 * Constructor of the state object for the configuration update process.
 */		
	public ConfigUpdater(StateMachine sm){
		super(sm);
	}//end constructor

/**
 * Used to initiate the update process for a specific version configuration.
 *
 * @return boolean true if processing should continue immediately false if 
 * not.
 */
	public boolean process(){
		Session s = machine.getSession();
		machine.display("Updating configuration...");
		ConfigManager cm = getConfigManager();
		// There is no null check here. This state is only reached after ConfigChecker found a
		// manager and it reported an update.
		cm.updateConfiguration(s);
		machine.setState(trans.next(this));
		// Returning false pauses the machine in the waiter state until the manager's listener
		// callback drives it again.
		return false;
	}//end process method	
	
/**
 * Used to get an instance of the configuration manager used to control the
 * synchronization of the appliance with configuration changes.
 *
 * @return the configuration manager instance used to control appliance
 * configuration.
 */
	private ConfigManager getConfigManager(){
		ServerInfo si = ServerInfo.getInstance();
		return (ConfigManager)si.getExtension("ConfigManager");
	}//end getConfigManager method
}//end ConfigUpdater class

package net.syralia.cm.operation;

import net.syralia.cm.ConfigManager;
import net.syralia.cm.Listener;
import net.syralia.dp.api.Session;
import net.syralia.dp.apicomp.ServerInfo;

/**
 * State used to wait for the configuration to send and applied for the appliance.
 * This class waits until this has been completed before proceeding to the
 * next state.
 */
public class ConfigUpdateWaiter
	extends AbstractState {
/**
 * Indicator set when the configuration has been reported as complete.
 */			
	private boolean complete;
/**
 * Indicator when send of file information was abandoned by client.
 */
	private boolean aborted;
	
/**
 * Constructor of class.
 * 
 * @param sm state machine instance controlling the applying of the 
 * configuration change.
 */	
	public ConfigUpdateWaiter(StateMachine sm){
		super(sm);
		// Registering here ties the listener to this instance. The transitioner keeps returning
		// this same waiter while it waits, so the flags set by the callback are the ones it later
		// reads.
		ConfigManager cm = getConfigManager();
		// Without a manager no listener is registered, and nothing will set the complete or
		// aborted flags.
		if (cm != null){
			cm.addListener(new ConfigListener(sm.getSession()));
		}
	}//end constructor

/**
 * Used to wait for the configuration manager to report back as to whether
 * the configuration process has been completed or aborted.
 *
 * @return boolean true if processing should continue, otherwise processing
 * stops.
 */
	public boolean process(){
		// Until a callback sets a flag, the transitioner returns this same state, and returning
		// false stops the loop.
		machine.setState(trans.next(this));
		return complete || aborted; //proceed to the disconnector once either flag is set
	}//end process method	
	
/**
 * Method used to determine if the configuration update process has been marked
 * as complete.
 *
 * @return boolean true if the process has been marked complete.
 */
	public boolean updateComplete(){
		return complete;
	}//end complete method
	
/**
 * Used to determine of the configuration update process was aborted with
 * no changes made to the underlying version.
 *
 * @return boolean true if the update process should be aborted.
 */
	public boolean updateAborted(){
		return aborted;
	}//end aborted method
/**
 * Method used to remove from listener queue.
 */
	public void removeListener(){
		ConfigManager cm = getConfigManager(); 
		if (cm != null){
			// Removal is keyed by session, not by listener object.
			cm.removeListener(machine.getSession());
		}
	}//end removeListener method
	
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
	
/**
 * Class used to establish an event trigger from the configuration manager 	
 */
	public class ConfigListener
		implements Listener {
/**
 * Session instance common to the connection.
 */			
		private Session session;
/**
 * Constructor of the configuration listener that gets events from the
 * configuration manager.
 * 
 * @param s session instance..
 */			
		public ConfigListener(Session s){
			session = s;
		}//end constructor
/**
 * Listener method called when the update has completed.
 */
		public void complete(){
			// The flag is set before process() so the transitioner sees it and moves on to the
			// disconnector.
			ConfigUpdateWaiter.this.complete = true;
			removeListener();
			// Resumes the state machine from within the callback instead of waiting for another
			// connection event.
			ConfigUpdateWaiter.this.machine.process();
		}//end complete method
/**
 * Listener method called when the update has been abandoned.
 */
		public void aborted(){
			// An abort leads to the same disconnector as completion; only the flag differs.
			ConfigUpdateWaiter.this.aborted = true;
			removeListener();
			ConfigUpdateWaiter.this.machine.process();
		}//end aborted method
/**
 * Get the session instance associated with this appliance configuration.
 * 
 * @return session instance.
 */		
		public Session getSession(){
			return session;
		}//end getSession method
	}//end ConfigListener	

	
}//end ConfigUpdateWaiter class

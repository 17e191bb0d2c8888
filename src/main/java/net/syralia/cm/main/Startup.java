package net.syralia.cm.main;

import net.syralia.cm.ConfigManager;
import net.syralia.cm.operation.OperationStrategy;
import net.syralia.dp.api.Server;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.log.Log;

/**
 * Class that starts the configuration manager and places it in the eContext extension
 * map for reference by the configuration update process.  This is the initial
 * point of entry for the configuration process.
 */
public class Startup {
/**
 * Path used to invoke the configuration operational strategy.
 */	
	private static final String PATH = "config-update";
/**
 * Standard constructor used to implement the configuration manager startup class.
 */	
	public Startup() {
	}//end constructor

/**
 * Used to start the configuration manager and bind it into the eContext
 * appliance server.	
 */
	public void start(){
		ServerInfo si = getServerInfo();			   
		// The extension name must stay "ConfigManager", because the operation states look the
		// manager up under that literal key.
		si.registerExtension(getName(), new ConfigManager());			
		// Requests on the config-update path are routed to the application registered under the
		// same name.
		si.addMappedApplication(PATH, getName());
        // One strategy instance serves every connection on this server; it keeps a separate state
        // machine in each session.
        si.getServer(getName()).setNewConnectionStrategy
        	(new OperationStrategy());
		Log.log(this, "Started Configuration Manager.", 2, 
			160);
	}//end start method
	
/**
 * Unregisters the configuration manager and its mapped application.
 */
	public void shutdown(){
		// Undoes the extension registration and path mapping made by start.
		ServerInfo si = getServerInfo();
		si.unRegisterExtension(getName());
		si.removeMappedApplication(PATH);
	}//end shutdown method
	
/**
 * Used to get the name of the configuration manager.
 * 
 * @return name of the configuration manager.
 */
	private String getName(){
		return "ConfigManager";
	}//end getName method
	
/**
 * Get a reference to the appliance server through which device connections are made.
 *
 * @param name name of the appliance server to return.
 * 
 * @return reference to a named server.
 */
	private Server getServer(String name){
		return ServerInfo.getInstance().getServer(name);
	}//end getServer method
	
/**
 * Used to get a reference to the running appliance server.
 *
 * @return a reference to the running appliance server.
 */
	private ServerInfo getServerInfo(){
		return ServerInfo.getInstance();
	}//end getServerInfo method	
		
}//end Startup class

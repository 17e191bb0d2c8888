package net.syralia.cm.operation;

import net.syralia.dp.api.Context;
import net.syralia.dp.api.Session;
import net.syralia.dp.api.Strategy;
import net.syralia.dp.ddi.DDI;

/**
 * Class that implements the configuration run state machine used to process
 * the configuration of the appliance.
 */
public class OperationStrategy
	implements Strategy {
/**
 * Session property used to plug in the state machine for processing.
 */		
	private static final String SM = "cm_state_machine";
/**
 * Default constructor of class.
 */
    public OperationStrategy()
    {
    }//end constructor
   	        
/**
 * Strategy is invoked from the appliance server to handle the connection
 * of the device.
 * 
 * @param c context in which the strategy is operating.
 */
    public void execute(Context c)
    {
        Session s = c.getSession();
        StateMachine sm = getStateMachine(s);
        sm.process();
    }//end execute method	

/**
 * Method used to get a hold of the state machine currently running within
 * the context or create and install a new one
 * 
 * @param s session that provides the runtime context of the service.
 * @return configuration state machine installed in the session.
 */
    private StateMachine getStateMachine(Session s)
    {
        // Each session stores one machine as a property, so successive execute calls resume where
        // the previous pass stopped.
        StateMachine sm = (StateMachine) s.getProperty(SM);
        if (sm == null)
        {
            // A new machine starts in ConnectionWaiter.
            sm = new StateMachine(s, createDisplayer(s));
            s.setProperty(SM, sm);
        }//end if        
        return sm;
    }//end getStateMachine method	
	 
/**
 * Used to create a device display handler used to communicate with the
 * device.
 * 
 * @param s session from which the DDI is retrieved
 * 
 * @return app-specific display handler.
 */
    private Displayer createDisplayer(Session s)
    {
        // Requires the session to provide a DDI connector under the name "connector_ddi".
        DDI ddi = (DDI) s.getConnector("connector_ddi");
        return new Displayer(ddi.getDeviceDI());            
    }//end createDisplayer method
    
}//end class

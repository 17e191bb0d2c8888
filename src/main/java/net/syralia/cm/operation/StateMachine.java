package net.syralia.cm.operation;

import net.syralia.dp.api.Loggable;
import net.syralia.dp.api.Session;
import net.syralia.dp.apicomp.log.DebugApp;
import net.syralia.dp.apicomp.log.MinorLog;
import net.syralia.dp.apicomp.log.StatLog;

/**
 * This class implement the state code used to process changes to client
 * appliance configurations.
 */
public class StateMachine {
/**
 * Transistioner used to transistion to the appropriate next state.
 */
    private StateTransitioner trans;
/**
 * Displayer used to show configuration messages to the appliance.
 */		    
    private Displayer displayer;
/**
 * Current session for which the handler is executing.
 */		    
    private Session session;
/**
 * Current configuration state of the manager.
 */	    
    private State state;

/**
 * Creates a new state machine instance.
 * 
 * @param s session instance that holds state for the device.
 * @param d app-specific displayer instance used to communicate with the
 * device/client.
 */
    public StateMachine(Session s, Displayer d)
    {
        // Builds a machine for one session; the initial state is chosen by the transitioner.
        this.session = s;
        this.displayer = d;
        // The transitioner needs this machine's reference, so it must exist before the initial
        // state is picked.
        this.trans = new StateTransitioner(this);
        // The no-argument next() supplies ConnectionWaiter as the starting state.
        this.state = this.trans.next();        
    }//end constructor

/**
 * Gets the current operational state of the configuration state machine.
 *
 * @return current configuration state of the state machine.
 */
    public State getState()
    {
        return this.state;
    }//end getState method	

/**
 * Used to set the new state of the configuration group.
 * 
 * @param s new state to change over to.
 */
    public void setState(State s)
    {
        // Logged before the assignment, so the entry records both the old and the new state.
        logDebug("State: " + this.state + " going to: " + s);
        this.state = s;
    }//end setState method    

/**
 * Used to get the associated configuration state transition used to
 * advance the state machine.
 *
 * @return StateTransitioner used to advance state in the state machine.
 */
    public StateTransitioner getTrans()
    {
        return this.trans;
    }//end getTrans method

/**
 * Process method that drives the state machine.	    
 */
    public void process()
    {
        // Runs states until one returns false. Each state must call setState before returning
        // true; otherwise the same state runs again, indefinitely.
        boolean result = true;
        while(result)
            result = this.state.process();        
    }//end process method

/**
 * Used to get the session instance that the current state machine is
 * operating under.
 * 
 * @return session instance of the current state machine.
 */
    public Session getSession()
    {
        return this.session;
    }//end getSession method

/**
 * Used to set the message displayer object at runtime.
 * 
 * @param d new display handler to be used with this session.
 */
    public void setDisplayer(Displayer d)
    {
        this.displayer = d;
    }//end setDisplayer method

/**
 * Send a text message to the connected client appliance.
 * 
 * @param s text message to be sent to the connected appliance.
 */
    public void display(String s)
    {
        try
        {
            // Display failures are logged, not rethrown, so a failing device display does not stop
            // the state machine.
            this.displayer.display(s);
        }
        catch (Exception e)
        {
            log(e.getMessage());
        }//end try-catch        
    }//end display method

/**
 * Gets a reference to the current dispplayer used by the this
 * state machine.
 *
 * @return Displayer instance used by this connected appliance.
 */
    public Displayer getDisplayer()
    {
        return this.displayer;
    }//end getDisplayer method	

/**
 * Used to log a minor message value to the session log.
 * 
 * @param message text message representing the log entry.
 */
    public void log(String message)
    {
        // Minor, debug and statistic entries differ only in the log level object passed to the
        // session, each tagged with this machine.
        this.session.log(message, new MinorLog(this));
    }//end log method
    
/**
 * Used to log debug messages to the session.
 * 
 * @param message text message representing the log entry.
 */
    public void logDebug(String message)
    {
        this.session.log(message, new DebugApp(this));   
    }//end logDebug method
    
/**
 * Used to log a loggable entry as a statistic using the session logging
 * mechanism.
 * 
 * @param message Loggable instance representing the log entry.
 */
    public void log(Loggable message)
    {
        this.session.log(message, new StatLog(this));     
    }//end log method    
    
}//end StateMachine class

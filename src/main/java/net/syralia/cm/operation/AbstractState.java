package net.syralia.cm.operation;

/**
 * Base of the states: holds the machine and its transitioner. trans is typed StateTransitioner so
 * that trans.next(this) picks the transition by the state's own class.
 */
public abstract class AbstractState
	implements State {
/**
 * State machine that runs this state.
 */
	protected StateMachine machine;
/**
 * Transitioner that gives the state after this one.
 */
	protected StateTransitioner trans;

	protected AbstractState(StateMachine sm){
		machine = sm;
		trans = sm.getTrans();
	}//end constructor

	public String toString(){
		return getClass().getSimpleName();
	}//end toString method
}//end AbstractState class

package net.syralia.cm.operation;

import net.syralia.dp.ddi.DDIMenu;
import net.syralia.dp.ddi.DeviceDI;

/**
 * Thin wrapper over the device interface. Display errors propagate to the caller;
 * StateMachine.display logs them.
 */
public class Displayer
{
    private DeviceDI ddi;
    
    public Displayer(DeviceDI d)
    {
        this.ddi = d;
    }
    
    public void display(String s) throws Exception
    {
        this.ddi.displayMessage(s);
    }//end display method
    
    public DDIMenu createMenu()
    {
        return this.ddi.createMenu();
    }//end createMenu method    
    
}//end Displayer class

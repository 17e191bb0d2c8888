package net.syralia.cm.main;

import net.syralia.dp.apicomp.JmxPlugin;

/**
 * Appliance plug-in for providing JMX access of the configuration manager.
 */
public class Plugin extends JmxPlugin implements PluginMBean
{

/**
 * Constructor for initializing the JMX plug-in.
 * 
 * @param jmxPackageName
 *            name passed on to the JMX plug-in base class.
 */
	public Plugin(String jmxPackageName){
		// Only forwards the package name; all JMX behaviour comes from the base class.
		super(jmxPackageName);
	}//end plugin constructor

}

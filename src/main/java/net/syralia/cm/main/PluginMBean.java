package net.syralia.cm.main;

/**
 * Management interface of the plug-in; all its JMX behaviour comes from the JmxPlugin base class.
 */
public interface PluginMBean
{
}//end PluginMBean interface

package net.syralia.dp.apicomp;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Stand-in for the server's JMX plug-in base: registers the plug-in on the platform MBean server
 * as "<package name>:type=<class name>".
 */
public class JmxPlugin
{
    public JmxPlugin(String jmxPackageName)
    {
        try
        {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this,
                new ObjectName(jmxPackageName + ":type=" + getClass().getSimpleName()));
        }
        catch (JMException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

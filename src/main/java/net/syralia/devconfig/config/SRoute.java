/*
 * Holds one network route as a destination network, a netmask, a gateway and a metric, which can
 * be set field by field or copied from another route.
 */
package net.syralia.devconfig.config;

import net.syralia.util.net.IPAddress;

public class SRoute {

	private static final int DEFAULT_METRIC = 1;
	private IPAddress destnet;
	private IPAddress netmask;
	private IPAddress gateway;
	private int       metric;

	/**
	 * Starts with all three addresses null and a metric of 1.
	 */
	public SRoute()
	{
		setRoute(null, null, null, DEFAULT_METRIC);
	}

	public void setRoute(IPAddress d, IPAddress n, IPAddress g, int m)
	{
		destnet = d;
		netmask = n;
		gateway = g;
		metric = m;
	}

	/**
	 * Copies the references from s, so both routes share the same IPAddress objects.
	 */
	public void setRoute(SRoute s)
	{
		this.destnet = s.getDestNet();
		this.netmask = s.getNetmask();
		this.gateway = s.getGateway();
		this.metric = s.getMetric();
	}

	/**
	 * Returns this object, not a copy, so changes made through the result alter this route.
	 */
	public SRoute getRoute()
	{
		return this;
	}

	public IPAddress getDestNet()
	{
		return destnet;
	}

	public void setDestNet(IPAddress d)
	{
		destnet = d;
	}

	public IPAddress getNetmask()
	{
		return netmask;
	}

	public void setNetmask(IPAddress n)
	{
		netmask = n;
	}

	public IPAddress getGateway()
	{
		return gateway;
	}

	public void setGateway(IPAddress g)
	{
		gateway = g;
	}

	public int getMetric()
	{
		return metric;
	}

	public void setMetric(int m)
	{
		metric = m;
	}
}

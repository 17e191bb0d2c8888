package net.syralia.dp.edpapi;

import net.syralia.dp.api.CFGMessage;
import net.syralia.dp.api.Message;

/**
 * Stand-in for the server's configuration message of a session.
 */
public interface CFGSessionMessage extends CFGMessage, Message
{
}

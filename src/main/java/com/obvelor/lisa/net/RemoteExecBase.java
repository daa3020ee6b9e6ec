package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for a remote execution hint used to get the remote server to do something.
 * Create such a hint, set its properties, and send it to the remote server.
 */
public abstract class RemoteExecBase
    implements Serializable
{
    /**
     * Subclasses declare their own serialVersionUID. This one must match between sender and
     * receiver, or deserialization of the hint fails.
     */
    private   static final long     serialVersionUID = 1L;

    protected static final Log      LOG              = LogFactory.getLog( RemoteExecBase.class.getName() );

    /**
     * Where to send it
     */
    protected ServiceName   target;

    /**
     * Data that is interpreted as code and executed on the other side
     */
    protected String        code;

    /**
     * Args to read if there is any code
     */
    protected Serializable[]    arguments;

    /**
     * Return values
     */
    protected Serializable  ret;

    /**
     * Is this execution asynchronous
     */
    protected boolean       async;

    public static enum      MessageFormat {
        MSG_FORMAT_TEXT,
        MSG_FORMAT_OBJECT;
    
        /**
         * Chosen once, when the enum class loads: text when MessageHandler.XSTREAM_IT is true,
         * object otherwise. The field is not final, so reassigning it only affects instances
         * constructed afterwards.
         */
        public static MessageFormat DEFAULT     = (MessageHandler.XSTREAM_IT) ? MSG_FORMAT_TEXT : MSG_FORMAT_OBJECT;
    }                                           // Enum MessageFormat

    /**
     * The messaging format to be used when sent. Transient, so it is not serialized and starts out as the default
     */
    private transient MessageFormat messageFormat        = MessageFormat.DEFAULT;

    /**
     * Creates a new instance of RemoteExecBase
     */
    public RemoteExecBase( ServiceName target, String code, Serializable[] args, boolean async )
    {
        this.target     = target;
        this.code       = code;
        // The caller's array is stored by reference, so changing its elements later changes what
        // is sent.
        arguments       = args;
        this.async      = async;
    }                                           // ctor

    /**
     * Execute the code on the given server object.
     * 
     * @param    envItem the object the code is executed against
     */
    public abstract void execute( LisaServerObject envItem ) throws RemoteException;

    /** 
     * Whether a return value is expected from the execution
     */
    public abstract boolean expectsAnswer(); 

    // boiler plate get/set follow

    public ServiceName getTarget()
    {
        return target;
    }                                           // getTarget()

    public void setTarget( ServiceName target ) 
    {
        this.target = target;
    }                                           // setTarget(target)

    public String getCode()
    {
        return code;
    }                                           // getCode()

    public void setCode( String code )
    {
        this.code = code;
    }                                           // setCode(code)

    public Serializable[] getArguments()
    {
        return arguments;
    }                                           // getArguments()

    public void setArguments( Serializable[] arguments )
    {
        this.arguments = arguments;
    }                                           // setArguments(arguments)

    public boolean isAsync()
    {
        return async;
    }                                           // isAsync()

    public void setAsync( boolean async )
    {
        this.async = async;
    }                                           // setAsync(async)

    public Serializable getReturn()
    {
        return ret;
    }                                           // getReturn()

    public void setReturn( Serializable aReturn )
    {
        ret = aReturn;
    }                                           // setReturn(ret)

    public String toString()
    {
        // The resource pattern receives five values in this order: target, code, arguments, return
        // and async. A null arguments array prints as "null".
        return ModuleCore.resources.get( "autogen.net.RemoteExecBase.str.0", new Object[] { target, code, Arrays.toString( arguments ), ret,
                                  Boolean.valueOf( async ) } );
    }                                           // toString()
    
    /**
     * Get messageFormat
     *
     * @return the value of messageFormat
     */
    public MessageFormat getMessageFormat()
    {   
        // Field initializers of this class do not run during deserialization, so a received
        // instance returns null here until setMessageFormat is called.
        return messageFormat;
    }                                           // getMessageFormat() 

    /**
     * Set the value of messageFormat
     *
     * @param newMessageFormat Value to assign to messageFormat
     */
    public void setMessageFormat( MessageFormat newMessageFormat )
    {
        messageFormat = newMessageFormat;
    }                                           // setMessageFormat(newMessageFormat) 

}                                               // class RemoteExecBase

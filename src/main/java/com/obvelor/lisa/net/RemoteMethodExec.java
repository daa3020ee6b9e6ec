package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to send a method to be executed on a remote machine. Sender must know the name of the method and the
 * types of the args, and that these objects are already available on the remote.
 */
public class                            RemoteMethodExec
    extends RemoteExecBase
{
    /**
     * The original arg types, used to find the method to invoke
     */
    protected   String[]    argTypes;

    /**
     * Return type of the invoked method. Transient so that it is not serialized.
     */
    private transient Class<?>    respClass;

    private static final long serialVersionUID = 211342293888069678L;
    private static final Log LOGGER            = LogFactory.getLog(RemoteMethodExec.class.getName());
    
    /**
     * Construct a new remote execution
     * 
     * @param    target      the server
     * @param    methodName  the name of the method to invoke, not a code fragment
     * @param    argTypes    used to get the correct method
     * @param    args        args for the method
     * @param    async       whether the execution is asynchronous
     */
    public RemoteMethodExec( ServiceName target, String methodName, String[] argTypes,
                             Serializable[] args, boolean async ) 
    {
        // Here code holds a plain method name, which execute passes to getMethod.
        super( target, methodName, args, async );
        this.argTypes   = argTypes;
    }                                               // ctor

    /**
     * Invoke the method on the server object.
     */
    public void execute(LisaServerObject serverObject)
            throws RemoteException
    {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace("About to try invoking " + getCode()); }
        try
        {
            Class<?> cls = serverObject.getClass();
            Class<?>[] params = makeParamClasses();

            // getMethod finds only public methods, including inherited ones, and needs exact
            // parameter types. An int parameter must be listed as "int", not "java.lang.Integer".
            // A failed lookup ends in the general catch as a RemoteException.
            Method meth = cls.getMethod(getCode(), params);

            // save the response type in a transient... cannot serialize this
            respClass = meth.getReturnType();

            // set the response object to what was returned
            setReturn((Serializable) meth.invoke(serverObject, (Object[]) getArguments()));
            if (LOGGER.isTraceEnabled()) { LOGGER.trace("invoked " + getCode()); }
        }
        catch (InvocationTargetException ite )
        {
            // save the reason for the failure in the response
            LOGGER.warn( "InvocationTargetException on invoke " + getCode(), ite );
            // The target method's own exception becomes the result instead of being thrown, so
            // expectsAnswer then reports true.
            setReturn( ite.getCause() );
        }
        catch(Exception e)
        {
            // everything that could be wrong..
            LOGGER.warn("Exception invoking  " + getCode(), e);
            // e.getMessage() may be null and is passed through as it is.
            throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteMethodExec.str.1", new String[] { getCode(), e.getMessage() }), e);
        }
    }   // execute()

    /**
     * Whether the invocation produced a response
     */
    public boolean expectsAnswer()
    {
        // This is false before execute runs and for a void method, since invoke returns null. It
        // is also false on a deserialized copy, where the transient respClass is null.
        return respClass != null
            && getReturn() != null;
    }   // expectsAnswer()

    /**
     * used to get the param classes, loaded through the environment class loader
     */
    private Class<?>[] makeParamClasses() throws ClassNotFoundException
    {
        Class<?>[] params;

        // method params based on arg types
        if(argTypes == null
          || argTypes.length == 0)
        {
            // No types means the method with no parameters is looked up.
            params = new Class[0];
        } else
        {
            params = new Class[argTypes.length];
            for(int i = 0; i < argTypes.length; ++i)
            {
                try {

                    // Loads through the environment class loader and runs the static initializers
                    // of the parameter types.
                    params[i] = Class.forName(argTypes[i], true, Environment.getClassLoader());

                } catch (ClassNotFoundException cnf) {
                    // handle native types here
                    if(argTypes[i].equals(boolean.class.getName())) {
                        params[i] = boolean.class;
                    }
                    else if(argTypes[i].equals(byte.class.getName())) {
                        params[i] = byte.class;
                    }
                    else if(argTypes[i].equals(char.class.getName())) {
                        params[i] = char.class;
                    }
                    else if(argTypes[i].equals(short.class.getName())) {
                        params[i] = short.class;
                    }
                    else if(argTypes[i].equals(int.class.getName())) {
                        params[i] = int.class;
                    }
                    else if(argTypes[i].equals(long.class.getName())) {
                        params[i] = long.class;
                    }
                    else if(argTypes[i].equals(float.class.getName())) {
                        params[i] = float.class;
                    }
                    else if(argTypes[i].equals(double.class.getName())) {
                        params[i] = double.class;
                    }
                }
            }
        }
        return params;
    }                                           // makeParamClasses()

    /**
     * We just set the response, not much left to do
     */
    public void setReturn(Serializable aReturn)
    {
        // Clearing arguments and argTypes keeps them out of the reply. Afterwards the instance
        // cannot be executed again with the same arguments.
        super.setReturn(aReturn);

        // clear up things
        arguments = null;
        argTypes = null;
    }                                           // setReturn(ret)

}   // class RemoteMethodExec

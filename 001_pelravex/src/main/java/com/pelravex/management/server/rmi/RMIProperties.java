package com.pelravex.management.server.rmi;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Arrays;

/**
 * A context for client and server socket factories to improve registry behavior.
 */
public
class RMIProperties
{
    /**
     * Constructs an RMI property set for use by the factories.
     */
    public RMIProperties()
    {
        // Integer.getInteger falls back to getDefaultPort when the system property is absent or is
        // not a valid integer. Because it is called from the constructor, an override runs before
        // subclass fields are initialized.
        this.port = Integer.getInteger(DEFAULT_PORT,getDefaultPort());
    }

    /**
     * Returns the port that will be used when creating a locally bound registry or exported object.
     * @return The port to use
     * @see #getDefaultPort()
     */
    public
    int getServerPort()
    {
        return port;
    }

    /**
     * Returns a client socket factory for accessing local devices with an exported server.
     * <P>
     * The factory connects to the loopback address ["127.0.0.1"] when a connection is made, so
     * the host name passed to the factory is not used for the connection.
     * </P>
     * <P>
     * When serialized, the factory records whether the receiving client should also use the loopback address.
     * </P>
     * @return A localhost client socket factory.
     */
    public RMIClientSocketFactory getClientSocketFactory()
    {
        return csf;
    }

    /**
     * Returns a server socket factory for accessing an exported local device [equipment server] or local RMI registry.
     * <P>
     * The factory always sets up connections on the loopback interface ["127.0.0.1"].
     * </P>
     * <P>
     * The factory is an <CODE>equals()</CODE> match with all other instances created by the factory.
     * </P>
     * @return A localhost server socket factory.
     */
    public RMIServerSocketFactory getServerSocketFactory()
    {
        return ssf;
    }

    /**
     * Returns the server port that will be used when creating a locally bound registry or exported object
     * if the system property "com.pelravex.management.server.rmi.defaultPort" is not defined.
     * @return The server port for an unspecified port
     */
    protected
    int getDefaultPort()
    {
        return 1099;
    }

    // [ inner classes ]

    // A server factory that is never remote.
    static protected final
    class ServerFactory implements RMIServerSocketFactory
    {
        public
        java.net.ServerSocket createServerSocket(int port) throws IOException
        {
            // Binds only the loopback interface with a backlog of 50, so only local clients can
            // connect.
            return new java.net.ServerSocket(port,50,InetAddress.getByName("127.0.0.1"));
        }

        public
        boolean equals(Object o)
        {
            // Any instance of this class is equal. So is a same-named class from another class
            // loader whose interfaces compare equal. The constant hashCode keeps all of them
            // hashing alike.
            if(o instanceof RMIProperties.ServerFactory) return true;

            if(o.getClass().getName().equals(getClass().getName()))
            {
                return Arrays.equals(getClass().getInterfaces(),o.getClass().getInterfaces());
            }
            else return false;
        }

        public
        int hashCode()
        {
            return 79;
        }
    }

    // A client factory that connects to the loopback address unless created otherwise.
    static protected
    class ClientFactory implements RMIClientSocketFactory, Serializable
    {
        private ClientFactory()
        {
            // Used for the shared instance. It is resolved and loopback, so writeObject always
            // records loopback as true.
            this(true,true);
        }

        public ClientFactory(boolean resolved, boolean local)
        {
            this.loopback = local;
            this.resolved = resolved;
        }

        public
        java.net.Socket createSocket(String host, int port) throws IOException
        {
            if(loopback)
            {
                // The host passed in is ignored, and every connection goes to the loopback
                // address.
                host = "127.0.0.1";
            }
            return new java.net.Socket(host,port);
        }

        public
        boolean equals(Object o)
        {
            // Any instance of exactly this class is equal, whatever its flags. The constant
            // hashCode matches this.
            return o.getClass()==getClass();
        }

        public
        int hashCode()
        {
            return 72;
        }

        private
        void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            // for a serialized version of this factory to work for both a remote and local client,
            // we have to set a policy so that the "localhost" option is used when connecting
            boolean value = false;

            // The written loopback flag is derived, not copied. A resolved factory writes true.
            // Otherwise it is true only when no remote call is active, or when the current call
            // came from an IPv4 or IPv6 loopback client. A client on another host therefore
            // receives false and connects to the host it was given.
            if(!resolved)
            {
                try 
                {
                    String host = RemoteServer.getClientHost();
                    value = (host.equals("127.0.0.1")||host.indexOf("0:0:0:0:0:0:0:1")!=-1);
                } 
                catch (ServerNotActiveException snae) 
                {
                    value = true;
                }
            }
            else value = true;
            
            // These names must match the declared fields, because default deserialization restores
            // fields by name.
            ObjectOutputStream.PutField fields = out.putFields();
            fields.put("loopback",value);
            fields.put("resolved",resolved);
            out.writeFields();
        }

        private final boolean loopback;
        private final boolean resolved;

        private static final long serialVersionUID = 0;
    }

    // [ member data ]

    private final int port;
    private final RMIServerSocketFactory ssf = new ServerFactory();
    private final RMIClientSocketFactory csf = new ClientFactory();

    // [ statics ]

    private static final String DEFAULT_PORT = "com.pelravex.management.server.rmi.defaultPort";
}

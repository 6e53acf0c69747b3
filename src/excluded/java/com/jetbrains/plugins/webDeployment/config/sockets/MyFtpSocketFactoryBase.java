/*
 * Creates FTP sockets by delegating to the JVM default factory, optionally swapping the target for
 * an interface-scoped IPv6 address from DeploymentSocketUtils. When a disconnect dispatcher is
 * given, it records every created socket in an ItemHolder that is registered as that dispatcher's
 * listener. All four connecting createSocket overloads funnel into createPatchedSocketIfNeeded.
 * That method resolves the target, asks for a replacement address, and then picks the matching
 * delegate overload.
 */
package com.jetbrains.plugins.webDeployment.config.sockets;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.EventDispatcher;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.jetbrains.annotations.Nullable;

class MyFtpSocketFactoryBase extends SocketFactory {
    private static final Logger LOG = Logger.getInstance(MyFtpSocketFactoryBase.class.getName());

    private final SocketFactory myDelegate;
    @Nullable
    private final ItemHolder<Socket> mySockets;

    /**
     * Without a trigger no holder exists, so sockets from this factory are not tracked.
     */
    static SocketFactory createInstance(@Nullable EventDispatcher<RemoteConnectionManager.ForceDisconnectListener> disconnectTrigger) {
        SocketFactory delegate = SocketFactory.getDefault();
        ItemHolder<Socket> sockets;
        if (disconnectTrigger != null) {
            sockets = ItemHolder.createDefaultSocketHolder();
            disconnectTrigger.addListener(sockets);
        }
        else {
            sockets = null;
        }
        return new MyFtpSocketFactoryBase(delegate, sockets);
    }

    MyFtpSocketFactoryBase(SocketFactory delegate, @Nullable ItemHolder<Socket> sockets) {
        myDelegate = delegate;
        mySockets = sockets;
    }

    /**
     * Does nothing when there is no holder; when there is one, adding a socket can throw
     * IOException.
     */
    private void registerSocket(Socket socket) throws IOException {
        if (mySockets != null) {
            mySockets.add(socket);
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createPatchedSocketIfNeeded(host, null, port, null, null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createPatchedSocketIfNeeded(host, null, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        return createPatchedSocketIfNeeded(null, inetAddress, port, null, null);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return createPatchedSocketIfNeeded(null, inetAddress, port, localAddress, localPort);
    }

    private Socket createPatchedSocketIfNeeded(@Nullable String host,
                                               @Nullable InetAddress address,
                                               int port,
                                               @Nullable InetAddress localAddr,
                                               @Nullable Integer localPort) throws IOException {
        // A host string is resolved here only to decide on patching; the unpatched path still
        // passes the original host string, which the delegate resolves itself.
        InetAddress inetAddress = address == null ? InetAddress.getByName(host) : address;
        InetAddress properAddress = DeploymentSocketUtils.getProperAddressIfNeeded(inetAddress);
        Socket socket;
        // A patched socket is created with a null host, so the delegate connects to the scoped
        // address instead of re-resolving the name.
        if (properAddress != null) {
            socket = createDelegateSocket(null, properAddress, port, localAddr, localPort, true);
        }
        else {
            socket = createDelegateSocket(host, address, port, localAddr, localPort, false);
        }

        registerSocket(socket);
        return socket;
    }

    private Socket createDelegateSocket(@Nullable String host,
                                        @Nullable InetAddress address,
                                        int port,
                                        @Nullable InetAddress localAddr,
                                        @Nullable Integer localPort,
                                        boolean patched) throws IOException {
        LOG.debug((patched ? "Patched" : "Default") + " ftp socket for " + (address == null ? host : address) + " " +
                  port +
                  (localPort == null ? "" : " " + localAddr + " " + localPort));

        // A null localPort marks the two-argument overloads. Example: createSocket("h", 21)
        // arrives with a null address and port, so it calls myDelegate.createSocket("h", 21).
        if (localPort == null) {
            if (address == null) {
                return myDelegate.createSocket(host, port);
            }
            else {
                return myDelegate.createSocket(address, port);
            }
        }
        else {
            if (address == null) {
                return myDelegate.createSocket(host, port, localAddr, localPort);
            }
            else {
                return myDelegate.createSocket(address, port, localAddr, localPort);
            }
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket has no target yet, so no address substitution happens; it is
        // wrapped in SocketWrapper and still registered.
        Socket socket = new SocketWrapper(myDelegate.createSocket());
        registerSocket(socket);
        return socket;
    }

    /**
     * Any two instances are equal regardless of their delegate or holder, and hashCode is constant
     * to match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MyFtpSocketFactoryBase;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}

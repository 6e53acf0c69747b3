/*
 * Installs custom socket factories into Commons VFS FileSystemOptions for SFTP, FTP and FTPS
 * connections. A factory is installed when a force-disconnect dispatcher is supplied, or on macOS
 * when the configured host resolves to an IPv6 address and the banned-interface registry value is
 * non-blank. While opening a connection, the FTP socket factory calls getProperAddressIfNeeded.
 * For an IPv6 target, that method takes the first usable network interface with an IPv6 address
 * and rebuilds the target address scoped to that interface's index.
 */
package com.jetbrains.plugins.webDeployment.config.sockets;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EventDispatcher;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sun.net.util.IPAddressUtil;

public class DeploymentSocketUtils {
    private static final Logger LOG = Logger.getInstance(DeploymentSocketUtils.class.getName());

    private DeploymentSocketUtils() {
    }

    public static void patchSftpSockets(@NotNull FileSystemOptions options,
                                        @NotNull FileTransferConfig ftc,
                                        @Nullable EventDispatcher<RemoteConnectionManager.ForceDisconnectListener> disconnectTrigger) {
        // The SFTP factory is installed in either case; it receives the trigger even when it is
        // null, so an IPv6-only patch has no disconnect tracking.
        if(disconnectTrigger != null || shouldPatchSocketsOnMacForIPv6(ftc)) {
            SftpFileSystemConfigBuilder.getInstance().setSocketFactory(options, new MySftpSocketFactory(disconnectTrigger));
        }
    }

    public static void patchFtpSocketsIfNeeded(@NotNull FileSystemOptions options,
                                               @NotNull FileTransferConfig ftc,
                                               @Nullable EventDispatcher<RemoteConnectionManager.ForceDisconnectListener> disconnectTrigger) {
        if(disconnectTrigger != null || shouldPatchSocketsOnMacForIPv6(ftc)) {
            FtpFileSystemConfigBuilder.getInstance().setSocketFactory(options, MyFtpSocketFactoryBase.createInstance(disconnectTrigger));
        }
        // The server socket factory is installed only for disconnect tracking; the IPv6 condition
        // alone never installs it.
        if(disconnectTrigger != null) {
            FtpFileSystemConfigBuilder.getInstance().setServerSocketFactory(options, MyFtpServerSocketFactoryBase.createInstance(disconnectTrigger));
        }
    }

    public static void patchFtpsSocketsIfNeeded(@NotNull FileSystemOptions options,
                                                @NotNull FileTransferConfig ftc,
                                                @Nullable EventDispatcher<RemoteConnectionManager.ForceDisconnectListener> disconnectTrigger) {
        if(disconnectTrigger != null || shouldPatchSocketsOnMacForIPv6(ftc)) {
            MyFtpsSocketFactoryWrapper socketFactoryWrapper = new MyFtpsSocketFactoryWrapper(disconnectTrigger);
            FtpsFileSystemConfigBuilder.getInstance().setSocketFactoryWrapper(options, socketFactoryWrapper);
            // The FTP builder on the same options also gets the JDK default factory, which
            // hasProperEqualsAndHash accepts by identity.
            FtpFileSystemConfigBuilder.getInstance().setSocketFactory(options, SocketFactory.getDefault());
        }

        if(disconnectTrigger != null) {
            FtpsFileSystemConfigBuilder.getInstance().setServerSocketFactoryWrapper(options, new MyFtpsServerSocketFactoryWrapper(disconnectTrigger));
        }
    }

    /**
     * Returns true for instances of the factory types in this package, or for the exact
     * SocketFactory.getDefault() instance; the default factory is matched by reference, not by
     * type.
     */
    public static boolean hasProperEqualsAndHash(Object value) {
        return value instanceof MySftpSocketFactory ||
                value instanceof MyFtpSocketFactoryBase ||
                value instanceof MyFtpServerSocketFactoryBase ||
                value == SocketFactory.getDefault() ||
                value instanceof MyFtpsSocketFactoryWrapper ||
                value instanceof MyFtpsServerSocketFactoryWrapper;
    }

    /**
     * Off macOS this is always false, so only a disconnect trigger can cause patching there.
     */
    private static boolean shouldPatchSocketsOnMacForIPv6(FileTransferConfig fileTransferConfig) {
        if (!SystemInfo.isMac) return false;

        try {
            // Resolving the host can do a DNS lookup; an unresolvable host yields false, leaving
            // the sockets unpatched.
            InetAddress address = InetAddress.getByName(fileTransferConfig.getHost());
            // Example: a host resolving to an Inet6Address with a registry value of "" or "  "
            // gives false, so no patch is applied.
            boolean result = address instanceof Inet6Address && !StringUtil.isEmptyOrSpaces(getBannedInterfaces());
            if (result) {
                LOG.debug("Socket patching needed for " + fileTransferConfig.getHost());
            }
            return result;
        }
        catch (UnknownHostException e) {
            return false;
        }
    }

    @Nullable
    static InetAddress getProperAddressIfNeeded(@NotNull InetAddress inetAddress) throws SocketException, UnknownHostException {
        if (inetAddress instanceof Inet6Address) {
            NetworkInterface networkInterface = findProperIpv6HostNetworkInterface();
            if (networkInterface != null) {
                return createAddressForInterface(networkInterface, inetAddress);
            }
        }
        return null;
    }

    @Nullable
    private static NetworkInterface findProperIpv6HostNetworkInterface() throws SocketException {
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        // The banned list is one string matched by containment, not split into names: a value of
        // "awdl0" also skips an interface named "awdl".
        String bannedInterfaces = getBannedInterfaces();

        // The first interface in enumeration order that passes the checks is used.
        while (nets.hasMoreElements()) {
            NetworkInterface networkInterface = nets.nextElement();

            if (bannedInterfaces.contains(networkInterface.getName())) {
                continue;
            }
            if (!networkInterface.isUp()) {
                LOG.debug("Interface " + networkInterface + " is down ");
                continue;
            }

            List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
            // Any IPv6 address qualifies, since only the address type is checked.
            for (InterfaceAddress interfaceAddress : addresses) {
                if (interfaceAddress.getAddress() instanceof Inet6Address) {
                    LOG.debug("Using interface " + networkInterface);
                    return networkInterface;
                }
            }
            LOG.debug("No ipv6 addresses for " + networkInterface);
        }

        return null;
    }

    /**
     * The textual form of the address supplies both the host name and the 16 parsed address bytes.
     * The interface index becomes the scope id, which ties connections to that interface.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @NotNull
    private static InetAddress createAddressForInterface(@NotNull NetworkInterface anInterface, InetAddress address)
            throws UnknownHostException {
        //same address, scoped to the given interface
        return Inet6Address.getByAddress(address.getHostAddress(),
                                         IPAddressUtil.textToNumericFormatV6(address.getHostAddress()),
                                         anInterface.getIndex());
    }

    @NotNull
    private static String getBannedInterfaces() {
        // The registry is read on every call, so a changed value applies to the next check without
        // a restart.
        return Registry.get("deployment.macOs.bannedInterfaces").asString();
    }
}

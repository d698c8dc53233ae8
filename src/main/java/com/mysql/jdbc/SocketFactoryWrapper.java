/*
 * Adapts a legacy com.mysql.jdbc.SocketFactory to the driver's newer socket factory interface.
 * Socket creation and the before/after handshake hooks go to the wrapped factory, while the TLS
 * handshake stays with StandardSocketFactory, whose rawSocket field connect fills.
 */
package com.mysql.jdbc;

import de.torranor.banmenu.libs.mysql.conf.PropertySet;
import de.torranor.banmenu.libs.mysql.log.Log;
import de.torranor.banmenu.libs.mysql.protocol.ServerSession;
import de.torranor.banmenu.libs.mysql.protocol.SocketConnection;
import de.torranor.banmenu.libs.mysql.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory
implements de.torranor.banmenu.libs.mysql.protocol.SocketFactory {
    com.mysql.jdbc.SocketFactory socketFactory;

    public SocketFactoryWrapper(com.mysql.jdbc.SocketFactory legacyFactory) {
        this.socketFactory = legacyFactory;
    }

    @Override
    public <T extends Closeable> T connect(String hostname, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The property set is handed over as plain Properties, the form the legacy interface
        // takes; the socket is both kept in the inherited rawSocket field and returned, with an
        // unchecked cast to the caller's T.
        this.rawSocket = this.socketFactory.connect(hostname, portNumber, pset.exposeAsProperties());
        return (T)this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        // Runs the inherited TLS handshake unchanged; the wrapped factory only takes part through
        // the hook methods below.
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}

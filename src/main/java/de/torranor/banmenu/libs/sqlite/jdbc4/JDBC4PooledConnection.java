/*
 * Leaves the rest of PooledConnection to subclasses and makes adding or removing statement event
 * listeners a no-op, so listeners are neither stored nor called.
 */
package de.torranor.banmenu.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {
  @Override
  public void addStatementEventListener(StatementEventListener listener) {
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
  }
}

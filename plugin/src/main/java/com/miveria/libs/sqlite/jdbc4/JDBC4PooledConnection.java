/*
 * Abstract pooled-connection base that accepts statement event listener registration and removal
 * but keeps no listeners and fires no statement events.
 */
package com.miveria.libs.sqlite.jdbc4;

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

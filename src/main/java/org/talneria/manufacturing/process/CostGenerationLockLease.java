package org.talneria.manufacturing.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;
import org.compiere.util.Trx;

/**
 * Locks of a cost rebuild that commits day by day: session-level PostgreSQL advisory locks on the
 * rebuild's own connection, so they outlive each commit. It shares the client key (client, -53223)
 * that accounting takes exclusively, as strict rebuilds do, and locks each product on the key
 * (client, product) that strict rebuilds lock for their transaction. Closing releases them all.
 */
final class CostGenerationLockLease implements AutoCloseable {
	private static final CLogger log = CLogger.getCLogger(CostGenerationLockLease.class);
	private static final int ACCOUNTING_KEY = -53223;

	private final int clientId;
	private final Trx trx;
	private final Set<Integer> products = new TreeSet<>();
	private boolean open = true;

	private CostGenerationLockLease(int clientId, Trx trx) {
		this.clientId = clientId;
		this.trx = trx;
	}

	/** Refused while accounting runs for the client. */
	static CostGenerationLockLease open(int AD_Client_ID, Trx trx) {
		CostGenerationLockLease lease = new CostGenerationLockLease(AD_Client_ID, trx);
		if (!lease.tryLock("SELECT pg_try_advisory_lock_shared(?,?)", ACCOUNTING_KEY))
			throw new AdempiereException("Hay una contabilización en curso para esta compañía. Espere a que termine y reintente el costeo.");
		return lease;
	}

	/** True when the product is locked for this rebuild, now or before. */
	boolean tryProduct(int M_Product_ID) {
		if (products.contains(M_Product_ID))
			return true;
		if (!tryLock("SELECT pg_try_advisory_lock(?,?)", M_Product_ID))
			return false;
		products.add(M_Product_ID);
		return true;
	}

	private boolean tryLock(String sql, int key) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			statement.setInt(1, clientId);
			statement.setInt(2, key);
			try (ResultSet result = statement.executeQuery()) {
				return result.next() && result.getBoolean(1);
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible bloquear la reconstrucción de costos.", failure);
		}
	}

	private Connection connection() {
		Connection connection = trx.getConnection();
		if (connection == null)
			throw new AdempiereException("La reconstrucción de costos no tiene conexión.");
		return connection;
	}

	/**
	 * A transaction left aborted by a failure is rolled back first, since PostgreSQL runs no
	 * statement in it and session locks survive a rollback.
	 */
	@Override
	public void close() {
		if (!open)
			return;
		open = false;
		try {
			unlock();
		} catch (SQLException failure) {
			try {
				trx.rollback(true);
				unlock();
			} catch (SQLException again) {
				log.log(Level.WARNING, "No fue posible liberar los bloqueos de la reconstrucción de costos.", again);
			}
		}
	}

	private void unlock() throws SQLException {
		try (PreparedStatement product = connection().prepareStatement("SELECT pg_advisory_unlock(?,?)");
				PreparedStatement shared = connection().prepareStatement("SELECT pg_advisory_unlock_shared(?,?)")) {
			for (Integer id : products) {
				product.setInt(1, clientId);
				product.setInt(2, id);
				product.executeQuery().close();
			}
			shared.setInt(1, clientId);
			shared.setInt(2, ACCOUNTING_KEY);
			shared.executeQuery().close();
		}
		products.clear();
	}
}

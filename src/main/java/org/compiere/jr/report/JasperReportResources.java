package org.compiere.jr.report;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.compiere.util.CLogger;

/**
 * The resources behind one deferred Jasper print (temporary files, a virtualizer, a JDBC
 * connection), released together when its preview is closed.
 */
public final class JasperReportResources implements AutoCloseable {

	private static final CLogger LOG = CLogger.getCLogger(JasperReportResources.class);
	private final List<AutoCloseable> resources;

	public JasperReportResources(AutoCloseable... resources) {
		this.resources = Arrays.asList(resources);
	}

	/** Releases every resource; a failure is logged and the others are still released. */
	@Override
	public void close() {
		for (AutoCloseable resource : resources) {
			try {
				resource.close();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "No fue posible liberar un recurso del reporte Jasper.", e);
			}
		}
	}
}

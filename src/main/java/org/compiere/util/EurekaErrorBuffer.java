package org.compiere.util;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * {@link CLogErrorBuffer} that keeps its logs, errors and error history in the
 * current context ({@link Env#getCtx()}), separated per scope built from
 * {@code #AD_Client_ID}, {@code #AD_Org_ID}, {@code #AD_User_ID} and {@code #AD_Role_ID}.
 *
 * <p>The behaviour customised on top of the parent:
 * <ul>
 *   <li>{@link #reportError} swallows the {@code "Error Handler exists already"} report
 *       caused by an {@code IllegalStateException("Existing Handler")}; every other
 *       report is forwarded to the parent.</li>
 *   <li>{@link #getErrorInfo(Properties, boolean)} always reads the scope of the
 *       current context.</li>
 *   <li>{@link #resetBuffer(boolean)} clears only the errors and history of the
 *       current scope, and the logs too unless only errors are to be reset.</li>
 * </ul>
 */
public final class EurekaErrorBuffer extends CLogErrorBuffer {

	/** Process-wide singleton. */
	private static EurekaErrorBuffer instance;

	/* Key prefixes; the scope of the context is appended at access time. */
	private static final String HISTORY_KEY = "org.compiere.util.CLogErrorBuffer.history";
	private static final String ERRORS_KEY  = "org.compiere.util.CLogErrorBuffer.errors";
	private static final String LOGS_KEY    = "org.compiere.util.CLogErrorBuffer.logs";

	/* Maximum number of kept errors and log records per scope. */
	private static final int ERROR_SIZE = 20;
	private static final int LOG_SIZE   = 100;

	/**
	 * Public constructor.
	 * Only the first instance becomes the static singleton used by {@link #get(boolean)}.
	 */
	public EurekaErrorBuffer() {
		super();
		// Same class monitor as the static synchronized get, so the constructor and get never race
		// on the singleton. Only the first instance built becomes the singleton.
		synchronized (EurekaErrorBuffer.class) {
			if (instance == null) {
				instance = this;
			}
		}
	} // EurekaErrorBuffer

	/**
	 * @param create true to lazy-instantiate
	 * @return the active {@link EurekaErrorBuffer} instance (may be null when create=false)
	 */
	public static synchronized EurekaErrorBuffer get(boolean create) {
		if (instance == null && create)
			instance = new EurekaErrorBuffer();
		return instance;
	}	// get

	/* ==================================================================
	 * Swallow the "Error Handler exists already" report caused by an
	 * IllegalStateException("Existing Handler"). Any other reportError
	 * call is forwarded to the parent unchanged.
	 * ================================================================== */
	@Override
	protected void reportError (String msg, Exception e, int level) {
		// Only this exact combination at level 0 is dropped. A different message, exception type
		// or level still reaches the parent.
		if (level == 0
			&& "Error Handler exists already".equals(msg)
			&& e instanceof IllegalStateException
			&& "Existing Handler".equals(e.getMessage()) )
		{
			// duplicate handler registration is harmless
			return;
		}
		super.reportError(msg, e, level);
	}

	/* ==================================================================
	 * Per-ctx scoped publish/read.
	 * ================================================================== */

		@Override
		public void publish (LogRecord logRecord) {
			if (logRecord == null || !isLoggable(logRecord))
				return;
	
			// Keep a sanitized copy of the record instead of the original.
			logRecord = EurekaAsyncLogHandler.sanitizedCopy(logRecord);
	
			Properties ctx = Env.getCtx();
			// Every list below is keyed by this scope, so records published under one
			// client/org/user/role are never seen by another.
			String idKey = scope(ctx);
	
			// Cheap idempotent get-or-create under the ctx monitor.
			java.util.LinkedList<LogRecord> logs   = list(ctx, LOGS_KEY   + idKey);
			java.util.LinkedList<LogRecord> errors = list(ctx, ERRORS_KEY + idKey);
			java.util.LinkedList<LogRecord[]> hist = history(ctx, idKey);
	
			// Always mirror the record into LOGS, capped.
			synchronized (logs) {
				// Keeps at most LOG_SIZE (100) records by dropping the oldest before adding.
				if (logs.size() >= LOG_SIZE)
					logs.removeFirst();
				logs.add(logRecord);
			}
	
			// We only react on SEVERE records to populate ERRORS + HISTORY.
			if (logRecord.getLevel() != Level.SEVERE)
				return;
	
			// Walk LOGS backward and collect up to 10 records preceding this one,
			// stopping at the previous SEVERE record of the same scope.
			java.util.List<LogRecord> callstack = new java.util.ArrayList<LogRecord>();
			synchronized (logs) {
				// Skip the most recent (this very SEVERE record) and walk backward.
				for (int i = logs.size() - 2; i >= 0 && callstack.size() < 10; i--) {
					LogRecord previous = logs.get(i);
					if (previous.getLevel() == Level.SEVERE)
						break;
					callstack.add(previous);
				}
			}
			// Reverse callstack into chronological order followed by this SEVERE record.
			LogRecord[] hisRecord = new LogRecord[callstack.size() + 1];
			// The walk collected newest first, for example [r5, r4, r3]. Reversing gives [r3, r4,
			// r5, severe].
			for (int i = callstack.size() - 1, j = 0; i >= 0; i--, j++)
				hisRecord[j] = callstack.get(i);
			hisRecord[hisRecord.length - 1] = logRecord;
	
			// Insert into ERRORS + HISTORY under their monitors.
			synchronized (errors) {
				// Errors and history are trimmed together so both stay the same length and keep
				// matching positions. Lock order is errors, then hist, the same order resetBuffer
				// uses.
				if (errors.size() >= ERROR_SIZE) {
					errors.removeFirst();
					synchronized (hist) {
						if (!hist.isEmpty())
							hist.removeFirst();
					}
				}
				errors.add(logRecord);
				synchronized (hist) {
					hist.add(hisRecord);
				}
			}
		}
	
		/** get-or-create a per-ctx LinkedList under the ctx monitor */
		@SuppressWarnings("unchecked")
		private static java.util.LinkedList<LogRecord> list(Properties ctx, String key) {
			// Locking on ctx stops two threads from each creating a list for the same key. A value
			// under the key that is not a LinkedList is replaced by an empty list.
			synchronized (ctx) {
				Object mine = ctx.get(key);
				if (mine instanceof java.util.LinkedList)
					return (java.util.LinkedList<LogRecord>) mine;
				java.util.LinkedList<LogRecord> created = new java.util.LinkedList<LogRecord>();
				ctx.put(key, created);
				return created;
			}
		}	// list
	
		/** get-or-create the per-ctx HISTORY list under the ctx monitor */
		@SuppressWarnings("unchecked")
		private static java.util.LinkedList<LogRecord[]> history(Properties ctx, String key) {
			synchronized (ctx) {
				Object mine = ctx.get(HISTORY_KEY + key);
				if (mine instanceof java.util.LinkedList)
					return (java.util.LinkedList<LogRecord[]>) mine;
				java.util.LinkedList<LogRecord[]> created = new java.util.LinkedList<LogRecord[]>();
				ctx.put(HISTORY_KEY + key, created);
				return created;
			}
		}	// history
	
		/** scope key built from the identity context keys */
		private static String scope(Properties ctx) {
			// For example ".c11.o0.u100.r102". An id that is missing or not numeric becomes 0, so
			// such contexts share one scope.
			return ".c" + id(ctx, "#AD_Client_ID")
			     + ".o" + id(ctx, "#AD_Org_ID")
			     + ".u" + id(ctx, "#AD_User_ID")
			     + ".r" + id(ctx, "#AD_Role_ID");
		}	// scope
	
		private static int id(Properties ctx, String key) {
			try {
				String v = Env.getContext(ctx, key);
				// Null or empty gives 0. A NumberFormatException is caught below and also gives 0.
				return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
			} catch (RuntimeException e) {
				return 0;
			}
		}	// id

	@Override
	public LogRecord[] getRecords (boolean errorsOnly) {
		Properties ctx = Env.getCtx();
		String k = scope(ctx);
		java.util.LinkedList<LogRecord> mine = list(ctx,
			(errorsOnly ? ERRORS_KEY : LOGS_KEY) + k);
		synchronized (mine) {
			// The copy is taken under the list monitor, so callers get a consistent snapshot they
			// can use without locking.
			return mine.toArray(new LogRecord[mine.size()]);
		}
	}	// getRecords

	@Override
	public void resetBuffer (boolean errorsOnly) {
		Properties ctx = Env.getCtx();
		String k = scope(ctx);

		java.util.LinkedList<LogRecord> err = list(ctx, ERRORS_KEY + k);
		java.util.LinkedList<LogRecord[]> his = history(ctx, k);
		synchronized (err) {
			err.clear();
			synchronized (his) {
				his.clear();
			}
		}
		if (!errorsOnly) {
			java.util.LinkedList<LogRecord> logs = list(ctx, LOGS_KEY + k);
			synchronized (logs) {
				logs.clear();
			}
		}
	}	// resetBuffer

	@Override
	public void close () {
		Properties ctx = Env.getCtx();
		String k = scope(ctx);
		// Drop the entire trace from this scope.
		ctx.remove(LOGS_KEY    + k);
		ctx.remove(ERRORS_KEY  + k);
		ctx.remove(HISTORY_KEY + k);
	}	// close

	/**
	 * Error info of the current scope.
	 *
	 * <p>The {@code ctx} argument is <b>ignored</b>; {@link Env#getCtx()} is used instead.
	 *
	 * @param ignored    ctx argument of the parent signature
	 * @param onlyErrors true ERRORS + HISTORY
	 * @return captured trace + system info + per-ctx properties
	 */
	@Override
	public String getErrorInfo (Properties ignored, boolean onlyErrors) {
		Properties ctx = Env.getCtx();
		String k = scope(ctx);
		StringBuffer sb = new StringBuffer();
		if (onlyErrors) {
			// Reads history, not the errors list. Each entry is printed after a dashed separator,
			// context records first and the SEVERE record last.
			java.util.LinkedList<LogRecord[]> his = history(ctx, k);
			synchronized (his) {
				Iterator<LogRecord[]> it = his.iterator();
				while (it.hasNext()) {
					LogRecord[] rr = it.next();
					sb.append("-------------------------------").append('\n');
					for (LogRecord r : rr)
						sb.append(getFormatter().format(r));
				}
			}
		} else {
			// Formats from a snapshot, so no lock is held while formatting.
			LogRecord[] logs = getRecords(false);
			for (LogRecord l : logs)
				sb.append(getFormatter().format(l));
		}
		sb.append('\n');
		// system info + context details
		CLogMgt.getInfo(sb);
		CLogMgt.getInfoDetail(sb, ctx);
		return sb.toString();
	}	// getErrorInfo

}   // EurekaErrorBuffer

package org.compiere.server;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Puertas estáticas compartidas por los planificadores nativos.
 *
 * <p>Cada cola tiene su propia puerta justa, de modo que el trabajo de una misma cola se ejecuta
 * en serie en toda la JVM y por orden de llegada.
 */
public final class NativeSchedulerQueue {

	/** Colas de ejecución; cada una tiene su propia puerta. */
	public enum Lane { STANDARD, AI, EML, COL, ABI }

	/**
	 * Fair locks hand the gate to waiting threads in arrival order.
	 */
	private static final ReentrantLock STANDARD_GATE = new ReentrantLock(true);
	private static final ReentrantLock AI_GATE = new ReentrantLock(true);
	private static final ReentrantLock EML_GATE = new ReentrantLock(true);
	private static final ReentrantLock COL_GATE = new ReentrantLock(true);
	private static final ReentrantLock ABI_GATE = new ReentrantLock(true);

	private static final Set<Integer> STANDARD_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> AI_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> EML_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> COL_WAITING = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> ABI_WAITING = ConcurrentHashMap.newKeySet();

	private NativeSchedulerQueue() {}

	/** Traduce el tipo de cola configurado a su carril; vacío o ERP corresponde a STANDARD. */
	public static Lane laneForQueueType(String queueType) {
		// Null counts as empty. Locale.ROOT keeps uppercasing independent of the default locale.
		String normalized = queueType == null ? "" : queueType.trim().toUpperCase(Locale.ROOT);
		if (normalized.length() == 0 || "ERP".equals(normalized))
			return Lane.STANDARD;
		if ("AI".equals(normalized))
			return Lane.AI;
		if ("EML".equals(normalized))
			return Lane.EML;
		if ("COL".equals(normalized))
			return Lane.COL;
		if ("ABI".equals(normalized))
			return Lane.ABI;
		throw new IllegalArgumentException("Unsupported scheduler queue type: " + queueType);
	}

	/**
	 * Ejecuta {@code work} en la cola STANDARD.
	 *
	 * @return {@code false} si el mismo planificador ya está pendiente en esa cola o se interrumpe la espera.
	 */
	public static boolean execute(int schedulerId, Runnable work) {
		return execute(Lane.STANDARD, schedulerId, work);
	}

	/**
	 * Ejecuta {@code work} con exclusión entre todas las instancias de la JVM que usan la misma cola.
	 *
	 * <p>La deduplicación por identificador descarta una segunda demanda del mismo planificador ya
	 * pendiente. {@code work} se ejecuta mientras permanece tomada la puerta.
	 */
	public static boolean execute(Lane lane, int schedulerId, Runnable work) {
		if (lane == null)
			throw new IllegalArgumentException("lane is required");
		if (work == null)
			throw new IllegalArgumentException("work is required");
		ReentrantLock gate = gateFor(lane);
		Set<Integer> waiting = waitingFor(lane);
		// The id stays in the set while waiting and while running. A second call for the same
		// scheduler in the same lane returns false instead of queuing; each lane tracks ids
		// separately.
		if (!waiting.add(schedulerId))
			return false; // Already pending in this lane.
		boolean locked = false;
		try {
			// The wait is interruptible. An interrupted thread restores the interrupt flag and
			// returns false without running work.
			gate.lockInterruptibly();
			locked = true;
			work.run();
			return true;
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			// Unlock only if the gate was taken. The id is removed even if work throws, so later
			// calls for that scheduler are not rejected indefinitely.
			if (locked)
				gate.unlock();
			waiting.remove(schedulerId);
		}
	}

	private static ReentrantLock gateFor(Lane lane) {
		if (lane == Lane.ABI)
			return ABI_GATE;
		if (lane == Lane.EML)
			return EML_GATE;
		if (lane == Lane.COL)
			return COL_GATE;
		if (lane == Lane.AI)
			return AI_GATE;
		return STANDARD_GATE;
	}

	private static Set<Integer> waitingFor(Lane lane) {
		if (lane == Lane.ABI)
			return ABI_WAITING;
		if (lane == Lane.EML)
			return EML_WAITING;
		if (lane == Lane.COL)
			return COL_WAITING;
		if (lane == Lane.AI)
			return AI_WAITING;
		return STANDARD_WAITING;
	}
}

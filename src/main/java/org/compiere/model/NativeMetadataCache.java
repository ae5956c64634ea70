package org.compiere.model;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.compiere.util.CCache;

/**
 * Caché de lectura para metadatos nativos.
 * {@link #clear()} incrementa una generación y un loader en vuelo no puede
 * volver a publicar un valor obsoleto. Durante una carga, {@link #size()}
 * permanece mayor que cero.
 */
final class NativeMetadataCache<K, V> extends CCache<K, V> {
	private static final long serialVersionUID = 1L;

	private long generation;
	private int activeLoads;

	NativeMetadataCache(String name, int capacity) {
		super(name, capacity);
	}

	/** Ejecuta el loader fuera del monitor para evitar re-entrancia. */
	V getOrLoad(K key, Supplier<V> loader, Predicate<V> cacheable) {
		final long loadGeneration;
		synchronized (this) {
			final V cached = super.get(key);
			if (cached != null)
				return cached;
			// A clear while loading changes generation, which blocks storing this result.
			loadGeneration = generation;
			activeLoads++;
		}
		try {
			final V loaded = loader.get();
			synchronized (this) {
				// Otro thread pudo publicar el mismo miss entrelazadamente.
				final V cached = super.get(key);
				if (cached != null)
					return cached;
				// Null or non-cacheable results are returned but not stored.
				if (loaded != null && cacheable.test(loaded) && loadGeneration == generation) {
					super.put(key, loaded);
					// Defensa adicional ante un clear concurrente.
					if (loadGeneration != generation)
						super.remove(key);
				}
				return loaded;
			}
		} finally {
			synchronized (this) {
				activeLoads--;
			}
		}
	}

	@Override
	public synchronized void clear() {
		generation++;
		super.clear();
	}

	@Override
	public synchronized int reset() {
		return super.reset();
	}

	/** Cuenta las cargas en curso para que la caché no parezca vacía. */
	@Override
	public synchronized int size() {
		// For example, 3 entries and 2 loads in progress report 5.
		return super.size() + activeLoads;
	}
}

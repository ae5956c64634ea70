/*
 * Keeps one process-wide embedded voice engine, loads it by reflection on a single daemon worker
 * thread, and turns text into audio for authorized sessions. Loading, synthesis and engine release
 * are all queued on that worker, so they never overlap, while a two-permit semaphore caps
 * concurrent synthesize callers. Load failures are counted in a properties file under the temp
 * directory, so after three failures the voice stays blocked with an alert, even across restarts,
 * until an administrator asks for a retry. Status is published as an immutable map swapped in a
 * volatile field, and close drains the worker before open can start a new one.
 */
package org.telnolia.ai.ilwa;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Supervisa la voz embebida de Ilwa: carga, reintentos, síntesis y cierre. */
public final class IlwaVoiceSupervisor {
  private static final Logger LOG = Logger.getLogger(IlwaVoiceSupervisor.class.getName());
  private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;
  /** Espera antes del siguiente intento de carga: 2 s por fallo, como máximo 4 s. */
  static long backoffMillis(int failures) {
    // Zero or one failure gives 2000 ms, and two or more give 4000 ms.
    return Math.min(4000L, 2000L * Math.max(1, failures));
  }

  private static final IlwaVoiceSupervisor INSTANCE = new IlwaVoiceSupervisor();

  /**
   * At most two synthesize calls hold a permit at once, counting both waiting and running work.
   */
  private final Semaphore speechSlots = new Semaphore(2);

  /**
   * Replaced as a whole by update, so readers always see a matching state and availability pair.
   */
  private volatile Map<String, String> snapshot =
      Map.of("estado", "Inactiva", "disponible", "false");

  private volatile String alert = "";
  private volatile boolean closing;
  /**
   * True while a synthesis task runs on the worker. checkAsync reads it to avoid queuing a load
   * behind speech.
   */
  private volatile boolean busy;
  private ExecutorService worker;
  /**
   * The in-flight load check, shared so concurrent callers wait on one result.
   */
  private CompletableFuture<Boolean> operation;
  private Object engine;
  private java.nio.file.Path stateFile;
  /**
   * Failed load attempts, from 0 to 3. At 3, recover loads nothing until a manual check resets it.
   */
  private int attempts;
  /**
   * Time of the first failure in the current blocked episode. It stays 0 until blocking and is
   * cleared on success.
   */
  private long incident;

  private IlwaVoiceSupervisor() {}

  public static void initialize() {
    initialize(null);
  }

  public static void initialize(String deployment) {
    INSTANCE.open(deployment);
  }

  public static void shutdown() {
    INSTANCE.close();
  }

  public static Map<String, String> status(Properties ctx) {
    IlwaAdministrationAuthorization.requireSystemAdministrator(ctx);
    // Callers get a copy, not the live map.
    return Map.copyOf(INSTANCE.snapshot);
  }

  public static CompletableFuture<Map<String, String>> inspect(Properties ctx, boolean retry) {
    IlwaAdministrationAuthorization.requireSystemAdministrator(ctx);
    if (retry) {
      LOG.info(
          "Reintento de voz Java solicitado por AD_User_ID="
              + Env.getAD_User_ID(ctx)
              + ", AD_Role_ID="
              + Env.getAD_Role_ID(ctx));
    }
    // Without retry, the current status is returned at once and no work is queued.
    return retry
        ? INSTANCE
            .checkAsync(true)
            .thenApply(ready -> Map.copyOf(INSTANCE.snapshot))
        : CompletableFuture.completedFuture(Map.copyOf(INSTANCE.snapshot));
  }

  public static void requestStart(Properties ctx) {
    // The returned future is ignored, so the caller does not wait for the load.
    inspect(ctx, true);
  }

  public static void requestAvailability(Properties ctx) {
    authorizeUse(ctx);
    INSTANCE.checkAsync(false);
  }

  public static void ensureReady(Properties ctx) throws IOException {
    authorizeUse(ctx);
    try {
      // Blocks up to 20 seconds. False means loading is blocked or the voice is closing, and an
      // administrator must retry.
      if (!INSTANCE.checkAsync(false).get(20, TimeUnit.SECONDS)) {
        throw new IOException("La voz requiere atención de un administrador System.");
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Solicitud de voz interrumpida.", interrupted);
    } catch (ExecutionException | TimeoutException failure) {
      throw new IOException("La voz aún no está disponible.", failure);
    }
  }

  /**
   * Genera el audio del texto. Una vez encolada, la tarea libera su cupo al terminar, aunque
   * la espera del llamador haya vencido.
   */
  public static byte[] synthesize(Properties ctx, String text) throws Exception {
    authorizeUse(ctx);
    IlwaSpeechService.validateText(text);
    // If both permits are taken, the call fails at once instead of waiting.
    if (!INSTANCE.speechSlots.tryAcquire()) {
      throw new IOException("La voz está ocupada. Vuelve a escuchar en unos segundos.");
    }
    // Tells the finally block who releases the permit: the caller before queuing, the task after.
    boolean queued = false;
    try {
      ensureReady(ctx);
      CompletableFuture<byte[]> result = INSTANCE.enqueueSpeech(text);
      queued = true;
      byte[] audio = result.get(45, TimeUnit.SECONDS);
      // Authorization is checked again after the wait, so a session that lost access during
      // synthesis gets no audio.
      authorizeUse(ctx);
      return audio;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Solicitud de voz interrumpida.", interrupted);
    } catch (ExecutionException failure) {
      throw new IOException("No se pudo generar la voz.", failure.getCause());
    } catch (TimeoutException timeout) {
      // The queued task still holds its permit until it finishes, so repeated timeouts can leave
      // both permits taken.
      throw new IOException(
          "La voz demoró demasiado; la solicitud en curso conserva su cupo hasta terminar.",
          timeout);
    } finally {
      if (!queued) {
        INSTANCE.speechSlots.release();
      }
    }
  }

  private synchronized CompletableFuture<byte[]> enqueueSpeech(String text) throws IOException {
    if (closing || worker == null) {
      throw new IOException("La voz se está cerrando.");
    }
    return CompletableFuture.supplyAsync(
        () -> {
          busy = true;
          try {
            // The engine may have been released after queuing, for example by close or a failed
            // earlier task.
            if (closing || engine == null) {
              throw new IOException("La voz no está disponible.");
            }
            return (byte[])
                engine
                    .getClass()
                    .getMethod("synthesize", String.class)
                    .invoke(engine, text);
          } catch (Exception | LinkageError failure) {
            // Any synthesis failure drops the engine and marks the voice unavailable. The next
            // automatic check then reloads it, since attempts was reset on the last successful
            // load.
            releaseEngine();
            update(false, "Voz inactiva");
            throw new CompletionException(unwrap(failure));
          } finally {
            busy = false;
            speechSlots.release();
          }
        },
        worker);
  }

  public static String alertText() {
    return INSTANCE.alert;
  }

  /** Solo los usuarios activos del cliente System reciben la alerta de voz. */
  public static boolean canReceiveAlert(Properties ctx) {
    try {
      AssistantSecurity.requireRole(ctx);
      return DB.getSQLValueEx(
              null,
              "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0"
                  + " AND IsActive='Y'",
              Integer.valueOf(Env.getAD_User_ID(ctx)))
          == 1;
    } catch (SecurityException denied) {
      return false;
    }
  }

  private static void authorizeUse(Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    if (!AssistantCapabilities.ilwaAdvise(ctx)) {
      throw new SecurityException("Ilwa no está habilitada para esta sesión.");
    }
  }

  private synchronized void open(String deployment) {
    // A terminated worker left behind by close is discarded. A worker that is still draining makes
    // open a no-op.
    if (worker != null) {
      if (!worker.isTerminated()) {
        return;
      }
      worker = null;
    }
    closing = false;
    attempts = 0;
    incident = 0;
    alert = "";
    // A null deployment hashes as 0, giving state-0.properties. Each deployment string gets its
    // own counter file.
    stateFile =
        java.nio.file.Path.of(
            System.getProperty("java.io.tmpdir"),
            "eureka-ilwa-voice",
            "state-" + Integer.toHexString(deployment == null ? 0 : deployment.hashCode())
                + ".properties");
    try {
      loadState();
    } catch (IOException | IllegalArgumentException invalid) {
      // An unreadable or non-numeric file, such as a NumberFormatException, counts as fully
      // failed, so the voice stays blocked until a manual retry.
      attempts = 3;
      LOG.warning(
          "No se pudo leer el contador de voz Java: " + invalid.getClass().getSimpleName());
    }
    worker = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "IlwaEmbeddedVoice");
      t.setDaemon(true);
      return t;
    });
    // The engine is not loaded here. The first check queues that work.
    update(false, "Voz inactiva");
  }

  private synchronized CompletableFuture<Boolean> checkAsync(boolean manual) {
    if (worker == null || closing) {
      return CompletableFuture.completedFuture(false);
    }
    // Reusing the pending future keeps concurrent callers from queuing duplicate loads.
    if (operation != null && !operation.isDone()) {
      return operation;
    }
    // Automatic checks stop here once the voice is available. Manual checks go on to queue a
    // recover, which returns true right away if the engine is still loaded.
    if (!manual && Boolean.parseBoolean(snapshot.get("disponible"))) {
      return CompletableFuture.completedFuture(true);
    }
    // While speech is running, the current availability is reported instead of queuing a load
    // behind it.
    if (busy) {
      return CompletableFuture.completedFuture(Boolean.parseBoolean(snapshot.get("disponible")));
    }
    operation =
        CompletableFuture.supplyAsync(
            () -> {
              if (manual) {
                // A manual retry resets the counter on the worker thread before recover runs,
                // which gives three fresh attempts.
                attempts = 0;
                saveState();
              }
              return recover();
            },
            worker);
    return operation;
  }

  /** Intenta cargar el motor hasta 3 veces; después queda bloqueado hasta un reintento manual. */
  private boolean recover() {
    if (closing) {
      return false;
    }
    if (engine != null) {
      return true;
    }
    // With three failures, the sleeps between them are 2 s and then 4 s. The third failure does
    // not sleep and falls through to blocked.
    while (!closing && attempts < 3) {
      attempts++;
      saveState();
      update(false, "Preparando voz…");
      try {
        Class<?> type =
            Class.forName(
                "org.telnolia.ai.ilwa.voice.EmbeddedVoice",
                true,
                IlwaVoiceSupervisor.class.getClassLoader());
        engine = type.getConstructor().newInstance();
        // If close started while the class was loading, the new engine is released at once.
        if (closing) {
          releaseEngine();
          return false;
        }
        attempts = 0;
        incident = 0;
        alert = "";
        saveState();
        update(true, "Voz activa");
        return true;
      } catch (ReflectiveOperationException | LinkageError failure) {
        releaseEngine();
        LOG.warning(
            "No se pudo cargar voz Java, intento "
                + attempts
                + "/3: "
                + unwrap(failure).getClass().getSimpleName());
        if (attempts < 3) {
          try {
            Thread.sleep(backoffMillis(attempts));
          } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return false;
          }
        }
      }
    }
    if (!closing) {
      blocked();
    }
    return false;
  }

  private static Throwable unwrap(Throwable value) {
    return value instanceof InvocationTargetException && value.getCause() != null
        ? value.getCause()
        : value;
  }

  private void blocked() {
    attempts = 3;
    // The first failure time is kept, so repeated blocks before a success show the same incident
    // number.
    if (incident == 0) {
      incident = System.currentTimeMillis();
    }
    alert =
        "ALERTA: la voz de Ilwa no está disponible tras 3 intentos. Abre Estado voz y pulsa"
            + " Reintentar. Incidencia "
            + incident
            + ".";
    saveState();
    update(false, "Voz inactiva");
  }

  /** Guarda el contador de intentos mediante un archivo temporal y un reemplazo. */
  private void saveState() {
    try {
      Files.createDirectories(stateFile.getParent());
      Properties p = new Properties();
      p.setProperty("attempts", Integer.toString(attempts));
      p.setProperty("incident", Long.toString(incident));
      // Writing to a temp file and then moving it replaces the state file in one step instead of
      // writing it in place.
      java.nio.file.Path tmp = Files.createTempFile(stateFile.getParent(), "state-", ".tmp");
      try {
        try (java.io.OutputStream out = Files.newOutputStream(tmp)) {
          p.store(out, "Ilwa Java recovery state");
        }
        Files.move(
            tmp, stateFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      } finally {
        // After a successful move the temp file is already gone. This only removes a leftover when
        // writing or moving failed.
        Files.deleteIfExists(tmp);
      }
    } catch (IOException failure) {
      LOG.warning(
          "No se pudo guardar el contador de voz Java: " + failure.getClass().getSimpleName());
    }
  }

  private void loadState() throws IOException {
    if (!Files.exists(stateFile)) {
      return;
    }
    Properties p = new Properties();
    try (java.io.InputStream in = Files.newInputStream(stateFile)) {
      p.load(in);
    }
    attempts = Integer.parseInt(p.getProperty("attempts", "0"));
    incident = Long.parseLong(p.getProperty("incident", "0"));
    // Values outside 0 to 3 are treated as blocked.
    if (attempts < 0 || attempts > 3) {
      attempts = 3;
    }
  }

  private void update(boolean available, String state) {
    snapshot = Map.of(
        "estado",
        state,
        "disponible",
        Boolean.toString(available));
  }

  /** Libera engine. */
  private void releaseEngine() {
    Object current = engine;
    engine = null;
    if (current != null) {
      try {
        ((AutoCloseable) current).close();
      } catch (Exception failure) {
        LOG.warning(
            "No se pudo liberar voz Java: " + failure.getClass().getSimpleName());
      }
    }
  }

  /** Cierra la instancia de voz. */
  private void close() {
    ExecutorService current;
    synchronized (this) {
      // Setting closing makes queued load and speech tasks stop or fail, and makes new checks and
      // enqueues return at once.
      closing = true;
      current = worker;
      operation = null;
      if (current != null && !current.isShutdown()) {
        // Queued on the worker so the engine is released on the same thread and after any task
        // already queued.
        current.execute(this::releaseEngine);
        current.shutdown();
      }
      update(false, "Voz inactiva");
    }
    if (current == null) {
      return;
    }

    try {
      // The wait happens outside the monitor, so other synchronized calls are not held for up to
      // 10 seconds.
      if (!current.awaitTermination(
          SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        LOG.warning(
            "La voz Java sigue cerrando recursos nativos después de 10 segundos.");
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      LOG.warning(
          "Se interrumpió la espera del cierre de voz Java; la limpieza serializada continúa.");
    }
    synchronized (this) {
      // worker is cleared only if the executor has really stopped. Otherwise open keeps refusing
      // to start until it terminates.
      if (worker == current && current.isTerminated()) {
        worker = null;
      }
    }
  }
}

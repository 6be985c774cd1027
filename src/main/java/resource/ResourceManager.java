package resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Creates and Manages all the system Resources Interaction with Resources should originate in this class.
 *
 * On Resource Acceptance:
 * - The manager doesn't store/manage the state of the resource (after it is return from the appropriate get method call)
 * other than the underlying generic map. So all additions to existing resources and any status changes of existing resources
 * needs to be be handled by its owner.
 * - add Owners to a resource as soon as you obtain should be addIfAbsent
 * For example from the renderer when a node uses a Buffer to setup its arrays. When the buffer reloads itself because its array
 * was GC'd the renderer gets a callback and can update the opencl structures.
 * As a result there is the question of what should be done when an arrays changes for a single node. Should the resource update
 * itself on changes then update the OpenCL buffer from there. Or should the node that owns the resource update its renderer
 * instead. Certainly when multiple nodes use the same resources that would require one of two things
 * 1. nodes holding chunks share the same point array. Which is exactly how multiple chunks that reference the same file work now.
 * 2. The buffer is responsible for updating multiple owning nodes.
 *
 *  The Executor is responsible for obtaining/loading the resources when they are asked for but they should not be required.
 */
public abstract class ResourceManager {

  /** The Executor for any Loading process */
  @NotNull
  final static Executor ResourceObtainingExecutor = ResourceObtainingThread.POOL;

  /**
   * Thread subclass having a constructor which conforms to the ThreadFactory interface and allows the Executor access to
   * those threads that are used so only those can be asked if they are resourceObtainers.
   */
  final static class ResourceObtainingThread extends Thread {

    /**
     * Holds every thread the factory has made; guarded by its own monitor both here and in the
     * factory.
     */
    @NotNull
    final static Set<Thread> myThreadPool = new HashSet<>(50);
    /**
     * Prunes threads that have died before registering the new one, so the set stays near the pool
     * size instead of growing with every replaced worker.
     */
    final static ThreadFactory threadFactory = r -> {
      synchronized (myThreadPool) {
        Thread ret = new ResourceObtainingThread(r);
        // Clean dead Threads
        Iterator<Thread> i = myThreadPool.iterator();
        while (i.hasNext()) {
          Thread t = i.next();
          if (!t.isAlive()) {
            i.remove();
          }
        }
        myThreadPool.add(ret);
        return ret;
      }
    };

    @NotNull
    final static Executor POOL = Executors.newFixedThreadPool(getNumThreads(), threadFactory);

    /**
     * Only used for thread names, so numbers keep rising as dead workers are replaced.
     */
    final static AtomicInteger id = new AtomicInteger(0);

    private ResourceObtainingThread(Runnable target) {
      super(target, "ResourceObtainer #" + id.incrementAndGet());
    }

    private static boolean isLive(Thread currentThread) {
      synchronized (myThreadPool) {
        return myThreadPool.contains(currentThread);
      }
    }
  }

  /**
   * Half the processors, at least one: 8 cores give 4 threads, 1 core gives 0 and is raised to 1.
   */
  protected static int getNumThreads() {
    int num = Runtime.getRuntime().availableProcessors() / 2;
    if (num < 1) {
      num = 1;
    }
    return num;
  }

  /**
   * This string holds the name of the resource type and nothing more and will be used in debugging to identify this
   * resource manager.
   */
  private final String m_name;

  /**
   * Empties every map but leaves the maps registered, so later lookups still find them.
   */
  void clear() {
    for (ResourceMap<?,?> map : m_mResources.values()) {
      map.clear();
    }
  }

  public void logSizes() {
    logSizes(true);
  }

  /**
   * Totals are gathered in AtomicLongs because the lambda below cannot assign to local longs; each
   * map adds its own sums.
   */
  public void logSizes(boolean skipUnused) {
    AtomicLong iBytesUsed = new AtomicLong(0);
    AtomicLong iBytesUnused = new AtomicLong(0);
    Rvlog.logger.debug( "********************* Resources memory dump *************************");
    m_mResources.forEach((cls, map) -> map.logSize(skipUnused, iBytesUsed, iBytesUnused));

    if (skipUnused) {
      Rvlog.logger.debug(RvUtil.sprintf("Total used resource memory: %s"
          , RvUtil.readableByteSize(iBytesUsed.get())));
    } else {
      Rvlog.logger.debug(RvUtil.sprintf("Total resource memory in used: %s -- unused: %s"
          , RvUtil.readableByteSize(iBytesUsed.get()), RvUtil.readableByteSize(iBytesUnused.get())));
    }
    Rvlog.logger.debug( "**************************************************************************");
  }

  /** The default Time the resources will be allowed to stay resident in cache into work memory.   */
  private long m_lifeTimeMillis;

  /** Some Access to cleaning controls. */
  private AtomicBoolean m_isCleaning = new AtomicBoolean(false);
  @NotNull
  final protected Map<Class<?>, ResourceMap<?, ?>> m_mResources;
  @NotNull
  final protected ScheduledExecutorService m_cleaningExecutor;

  protected ResourceManager(String name) {
    this(name, s_defaultResourceLifeTimeMilliseconds, TimeUnit.MILLISECONDS);
  }

  @Override
  public String toString() {
    return m_name;
  }

  protected ResourceManager(String name, long iLifeTime, @NotNull TimeUnit eUnit) {
    m_name = name;
    m_lifeTimeMillis = eUnit.toMillis(iLifeTime);

    // Synchronized because maps are registered in initMaps and read concurrently by the cleaning
    // thread and by callers.
    m_mResources = Collections.synchronizedMap(new HashMap<>());

    m_cleaningExecutor = Executors.newSingleThreadScheduledExecutor();
    // The first cleaning runs 1 s after construction and then every 2 s, on a thread owned by this
    // manager.
    m_cleaningExecutor.scheduleAtFixedRate(this::clean, 1000, 2000, TimeUnit.MILLISECONDS);

    // Runs inside the base constructor, before any subclass fields are initialised, so
    // implementations should only touch m_mResources.
    initMaps();
  }

  protected abstract void initMaps();


  /**
   * The system memory available in bytes
   * @return the available memory in bytes
   */
  public abstract long getMemAvail();

  /** How long one can safely retain resources given how much memory there is */
  protected long computeLifetime(long memFree) {
    // Shortens retention as free memory drops. With the default 3000 ms: below 128 MB gives 0,
    // below 512 MB gives 50 ms, below 1 GB gives 600 ms, otherwise 3000 ms.
    if (memFree < 128 * 1024 * 1024L) {
      return 0;
    } else if (memFree < 512 * 1024 * 1024L) {
      return m_lifeTimeMillis / 60L;
    } else if (memFree < 1024 * 1024 * 1024L) {
      return m_lifeTimeMillis / 5L;
    }
    return m_lifeTimeMillis;
  }

  public static boolean isResourceObtainingExecutor() {
    Thread currentThread = Thread.currentThread();
    // The type check alone is not enough; the thread must also still be in the pool set.
    if (ResourceObtainingThread.class.isInstance(currentThread) && ResourceObtainingThread.isLive(currentThread)) {
      return true;
    }
    return false;
  }

  /**
   * Must stay declared above the static block: initialisers run in text order, and DEFAULT reads
   * this value in its constructor.
   */
  private static long s_defaultResourceLifeTimeMilliseconds = 3000; // default resource lifetime in milliseconds

  public static final ResourceManagerSystem DEFAULT;
  public static final ResourceManagerOCL OPENCL;

  static {
    DEFAULT = new ResourceManagerSystem("DEFAULT");
    OPENCL = new ResourceManagerOCL();
  }

  /**
   * Typed essentially via the key classes of the maps.
   * @param cls a key from the resource classes for a ResourceMap
   * @param clsDesc the descriptor class the map should hold
   * @param clsRes the resource class the map should hold
   * @param <D> generics type of the descriptor class
   * @param <R> generics type of the resource class
   * @return the map with the generics types for the those two specified classes . . . get out your generics decoder ring
   */
  @Nullable
  protected <D extends Descriptor, K extends D, R extends Resource<?>> Map<K, R>
  getMapFor(@NotNull Class<?> cls, @Nullable Class<? extends D> clsDesc, @Nullable Class<R> clsRes) {
    ResourceMap<?,?> map;
    map = m_mResources.get(cls);
    if (map == null) {
      return null;
    }
    // The cast is unchecked; a null from getIfCorrect means the requested descriptor or resource
    // class does not match this map.
    return (Map<K, R>)map.getIfCorrect(clsDesc, clsRes);
  }

  public long resourceLifeMillis() {
    return m_lifeTimeMillis;
  }

  /**
   * Runs the cleanup of every ResourceMap, expiring resources older than the lifetime allowed by the available memory.
   * Does nothing if a cleanup is already running.
   */
  void clean() {
    // Lets only one cleaning pass run at a time; a scheduled pass and squeezeMemory may overlap.
    if (!m_isCleaning.compareAndSet(false, true)) {
      return;
    }
    try {
      long iLifetime = computeLifetime(getMemAvail());
      long iNow = System.currentTimeMillis();
      // Resources last touched before this time are candidates for expiry; a lifetime of 0 makes
      // it equal to now.
      long iExpireTime = iNow - iLifetime;
      m_mResources.values().forEach(map -> map.cleanup(iExpireTime, iNow));

    } catch (Exception e) {
      // Logged and swallowed so one failure does not cancel the fixed-rate schedule, which stops
      // on an uncaught exception.
      Rvlog.logger.debug(Rvlog.toString(e));
    } finally {
      m_isCleaning.set(false);
    }
  }

  @NotNull
  public static List<String> listResources(@NotNull Class<?> cls) {

    // Looks only at the DEFAULT manager, whatever manager the caller has in mind.
    ResourceMap<?, ?> map = DEFAULT.m_mResources.get(cls);
    if (map == null) {
      Rvlog.logger.error("No resource map for type " + cls.getSimpleName());
      return new ArrayList<>();
    }
    int size = 0;
    List<Map.Entry<?, ?>> list;
    // Takes a snapshot under the map's monitor so the count and the listed entries come from the
    // same moment.
    synchronized (map) {
      size = map.size();
      list = new ArrayList<>(map.entrySet());
    }
    List<String> ret = new ArrayList<>(size + 1);
    // The first line is a header, so the list holds size + 1 strings.
    ret.add("resourceMap length :: " + size + "\n");
    int i = 1;
    for (Map.Entry<?, ?> pair : list) {
      String k = pair.getKey().toString();
      String v = pair.getValue().toString().replace("java.lang.ref.", "");
      ret.add(String.format("(%d)\t%s\n\t\t= %s\n", i, v, k));
      i++;
    }
    return ret;
  }

  /**
   * If a pass is already running, waits for it to finish instead of starting a second one; always
   * returns true.
   */
  public boolean squeezeMemory() {
    if (m_isCleaning.get()) {
      // Simple Synchronization
      while (m_isCleaning.get()) {
        Thread.yield();
      }
      return true;
    }
    clean();
    return true;
  }

  /**
   * Takes effect at the next cleaning pass, still scaled by computeLifetime.
   */
  public void activate(long resourceLifeTimeMilli) {
    m_lifeTimeMillis = resourceLifeTimeMilli;
  }

  public void deactivate() {
    // A zero lifetime makes every band of computeLifetime return 0, so forgettable resources go at
    // the next pass.
    m_lifeTimeMillis = 0;
  }


}

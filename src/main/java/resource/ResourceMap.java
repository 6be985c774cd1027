/*
 * Holds one kind of resource keyed by its descriptor in a concurrent map, and keeps the descriptor
 * and resource classes so the manager can hand out the map with matching generic types. The
 * manager's periodic clean calls cleanup on each map, and its memory dump calls logSize on each.
 */
package resource;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

class ResourceMap<D extends Descriptor, R extends Resource<?>> {
  @NotNull
      private Class<D> m_clsDesc;
  @NotNull
      private Class<R> m_clsResource;
  private final ConcurrentHashMap<D, R> m_map;

  public ResourceMap(@NotNull Class<D> clsDesc, @NotNull Class<R> clsResource) {
    m_clsDesc = Objects.requireNonNull(clsDesc);
    m_clsResource = Objects.requireNonNull(clsResource);
    m_map = new ConcurrentHashMap<>();
  }

  /**
   * The following three functions can be delegated to the internal map with fairly direct calls I'd future proof here since it would assume the type
   * of the map hasn't changed.
   */

  /**
   *
   * @param clsDesc the correct one asked for HashedDescriptor
   * @param clsRes the correct resource asked for
   * @return the internal map if the classes fit, otherwise null
   */
  @Nullable <D2 extends Descriptor, R2 extends Resource<?>>
  Map<D, R> getIfCorrect(@NotNull Class<D2> clsDesc, @NotNull Class<R2> clsRes) {
    // The descriptor class may be the registered one or a subclass, but the resource class must
    // match exactly; asking with ImageDescriptor and ImageResource on the image map returns it,
    // while any other resource class gives null.
    if (m_clsDesc.isAssignableFrom(clsDesc) && clsRes == m_clsResource) {
      return m_map;
    }
    return null;
  }

  public void clear() { m_map.clear(); }

  public int size() {
    return m_map.size();
  }

  public Set<Map.Entry<D, R>> entrySet() {
    return m_map.entrySet();
  }

  public void cleanup(long iExpirationTime, long now) {
    // Each resource first gets the chance to drop data older than the expiration time, then is
    // removed from the map only if it reports it can be forgotten.
    m_map.values().removeIf(res->{
      res.cleanupIfOlder(iExpirationTime, now);
      return res.canForget();
    });
  }


  /**
   * Splits resources into used and unused by isDataNeeded, sums their sizes, logs this map's
   * totals and adds them to the caller's running totals.
   */
  public void logSize(boolean skipUnused, AtomicLong iBytesUsedTotal, AtomicLong iBytesUnusedTotal) {
    long iBytesUsed = 0, iBytesUnused = 0;
    int iResUsed = 0, iResUnused = 0;
    for (R res : m_map.values()) {
      if (res.isDataNeeded()) {
        iBytesUsed += logResource(res);
        ++iResUsed;
      } else {
        iBytesUnused += logResource(res);
        ++iResUnused;
      }
    }
    Rvlog.logger.debug(RvUtil.sprintf("Memory in %ss -- %d used: %s -- %d unused: %s"
        , m_clsResource.getSimpleName(), iResUsed, RvUtil.readableByteSize(iBytesUsed)
        , iResUnused, RvUtil.readableByteSize(iBytesUnused)
    ));
    Rvlog.logger.debug( "--------------------------------------------------------------------------");

    iBytesUsedTotal.addAndGet(iBytesUsed);
    iBytesUnusedTotal.addAndGet(iBytesUnused);
  }

  /**
   * Only ready resources count toward the size; loading or never-loaded ones are logged and return
   * 0, and a ready one whose deep size is 0 or less is logged as shallow.
   */
  static  long logResource(@NotNull Resource<?> res) {
    long bytesThisResource = 0;
    if (res.isReady()) {
      bytesThisResource = res.sizeInRAM(true);
      if (bytesThisResource > 0) {
        Rvlog.logger.debug(
            RvUtil.sprintf("@%d(%d) : %s which is %s total"
                , System.identityHashCode(res)
                , res.hashCode()
                , res
                , RvUtil.readableByteSize(bytesThisResource))
        );
      } else {
        Rvlog.logger.debug(
            RvUtil.sprintf("@%d : %s which is shallow", System.identityHashCode(res), res));
      }
    } else {
      if (res.isLoading()) {
        Rvlog.logger.debug(RvUtil.sprintf("currently loading resource : %s", res));
      } else {
        Rvlog.logger.debug(RvUtil.sprintf("resource created but not loaded: %s", res));
      }
    }
    return bytesThisResource;
  }
}

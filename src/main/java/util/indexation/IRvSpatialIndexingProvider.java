/*
 * Defines a source of spatial index records that can be loaded asynchronously, counted, named and
 * walked with a step value passed down to iterator(int). Streams and spliterators are built on
 * that iterator, and computeBoundingBox folds such a stream into an RvBoundingBox. The filtered
 * and granularized decorators wrap a parent provider, forward loading, status and name to it, and
 * change only how records are enumerated. fromByteBuffer turns a buffer of fixed-size records into
 * a provider that is loaded from the start and whose iterators come from the given format.
 */
package util.indexation;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import rv3D.NotNull;

import util.gen.RvBoundingBox;

public interface IRvSpatialIndexingProvider extends Iterable<IRvSpatialIndexingRecord>
{
    boolean isLoaded();
    boolean canLoad();
    CompletableFuture<Boolean> loadData();

    long size();
    /** Provide an iterator that provides records until all are consumed */
    Iterator<IRvSpatialIndexingRecord> iterator(int stride);
    String name();
    default RvBoundingBox computeBoundingBox(SpatialIndexingParams myParams)
    {
        return computeBoundingBox(myParams, null);
    }
    /**
     * Streams with step 1, maps each record through f when f is not null, and adds each result to
     * a fresh box; an empty provider returns the box exactly as its no-argument constructor made
     * it.
     */
    default RvBoundingBox computeBoundingBox(SpatialIndexingParams myParams, UnaryOperator<IRvSpatialIndexingRecord> f)
    {
        RvBoundingBox bb = new RvBoundingBox();
        Stream<IRvSpatialIndexingRecord> sIRvSrecord = stream(1);
        if (f != null) sIRvSrecord = sIRvSrecord.map(f);

        sIRvSrecord.forEach(bb::add);

        return bb;
    }

    /** Provide an iterator that provides records until all are consumed. Uses step 1 */
    @Override
    default Iterator<IRvSpatialIndexingRecord> iterator()
    {
        return iterator(1);
    }

    default Stream<IRvSpatialIndexingRecord> stream(int granularity)
    {
        return StreamSupport.stream(spliterator(granularity), false);
    }

    default Spliterator<IRvSpatialIndexingRecord> spliterator(int granularity)
    {
        // The spliterator is IMMUTABLE with unknown size, so stream operations do not take size()
        // into account.
        int characteristics = Spliterator.IMMUTABLE;
        return Spliterators.spliteratorUnknownSize(iterator(granularity), characteristics);
    }

    default IRvSpatialIndexingProvider filtered(@NotNull Predicate<IRvSpatialIndexingRecord> filter)
    {
        final IRvSpatialIndexingProvider parent = this;
        return new IRvSpatialIndexingProvider()
        {
            @Override
            public Stream<IRvSpatialIndexingRecord> stream(int granularity)
            {
                // IRvSpatialIndexingProvider.this is the same object as parent, so this is the
                // parent's stream narrowed by the filter; a null parent stream is returned as is.
                Stream<IRvSpatialIndexingRecord> ret = IRvSpatialIndexingProvider.this.stream(granularity);
                if (ret!=null)
                    ret = ret.filter(filter);
                return ret;
            }

            @Override
            public long size()
            {
                // Reports the parent's full count, not the number of records that pass the filter.
                return parent.size();
            }

            @Override
            public CompletableFuture<Boolean> loadData()
            {
                return parent.loadData();
            }

            @Override
            public Iterator<IRvSpatialIndexingRecord> iterator(int granularity)
            {
                // The view has no iterator, so iterator() and the default spliterator(int) throw
                // here; only stream(int) works, and computeBoundingBox uses that path.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isLoaded()
            {
                return parent.isLoaded();
            }

            @Override
            public boolean canLoad()
            {
                return parent.canLoad();
            }

            @Override
            public String name()
            {
                return parent.name();
            }
        };
    }

    /**
     * Step values are multiplied by granularity before reaching the parent; granularity 3 and a
     * requested step of 2 become parent step 6.
     */
    default IRvSpatialIndexingProvider granularized(int granularity)
    {
        final IRvSpatialIndexingProvider parent = this;
        return new IRvSpatialIndexingProvider()
        {
            @Override
            public Stream<IRvSpatialIndexingRecord> stream(int myGranularity)
            {
                return parent.stream(myGranularity*granularity);
            }

            @Override
            public long size()
            {
                // Integer division gives the thinned count: 10 parent records with granularity 3
                // report 3, and granularity 0 throws ArithmeticException.
                return parent.size()/granularity;
            }

            @Override
            public CompletableFuture<Boolean> loadData()
            {
                return parent.loadData();
            }

            @Override
            public Iterator<IRvSpatialIndexingRecord> iterator(int myGranularity)
            {
                return parent.iterator(myGranularity * granularity);
            }

            @Override
            public Iterator<IRvSpatialIndexingRecord> iterator()
            {
                return parent.iterator(granularity);
            }

            @Override
            public boolean isLoaded()
            {
                return parent.isLoaded();
            }

            @Override
            public boolean canLoad()
            {
                return parent.canLoad();
            }

            @Override
            public String name()
            {
                return parent.name();
            }
        };
    }

    static IRvSpatialIndexingProvider fromByteBuffer(ByteBuffer theBytes, IRvSpatialIndexingFormat format)
    {
        return fromByteBuffer(theBytes, format, "unnamed byte point provider");
    }

    /**
     * Each iterator reads its own duplicate of a read-only view, so iterations never move each
     * other's position or the caller's, while content changes made through theBytes stay visible.
     */
    static IRvSpatialIndexingProvider fromByteBuffer(@NotNull ByteBuffer theBytes, IRvSpatialIndexingFormat format, String name)
    {

        int size = format.recordByteSize();
        ByteBuffer internalBytes = theBytes.asReadOnlyBuffer();
        // Captured once: the buffer's limit, not its remaining bytes, so size() counts from index
        // 0; limit 120 with 12-byte records gives 10, and a zero record size makes size() throw
        // ArithmeticException.
        final int remaining=theBytes.limit();

        IRvSpatialIndexingProvider ret = new IRvSpatialIndexingProvider()
        {
            @Override
            public long size()
            {
                return remaining/size;
            }

            @Override
            public CompletableFuture<Boolean> loadData()
            {
                return CompletableFuture.completedFuture(true);
            }

            @Override
            public Iterator<IRvSpatialIndexingRecord> iterator(int granularity)
            {
                // The duplicate starts at the position theBytes had when the view was created, so
                // every call restarts from the same place.
                ByteBuffer duplicate=internalBytes.duplicate();

                return format.createIterator(granularity, duplicate);
            }

            @Override
            public boolean isLoaded()
            {
                return true;
            }

            @Override
            public boolean canLoad()
            {
                return true;
            }

            @Override
            public String name()
            {
                return name;
            }
        };
        return ret;
    }

}

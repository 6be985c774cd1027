/*
 * Base of cached, lazily loaded data kept by a ResourceManager. It holds the loaded value, a weak
 * "ghost" of the last value, and a weak set of owners whose needs decide whether the data may be
 * released. Blocking loadNow() and non-blocking loadAsync() both check getCurrentLoading() under
 * the object lock, so concurrent callers share one load. setData() ends any load and notifies the
 * owners that are watchers. The cache side (cleanupIfOlder, canForget, flush) releases data once
 * no owner still needs it. Subclasses supply obtainDataSync(), exists(), the descriptor and
 * equality.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.StreamUtil;
import util.logging.Rvlog;

public abstract class Resource<T>
{
    public static enum BackingDataType{ FILE, STREAM, IN_JAR_STREAM, ZIP_STREAM, RAM}

    interface IThrowingStreamSupplier
    {
        InputStream get() throws IOException;
    }

    /**
     * Marks one failed attempt inside loadNow()'s loop; the ExecutionException form keeps the
     * underlying cause rather than the wrapper.
     */
    static final class RetryException extends Exception
    {
        public RetryException(int numTry, TimeoutException e){
            super( RvUtil.sprintf("%dth try : timeout", numTry),e);
        }

        public RetryException(int numTry, ExecutionException e){

            super( RvUtil.sprintf("%dth try : exec exception", numTry), e.getCause());
        }

        public RetryException(int numTry, Exception e){
            super( RvUtil.sprintf("%dth try : other exception", numTry), e.getCause());
        }
    }

    /**
     * loadNow() with this value makes up to RETRIES + 1 attempts, because iTry runs from 0 to
     * RETRIES inclusive.
     */
    protected  static int RETRIES = 3;

    private static class ThreadSafeID
    {
        private static AtomicLong s_idLast = new AtomicLong(1L);
        /**
         * getAndIncrement() starting at 1 gives each resource a distinct ID, the first being 1,
         * even when resources are created on several threads.
         */
        private static long next(){ return s_idLast.getAndIncrement(); }
    }

    private final long m_id = ThreadSafeID.next();

    /**
     * Owners are held weakly, so a collected owner drops out on its own. Iterating the set must
     * hold its lock, as getWatchersCopy() does.
     */
    @NotNull
    private final Set<IOwner<? super T>> m_owners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @NotNull
    protected final ResourceManager m_manager;

    protected Resource() { throw new IllegalArgumentException("resources can't be created with no type. please use a provided subClass");}

    protected Resource(@NotNull Class<T> typeInternal,@NotNull ResourceManager manager)
    {
        m_manager = Objects.requireNonNull(manager);
        m_encapsulatedType = Objects.requireNonNull(typeInternal);
        // Starts the idle timer slightly in the future, so a fresh resource is not seen as expired
        // at once.
        m_lastNeeded  = System.currentTimeMillis() + 10;
    }

    public abstract Descriptor getDescriptor();

    public abstract BackingDataType getBackingType();

    public long getID(){return m_id;}

    protected boolean isFreedButNot()
    {
        // True when the strong reference was dropped but the value is still reachable elsewhere;
        // recoverData() can then reinstate it without reloading.
        if(data() == null && m_dataGhost!= null && m_dataGhost.get() != null)
            return true;
            else return false;
    }

    //======================================================================================================================
    //                                                  Data
    //======================================================================================================================
    private CompletableFuture<T> m_asyncLoading;
    /**
     * m_syncLoading is set by loadNowTry() and m_asyncLoading by loadAsync(); getCurrentLoading()
     * picks which one the calling thread should follow.
     */
    private CompletableFuture<T> m_syncLoading;

    /** type of encapsulated data */
    final Class<T> m_encapsulatedType;

    /** might be null */
    @Nullable    private T m_data;

    /** Used when data is needed but disappeared because it was freed from memory while still retained elsewhere by an unowned ref*/
    @Nullable
    protected WeakReference<T> m_dataGhost;

    protected long m_lastNeeded = 0;

    boolean isTransient(){
        return false;
    }

    protected void setData(T data)
    {
        // Clearing both futures marks any load as finished, including when data is released with
        // null.
        m_asyncLoading = null;
        m_syncLoading = null;
        m_data = data;
        // The ghost is only replaced on non-null data, so after a release it still points at the
        // last value until that value is collected.
        if(data!=null)
            m_dataGhost = new WeakReference<>(data);

        informWatchers(data);
    }

    protected abstract T obtainDataSync() throws IOException, OutOfMemoryError; //protected inner workings.

    protected T data(){ return m_data;}

    public boolean isInstance(Object o)
    {
        return m_encapsulatedType.isInstance(o);
    }

    public boolean isOfType(Class<?> cls)
    {
        // Exact class match, unlike isInstance() which also accepts subclasses.
        if(m_encapsulatedType == cls)
            return true;
        return false;
    }

    //======================================================================================================================
    //                                                  Utils
    //======================================================================================================================

    public final long sizeInRAM(){ return sizeInRAM(true);}

    public abstract long sizeInRAM(boolean selfOnly);

    public long sizeAtSource(){ return -1;}

    public final int hashCode()
    {
        // Based on descriptor and concrete class, so equalsResource() implementations must not
        // call resources equal when these differ.
        return  Objects.hash(this.getDescriptor(), this.getClass());
    }

    public final boolean equals(Object obj)
    {
        if( obj instanceof Resource)
            return equalsResource((Resource<?>)obj);
        return false;
    };

    /** override to add further specifications for equality.
     * concrete types must be equal */
    protected abstract <R> boolean equalsResource(Resource<R> other);

    public String toString()
    {
        return String.format("ID=(%s)%d", m_manager, getID());
    }

    public abstract boolean exists();

    public boolean isReady()
    {
        if(data()!= null)
            return true;
        else return false;
    }

    public boolean needsToLoad()
    {
        if(isReady() || isLoading())
            return false;
        else return true;
    }

    public boolean canLoad()
    {
        if(exists() && !isLoading())
            return true;
        else return false;
    }

    public static <G> boolean canLoad(Resource<G> res)
    {
        if(RvUtil.isNullOrEmpty(res) || res.isLoading())
            return false;
        else return true;
    }

    @Nullable
    public T getIfReady()
    {
        return data();
    }

    public int numOwners() {
        return m_owners.size();
    }

    public final boolean isLoading()
    {
        if(getCurrentLoading() != null)
            return true;
        return false;
    }

    //======================================================================================================================
    //                                      implementation - (blocking) loading
    //======================================================================================================================
    //region
    /** will not throw */
    @Nullable
    public T tryToLoadNow()
    {
        // Failures are logged, except cancellation, and then flush() drops the data and starts an
        // async reload if some owner still needs it.
        try{
            return loadNow();
        }
        catch(CancellationException ex){ /*loading has been cancelled*/}
        catch(CompletionException ex){ Rvlog.logger.error(Rvlog.toString(ex) );}

        catch(Exception e)
        {
            Rvlog.logger.error("Unexpected Error trying to load now : " );
            Rvlog.logger.error(Rvlog.toString(e) );
        }

        flush();
        return null;
    }

    /** loads but can Throw */
    @NotNull
    public final T loadNow() throws IOException, OutOfMemoryError
    {
        return loadNow(RETRIES);
    }

    @NotNull
    public final T loadNow(int iRetries) throws IOException, OutOfMemoryError
    {
        // Data still held, or reachable through the ghost, is returned without any reading.
        if(recoverData())
            return data();

        // A missing resource fails at once rather than spending retries.
        if(!exists())
            throw new IOException("Cannot load non-existant resource: " + this);

        // With iRetries = -1 the loop never ends on its own; with 3 it runs tries 0, 1, 2 and 3,
        // then throws.
        for(int  iTry = 0; iTry <= iRetries || iRetries == -1; ++iTry ) //-1 retries forever
        {
            try
            {
                return loadNowTry(iTry);
            }
            catch(OutOfMemoryError e)
            {
                // Out of memory is retried only when retries were requested and the manager
                // managed to free memory; otherwise the error propagates.
                if(iRetries > 0 && m_manager.squeezeMemory())
                {
                    Rvlog.logger.warn("got an out of memory error loading " + toString()+ ". retrying.");
                }
                else
                    throw e;
            }
            catch(RetryException e){} //don't log untill we know how many retries were needed.
            finally
            {
                // Runs after every attempt, so the next attempt creates a fresh future instead of
                // joining a finished one.
                m_syncLoading = null;
            }
        }
        throw new IOException("retries exceeded for " + this);
    }

    /** tries to load data.
     *  does not contain any retry mechanism
     *  just loads.
     */
    @NotNull
    protected T loadNowTry(int iTry) throws IOException, OutOfMemoryError, RetryException
    {
        final boolean wasLoading;
        CompletableFuture<T> future;

        // Only one thread creates the future; others that arrive while it is set join it instead
        // of reading the source again.
        synchronized(this)
        {
            future = getCurrentLoading();
            if(future != null){
                wasLoading = true;
            }
            else
            {
                wasLoading = false;
                future = m_syncLoading =  new CompletableFuture<>();
            }
        }

        //follow the loading we discovered
        if(wasLoading)
            return future.join();
        else
        {
            T dataSync;
            try
            {
                dataSync = obtainDataSync(); //does not always throw
            }
            catch(Throwable t)
            {
                // Completing the future first wakes threads joined on it before the failure is
                // rethrown here.
                future.completeExceptionally(t);
                throw t;
            }
            if(dataSync == null)
            {
                // Joined threads see an IOException, but this call completes normally and returns
                // m_data, which is null.
                setData(null); //make sure it's set for future readers, report error !
                future.completeExceptionally(new IOException("loading returned null data for " + this));
            }
            else
            {
                setData(dataSync); //main task

                //everyone can go back to reading data
                future.complete(data());
                // Only a success after the first attempt is logged, with the number of earlier
                // tries.
                if(iTry > 0)
                    Rvlog.logger.warn(RvUtil.sprintf("resource loaded after %d tries: %s", iTry, toString()));
            }
        }
        //returns regardless of error
        return m_data;
    }

    protected T waitForCurrentLoad()
    {
        CompletableFuture<T> loading = getCurrentLoading();
        if(loading != null)
            return loading.join();
            else return null;
    }

    protected synchronized CompletableFuture<T> getCurrentLoading()
    {
        // Executor threads only see the sync future. loadAsync() runs loadNow() on that executor,
        // and seeing its own async future there would make the task join itself.
        if(ResourceManager.isResourceObtainingExecutor() || m_asyncLoading == null)
            return m_syncLoading;
        else return m_asyncLoading;
    }

    /**
     * some resources might be referenced but not hold their data anymore.
     * such resources can be "recovered" if their data is still present.
     *
     * @return true if recovery was succesfull (now we have data)
     */
    private boolean recoverData()
    {
       T data = data();
       if(data != null)
           return true;
       if(m_dataGhost != null)
           data = m_dataGhost.get();

       if(data != null)
       {
           // Data was found through the ghost and is made strong again via setData(), which also
           // notifies watchers.
           Rvlog.logger.debug("Ghost reference was being kept alive by an unowned external ref: " + toString());
           setData(data);
           return true;
       }

       return false;
    }
    //endregion
    //======================================================================================================================
    //                                              implementation - async loading
    //======================================================================================================================
    //region
    @NotNull
    public final CompletableFuture<T> loadAsync()
    {
        synchronized(this)
        {
            CompletableFuture<T> currentLoading = getCurrentLoading();
            // A load already in progress is returned, so repeated calls share one future.
            if(currentLoading != null)
                return currentLoading;
            // Created here to capture the caller's stack, which AsyncException carries because the
            // failure surfaces on another thread.
            Throwable callSite = new Throwable();
            Executor executor = ResourceManager.ResourceObtainingExecutor;
            CompletableFuture<T> loading = startAsyncLoading(callSite, executor);
            m_asyncLoading = loading;
            // Only attaches logging and clears the failed load. The returned future is the original
            // and still fails for callers.
            loading.exceptionally(t ->
            {
                synchronized(this)
                {
                    // Cleared only if it is still the same future, so a newer load started in the
                    // meantime is left alone.
                    if(m_asyncLoading == loading)
                        m_asyncLoading = null;
                }
                return logAsyncException(t);
            });
            return loading;
        }
    }

    protected CompletableFuture<T> startAsyncLoading(Throwable callSite, Executor executor)
    {
        // Runs the full retrying loadNow() on the executor; wrapCall() turns its checked failures
        // into unchecked ones that supplyAsync accepts.
        return CompletableFuture.supplyAsync( ()->wrapCall(callSite, this::loadNow), executor);
    }

    private T logAsyncException(Throwable t)
    {
        // supplyAsync wraps failures in CompletionException, so the cause is unwrapped before
        // checking for AsyncException.
        if(t instanceof CompletionException)
            t = t.getCause();

        if(t instanceof AsyncException)
        {
            AsyncException ae = (AsyncException) t;
            ae.log(Rvlog.logger);
        }
        return null;
    }

    private T wrapCall(Throwable callSite, RvUtil.IOThrowingSupplier<T> to_call)
    {
        try
        {
            return to_call.call();
        }
        catch(Error error)
        {
            // Errors, out of memory among them, and IOExceptions are rethrown as AsyncException
            // carrying this resource and the caller's stack; other runtime exceptions pass through
            // unchanged.
            throw new AsyncException(this, callSite, error);
        }
        catch(IOException e)
        {
            throw new AsyncException(this, callSite, e);
        }
    }
//endregion
    //======================================================================================================================
    //                                                      Cache
    //======================================================================================================================

    /** hook for subclasses, called after the data has been released */
    protected void cleanup()
    {
    }

    void releaseDataAndCleanup()
    {
        setData(null);
        cleanup();
    }

    void cleanupIfOlder(long iExpirationTime, long now)
    {
        // Needed data refreshes the timestamp. Otherwise data is released only if last needed
        // before the cutoff: with cutoff = now - 60000, a resource last needed 61 s ago is
        // released and one last needed 59 s ago is kept.
        if(isDataNeeded())
            m_lastNeeded = now;

        else if(m_lastNeeded < iExpirationTime){
                releaseDataAndCleanup();
        }
    }

    /**
     * Forgettable only with no data, no live ghost and no owners left.
     */
    boolean canForget(){ if(isReady() || isFreedButNot() ||hasOwners()) return false;  else return true;}

    //======================================================================================================================
    //                                                  watchers
    //======================================================================================================================
    //region

    protected void informWatchers(T actualData)
    {
        // Watchers are called on a snapshot taken outside the owners lock, so a callback may add
        // or remove owners. A watcher that throws is logged, and the rest are still notified.
        List<IWatcher<T>> vOwners = getWatchersCopy();
        for(IWatcher<T> watcher : vOwners)
        {
            try
            {
                watcher.onDataChange(actualData, this);
            }
            catch(Throwable t)
            {
                Rvlog.logger.error("Error trying to callback waiter " + watcher.toString());
                Rvlog.logger.error(Rvlog.toString(t) );
            }
        }
    }


    private List<IWatcher<T>> getWatchersCopy()
    {
        synchronized(m_owners)
        {
            return watcherStream().collect(Collectors.toList());
        }
    }

    private Stream<IWatcher<T>> watcherStream()
    {
        // Only owners that also implement IWatcher receive data-change callbacks.
        return StreamUtil.filterConvert(m_owners.stream(), IWatcher.class);
    }
    //endregion
    //======================================================================================================================
    //                                                  Owners and life management
    //======================================================================================================================

    public boolean isDataNeeded()
    {
        AtomicBoolean stillNeeded = new AtomicBoolean(false);
        // Each owner is asked in turn: any owner still needing data makes the result true and is
        // kept. Owners that no longer need it are removed if freeWhenExpired() says so.
        m_owners.removeIf(owner->
        {
            if(owner.stillNeedsData(this))
            {
                stillNeeded.compareAndSet(false, true);
                return false;
            }
            return owner.freeWhenExpired();
        });
        return stillNeeded.get();
    }

    boolean hasOwners(){ return !m_owners.isEmpty();}

    boolean hasOwner(IOwner<? super T> owner)
    {
        return m_owners.contains(owner);
    }
    /**
     * removes the given owner from this resource.
     * @param owner
     */
    public void freeFrom(@Nullable IOwner<? super T> owner)
    {
       if(owner != null)
            m_owners.remove(owner);
    }


    @NotNull
    public Resource<T> addOwner(@NotNull IOwner<? super T> owner)
    {
        // The idle timer is refreshed even when the owner is null and rejected.
        m_lastNeeded = System.currentTimeMillis();
        if(owner == null)
        {
            Rvlog.logger.error("Null owner!");
            return this;
        }

        synchronized(m_owners)
        {
            m_owners.add(owner);
        }
        return this;
    }

    public Resource<T> addOwner(@NotNull MonoOwner<? super T> owner)
    {
        addOwner((IOwner<T>)owner);
        // The MonoOwner is registered before being told to swap to this resource.
        owner.swap(this);
        return this;
    }

    public Resource<T> addOwner(@NotNull IWatcher<? super T> watcher)
    {
        addOwner((IOwner<T>)watcher);
        T value = getIfReady();
        if(value != null)
            watcher.onDataChange(value, this); //data already available, send it right away
        return this;
    }

    public final synchronized void flush(){flush(true); }

    public synchronized void flush(boolean bReloadIfNeeded)
    {
         // Data is dropped first; a reload starts only if an owner still needs it.
         setData(null);
         if(bReloadIfNeeded && isDataNeeded())
             loadAsync();
    }

    public void applyOperation(@Nullable CacheOperation cacheMode, @Nullable IOwner<? super T> owner)
    {
        // A null or unmatched operation does nothing. PRELOAD both registers the owner and starts
        // loading, but only for resources that exist.
        if(cacheMode == CacheOperation.FLUSH)
                flush(false);
        else if(cacheMode == CacheOperation.RELOAD)
                flush(true);
        else if(cacheMode == CacheOperation.FREE)
                freeFrom(owner);
        else if(cacheMode == CacheOperation.OWN)
                addOwner(owner);
        else if(cacheMode == CacheOperation.PRELOAD)
                if(exists())
                    addOwner(owner).loadAsync();
                //else do nothing if the resource is impossible to load
    }
}

/*
 * Serves strings, streams, images and textures from four descriptor-keyed maps, creating a
 * resource object on first request and returning the cached one afterward. The many getImage and
 * getTexture overloads each turn a file, path, source, stream, in-memory image or existing image
 * resource into a descriptor and funnel into the descriptor-taking method, which does the map
 * lookup. Creation only builds the resource object, and image data is loaded later. Periodic
 * cleaning sizes resource lifetimes by the JVM's free heap.
 */
package resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

import util.resource.Rv_Resourceloader;

public class ResourceManagerSystem extends ResourceManager {

    protected ResourceManagerSystem(String name) {
        super(name);
    }

    protected ResourceManagerSystem(String name, long lifetime, TimeUnit unit) { super(name, lifetime, unit); }

    @Override
    protected void initMaps() {
        // Keys are the produced value types, matching the first argument each getMapFor call below
        // passes; a new resource kind needs its entry here or its getter throws.
        m_mResources.put(IStreamSupplier.class, new ResourceMap<>(StreamDescriptor.class, StreamResource.class));
        m_mResources.put(String.class, new ResourceMap<>(StringDescriptor.class, ResourceString.class));
        m_mResources.put(BufferedImage.class, new ResourceMap<>(ImageDescriptor.class, ImageResource.class));
        m_mResources.put(Texture.class, new ResourceMap<>(TextureDescriptor.class, TextureResource.class));
    }

    @Override
    public long getMemAvail() {
        // This is the JVM's free heap, not total system memory; with under 128 MB free,
        // computeLifetime returns 0 and the next clean passes the current time as the expiration
        // time.
        return Runtime.getRuntime().freeMemory();
    }

    /** ResourceString Obtaining Methods */
    public ResourceString getString(@NotNull StringDescriptor desc) {
        return getString(desc, null);
    }

    @NotNull
    public ResourceString getString(@NotNull StringDescriptor desc, @Nullable IOwner<? super String> owner) {
        Map<StringDescriptor, ResourceString> map = getMapFor(String.class, StringDescriptor.class, ResourceString.class);
        if (map == null) {
            throw new NullPointerException("Missing String Map.");
        }
        // computeIfAbsent on the concurrent map means callers with equal descriptors get the same
        // ResourceString, and create runs only for a descriptor not yet present.
        ResourceString stringResource = map.computeIfAbsent(desc, (d) -> ResourceString.create(this, d));

        // The owner is added on every call, including when the resource was already cached.
        if (owner != null) {
            stringResource.addOwner(owner);
        }
        return stringResource;
    }

    /** Image Resource Obtaining Methods */
    @NotNull
    public ImageResource getImage(@NotNull File fileAbsolute) {
        // File and path overloads use the GENERIC source with the absolute path as part of the
        // descriptor.
        return getImage(StreamResource.Source.GENERIC, fileAbsolute.toPath());
    }

    @NotNull
    public ImageResource getImage(@NotNull Path pathAbsolute) {
        return getImage(StreamResource.Source.GENERIC, pathAbsolute);
    }

    @NotNull
    public <T> ImageResource getImage(@NotNull ISource<T> source, @NotNull T pathRel) {
        StreamDescriptor<T> desc = new StreamDescriptor<>(source, pathRel);
        return getImage(desc);
    }

    @NotNull
    public ImageResource getImage(@NotNull StreamResource stream) {
        return getImage(stream.getDescriptor());
    }


    @SuppressWarnings("TypeMayBeWeakened") /* This is needed to disambiguate what type this will produce */
    @NotNull
    public ImageResource getImage(@NotNull BufferedImage img) {

        // Wraps an in-memory image as a concrete source descriptor, so it goes through the same
        // image map as images loaded from a path.
        StreamDescriptor<Object> descSrc = new StreamDescriptor.ConcreteSourceDescriptor(img);

        return getImage(descSrc);
    }

    /** Image Subimage Obtaining Methods */
    @NotNull
    public Resource<BufferedImage> getImage(@NotNull StreamResource.Source src, @NotNull Path pathImage, @Nullable HashableRectangle rect) {
        return getImage(src, pathImage, ImageResource.AcceptedMode.ANY, rect);
    }

    @NotNull
    public Resource<BufferedImage>
    getImage(@NotNull StreamResource.Source src, @NotNull Path pathImage, @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect) {
        ImageDescriptor desc = ImageDescriptor.create(src, pathImage, mode, rect);
        return getImage(desc);
    }


    public @NotNull ImageResource getImage(@NotNull ImageResource resImg, @Nullable HashableRectangle rect) {
        return getImage(resImg, ImageResource.AcceptedMode.ANY, rect);
    }

    public @NotNull ImageResource
    getImage(@NotNull ImageResource resImg, @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect) {
        // ImageResource比较特殊: 因为其不需要根据path来加载而是通过descriptor找寻其子资源
        ImageDescriptor desc = resImg.getDescriptor();
        // Only the source part of the given resource's descriptor is reused, so any mode and
        // rectangle it already had are replaced by the arguments, not combined.
        ImageDescriptor descSub = ImageDescriptor.create(desc.descSource, mode, rect);
        return getImage(descSub);
    }

    @NotNull
    public <T> ImageResource getImage(StreamDescriptor<T> descSrc) {

        // A plain stream becomes a whole-image descriptor: mode ANY and a null rectangle.
        ImageDescriptor descRes = ImageDescriptor.create(descSrc, ImageResource.AcceptedMode.ANY, null);
        return getImage(descRes);
    }

    /**
     * 当图像资源未被初始化/加载时其仅仅时为描述符创建一个新的resource对象, resource对象本身与资源本身(即实际的二进制数据)没太大关系
     */
    @NotNull
    public ImageResource getImage(@Nullable ImageDescriptor desc) {
        // Null when no BufferedImage map is registered or its descriptor and resource classes
        // don't fit these.
        Map<ImageDescriptor, ImageResource> map = getMapFor(BufferedImage.class, ImageDescriptor.class, ImageResource.class);
        if (map == null) {
            throw new NullPointerException("Missing Image Map.");
        }
        // 已有的资源直接返回; 否则为给定的描述符生成一个新的图像资源
        return map.computeIfAbsent(desc, (d) -> ImageResource.create(this, d));
    }

    /**
     * 注意: 实际的图像数据还没有载入
     */
    @NotNull
    public ImageResource getImage(ImageDescriptor desc, @Nullable IOwner<? super BufferedImage> owner) {
        ImageResource imgResource = getImage(desc);

        // 添加给定的所有者为这个图像资源的所有者
        if (owner != null) {
            imgResource.addOwner(owner);
        }
        return imgResource;
    }

    /** Texture Resource Obtaining Methods */
    @NotNull
    public TextureResource getTexture(@NotNull BufferedImage img) {
        // Texture descriptors can be built from an in-memory image, an image descriptor, or a
        // source and path; each route ends in the two-argument getTexture with no owner.
        return getTexture(TextureDescriptor.create(img));
    }

    @NotNull
    public TextureResource getTexture(@NotNull ImageResource resImg) {
        return getTexture(resImg.getDescriptor());
    }

    @NotNull
    public TextureResource getTexture(@NotNull ImageDescriptor desImg) {
        return getTexture(TextureDescriptor.create(desImg));
    }

    @NotNull
    public TextureResource getTexture(@NotNull TextureDescriptor desc) {
        return getTexture(desc, null);
    }

    @NotNull
    public TextureResource getTexture(@NotNull File file, @Nullable HashableRectangle rect) {
        return getTexture(StreamResource.Source.GENERIC, file.toPath(), rect);
    }

    @NotNull
    public TextureResource getTexture(@NotNull ImageResource resImg, @Nullable HashableRectangle rect) {
        return getTexture(resImg, ImageResource.AcceptedMode.ANY, rect);
    }

    @NotNull
    public TextureResource getTexture(@NotNull ImageResource resImg, ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect) {
        ImageDescriptor desc = resImg.getDescriptor();
        // As in the sub-image overload, only the source is kept from the image descriptor, and
        // mode and rectangle come from the arguments.
        TextureDescriptor descTxt = TextureDescriptor.create(desc.descSource, mode, rect);
        return getTexture(descTxt);
    }

    @NotNull
    public TextureResource getTexture(@NotNull StreamResource.Source src, Path pathImage) {
        return getTexture(src, pathImage, null);
    }

    @NotNull
    public TextureResource getTexture(@NotNull StreamResource.Source src, Path pathImage, @Nullable HashableRectangle rect) {
        TextureDescriptor desc = TextureDescriptor.create(src, pathImage, rect);
        return getTexture(desc);
    }

    @NotNull
    public TextureResource getTexture(@NotNull TextureDescriptor desc, @Nullable IOwner<? super Texture> owner) {
        Map<TextureDescriptor, TextureResource> map = getMapFor(Texture.class, TextureDescriptor.class, TextureResource.class);
        if (map == null) {
            throw new NullPointerException("Missing Texture Map.");
        }
        TextureResource imgResource = map.computeIfAbsent(desc, (d) -> TextureResource.create(this, desc));
        if (owner != null) {
            imgResource.addOwner(owner);
        }
        return imgResource;
    }


    /** Stream Resource Obtaining Methods */
    @SuppressWarnings("unchecked")
    @NotNull
    public <K> StreamResource getStream(@NotNull StreamDescriptor<K> descriptor) {
        // Checked before computeIfAbsent, which would throw NullPointerException on a null key.
        if (descriptor == null) {
            throw new UnsupportedOperationException("Can't obtain resource of null descriptor");
        }
        // Concrete descriptors wrap data already in memory, so there is no source to obtain a
        // stream from.
        if (descriptor.isConcrete()) {
            throw new UnsupportedOperationException("concreateResources don't provide a source");
        }

        // The raw StreamDescriptor class is passed, so the map comes back unchecked and the key
        // type K is simply asserted here.
        Map<StreamDescriptor<K>, StreamResource> map =
                getMapFor(IStreamSupplier.class, StreamDescriptor.class, StreamResource.class);
        Function<StreamDescriptor<K>, StreamResource> f = this::obtainStreamResource;
        // For a new descriptor the resource comes from obtainStreamResource, which lets the
        // descriptor's own source build it.
        StreamResource streamResource = map.computeIfAbsent(descriptor, f);

        if (!descriptor.isQuantum()) {
            return streamResource;
        }
        // A quantum descriptor lists candidate states; each is resolved through this method, with
        // its own caching, and the first whose resource exists wins, else the quantum descriptor's
        // own resource is returned. Example: with states A and B where only B exists, B's resource
        // is returned.
        return descriptor.states()
            .map(this::getStream)
            .filter(Objects::nonNull)
            .filter(Resource::exists)
            .findFirst().orElse(streamResource);
    }

    private <K> StreamResource obtainStreamResource(StreamDescriptor<K> desStream) {
        return desStream.m_source.obtain(this, desStream);
    }

    // 若图标不存在则使用未定义图标
    public ImageResource getImageApp(@NotNull String iconPath) {
        // exists() is checked right after lookup; the fallback icon is fetched the same way but
        // not checked itself.
        ImageResource res = getImage(StreamResource.Source.APP_PACKAGE, Paths.get(iconPath));
        if (!res.exists()) res =
                getImage(StreamResource.Source.APP_PACKAGE, Paths.get(Rv_Resourceloader.getUndefinedIcon()));
        return res;
    }

    // 注意 这是突变方法会改变descNew对应的resource对象 --- 使用应该非常谨慎
    @Nullable
    public ImageResource alias(@Nullable ImageResource resOrig, @Nullable ImageDescriptor descNew) {
        if (resOrig == null || descNew == null) {
            return null;
        }
        // Looks up or creates the resource for the new descriptor, which other callers may already
        // hold.
        ImageResource resNew = getImage(descNew);

        // Loads the original synchronously through tryToLoadNow and stores that data into the new
        // resource, so the new descriptor now yields the original's data.
        resNew.setData(resOrig.tryToLoadNow());
        return resNew;
    }
}

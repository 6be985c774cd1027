/*
 * Resolves a locator's image files on disk, given a pack that carries a locator, a layout mode and
 * image base names. obtain() first rejects descriptors that are not LocatorSourceDescriptor or
 * that belong to another locator object. It then builds a base path with createPathLegacy() and
 * probes candidate file extensions in order through the generic stream source. The first candidate
 * that exists is returned; any failure yields a null-source resource whose message gives the
 * reason.
 */
package resource;

import app.project.RvProject;
import app.site.RvSiteStructurePov;

import java.nio.file.Path;
import java.util.Objects;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;

public class LegacyLocSource  implements  ISource<LocImageType>
{
    @NotNull
    private final RvLocatorResourcePack m_pack;

    public LegacyLocSource(@NotNull RvLocatorResourcePack pack)
    {
        // A null pack fails here at construction, so getLocator() and obtain() can rely on m_pack.
        m_pack = Objects.requireNonNull(pack,"");
    }

    @NotNull
    public RvLocator getLocator()
    {
        return m_pack.getLocator();
    }

    @NotNull
    public RvLocatorResourcePack.LocPackFormat getMode()
    {
        return RvLocatorResourcePack.LocPackFormat.PANORAMIC;
    }

    @Override
    public StreamResource obtain(@NotNull ResourceManager manager, @NotNull StreamDescriptor<LocImageType> desc,Object ... params)
    {
        if(desc instanceof LocatorSourceDescriptor desLoc)
        {
            // Compared by identity: a descriptor for an equal but distinct locator object is still
            // refused.
            if(desLoc.getLocator() != getLocator())
                return NULL_SOURCE.obtain(manager,"locator cannot obtain resources from another locator");
            else return obtain(manager, desLoc.getKey(), params);
        }
        return NULL_SOURCE.obtain(manager,"locator can only work with LocatorSourceDescriptor");
    }

    @Override
    public StreamResource obtain(ResourceManager manager,  LocImageType type,Object ... params)
    {
        Path pathImage = createPathLegacy(type);
        if(pathImage == null)
            return NULL_SOURCE.obtain(manager,"locator pack failed to create path for " + type);
        // The order of candidates matters, since the first existing file wins: cube-map packs try
        // MYJ before JPG, and every other mode tries the LOC_IMAGE_TYPES list.
        ImageFileExt[] exts = m_pack.getMode() == RvLocatorResourcePack.LocPackFormat.CUBE_MAP ?
                new ImageFileExt[]{util.images.ImageFileExt.MYJ, util.images.ImageFileExt.JPG}
                :
                util.images.ImageFileExt.LOC_IMAGE_TYPES;
        for(ImageFileExt ext : exts){

            // Missing files do not stop the search; the next extension is tried on the same base
            // path.
            StreamResource res = StreamResource.Source.GENERIC.obtain(manager,ext.ensureAppend(pathImage, false),params);
            if(res.exists())
                return res;
        }

        // The message records the base path before any extension was appended, which shows where
        // the lookup happened.
        String msg = RvUtil.fmt("locator %s pack failed to find resource for %s (constructed path was '%s')", getLocator().name(), type, pathImage);
        return NULL_SOURCE.obtain(manager,msg);
    }

    private Path createPathLegacy(LocImageType type)
    {
        RvLocator locator = getLocator();
        String imageName = m_pack.generateImageBaseName(type);
        Path pathImage;

        // Patch images live under the related project's PATCH directory, then the locator name.
        // Without a project the path becomes PATH_EMPTY rather than null, so obtain() still probes
        // extensions on it.
        if(type.isPatch())
        {
            RvProject proj = locator.getRelatedProject();
            if(proj != null){
                Path pathPatchDE = proj.generateProjectDirForLoc(RvSiteStructurePov.PublicationStatus.PATCH);
                pathImage = RvUtilFile.getPath(pathPatchDE, locator.name(), imageName);
            }
            else pathImage =RvUtilFile. PATH_EMPTY;
        }
        else
        {
            Path pathRootDir = locator.getPathRootDir();
            // Returning null here makes obtain() give up before any extension is tried.
            if(pathRootDir == null)
                return null;

            // For example, a cube-map pack asking for a multi-mipmap image resolves to
            // rootDir/imageDirectory/zoom/imageName; other cases leave out "zoom".
            if(m_pack.getMode() == RvLocatorResourcePack.LocPackFormat.CUBE_MAP && type.isMipMapMulti())
                pathImage = RvUtilFile.getPath(pathRootDir, m_pack.imageDirectory(),  "zoom", imageName);
            else
                pathImage = RvUtilFile.getPath(pathRootDir, m_pack.imageDirectory(),  imageName);
        }
        return pathImage;
    }

}

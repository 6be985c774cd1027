/*
 * Holds the root block's payload of an MSL tree: optional absolute data and locator files, an
 * optional resource pack and a reading flag, reporting ROOT as its block type. The constructors
 * pass the file arguments through the validating setters and throw when one is rejected, so a new
 * instance holds only null or accepted files. The static helpers look for the TOC or heavy-data
 * node among a root's direct children and attach a new one when none exists. The copy constructor
 * shares the source's File and pack references.
 */
package app;

import java.io.File;
import java.util.Objects;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;

/** Payload for the root-block class */
public class RootMslPayload extends MslPayload
{
  /** Associated .MSL data file */
  protected @Nullable File    m_fileMsl;

  /** Associated .LOC location file */
  protected @Nullable File    m_fileLoc;

  /** Whether both mentioned above are currently reading (unset upon finish) */
  protected boolean           m_bIsReading;

  /**
   * Resource pack given at construction or through setPack; it is never checked against the files.
   */
  private @Nullable RvLocatorResourcePack m_pack;

  //--------------------------------------------------

  /** Create new empty {@link RootMslPayload} */
  public RootMslPayload()
  {
    this(null, null, null, 0, 0);
  }

  public RootMslPayload(final @Nullable File fileMsl, final @Nullable File fileLoc)
  {
    this(fileMsl, fileLoc, null, 0, 0);
  }

  /** Create new {@link RootMslPayload} with given files, pack and range */
  public RootMslPayload(final @Nullable File fileMsl, final @Nullable File fileLoc, final @Nullable RvLocatorResourcePack pack, long iMin, long iMax)
  {
    super(iMin, iMax);
    // The MSL file is checked first, so when both files are invalid the exception names the MSL
    // file.
    if (!setFileMsl(fileMsl))
      throw new IllegalArgumentException("Invalid MSL file: " + fileMsl);
    if (!setFileLoc(fileLoc))
      throw new IllegalArgumentException("Invalid LOC file: " + fileLoc);

    m_pack = pack;
  }

  public RootMslPayload(final @NotNull RootMslPayload pSrc)
  {
    super(pSrc);
    m_fileMsl = pSrc.m_fileMsl;
    m_fileLoc = pSrc.m_fileLoc;
    m_bIsReading = pSrc.m_bIsReading;
    m_pack = pSrc.m_pack;
  }

  @Override
  public RootMslPayload cloneSelf()
  {
    return new RootMslPayload(this);
  }
  
  /** @return MSL file */
  @Override
  public @Nullable File getFileMsl()
  {
    return m_fileMsl;
  }

  /** @return LOC file */
  @Override
  public @Nullable File getFileLoc()
  {
    return m_fileLoc;
  }

  /** @return {@code false} when invalid */
  public final boolean setFileMsl(final @Nullable File fileMsl)
  {
    // A null file is accepted and clears the field; a non-null file must be absolute and pass
    // isMSL, otherwise the field keeps its old value and false is returned.
    if (fileMsl != null && (!fileMsl.isAbsolute() || !RvLocatorSerializer.isMSL(fileMsl))) return false;
    m_fileMsl = fileMsl;
    return true;
  }

  /** @return {@code false} when invalid */
  public final boolean setFileLoc(final @Nullable File fileLoc)
  {
    // Same rule as setFileMsl, but the non-null path must pass RvLocator.isLocatorFile.
    if (fileLoc != null && (!fileLoc.isAbsolute() || !RvLocator.isLocatorFile(fileLoc.toPath()))) return false;
    m_fileLoc = fileLoc;
    return true;
  }

  public final void setPack(RvLocatorResourcePack pack)
  {
    m_pack = pack;
  }

  public @Nullable RvLocatorResourcePack getPack()
  {
    return m_pack;
  }

  @Override
  public @NotNull BlockType getBlockType()
  {
    return BlockType.ROOT;
  }

  @Override
  public final String getName()
  {
    return "Root";
  }

  public static @NotNull TocMslPayload getTocOrCreate(@NotNull MslNode nodeRoot)
  {
    // Only direct children are searched, so a TOC deeper in the tree is not found and a new TOC
    // node is created under the root.
    MslNode nodeToc = nodeRoot.findFirst(BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT);
    if (nodeToc == null) nodeToc = new MslNode(nodeRoot, new TocMslPayload());
    TocMslPayload pToc = (TocMslPayload) nodeToc.getPayload();
    // When the found node has no payload, an error is logged and null is returned.
    if (pToc == null) Rvlog.logger.error("Toc has no payload!");
    return pToc;
  }

  @Override
  public boolean isReading()
  {
    return m_bIsReading;
  }

  public static @NotNull HeavyMslPayload getHeavyOrCreate(@NotNull MslNode nodeRoot)
  {
    // Only direct children are searched, as in getTocOrCreate.
    MslNode nodeHeavy = nodeRoot.findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
    if (nodeHeavy == null) nodeHeavy = new MslNode(nodeRoot, new HeavyMslPayload());
    HeavyMslPayload pHeavy = (HeavyMslPayload) nodeHeavy.getPayload();
    // When the found node has no payload, an error is logged and null is returned.
    if (pHeavy == null) Rvlog.logger.error("Heavy Node has no payload!");
    return pHeavy;
  }

  @Override
  public String toString()
  {
    return super.toString() + " MSL=" + Objects.toString(getFileMsl()) + " LOC=" + Objects.toString(getFileLoc());
  }

  public static int getSigMSL() { return MSL_SIGNATURE; };
  public static final int MSL_SIGNATURE = 0x4d534c01;
}

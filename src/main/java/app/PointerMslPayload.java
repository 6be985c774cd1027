package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.BlockType;
import util.indexation.RvFormatSerializer;

/** Payload for Pointer-block class */
public class PointerMslPayload extends MslPayload
{
  /** Target type */
  protected BlockType m_eBlock;

  /** Target byte address to refer to */
  protected int       m_iByteAddress;

  // -------------------------------------------------------

  /** Create new {@link PointerMslPayload} with target type */
  public PointerMslPayload(final BlockType eBlock, final int iByteAddress)
  {
    this(eBlock, iByteAddress, 0, 0);
  }

  /** Create new {@link PointerMslPayload} with target type */
  public PointerMslPayload(final BlockType eBlock)
  {
    // An address of -1 marks a pointer with no target yet; the range starts as 0..0.
    this(eBlock, -1);
  }
  
  /** Create new {@link PointerMslPayload} with no target type */
  public PointerMslPayload()
  {
    this(BlockType.UNDEFINED);
  }

  /** Create new {@link PointerMslPayload} with target type, address and range */
  public PointerMslPayload(final BlockType eBlock, final int iByteAddress, long iMin, long iMax)
  {
    super(iMin, iMax);
    m_eBlock = eBlock;
    m_iByteAddress = iByteAddress;
  }

  public PointerMslPayload(final @NotNull PointerMslPayload pSrc)
  {
    super(pSrc);
    m_eBlock = pSrc.m_eBlock;
    m_iByteAddress = pSrc.m_iByteAddress;
  }

  @Override
  public PointerMslPayload cloneSelf()
  {
    return new PointerMslPayload(this);
  }
  
  @Override
  public @NotNull BlockType getBlockType()
  {
    // Always POINTER. m_eBlock holds the type of the block pointed at, not of this block.
    return BlockType.POINTER;
  }

  /** @return Byte address to refer to */
  public int getByteAddress()
  {
    return m_iByteAddress;
  }

  /** Set byte address to refer to */
  public void setByteAddress(int iByteAddress)
  {
    m_iByteAddress = iByteAddress;
  }

  /**
   * Point this pointer at the given payload
   * @return {@code false} if failed
   */
  public boolean pointTo(final @Nullable MslPayload pl)
  {
    if (pl == null) return false;
    // Copies the target's start offset as it is now. If that block later moves, this address is
    // not updated.
    m_iByteAddress = (int) pl.getByteStartBlock();

    return true;
  }

  /**
   * Point this pointer at the given node's payload
   * @return {@code false} if failed
   */
  public boolean pointTo(final @Nullable MslNode node)
  {
    if (node == null) return false;
    return pointTo(node.getPayload());
  }

  @Override
  public boolean serializePayload(final CountingDataInputStream dis) throws IOException
  {
    if (!super.serializePayload(dis)) return false;
    // The read order must mirror the write order: base fields, then the int address, then the
    // target type.
    m_iByteAddress = dis.readInt();
    m_eBlock = RvFormatSerializer.readType(dis);

    return true;
  }

  @Override
  public boolean serializePayload(final DataOutputStream dos) throws IOException
  {
    if(!super.serializePayload(dos)) return false;
    // Keep this order in step with the reading overload above.
    dos.writeInt(m_iByteAddress);
    RvFormatSerializer.writeType(dos, m_eBlock);

    return true;
  }

  @Override
  public String toString()
  {
    return super.toString() + " Target={" + m_eBlock + ", " + m_iByteAddress + "}";
  }
}

/*
 * Bundles the inputs for creating an item: raw input data, owning project, hydrate flag, version
 * id, format and whether textures are allowed.
 */
package app.deitem;

import app.project.RvProject;

public class RvDEItemInstanceParam {
  public Object inputData; // Should be a proxy (stream, file, reader) or a serialized data
  public boolean bHydrate;
  public String versionId;
  public String format;
  public RvProject project;
  public boolean allowTexture;
  
  /**
   * The allowPBRTexture argument is stored in the allowTexture field.
   */
  public RvDEItemInstanceParam(Object inputData, RvProject project, boolean bHydrate, String versionId, String format, boolean allowPBRTexture) {
    this.inputData = inputData;
    this.bHydrate = bHydrate;
    this.versionId = versionId;
    this.format = format;
    this.project = project;
    this.allowTexture = allowPBRTexture;
  }
}

#version 120
// Panoramic station (pov.panoramic.RvPanoramicMipmappingBlock): a block of the sphere around the
// station. Texture set 0 is the place on the whole panorama, set 1 the place on this block (for
// its high-resolution image). Java3D hands each texture unit's set as gl_MultiTexCoord<unit>: the
// geometry maps units 0 and 1 to set 0 and unit 2 (the block's image) to set 1.
uniform float u_fFOV;
uniform ivec2 u_iv2FrameSize;
varying vec2 v_uvPano;
varying vec2 v_uvBlock;

void main()
{
	v_uvPano = gl_MultiTexCoord0.st;
	v_uvBlock = gl_MultiTexCoord2.st;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}

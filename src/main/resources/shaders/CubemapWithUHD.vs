#version 120
// Cube-map station (pov.cubemap.RvSideRep): one tile of a face, textured by the low-resolution
// face and, once loaded, the tile's own high-resolution image.
varying vec2 v_uv;
varying vec2 v_uvTile;

void main()
{
	v_uv = gl_MultiTexCoord0.st;
	// texture coordinate set 1: the corner of the tile, (0,0) to (1,1)
	v_uvTile = gl_MultiTexCoord1.st;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}

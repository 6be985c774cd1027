#version 120
#extension GL_EXT_gpu_shader4 : enable
// Cube-map station (pov.cubemap.RvSideRep): one tile of a face, textured by the low-resolution
// face and, once loaded, the tile's own high-resolution image.
varying vec2 v_uv;
varying vec2 v_uvTile;

void main()
{
	v_uv = gl_MultiTexCoord0.st;
	// The four corners of a tile are given in turning order (0,0) (1,0) (1,1) (0,1) of the tile.
	int corner = int(mod(float(gl_VertexID), 4.0));
	v_uvTile = vec2(corner == 1 || corner == 2 ? 1.0 : 0.0, corner >= 2 ? 1.0 : 0.0);
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}

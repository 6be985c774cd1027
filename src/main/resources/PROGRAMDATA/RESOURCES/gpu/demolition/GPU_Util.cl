/*
 * Shared definitions of the OpenCL programs.
 *
 * Volume parameters (buffer written by RvGPUManager.createVolParams, 4-byte words):
 *   [0] number of volumes, then for each volume: class id, flag, number of parameters n,
 *   then the n parameters (floats, in the volume's inner system).
 * Matrices (RvGPUVolListManager): for each project then each volume, MATRIX_CHUNK_SIZE floats:
 *   octree-to-volume 4x4 row-major, volume-to-octree 4x4 row-major, scale of volume-to-octree.
 */

#define MATRIX_CHUNK_SIZE 33
#define VOL_HEADER_SIZE 3

/* class ids of the volumes (classId() of the items) */
#define CLASS_POINT 3201
#define CLASS_LINE 3105
#define CLASS_BOX 3403
#define CLASS_SPHERE 3408
#define CLASS_CONE 3413
#define CLASS_MESH 3416
#define CLASS_EXTRUDED 3419
#define CLASS_TUBE 3424
#define CLASS_SEGMENTATION 3426
#define CLASS_CLIPPING 3427
#define CLASS_CYLINDER 3430

/* p transformed by the row-major 4x4 matrix m (affine) */
float3 transformPoint(global const float* m, float3 p)
{
	return (float3)(m[0] * p.x + m[1] * p.y + m[2] * p.z + m[3],
			m[4] * p.x + m[5] * p.y + m[6] * p.z + m[7],
			m[8] * p.x + m[9] * p.y + m[10] * p.z + m[11]);
}

/* the matrices of volume iVol for project iProject */
global const float* volumeMatrices(global const float* matrices, int iProject, int numVols, int iVol)
{
	return matrices + (iProject * numVols + iVol) * MATRIX_CHUNK_SIZE;
}

/* parameter k (float) of the volume whose header starts at word off */
float volParam(global const int* volParams, int off, int k)
{
	return as_float(volParams[off + VOL_HEADER_SIZE + k]);
}

/* word index of the next volume's header */
int nextVolume(global const int* volParams, int off)
{
	return off + VOL_HEADER_SIZE + volParams[off + 2];
}

/* packed 0xAARRGGBB colour as float4 in [0, 1] */
float4 unpackColor(uint c)
{
	return (float4)(((c >> 16) & 0xff) / 255.0f, ((c >> 8) & 0xff) / 255.0f, (c & 0xff) / 255.0f, ((c >> 24) & 0xff) / 255.0f);
}

uint packColor(float4 c)
{
	uint4 u = convert_uint4_sat(clamp(c, 0.0f, 1.0f) * 255.0f);
	return (u.w << 24) | (u.x << 16) | (u.y << 8) | u.z;
}

/* signed distance of a point of a volume's inner system to it (GPU_DistanceTo.cl) */
float distanceToVolume(global const int* volParams, int off, float3 q);

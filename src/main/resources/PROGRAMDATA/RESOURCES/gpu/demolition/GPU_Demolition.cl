/*
 * Demolition and virtual stations: the depth buffer and photo of a station are redrawn without
 * the points of the demolished volumes (or from a virtual viewpoint), from the point clouds.
 *
 * Panoramic pixel of a local direction (x, y, z) of the station (RvUtilPano):
 *   theta = atan2(z, -x) in [0, 2 pi), phi = asin(y / |p|),
 *   column = W - 1 - theta W / 2 pi, row = H - 1 - (phi + pi / 2) H / pi.
 * Depth pixel (RvDepthPixel): RGB = range class (2 bits, unit 1 mm x 10^class), column and row
 * offsets of the point in the pixel (3 bits each, eighths), distance (16 bits); alpha = quality.
 * Pixel flags (select kernel): NaN no depth, > 0 the depth point lies in a demolished volume
 * (the pixel is redrawn), 0 kept (its record keeps the original depth point, station -2).
 * A virtual station (projection type VIRTUAL) has no flags: every pixel is drawn from the points.
 */

#define PROJ_VIRTUAL 1
#define STATION_ORIGINAL -2

#define TWO_PI 6.28318530717958647692f

/* one record of the point list: position in the octree, packed colour, id */
typedef struct {
	float x, y, z;
	uint color;
	int id;
} PointRecord;

/* the nearest point drawn in a pixel */
typedef struct {
	float depth;
	uint color;
	float x, y, z;
	int nbPoints;
	int station;
} PixelRecord;

/* how points are drawn (RvOCLDrawParams, 28 bytes) */
typedef struct {
	float density;
	int maxDistance;
	float pointSize;
	int projType;
	float r, g, b;
} DrawParams;

constant float DEPTH_UNITS[4] = { 0.001f, 0.01f, 0.1f, 1.0f };

float decodeDepth(uint argb)
{
	return (float)(argb & 0xFFFF) * DEPTH_UNITS[(argb >> 22) & 0x3];
}

uint encodeDepth(float distance, float ca, float ra)
{
	int r = 0;
	while (r < 3 && distance / DEPTH_UNITS[r] > 65535.0f)
		r++;
	uint d = (uint) clamp(round(distance / DEPTH_UNITS[r]), 0.0f, 65535.0f);
	uint ic = (uint) clamp((int) floor(ca * 8.0f), 0, 7), ir = (uint) clamp((int) floor(ra * 8.0f), 0, 7);
	return 0xFF000000u | ((uint) r << 22) | (ic << 19) | (ir << 16) | d;
}

/* local direction (unit) of an image position (column, row, with fractions) */
float3 directionOfPixel(float col, float row, int W, int H)
{
	float theta = (W - 1 - col) * TWO_PI / W;
	float phi = (H - 1 - row) * M_PI_F / H - M_PI_F / 2.0f;
	return (float3)(-cos(phi) * cos(theta), sin(phi), cos(phi) * sin(theta));
}

/* image position of a local point */
float2 pixelOfPoint(float3 p, int W, int H)
{
	float theta = atan2(p.z, -p.x);
	if (theta < 0.0f)
		theta += TWO_PI;
	float n = length(p);
	float phi = n > 0.0f ? asin(clamp(p.y / n, -1.0f, 1.0f)) : 0.0f;
	return (float2)(W - 1 - theta * W / TWO_PI, H - 1 - (phi + M_PI_F / 2.0f) * H / M_PI_F);
}

/* whether the octree point lies inside (or on) one of the volumes (project 0) */
bool insideVolumes(global const int* volParams, global const float* matrices, float3 p)
{
	const int numVols = volParams[0];
	int off = 1;
	for (int v = 0; v < numVols; v++) {
		if (distanceToVolumeFromOctree(volParams, off, matrices, 0, numVols, v, p) <= 0.0f)
			return true;
		off = nextVolume(volParams, off);
	}
	return false;
}

kernel void initRecordCanvas(global PixelRecord* pixelRecords, const int canvasSize)
{
	const int i = get_global_id(0);
	if (i >= canvasSize)
		return;
	pixelRecords[i].depth = INFINITY;
	pixelRecords[i].color = 0;
	pixelRecords[i].x = pixelRecords[i].y = pixelRecords[i].z = 0.0f;
	pixelRecords[i].nbPoints = 0;
	pixelRecords[i].station = -1;
}

/* Flags the pixels (two per work item) whose depth point lies in a demolished volume, and clears their records. */
kernel void selectPixelsIntersectingVolList2(global float* depthFlags, global PixelRecord* pixelRecords, global const uint* srcDepth, global const int* volParams, global const float* frustumToOctree, global const float* matrices, const int W, const int H)
{
	for (int k = 0; k < 2; k++) {
		const int i = 2 * get_global_id(0) + k;
		if (i >= W * H)
			return;
		pixelRecords[i].depth = INFINITY;
		pixelRecords[i].color = 0;
		pixelRecords[i].nbPoints = 0;
		pixelRecords[i].station = -1;
		const uint argb = srcDepth[i];
		const float dist = decodeDepth(argb);
		if (dist <= 0.0f) {
			depthFlags[i] = NAN;
			continue;
		}
		const float ca = (((argb >> 19) & 0x7) + 0.5f) / 8.0f, ra = (((argb >> 16) & 0x7) + 0.5f) / 8.0f;
		const float3 localPt = directionOfPixel((i % W) + ca, (i / W) + ra, W, H) * dist;
		const float3 p = transformPoint(frustumToOctree, localPt);
		if (insideVolumes(volParams, matrices, p)) {
			depthFlags[i] = dist;
		} else {
			depthFlags[i] = 0.0f;
			pixelRecords[i].depth = dist;
			pixelRecords[i].x = localPt.x;
			pixelRecords[i].y = localPt.y;
			pixelRecords[i].z = localPt.z;
			pixelRecords[i].station = STATION_ORIGINAL;
		}
	}
}

/* Flags the kept pixels lying between flagged ones (on a row or a column), to close small gaps. */
kernel void smudgeMask(global float* depthFlags, const int W, const int H)
{
	const int i = get_global_id(0);
	if (i >= W * H || depthFlags[i] != 0.0f)
		return;
	const int col = i % W, row = i / W;
	const float l = depthFlags[row * W + (col + W - 1) % W], r = depthFlags[row * W + (col + 1) % W];
	const float u = row > 0 ? depthFlags[i - W] : 0.0f, d = row + 1 < H ? depthFlags[i + W] : 0.0f;
	if (l > 0.0f && r > 0.0f)
		depthFlags[i] = 0.5f * (l + r);
	else if (u > 0.0f && d > 0.0f)
		depthFlags[i] = 0.5f * (u + d);
}

/*
 * Projects the points (chunkSize per work item) into the flagged (or empty) pixels, keeping the
 * nearest point of each pixel; the points of the demolished volumes and those beyond the drawing
 * distance are left out.
 */
kernel void flattenPixelRecords(global const PointRecord* records, const int numPoints, const int chunkSize, const int W, const int H, global const float* depthFlags, global const float* stationList, const int numStations, const int stationIndex, global const float* octreeToFrustum, global const float* matrices, global PixelRecord* pixelRecords, global const DrawParams* drawParams, global const float* dbQuality, global const int* volParams)
{
	const int first = get_global_id(0) * chunkSize;
	for (int k = first; k < first + chunkSize && k < numPoints; k++) {
		const float3 p = (float3)(records[k].x, records[k].y, records[k].z);
		if (insideVolumes(volParams, matrices, p))
			continue;
		const float3 localPt = transformPoint(octreeToFrustum, p);
		const float d = length(localPt);
		if (d <= 0.0f || d > drawParams->maxDistance)
			continue;
		const float2 pix = pixelOfPoint(localPt, W, H);
		const int col = ((int) floor(pix.x) % W + W) % W;
		const int row = clamp((int) floor(pix.y), 0, H - 1);
		const int i = row * W + col;
		if (drawParams->projType != PROJ_VIRTUAL && depthFlags[i] == 0.0f)
			continue;
		global PixelRecord* rec = pixelRecords + i;
		const int bits = as_int(d);
		if (atomic_min((global int*) &rec->depth, bits) > bits) {
			atomic_inc(&rec->nbPoints);
			rec->color = records[k].color;
			rec->x = localPt.x;
			rec->y = localPt.y;
			rec->z = localPt.z;
			rec->station = stationIndex;
		}
	}
}

/*
 * Writes the depth image and the photo patch: for the pixels that received points, the depth
 * and colour of the nearest; for the kept pixels, their original depth and no patch (0); for the
 * flagged ones that received none, no depth and the drawing colour; 0 elsewhere.
 */
kernel void drawPixelRecords(global uint* depthOut, global uint* imageOut, global const PixelRecord* pixelRecords, global const float* depthFlags, global const float* frustumToOctree, const int W, const int H, global const DrawParams* drawParams, global const float* dbQuality, const int stationIndex)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	const PixelRecord rec = pixelRecords[i];
	const bool bVirtual = drawParams->projType == PROJ_VIRTUAL;
	if (isfinite(rec.depth) && (rec.nbPoints > 0 || rec.station == STATION_ORIGINAL)) {
		const float2 pix = pixelOfPoint((float3)(rec.x, rec.y, rec.z), W, H);
		depthOut[i] = encodeDepth(rec.depth, pix.x - floor(pix.x), pix.y - floor(pix.y));
		imageOut[i] = rec.nbPoints > 0 ? (rec.color | 0xFF000000u) : 0u;
	} else if (!bVirtual && depthFlags[i] > 0.0f) {
		depthOut[i] = 0;
		imageOut[i] = packColor((float4)(drawParams->r, drawParams->g, drawParams->b, 1.0f));
	} else {
		depthOut[i] = 0;
		imageOut[i] = 0;
	}
}

/*
 * Fills the empty pixels of the image (mask 0) with the mean colour of the filled pixels within
 * the range when few enough neighbours are empty, and empties the filled pixels whose neighbours
 * are nearly all empty.
 */
kernel void fillBlankPixelsFromNeighbors(global uint* dest, global const char* srcMask, const int W, const int H, const int range, const float ratioNoInfoMaxAllowed, const float ratioNoInfoDelete)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	const int col = i % W, row = i / W;
	float4 sum = (float4)(0.0f);
	int nbFilled = 0, nbTotal = 0;
	for (int dy = -range; dy <= range; dy++)
		for (int dx = -range; dx <= range; dx++) {
			if (dx == 0 && dy == 0)
				continue;
			const int r = row + dy;
			if (r < 0 || r >= H)
				continue;
			const int j = r * W + (col + dx + W) % W;
			nbTotal++;
			if (srcMask[j] != 0) {
				nbFilled++;
				sum += unpackColor(dest[j]);
			}
		}
	if (nbTotal == 0)
		return;
	const float ratioNoInfo = (float)(nbTotal - nbFilled) / nbTotal;
	if (srcMask[i] == 0) {
		if (nbFilled > 0 && ratioNoInfo <= ratioNoInfoMaxAllowed)
			dest[i] = packColor(sum / nbFilled);
	} else if (ratioNoInfo > ratioNoInfoDelete) {
		dest[i] = 0;
	}
}

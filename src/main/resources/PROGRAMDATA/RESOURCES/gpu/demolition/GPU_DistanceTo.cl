/*
 * Signed distance of a point to a volume, in the volume's inner system (negative inside).
 * Surfaces without an inside (polyline, mesh) give the unsigned distance.
 */

/* distance to a box of these half sizes, centred on the origin */
float distanceToBox(float3 q, float3 halfSize)
{
	float3 d = fabs(q) - halfSize;
	return fmin(fmax(d.x, fmax(d.y, d.z)), 0.0f) + length(fmax(d, (float3)(0.0f)));
}

/* distance to a cylinder of axis z, centred on the origin */
float distanceToCylinder(float3 q, float halfHeight, float radius)
{
	float2 d = (float2)(length(q.xy) - radius, fabs(q.z) - halfHeight);
	return fmin(fmax(d.x, d.y), 0.0f) + length(fmax(d, (float2)(0.0f)));
}

/* distance to a cone frustum: bottom disc of radius rb on z = 0, top disc of radius rt centred on (xo, yo, h) */
float distanceToCone(float3 q, float xo, float yo, float h, float rb, float rt)
{
	float t = h != 0.0f ? clamp(q.z / h, 0.0f, 1.0f) : 0.0f;
	float2 c = (float2)(xo * t, yo * t);
	float radial = length(q.xy - c) - (rb + (rt - rb) * t);
	float axial = fmax(-q.z, q.z - h);
	float2 d = (float2)(radial, axial);
	return fmin(fmax(d.x, d.y), 0.0f) + length(fmax(d, (float2)(0.0f)));
}

float distanceToSegment(float3 q, float3 a, float3 b)
{
	float3 ab = b - a;
	float l2 = dot(ab, ab);
	float t = l2 > 0.0f ? clamp(dot(q - a, ab) / l2, 0.0f, 1.0f) : 0.0f;
	return length(q - (a + t * ab));
}

/* distance to the triangle abc */
float distanceToTriangle(float3 p, float3 a, float3 b, float3 c)
{
	float3 ab = b - a, ac = c - a, ap = p - a;
	float3 n = cross(ab, ac);
	float n2 = dot(n, n);
	if (n2 == 0.0f)
		return fmin(distanceToSegment(p, a, b), fmin(distanceToSegment(p, b, c), distanceToSegment(p, c, a)));
	/* projection inside the triangle: distance to its plane */
	float3 bp = p - b, cp = p - c;
	if (dot(cross(ab, ap), n) >= 0.0f && dot(cross(c - b, bp), n) >= 0.0f && dot(cross(a - c, cp), n) >= 0.0f)
		return fabs(dot(ap, n)) / sqrt(n2);
	return fmin(distanceToSegment(p, a, b), fmin(distanceToSegment(p, b, c), distanceToSegment(p, c, a)));
}

/*
 * Distance to an extruded polygon: parameters height, then the bottom polygon, the top polygon
 * (each: n, origin, X, Y, Z axes, uv bounds, then per vertex x y z u v edgeU edgeV).
 */
float distanceToExtruded(global const int* volParams, int off, float3 q)
{
	const int n = (int) volParam(volParams, off, 1);
	if (n < 3)
		return INFINITY;
	const float3 o = (float3)(volParam(volParams, off, 2), volParam(volParams, off, 3), volParam(volParams, off, 4));
	const float3 ax = (float3)(volParam(volParams, off, 5), volParam(volParams, off, 6), volParam(volParams, off, 7));
	const float3 ay = (float3)(volParam(volParams, off, 8), volParam(volParams, off, 9), volParam(volParams, off, 10));
	const float3 az = (float3)(volParam(volParams, off, 11), volParam(volParams, off, 12), volParam(volParams, off, 13));
	const int top = 1 + 17 + 7 * n;
	const float3 oTop = (float3)(volParam(volParams, off, top + 1), volParam(volParams, off, top + 2), volParam(volParams, off, top + 3));
	const float wTop = dot(oTop - o, az);
	const float3 d = q - o;
	const float u = dot(d, ax), v = dot(d, ay), w = dot(d, az);
	bool inside = false;
	float dEdge = INFINITY;
	for (int i = 0; i < n; i++) {
		const int ki = 1 + 17 + 7 * i, kj = 1 + 17 + 7 * ((i + 1) % n);
		const float ui = volParam(volParams, off, ki + 3), vi = volParam(volParams, off, ki + 4);
		const float uj = volParam(volParams, off, kj + 3), vj = volParam(volParams, off, kj + 4);
		if ((vi > v) != (vj > v) && u < (uj - ui) * (v - vi) / (vj - vi) + ui)
			inside = !inside;
		const float2 e = (float2)(uj - ui, vj - vi), pv = (float2)(u - ui, v - vi);
		const float l2 = dot(e, e);
		const float t = l2 > 0.0f ? clamp(dot(pv, e) / l2, 0.0f, 1.0f) : 0.0f;
		dEdge = fmin(dEdge, length(pv - t * e));
	}
	const float2 dd = (float2)(inside ? -dEdge : dEdge, fmax(fmin(0.0f, wTop) - w, w - fmax(0.0f, wTop)));
	return fmin(fmax(dd.x, dd.y), 0.0f) + length(fmax(dd, (float2)(0.0f)));
}

/*
 * Distance of q (inner system) to the volume whose header starts at word off, or INFINITY for a
 * kind of volume not handled.
 */
float distanceToVolume(global const int* volParams, int off, float3 q)
{
	const int classId = volParams[off];
	const int n = volParams[off + 2];
	switch (classId) {
	case CLASS_CYLINDER:
		return distanceToCylinder(q, volParam(volParams, off, 0), volParam(volParams, off, 1));
	case CLASS_SEGMENTATION:
	case CLASS_CLIPPING:
		/* half sizes written x, z, y */
		return distanceToBox(q, (float3)(volParam(volParams, off, 0), volParam(volParams, off, 2), volParam(volParams, off, 1)));
	case CLASS_BOX:
		if (n >= 3)
			return distanceToBox(q, (float3)(volParam(volParams, off, 0), volParam(volParams, off, 1), volParam(volParams, off, 2)));
		return distanceToBox(q, (float3)(0.5f));
	case CLASS_SPHERE:
		return length(q) - (n >= 1 ? volParam(volParams, off, 0) : 1.0f);
	case CLASS_CONE:
		return distanceToCone(q, volParam(volParams, off, 0), volParam(volParams, off, 1), volParam(volParams, off, 2),
				volParam(volParams, off, 6), volParam(volParams, off, 10));
	case CLASS_EXTRUDED:
		return distanceToExtruded(volParams, off, q);
	case CLASS_LINE:
	case CLASS_TUBE: {
		/* count of vertices (int), then x y z of each */
		const int nv = volParams[off + VOL_HEADER_SIZE];
		float d = INFINITY;
		for (int i = 0; i + 1 < nv; i++) {
			float3 a = (float3)(volParam(volParams, off, 1 + 3 * i), volParam(volParams, off, 2 + 3 * i), volParam(volParams, off, 3 + 3 * i));
			float3 b = (float3)(volParam(volParams, off, 4 + 3 * i), volParam(volParams, off, 5 + 3 * i), volParam(volParams, off, 6 + 3 * i));
			d = fmin(d, distanceToSegment(q, a, b));
		}
		return d;
	}
	case CLASS_MESH: {
		/* type, number of faces, then the triangles (9 floats each) */
		float d = INFINITY;
		const int nt = (n - 2) / 9;
		for (int i = 0; i < nt; i++) {
			const int k = 2 + 9 * i;
			float3 a = (float3)(volParam(volParams, off, k), volParam(volParams, off, k + 1), volParam(volParams, off, k + 2));
			float3 b = (float3)(volParam(volParams, off, k + 3), volParam(volParams, off, k + 4), volParam(volParams, off, k + 5));
			float3 c = (float3)(volParam(volParams, off, k + 6), volParam(volParams, off, k + 7), volParam(volParams, off, k + 8));
			d = fmin(d, distanceToTriangle(q, a, b, c));
		}
		return d;
	}
	default:
		return INFINITY;
	}
}

/*
 * Distance of a point of the octree (project iProject) to volume iVol, in the octree's units
 * (the inner distance times the volume's scale).
 */
float distanceToVolumeFromOctree(global const int* volParams, int off, global const float* matrices,
		int iProject, int numVols, int iVol, float3 p)
{
	global const float* m = volumeMatrices(matrices, iProject, numVols, iVol);
	float3 q = transformPoint(m, p);
	return distanceToVolume(volParams, off, q) * m[32];
}

/*
 * Axis-aligned boxes.
 */

/* distance along the ray (unit direction) to where it enters the box, or -1 when it misses it; 0 when the origin is inside */
float rayEntryAABB(float3 origin, float3 dir, float3 bbMin, float3 bbMax)
{
	float3 inv = 1.0f / dir;
	float3 t0 = (bbMin - origin) * inv, t1 = (bbMax - origin) * inv;
	float3 tmin = fmin(t0, t1), tmax = fmax(t0, t1);
	float tNear = fmax(fmax(tmin.x, tmin.y), tmin.z);
	float tFar = fmin(fmin(tmax.x, tmax.y), tmax.z);
	if (tFar < 0.0f || tNear > tFar)
		return -1.0f;
	return fmax(tNear, 0.0f);
}

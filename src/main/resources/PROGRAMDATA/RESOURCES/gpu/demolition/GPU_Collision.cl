/*
 * Clash detection: for each point of an octree node, how close it comes to the clash volumes.
 * Each work item handles `chunk` points. The flag of a point is 1 when it lies inside a volume or
 * within the tolerance of its surface, falls to 0 at the threshold distance, and is 0 beyond.
 * cellInd and polyInd hold the partition of the mesh volumes (unused by the brute-force distance).
 */
kernel void identifyCollisions(global const int* volParams, global const float* cellInd, global const int* polyInd, global const float4* points, global float* destFlags, const int iProject, global const float* matrices, const int chunk, const int nMax, const float tolerance, const float threshold)
{
	const int numVols = volParams[0];
	const int first = get_global_id(0) * chunk;
	for (int i = first; i < first + chunk && i < nMax; i++) {
		const float3 p = points[i].xyz;
		float flag = 0.0f;
		int off = 1;
		for (int v = 0; v < numVols; v++) {
			const float d = distanceToVolumeFromOctree(volParams, off, matrices, iProject, numVols, v, p);
			float f = 0.0f;
			if (d <= tolerance)
				f = 1.0f;
			else if (d < threshold)
				f = 1.0f - (d - tolerance) / (threshold - tolerance);
			flag = fmax(flag, f);
			off = nextVolume(volParams, off);
		}
		destFlags[i] = flag;
	}
}

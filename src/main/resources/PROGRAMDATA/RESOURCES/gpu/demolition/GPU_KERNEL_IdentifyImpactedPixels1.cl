/*
 * Benchmark of the volume test over a depth image (tool RvBenchmarkGPU, runContains): for each
 * depth pixel of the station (identity frustum), its distance when its point lies in a volume,
 * 0 when it lies outside, NaN when the pixel holds no depth.
 */
kernel void identifyImpactedPixels(global float* dest, global const uint* srcDepth, global const int* volParams, global float* pixelRecords, global const float* frustumToOctree, const int W, const int H)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	const uint argb = srcDepth[i];
	const float units[4] = { 0.001f, 0.01f, 0.1f, 1.0f };
	const float dist = (float)(argb & 0xFFFF) * units[(argb >> 22) & 0x3];
	if (dist <= 0.0f) {
		dest[i] = NAN;
		return;
	}
	const float theta = (W - 1 - (i % W + 0.5f)) * 6.28318530718f / W;
	const float phi = (H - 1 - (i / W + 0.5f)) * M_PI_F / H - M_PI_F / 2.0f;
	const float3 p = transformPoint(frustumToOctree, (float3)(-cos(phi) * cos(theta), sin(phi), cos(phi) * sin(theta)) * dist);
	const int numVols = volParams[0];
	int off = 1;
	float flag = 0.0f;
	for (int v = 0; v < numVols; v++) {
		if (distanceToVolume(volParams, off, p) <= 0.0f)
			flag = dist;
		off = nextVolume(volParams, off);
	}
	dest[i] = flag;
}

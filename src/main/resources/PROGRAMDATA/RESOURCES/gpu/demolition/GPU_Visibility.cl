/*
 * Depth images of a pinhole view (eye, direction, up, horizontal field of view fov in radians,
 * W x H pixels): the distance from the eye to what each pixel sees, 0 for nothing.
 * Pixel (col, row) looks along dir + x right + y up', with x = (2 (col + 0.5) / W - 1) tan(fov / 2)
 * and y = (1 - 2 (row + 0.5) / H) tan(fov / 2) H / W.
 */

void viewAxes(float3 dir, float3 up, float3* right, float3* trueUp)
{
	*right = normalize(cross(dir, up));
	*trueUp = cross(*right, dir);
}

/* depth of the box seen by each pixel */
kernel void calculateZBufferAABB(global float* zBuffer, const int W, const int H, const float fov, const float eyeX, const float eyeY, const float eyeZ, const float dirX, const float dirY, const float dirZ, const float upX, const float upY, const float upZ, const float minX, const float minY, const float minZ, const float maxX, const float maxY, const float maxZ)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	const float3 dir = normalize((float3)(dirX, dirY, dirZ));
	float3 right, trueUp;
	viewAxes(dir, (float3)(upX, upY, upZ), &right, &trueUp);
	const float t = tan(0.5f * fov);
	const float x = (2.0f * ((i % W) + 0.5f) / W - 1.0f) * t;
	const float y = (1.0f - 2.0f * ((i / W) + 0.5f) / H) * t * H / W;
	const float3 ray = normalize(dir + x * right + y * trueUp);
	const float d = rayEntryAABB((float3)(eyeX, eyeY, eyeZ), ray, (float3)(minX, minY, minZ), (float3)(maxX, maxY, maxZ));
	zBuffer[i] = d > 0.0f ? d : 0.0f;
}

/*
 * For each point (data system, moved by the matrix into the view's system): the pixel it falls in
 * (0 when outside the view or nearer than thresholdZ along the view direction) and its distance
 * to the eye.
 */
kernel void indirectZBufferPoints(global const float4* points, const int nbPoints, global const float* matDataToLocal, global int* zIndices, global float* zValues, const int W, const int H, const float fov, const float thresholdZ, const float eyeX, const float eyeY, const float eyeZ, const float dirX, const float dirY, const float dirZ, const float upX, const float upY, const float upZ)
{
	const int i = get_global_id(0);
	if (i >= nbPoints)
		return;
	const float3 dir = normalize((float3)(dirX, dirY, dirZ));
	float3 right, trueUp;
	viewAxes(dir, (float3)(upX, upY, upZ), &right, &trueUp);
	const float3 v = transformPoint(matDataToLocal, points[i].xyz) - (float3)(eyeX, eyeY, eyeZ);
	const float z = dot(v, dir);
	zIndices[i] = 0;
	zValues[i] = 0.0f;
	if (z <= thresholdZ)
		return;
	const float t = tan(0.5f * fov);
	const float x = dot(v, right) / z / t, y = dot(v, trueUp) / z / (t * H / W);
	const int col = (int) floor((x + 1.0f) * 0.5f * W), row = (int) floor((1.0f - y) * 0.5f * H);
	if (col < 0 || col >= W || row < 0 || row >= H)
		return;
	zIndices[i] = row * W + col;
	zValues[i] = length(v);
}

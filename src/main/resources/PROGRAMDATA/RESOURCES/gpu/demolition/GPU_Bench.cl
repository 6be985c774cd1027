/*
 * Benchmark kernels of the OpenCL device (tool RvBenchmarkGPU).
 */

/* data[i] += value */
kernel void scalarAdd(const int value, global int* data)
{
	const int i = get_global_id(0);
	data[i] += value;
}

/* data[i] *= factor */
kernel void benchMult(const int factor, global int* data)
{
	const int i = get_global_id(0);
	data[i] *= factor;
}

/* c[i] = a[i] + b[i] */
kernel void add(global const int* a, global const int* b, global int* c)
{
	const int i = get_global_id(0);
	c[i] = a[i] + b[i];
}

/* Sum of the values of each work group, by halving in local memory, into partialSums[group]. */
kernel void reduceSum(global const int* src, global int* partialSums, local int* scratch)
{
	const int lid = get_local_id(0);
	const int size = get_local_size(0);
	scratch[lid] = src[get_global_id(0)];
	barrier(CLK_LOCAL_MEM_FENCE);
	for (int offset = size / 2; offset > 0; offset >>= 1) {
		if (lid < offset)
			scratch[lid] += scratch[lid + offset];
		barrier(CLK_LOCAL_MEM_FENCE);
	}
	if (lid == 0)
		partialSums[get_group_id(0)] = scratch[0];
}

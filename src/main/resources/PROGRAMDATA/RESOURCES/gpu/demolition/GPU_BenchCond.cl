/*
 * Benchmark of branching in kernels (tool RvBenchmarkGPU): each work item of the W x H grid
 * writes a value computed from its source cell, with no branch, one branch on VAR, or branches
 * that differ from one item to the next.
 */
#ifndef VAR
#define VAR 2
#endif

kernel void benchNoCondition(const int W, const int H, global const int* src, global int* dest)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	dest[i] = src[i] * VAR + 1;
}

kernel void benchCondition(const int W, const int H, global const int* src, global int* dest)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	if (src[i] == VAR)
		dest[i] = src[i] * 3;
	else
		dest[i] = src[i] * VAR + 1;
}

kernel void benchCondCrazy(const int W, const int H, global const int* src, global int* dest)
{
	const int i = get_global_id(0);
	if (i >= W * H)
		return;
	const int col = i % W;
	const int row = i / W;
	int v = src[i];
	if ((col & 1) == 0)
		v += row;
	else if ((row & 1) == 0)
		v -= col;
	else
		v *= VAR;
	dest[i] = v;
}

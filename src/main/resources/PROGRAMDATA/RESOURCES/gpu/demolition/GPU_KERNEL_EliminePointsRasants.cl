/*
 * Points skimming a surface (seen at a grazing angle) in a panoramic depth buffer: a depth pixel
 * is flagged when the distance jumps to a neighbour (previous or next column, row) by more than
 * the allowed share of its own distance; the allowed share is skim_grad_max at the reference
 * distance skim_dist0 and falls as (distance / skim_dist0) to the power skim_grad_normdown_pow.
 * The photo pixels covered by a flagged depth pixel are flagged too (the photo has a margin of
 * imageMargin columns on each side). Flags: 1 flagged, 0 kept.
 */

constant float SKIM_UNITS[4] = { 0.001f, 0.01f, 0.1f, 1.0f };

float skimDepth(global const uint* depth, int i)
{
	const uint argb = depth[i];
	return (float)(argb & 0xFFFF) * SKIM_UNITS[(argb >> 22) & 0x3];
}

kernel void identifiePointsRasants_Col_Row(global const uint* depthBuff, global int* depthFlags, global int* imgFlags, const int depthW, const int depthH, const int imageW, const int imageH, const int imageMargin, const float skim_grad_max, const float skim_grad_normdown_pow, const float skim_dist0)
{
	const int i = get_global_id(0);
	if (i >= depthW * depthH)
		return;
	const int col = i % depthW, row = i / depthW;
	const float d = skimDepth(depthBuff, i);
	int flag = 0;
	if (d > 0.0f) {
		const float allowed = skim_grad_max * pow(fmax(d, 1e-6f) / skim_dist0, -skim_grad_normdown_pow) * d;
		const int nb[4] = { row * depthW + (col + depthW - 1) % depthW, row * depthW + (col + 1) % depthW,
			row > 0 ? i - depthW : -1, row + 1 < depthH ? i + depthW : -1 };
		for (int k = 0; k < 4; k++) {
			if (nb[k] < 0)
				continue;
			const float dn = skimDepth(depthBuff, nb[k]);
			if (dn > 0.0f && fabs(dn - d) > allowed)
				flag = 1;
		}
	}
	depthFlags[i] = flag;
	const int usefulW = imageW - 2 * imageMargin;
	const int c0 = imageMargin + col * usefulW / depthW, c1 = imageMargin + (col + 1) * usefulW / depthW;
	const int r0 = row * imageH / depthH, r1 = (row + 1) * imageH / depthH;
	for (int r = r0; r < r1; r++)
		for (int c = c0; c < c1; c++)
			imgFlags[r * imageW + c] = flag;
	if (col == 0)
		for (int r = r0; r < r1; r++)
			for (int c = 0; c < imageMargin; c++)
				imgFlags[r * imageW + c] = flag;
	if (col == depthW - 1)
		for (int r = r0; r < r1; r++)
			for (int c = imageW - imageMargin; c < imageW; c++)
				imgFlags[r * imageW + c] = flag;
}

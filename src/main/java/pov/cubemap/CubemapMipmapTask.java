/*
 * Mipmap-updating task bound to one CubeMapPovBranchGroup and that representation's cube pack,
 * both captured in connect. calculateHotBlocks scores every side quad by the smallest angular
 * distance from any of its corners to the look direction, with a penalty for corners outside half
 * the FOV. Quads within the FOV diagonal get that score and go into the list; the others get zero
 * and are marked HIDDEN. A scan stops with false as soon as its run ID is no longer current.
 */
package pov.cubemap;

import app.site.RvTransformations;

import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

import org.jogamp.vecmath.Tuple2d;

import pov.MipmapUpdatingTask;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.RvLocatorHelper;
import pov.RvLocatorResourcePack;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvMatrixTransformation;

import view.gen.RvPanel;

public final class CubemapMipmapTask extends MipmapUpdatingTask
{
	private CubeMapPovBranchGroup m_cubeRepresentation;
	private RvCubeMapResourcePack m_packCurrent;

	public CubemapMipmapTask(RvPanel panel)
	{
		super(panel);
	}

	@Override
	public void disconnect()
	{
		m_cubeRepresentation = null;
	}

	@Override
	public void connect(PovRepresentation bg)
	{
		// Any other representation type is rejected.
		if (!(bg instanceof CubeMapPovBranchGroup))
			throw new IllegalArgumentException("cubemap task can only optimize a cubic representation");
		m_cubeRepresentation = (CubeMapPovBranchGroup) bg;
		m_packCurrent = m_cubeRepresentation.getPack();
	}

	@Override
	protected boolean isConnected()
	{
		return m_cubeRepresentation != null && m_packCurrent != null;
	}

	@Override
	protected PovRepresentation getRepresentation()
	{
		return m_cubeRepresentation;
	}

	@Override
	protected RvLocatorResourcePack getPack()
	{
		return m_packCurrent;
	}

	@Override
	protected boolean calculateHotBlocks(MipmapUpdatingTask.Fov fov, Points.Point2d sphericalLookat, List<POVMipmapBlock> cachedList, long startID)
	{
		// Identity matrix, so corners go only through the motor-to-real conversion.
		final Matrices.Mat4d matDataToImage = RvMatrixTransformation.createIdentityMatrix();
		final List<RvSideRep> blocksFlat = m_cubeRepresentation.blocksFlat();
		double hotness;
		for (RvSideRep rep : blocksFlat)
		{
			// A newer run aborts the scan; the list may already hold some blocks.
			if (!isCurrentRunID(startID))
				return false;
			// The closest corner decides; a quad with no corners gets MAX_VALUE and ends up
			// hidden.
			hotness = Stream.of(rep.getCornersLocal())
					.mapToDouble(distanceSpherical(fov, sphericalLookat, matDataToImage))
					.min().orElse(Double.MAX_VALUE);


			if (hotness <= fov.diagonal)
			{
				rep.setHotness(hotness);

				cachedList.add(rep);

			}
			else
			{
				rep.setHotness(0);
				rep.updateHighResState(POVMipmapBlock.State.HIDDEN);
			}
		}
		return true;
	}

	private ToDoubleFunction<? super Points.Point3d> distanceSpherical(MipmapUpdatingTask.Fov fov, Points.Point2d sphericalLookat, Matrices.Mat4d matDataToImage)
	{
		return corner -> {
			Points.Point3d center = corner.toPoint3d();
			RvTransformations.motorToReal(center);
			matDataToImage.transform(center);

			final Points.Point2d sphericalCorner =
					RvLocatorHelper.getSphericalCoordinatesInMathLocalSystem(center, -Math.PI / 2);

			Vectors.Vector2d sub = rectifiedSphericalDistance(sphericalCorner, sphericalLookat);

			double dist = sub.length();
			final boolean tooFarInX = Math.abs(sub.x)
					// Deal with too wide FOV
					>= fov.x * .5;
			final boolean tooFarInY = Math.abs(sub.y) >= fov.y * 0.5;
			// Each axis outside half the FOV doubles the distance: 0.6 outside in both axes
			// becomes 2.4.
			if (tooFarInX)
			{
					dist *= 2.;
			}
			if (tooFarInY)
			{
					dist *= 2.;
			}
			return dist;
		};
	}

	/**
	 * Component-wise absolute difference, with the x part reduced modulo 2*PI and taken the shorter
	 * way around the circle.
	 */
	private Vectors.Vector2d rectifiedSphericalDistance(Tuple2d a, Tuple2d b)
	{
		Vectors.Vector2d sub = new Vectors.Vector2d(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
		final double twoPi = Math.PI * 2;
		sub.x = negativeModulo(sub.x, twoPi);
		// Shorter way around: 5.5 rad becomes min(5.5, 2*PI - 5.5), about 0.78.
		sub.x = Math.min(sub.x, twoPi - sub.x);
		return sub;
	}

	private double negativeModulo(double val, double mod)
	{
		// Negative inputs wrap into [0, mod): -1 with mod 2*PI gives about 5.28.
		return val < 0 ? (mod - (Math.abs(val) % mod )) % mod : val  % mod;
	}
}

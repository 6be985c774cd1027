package util.appearance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.jogamp.java3d.ShaderAppearance;
import org.junit.jupiter.api.Test;

import tuples.Matrices;

/**
 * A shader program is read from its .vs and .fs files, and appearances spawned from it carry the
 * uniforms its sources declare.
 */
class RvManagedAppearanceTest {

	@Test
	void aShaderWithMatrixUniformsLoadsAndItsAppearancesTakeTheirValues() {
		// shaders/UniformMatrices.vs declares uniform mat3 u_mRotation and uniform mat4 u_mTransform
		ShaderAppearance app = assertInstanceOf(ShaderAppearance.class, RvManagedAppearance.spawnFor("UniformMatrices", null));
		RvManagedAppearance managed = RvManagedAppearance.getFor(app);
		Matrices.Mat3f rotation = new Matrices.Mat3f(0, -1, 0, 1, 0, 0, 0, 0, 1);
		Matrices.Mat4f transform = new Matrices.Mat4f(1, 0, 0, 2, 0, 1, 0, 3, 0, 0, 1, 4, 0, 0, 0, 1);
		managed.setUniformValue(app, "u_mRotation", rotation);
		managed.setUniformValue(app, "u_mTransform", transform);
		assertEquals(rotation, managed.getUniformValue(app, "u_mRotation"));
		assertEquals(transform, managed.getUniformValue(app, "u_mTransform"));
	}

	@Test
	void aShaderWithArrayUniformsTakesIntAndFloatArrays() {
		// shaders/UniformArrays.vs declares uniform float[3] u_fWeights and uniform int[2] u_iChannels
		ShaderAppearance app = assertInstanceOf(ShaderAppearance.class, RvManagedAppearance.spawnFor("UniformArrays", null));
		RvManagedAppearance managed = RvManagedAppearance.getFor(app);
		Float[] weights = { 0.25f, 0.5f, 0.25f };
		Integer[] channels = { 1, 2 };
		managed.setUniformValue(app, "u_fWeights", weights);
		managed.setUniformValue(app, "u_iChannels", channels);
		assertArrayEquals(weights, (Object[]) managed.getUniformValue(app, "u_fWeights"));
		assertArrayEquals(channels, (Object[]) managed.getUniformValue(app, "u_iChannels"));
	}
}

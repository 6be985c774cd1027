package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a driven object may do along one axis (a translation or a rotation): whether it may move
 * at all (bEnable), whether the move is bounded (bConstraint, min, max) and the step of the
 * driving slider.
 */
public class AnimationCapacityParameter {
	public String name;
	public boolean bEnable = false;
	public boolean bConstraint = false;
	public double min = 0;
	public double max = 0;
	public double step = 1;

	public AnimationCapacityParameter(String name) {
		this.name = name;
	}

	void writeBinary(DataOutputStream data_out) throws IOException {
		data_out.writeUTF(name);
		data_out.writeBoolean(bEnable);
		data_out.writeBoolean(bConstraint);
		data_out.writeDouble(min);
		data_out.writeDouble(max);
		data_out.writeDouble(step);
	}

	void readBinary(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		bEnable = dis.readBoolean();
		bConstraint = dis.readBoolean();
		min = dis.readDouble();
		max = dis.readDouble();
		step = dis.readDouble();
	}
}

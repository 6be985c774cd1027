package lorranix;

/**
 * Told when the OpenCL device in use changes, so that device buffers are made again.
 */
public interface RvGPUManListener {

	void onNewDeviceSelected();
}

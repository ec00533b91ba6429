// Stand-in for a Sable sublevel (not served): a moving ship's pose; its render data stands ready once it is tracked.
package dev.ryanhcode.sable.api.sublevel;

public class SubLevel {
    private final Object renderData = new Object();
    private double[] pose = {0, 0, 0, 0};

    public Object getRenderData() {
        return this.renderData;
    }

    public double[] getPose() {
        return this.pose.clone();
    }

    public void setPose(double x, double y, double z, float yaw) {
        this.pose = new double[]{x, y, z, yaw};
    }
}

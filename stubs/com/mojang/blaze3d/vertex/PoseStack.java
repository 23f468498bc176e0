// Stand-in for Minecraft's PoseStack (not the game's code): a stack of 2D
// translations and scales; the depth axis is ignored.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    // {translateX, translateY, scaleX, scaleY}
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[]{0, 0, 1, 1});
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void scale(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[2] *= x;
        pose[3] *= y;
    }

    public float x(float x) {
        return poses.peek()[0] + x * poses.peek()[2];
    }

    public float y(float y) {
        return poses.peek()[1] + y * poses.peek()[3];
    }

    public float scaleX() {
        return poses.peek()[2];
    }

    public float scaleY() {
        return poses.peek()[3];
    }
}

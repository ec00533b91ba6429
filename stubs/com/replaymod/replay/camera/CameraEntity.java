// Stand-in for ReplayMod's CameraEntity (not served): the replay camera, the client's player during a replay.
package com.replaymod.replay.camera;

import net.minecraft.client.player.AbstractClientPlayer;

public class CameraEntity extends AbstractClientPlayer {
}

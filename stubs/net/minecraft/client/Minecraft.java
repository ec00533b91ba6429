// Stand-in for Minecraft's client (not served): the level, the player, the camera and the client thread's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public AbstractClientPlayer player;

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Entity cameraEntity;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Entity getCameraEntity() {
        return this.cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.clientThread;
    }

    // Runs at once on the client thread, otherwise on the next client tick.
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            this.tasks.add(task);
        }
    }

    /**
     * Queued tasks run only when this is called, unlike Minecraft, which drains them every frame.
     */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }
}

// Stand-in for Veil's ClientPacketContext (not served): a packet handled on the client.
package foundry.veil.api.network.handler;

public interface ClientPacketContext extends PacketContext {
}

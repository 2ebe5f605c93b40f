// Part of the game stand-in: one loopback TCP connection between a client and a server, carrying
// framed messages (a kind, then its fields). Payloads travel as bytes written by their STREAM_CODEC.
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class Link {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Link(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Writes one message: its kind and string fields, then raw bytes (may be empty). */
    public synchronized void send(String kind, List<String> fields, byte[] bytes) {
        try {
            out.writeUTF(kind);
            out.writeInt(fields.size());
            for (String f : fields) out.writeUTF(f);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void send(String kind, String... fields) {
        send(kind, List.of(fields), new byte[0]);
    }

    public record Message(String kind, List<String> fields, byte[] bytes) {
    }

    /** Reads the next message; null once the other side has gone. */
    public Message read() {
        try {
            String kind = in.readUTF();
            int n = in.readInt();
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < n; i++) fields.add(in.readUTF());
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new Message(kind, fields, bytes);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendPayload(CustomPacketPayload payload, StreamCodec codec) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(buf), payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        send("payload", List.of(payload.type().id().toString()), bytes);
    }

    public static Object decode(StreamCodec<FriendlyByteBuf, ?> codec, byte[] bytes) {
        return codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}

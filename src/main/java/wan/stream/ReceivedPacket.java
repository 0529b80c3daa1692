package wan.stream;

/**
 * ReceivedPacket - 设备发来的数据包
 *
 * 40字节包头：魔数、命令类型、负载长度，均为小端 int，位于偏移 0、4、8 处
 */
public class ReceivedPacket {
    public int magic;
    public int command;
    public int length;
    public byte[] payload;

    /**
     * 负载由调用方随后从流中读入 payload
     * @param head 40字节包头
     * @param data 调用方的读缓冲（不读取）
     * @param offset 缓冲偏移（不读取）
     */
    public ReceivedPacket(byte[] head, byte[] data, int offset) {
        magic = readIntLittle(head, 0);
        command = readIntLittle(head, 4);
        // Taken from the header as is. A negative value makes the allocation below throw.
        length = readIntLittle(head, 8);
        payload = new byte[length];
    }

    private static int readIntLittle(byte[] b, int at) {
        // Masking with 0xFF stops sign extension. Bytes FF 00 00 00 give 255, not -1.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}

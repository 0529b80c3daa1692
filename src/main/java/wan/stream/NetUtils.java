package wan.stream;

/**
 * NetUtils - 网络相关工具方法
 */
public class NetUtils {

    /**
     * @param ip 待检查的地址
     * @return 不是点分十进制 IPv4 地址时返回 true
     */
    public static boolean isInvalidIp(String ip) {
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected. A
        // null ip throws.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return true;
        }
        for (String part : parts) {
            // The regex runs first, so parseInt only ever sees one to three digits.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param data 字节数组
     * @param length 转换的字节数
     * @return 前 length 个字节的十六进制文本，以空格分隔
     */
    public static String toHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Throws if length exceeds data.length.
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString().trim();
    }
}

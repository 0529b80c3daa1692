package wan.stream;

/**
 * MainListener - WanStreamHelper 的回调接口
 */
public interface MainListener {

    /**
     * 收到设备发来的数据包
     * @param ip 设备 IP
     * @param p 数据包（头部字段与完整负载）
     */
    void onReceived(String ip, ReceivedPacket p);

    /**
     * 与设备的连接失败或断开
     * @param ip 设备 IP
     */
    void onSocketFailed(String ip);
}

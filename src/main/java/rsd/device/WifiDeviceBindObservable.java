/*
 * Binds a Wi-Fi device within one RxJava subscription. It finds the device over UDP by sending a
 * UUID frame and reading back factory information, then activates the device over HTTP to get a
 * feed id, id and access key, and sends these to the device over UDP when the factory information
 * is not valid. It then binds the device over HTTP and emits one WifiDeviceUdpBindResponse. The
 * channel, selector, buffer and target address are fields set up by openUdp and shared by every
 * read and write helper, so closeSockets runs on every exit path.
 */
package rsd.device;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brarevo.http.entity.DeviceActivatCommonResponse;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.brarevo.http.entity.DeviceAdminResponse;
import com.brarevo.http.entity.DeviceBindResponse;

import com.brarevo.http.api.DeviceQueryApi;

import retrofit2.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import rsd.account.AccountHelper;
import rsd.device.bind.FactoryInfo;
import rsd.device.bind.WifiDeviceUdpBindResponse;

public class WifiDeviceBindObservable implements ObservableOnSubscribe<WifiDeviceUdpBindResponse> {
    /**
     * 设备相关接口
     */
    private DeviceQueryApi api;
    /**
     * 设备名
     */
    private String host;
    /**
     * 设备端口
     */
    private int port;
    /**
     * 设备uuid
     */
    private String uuid;
    /**
     * 手机token
     */
    private String token;
    /**
     * user
     */
    private int userId;
    /**
     * mac地址
     */
    private String mac;
    /**
     * 是否广播数据
     */
    private boolean broadcast;
    /**
     * 发送数据的udp
     */
    private DatagramChannel channel;
    /**
     * 数据缓存
     */
    private ByteBuffer buffer;
    /**
     * 选择器
     */
    private Selector selector;
    /**
     * 目标地址
     */
    private InetSocketAddress address;
    /**
     * 是否关闭
     */
    private boolean closed;

    /**
     * Reads the flag set by the cancellable registered in subscribe; openUdp checks it before
     * choosing the connected mode.
     */
    private boolean isCancelled() {
        return closed;
    }

    @Override
    public String toString() {
        return "WifiDeviceBindObservable{" +
                "mHost='" + host + '\'' +
                ", mPort=" + port +
                ", mUUID='" + uuid + '\'' +
                ", mToken='" + token + '\'' +
                ", mUserId=" + userId +
                ", mMac='" + mac + '\'' +
                ", isBroadcast=" + broadcast +
                '}';
    }

    /**
     * Opens no sockets; nothing happens until subscribe runs, and broadcast stays false until
     * openUdp picks a mode.
     */
    public WifiDeviceBindObservable(DeviceQueryApi api, String host, int port, String uuid, String mac, String token, int userId) {
        this.closed = false;
        this.broadcast = false;
        this.api = api;
        this.host = host;
        this.port = port;
        this.uuid = uuid;
        this.mac = mac;
        this.token = token;
        this.userId = userId;
    }

    /**
     * Closes the selector before the channel and nulls both, so a second call does nothing; close
     * errors are only logged.
     */
    private void closeSockets() {
        // 关闭selector
        if (selector != null) {
            try {
                this.selector.close();
            } catch (IOException e) {
                Log.e("WifiDeviceBind", "", e);
            }
            selector = null;
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log.e("WifiDeviceBind", "", e);
            }

            channel = null;
        }
    }

    /**
     * 主要业务流程
     *
     * @param e
     */
    @Override
    public void subscribe(final ObservableEmitter<WifiDeviceUdpBindResponse> e) {
        final String factoryDataInfo;
        final FactoryInfo factoryInfo;
        final DeviceBindResponse mDeviceBindResponse;
        // 取消订阅时停止收发
        e.setCancellable(() -> closed = true);
        try {

            /**
             * 开启udp
             */
            openUdp();
            Log.e("WifiDeviceBind", "openUdp:" + this);
            /**
             * 数据缓存
             */
            buffer = ByteBuffer.allocate(512);
            /**
             * 发送uuid并读取出厂信息
             */
            factoryDataInfo = writeUuidDataAndRead(5, 1, 2000, 5);
            /**
             * 解析出厂信息
             */
            factoryInfo = new FactoryInfo(factoryDataInfo);
            Log.e("WifiDeviceBind", "factoryInfo:" + factoryInfo);

            // 判断是否匹配
            if (TextUtils.isEmpty(factoryInfo.uuid) || !factoryInfo.uuid.startsWith(this.uuid)) {
                closeSockets();
                e.onError(new BindException("\u6ca1\u626b\u63cf\u5230\u5bf9\u5e94\u8bbe\u5907"));
                return;
            }

        } catch (Exception ex) {
            closeSockets();
            e.onError(ex);
            return;
        }

        // These are declared outside the loop because the bind call and onNext read them
        // afterwards; udpBindSuccessData stays null when the UDP feed step is skipped.
        String udpBindSuccessData = null;
        DeviceActivatCommonResponse mActivatResponse = null;
        int feed_id = 0;
        String id = null, accessKey = null;

        // Every path through the body either returns or breaks, so it runs once.
        while (true) {

            try {
                DeviceActivatCommonResponse response = null;
                // 网络异常时最多尝试两次
                for (int i = 0; i < 2; i++) {
                    try {
                        response = activateDevice(token, factoryInfo);
                        break;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                mActivatResponse = response;
                if (mActivatResponse == null) {
                    closeSockets();
                    e.onError(new BindException("\u65e0\u6cd5\u83b7\u53d6\u6388\u6743"));
                    return;
                }

                feed_id = response.getFeed_id();
                Log.e("WifiDeviceBind", "\u83b7\u53d6feedid:" + feed_id);

                id = response.getId();
                accessKey = response.getAccessKey();
            } catch (Exception ex) {
                closeSockets();
                e.onError(ex);
                return;
            }


            // activateDevice already ensures a non-null, successful response. This check also
            // requires a non-empty access key and id and a feed_id of at least 1, because these
            // values go into the UDP frame and the bind call.
            if (isActivatFailed(mActivatResponse)) {
                closeSockets();
                e.onError(new BindException("\u65e0\u6cd5\u83b7\u53d6\u6388\u6743"));
                return;
            }


            // The feed id and access key are sent over UDP only when FactoryInfo.isValid() is
            // false; otherwise the flow goes straight to bindDevice.
            if (!factoryInfo.isValid()) {
                // 发送feed数据
                try {
                    writeFeedIdAccessKey(feed_id, accessKey);
                    Log.e("WifiDeviceBind", "writeUdpFeedIdAccessKeyData");

                    {
                        // Waits for a reply with command byte 2, for at most 2 selects of 8000 ms.
                        // On cancellation this returns null, which fails isBindSuccess and is
                        // reported as BindException("unknown").
                        udpBindSuccessData = readResponse(2, 8000, 2);
                        Log.e("WifiDeviceBind", "bindSuccessInfo:" + udpBindSuccessData);
                        if (!isBindSuccess(udpBindSuccessData)) {
                            closeSockets();
                            e.onError(new BindException(udpBindSuccessData == null ? "unknown" : udpBindSuccessData));
                            return;

                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    closeSockets();
                    e.onError(ex);
                    return;
                }
            } else {
                break;
            }
        }

        try {
            // Binds using the uuid the device reported, not this.uuid.
            mDeviceBindResponse = bindDevice(feed_id, id, accessKey, factoryInfo.uuid);
        } catch (Exception ex) {
            closeSockets();
            e.onError(ex);
            return;
        }


        // The sockets are closed after the single onNext and before onComplete.
        e.onNext(new WifiDeviceUdpBindResponse(
                factoryDataInfo, factoryInfo, mActivatResponse, udpBindSuccessData, mDeviceBindResponse));

        closeSockets();

        e.onComplete();

    }


    /**
     * 判断绑定是否成功
     * udp返回数据包含"success"或"already binded!"即视为成功
     *
     * @param udpBindSuccessData
     */
    public static boolean isBindSuccess(String udpBindSuccessData) {
        // Matches case-insensitively, so "SUCCESS" passes; null or empty data fails.
        return !TextUtils.isEmpty(udpBindSuccessData)
                && (udpBindSuccessData.toLowerCase().contains("success") || udpBindSuccessData.toLowerCase().contains("already binded!"));
    }


    /**
     * 打开UDP
     *
     * @throws IOException
     */
    private void openUdp() throws IOException {
        Log.e("WifiDeviceBind", "openUdp:" + host);
        String host;
        int port;

        host = this.host;
        port = this.port;

        if (!isCancelled() && !TextUtils.isEmpty(host) && !"0.0.0.0".equals(host)) {
            // 直接连接设备地址
            // open a DatagramChannel
            channel = DatagramChannel.open();
            // 设置为广播
            channel.socket().setBroadcast(true);
            // use non-blocking mode
            channel.configureBlocking(false);
            address = new InetSocketAddress(host, port);
            channel.connect(address);

            broadcast = false;
        } else {
            channel = DatagramChannel.open();
            channel.socket().setBroadcast(true);
            // 监听udp端口，等待返回广播信息
            channel.socket().bind(new InetSocketAddress(port));
            // use non-blocking mode
            channel.configureBlocking(false);
            // 初始化发送默认地址
            address = new InetSocketAddress(System.getProperty("rsd.device.host", "255.255.255.255"), port);

            broadcast = true;
        }

        // open a Selector
        // 用于监听多个通道的事件（比如：连接打开，数据到达）。
        selector = Selector.open();
    }

    /**
     * 写Uuid数据
     *
     * @throws IOException
     */
    private void writeUuidData() throws IOException {
        // The payload is the uuid, or "uuid:mac" when a mac is set; buildUuidFrame adds the
        // "RSDWIFI:" prefix.
        byte[] udpUUIDData = FrameCodec.buildUuidFrame(TextUtils.isEmpty(mac) ? uuid : uuid + ":" + mac);
        Log.e("WifiDeviceBind", "writeUdpUUIDData:" + HexUtils.toHex(udpUUIDData));
        // The broadcast channel is not connected, so it must use send with an explicit address;
        // the connected channel uses write.
        if (broadcast) {
            channel.send(ByteBuffer.wrap(udpUUIDData), address);
        } else {
            // 注册写事件
            channel.register(selector, SelectionKey.OP_WRITE);
            channel.write(ByteBuffer.wrap(udpUUIDData));
        }
    }


    /**
     * 写FeedId和AccessKey
     *
     * @param feed_id
     * @param access_key
     * @throws IOException
     */
    private void writeFeedIdAccessKey(int feed_id, String access_key) throws IOException {
        // Uses the userId passed to the constructor. buildFeedIdFrame returns null for an empty
        // access key or a negative userId; isActivatFailed has already rejected an empty access
        // key.
        byte[] udpFeedIdAccessKeyData = FrameCodec.buildFeedIdFrame(feed_id, access_key, userId);
        Log.e("WifiDeviceBind", "udpFeedIdAccessKeyData:" + HexUtils.toHex(udpFeedIdAccessKeyData));
        if (broadcast) {
            channel.send(ByteBuffer.wrap(udpFeedIdAccessKeyData), address);
        } else {
            // 注册写事件
            channel.register(selector, SelectionKey.OP_WRITE);
            channel.write(ByteBuffer.wrap(udpFeedIdAccessKeyData));
        }
    }


    /**
     * 写数据进去，并且读取返回结果
     *
     * @param maxCount                  写数据上限
     * @param scmd                      接受指令
     * @param timeoutMillisReadResponse 超时时间
     * @param readCountMax              读数据上限
     * @throws IOException              发送udp异常（端口不存在）
     */
    private String writeUuidDataAndRead(int maxCount, int scmd, int timeoutMillisReadResponse, int readCountMax) throws IOException {
        // Returns the first non-empty reply payload. A read timeout (BindException) or an IO error
        // is logged and triggers another send. Returns null once the subscription is cancelled.
        int count = 0;
        while (!closed) {
            count++;
            Log.e("WifiDeviceBind", "writeUdpUUIDDataAndRead count:" + count);
            if (count > maxCount) {
                throw new IOException("count > " + maxCount);
            }
            writeUuidData();
            String data = null;
            try {
                try {
                    data = readResponse(scmd, timeoutMillisReadResponse, readCountMax);
                } catch (IOException ex) {
                    Log.e("WifiDeviceBind", "", ex);
                }
                if (!TextUtils.isEmpty(data)) {
                    Log.e("WifiDeviceBind", "factoryInfoStr:" + data);
                    return data;
                }
            } catch (Exception e) {
                Log.e("WifiDeviceBind", "", e);
            }
        }
        return null;
    }

    private String readResponse(int scmd, int timeoutMillisReadResponse, int readCountMax) throws IOException, BindException {
        Log.e("WifiDeviceBind", "read:in");
        // 监听读事件
        channel.register(selector, SelectionKey.OP_READ);
        Log.e("WifiDeviceBind", "read:register, close = " + closed);

        int count = 0;
        while (true) {
            if (closed) {
                return null;
            }
            // count counts selects, not packets: both a select that times out with 0 and a
            // datagram rejected by parseFrame use up one attempt.
            count++;
            if (count > readCountMax) {
                throw new BindException("\u8d85\u65f6");
            }
            // Blocks for up to timeoutMillisReadResponse and returns 0 if no key becomes ready in
            // that time.
            int select = selector.select(timeoutMillisReadResponse);
            Log.e("WifiDeviceBind", "read select:" + select + ",count:" + count);
            if (select > 0) {
                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                SelectionKey selectionKey;
                while (iterator.hasNext()) {
                    selectionKey = iterator.next();
                    // The key must be removed from the selected set; otherwise it stays there and
                    // is handled again after the next select.
                    iterator.remove();

                    Log.e("WifiDeviceBind", "isValid:" + selectionKey.isValid() +
                            ",isReadable:" + selectionKey.isReadable() +
                            ",isWritable:" + selectionKey.isWritable() +
                            ",isAcceptable:" + selectionKey.isAcceptable() +
                            ",isConnectable:" + selectionKey.isConnectable());
                    if (selectionKey.isValid()) {
                        if (selectionKey.isReadable()) {
                            try {
                                // Errors while reading or parsing are only logged, and the loop
                                // keeps waiting until the attempts run out.
                                byte[] packet = readPacket(selectionKey);
                                String responseDataStr = parseFrame(scmd, packet);
                                if (responseDataStr != null) {
                                    return responseDataStr;
                                }
                            } catch (Exception e) {
                                Log.e("WifiDeviceBind", "read", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检测是否是设备发往app的有效报文
     */
    private boolean isValidFrame(@Nullable byte[] data) {
        // An incoming frame must be at least 8 bytes, start with BB 44, end with 44 BB and have
        // byte 3 equal to 0x01, whereas frames built by FrameCodec carry 0x81 there.
        return data != null && data.length >= 8 &&
                data[0] == FrameCodec.header[0] && data[1] == FrameCodec.header[1] &&
                data[data.length - 2] == FrameCodec.trailer[0] && data[data.length - 1] == FrameCodec.trailer[1]
                && data[3] == (byte) 0x01;
    }

    /**
     * 解析报文
     */
    private String parseFrame(int scmd, byte[] data) {
        String result = null;
        if (!isValidFrame(data)) {
            Log.e("WifiDeviceBind", "checkDeviceToAppData(data)");
            return null;
        }
        // Byte 4 must match the command expected by the caller: 1 for the factory-information
        // reply, 2 for the feed reply.
        if (data[4] != scmd) {
            Log.e("WifiDeviceBind", "dataScmd != scmd");
            return null;
        }
        // The payload is everything from index 5 up to the checksum; for example, a 19-byte frame
        // gives the 11 bytes at indices 5–15.
        byte[] mRemDataBytes = new byte[data.length - 8];
        System.arraycopy(data, 5, mRemDataBytes, 0, mRemDataBytes.length);
        result = new String(mRemDataBytes);
        Log.e("WifiDeviceBind", "handleData:dataStr=" + result);
        return result;
    }

    /**
     * Returns the bytes of one datagram, using receive in broadcast mode and read on the connected
     * channel.
     */
    private byte[] readPacket(SelectionKey selectedKey) throws IOException {
        DatagramChannel client = (DatagramChannel) selectedKey.channel();
        // 清空缓存
        buffer.clear();
        if (broadcast) {
            client.receive(buffer);
            // Logs the whole backing array, including stale bytes beyond the received datagram.
            Log.e("WifiDeviceBind", "" + HexUtils.toHex(buffer.array()));
            buffer.flip();

            byte[] dst = new byte[buffer.remaining()];
            buffer.get(dst, 0, dst.length);

            return dst;
        } else {
            int readBytes = client.read(buffer);
            // A result of -1 closes the channel and cancels the key. The null it returns is
            // rejected by parseFrame, so readResponse keeps counting attempts.
            if (readBytes == -1) {
                selectedKey.channel().close();
                selectedKey.cancel();
                return null;
            } else {
                buffer.flip();

                byte[] dst = new byte[buffer.remaining()];
                buffer.get(dst, 0, dst.length);

                return dst;
            }
        }
    }

    /**
     * True for a null or unsuccessful response, an empty access key or id, or a feed_id below 1.
     */
    private boolean isActivatFailed(DeviceActivatCommonResponse mActivatResponse) {
        return mActivatResponse == null
                || !mActivatResponse.isSuccess()
                || TextUtils.isEmpty(mActivatResponse.getAccessKey())
                || mActivatResponse.getFeed_id() < 1
                || TextUtils.isEmpty(mActivatResponse.getId());
    }


    /**
     * 激活设备
     * @param token
     * @param info
     * @throws IOException
     * @throws HttpResponseException
     * @throws BaseResponseException
     */
    private DeviceActivatResponse activateDevice(String token, FactoryInfo info) throws IOException, HttpResponseException, BaseResponseException {
        // A null info sends nulls for every device field.
        String brand = info == null ? null : info.brand;
        String model = info == null ? null : info.model;
        String dev = info == null ? null : info.device;
        String uuid = info == null ? null : info.uuid;
        String mac = info == null ? null : info.mac;

        String encUuid = AccountHelper.encryptPassword(uuid);

        // execute() runs synchronously on the subscribing thread. A non-2xx response throws
        // HttpResponseException, and a missing or unsuccessful body throws BaseResponseException.
        Response<DeviceActivatResponse> mRet = this.api.deviceActivat(uuid, token, brand, model, dev, mac, encUuid).execute();
        if (!mRet.isSuccessful()) {
            throw new HttpResponseException(mRet);
        }
        DeviceActivatResponse mDeviceActivatResponse = mRet.body();
        Log.e("WifiDeviceBind", "getDeviceActivat:" + mDeviceActivatResponse);

        if (mDeviceActivatResponse != null && mDeviceActivatResponse.isSuccess()) {
            return mDeviceActivatResponse;
        } else {
            throw new BaseResponseException(mDeviceActivatResponse);
        }
    }

    private DeviceBindResponse bindDevice(int feed_id, String id, String access_key, String uuid) throws IOException, HttpResponseException, BaseResponseException {
        // 调用协议库绑定feedid、accesskey
        Response<DeviceBindResponse> mRet = this.api.deviceBind(token, feed_id, id, access_key).execute();
        if (!mRet.isSuccessful()) {
            throw new HttpResponseException(mRet);
        }
        DeviceBindResponse mDeviceBindResponse = mRet.body();
        Log.e("WifiDeviceBind", "getDeviceBind:" + mDeviceBindResponse);


        {
            if (mDeviceBindResponse != null && mDeviceBindResponse.isSuccess()) {
                return mDeviceBindResponse;
            } else if (mDeviceBindResponse != null && "4000".equals(mDeviceBindResponse.code)) {
                DeviceAdminResponse response = queryDeviceAdmin(token, id, uuid);
                if (response != null && response.isSuccess() && response.isBind() && !TextUtils.isEmpty(response.adminphone)) {
                    mDeviceBindResponse.msg = "\u8bbe\u5907\u5df2\u7ecf\u4e0e" + response.adminphone + "\u7ed1\u5b9a";
                }
                throw new BaseResponseException(mDeviceBindResponse);
            } else {
                throw new BaseResponseException(mDeviceBindResponse);
            }
        }
    }

    /**
     * Any error is logged and returns null, so a failed lookup never hides the bind error. A
     * non-2xx reply gives a null body and therefore also null.
     */
    private DeviceAdminResponse queryDeviceAdmin(String token, String deviceId, String uuid) {
        try {
            DeviceAdminResponse response = this.api.deviceAdmin(token, deviceId, uuid).execute().body();
            Log.e("WifiDeviceBind", "deviceAdmin:" + response);
            return response;
        } catch (Exception e) {
            Log.e("WifiDeviceBind", "", e);
        }
        return null;
    }
}

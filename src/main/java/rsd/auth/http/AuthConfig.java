package rsd.auth.http;

/**
 * 配置类
 */
public class AuthConfig {
    /**
     * 基础地址
     */
    public static String baseUrl = System.getProperty("rsd.iflyos.url", "https://home.iflyos.cn");
    /**
     * 连接超时
     */
    public static int connectTimeout = 5;
    /**
     * 读取数据超时
     */
    public static int readTimeout = 5;
}

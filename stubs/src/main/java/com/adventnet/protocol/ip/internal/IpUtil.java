/* Stand-in for the server framework's IP utility. */
package com.adventnet.protocol.ip.internal;

public final class IpUtil {
    private IpUtil() {
    }

    /** The network address of the IPv4 address under the mask, as dotted text. */
    public static String getNetAddr(String ipAddress, String netMask) {
        String[] ip = ipAddress.split("\\.");
        String[] mask = netMask.split("\\.");
        StringBuilder net = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            net.append(i == 0 ? "" : ".").append(Integer.parseInt(ip[i]) & Integer.parseInt(mask[i]));
        }
        return net.toString();
    }
}

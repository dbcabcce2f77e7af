package com.hg.util;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Reads the hardware (MAC) address of this host.
 */
public class MacAddressUtil {

    /**
     * The address of the first physical interface by interface index, as hex pairs joined by
     * '-', e.g. "00-1A-2B-3C-4D-5E". Loopback and virtual interfaces and addresses that are not
     * 6 bytes long are skipped. "" when none is found.
     */
    public static String getMacAddress() {
        try {
            ArrayList list = new ArrayList();
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found.
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en.nextElement();
                if (ni.isLoopback() || ni.isVirtual())
                    continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length == 6)
                    list.add(ni);
            }
            Collections.sort(list, new Comparator() {
                public int compare(Object a, Object b) {
                    // Indexes are small, so subtraction cannot overflow; an unknown index (-1)
                    // sorts first.
                    return ((NetworkInterface) a).getIndex() - ((NetworkInterface) b).getIndex();
                }
            });
            if (list.size() > 0)
                return format(((NetworkInterface) list.get(0)).getHardwareAddress());
        } catch (Exception e) {
            // Any failure is logged and gives "".
            Log.error("读取网卡地址失败:" + e.getMessage());
        }
        return "";
    }

    /**
     * Same value as getMacAddress.
     */
    public static String getAddress() {
        return getMacAddress();
    }

    private static String format(byte[] mac) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0)
                sb.append('-');
            // & 0xff turns a negative byte into 0..255, e.g. -1 gives "FF".
            String hex = Integer.toHexString(mac[i] & 0xff).toUpperCase();
            // Single digits are padded, e.g. 10 gives "0A".
            if (hex.length() < 2)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }
}

/*
 * Parses a raw SOCKS5 CONNECT request into a HopRequest.Connect, or into a HopRequest.Bad that
 * carries a Russian reason. It checks version byte 5 and command byte 1, then branches on the
 * address type in byte 3: 1 for IPv4, 3 for a length-prefixed name and 4 for IPv6. readU16 reads
 * the big-endian port that follows each address form.
 */
package com.quavitor.vpn;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

/**
 * Разбор SOCKS5-запроса CONNECT (RFC 1928): чистый побайтовый разбор.
 */
public final class Socks5 {

    public static HopRequest parseRequest(byte[] bytes) {
        // Seven bytes is the smallest valid shape: four header bytes, a zero name length and two
        // port bytes.
        if (bytes.length < 7) {
            return new HopRequest.Bad("запрос короче минимального");
        }
        if ((bytes[0] & 255) != 5) {
            return new HopRequest.Bad("не SOCKS5");
        }
        if ((bytes[1] & 255) != 1) {
            return new HopRequest.Bad("поддерживается только CONNECT");
        }
        int addressType = bytes[3] & 255;
        if (addressType == 1) {
            // IPv4 needs 4 header bytes, 4 address bytes and 2 port bytes, so 10 in all.
            // IntRange(4, 7) is inclusive and covers the four octets.
            if (bytes.length < 10) {
                return new HopRequest.Bad("адрес обрезан");
            }
            return new HopRequest.Connect(CollectionsKt.joinToString(new IntRange(4, 7), ".", "", "", -1, "...", new HostOctetMapper(bytes)), readU16(bytes, 8), false);
        } else if (addressType == 3) {
            int nameLength = bytes[4] & 255;
            // The name starts at offset 5 and the port follows it, so 5 + n + 2 bytes are needed.
            // For example, n = 11 needs 18 bytes and puts the port at offset 16.
            if (bytes.length < nameLength + 7) {
                return new HopRequest.Bad("имя обрезано");
            }
            // The last argument is true only for a domain name. Both literal address types pass
            // false.
            return new HopRequest.Connect(new String(bytes, 5, nameLength, Charsets.UTF_8), readU16(bytes, nameLength + 5), true);
        } else if (addressType != 4) {
            return new HopRequest.Bad("неизвестный тип адреса");
        } else {
            // IPv6 needs 4 header bytes, 16 address bytes and 2 port bytes, so 22 in all.
            if (bytes.length < 22) {
                return new HopRequest.Bad("адрес обрезан");
            }
            IntRange range = RangesKt.until(0, 8);
            ArrayList groups = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator iterator = range.iterator();
            while (iterator.hasNext()) {
                // Group i is read big-endian from offsets 4+2i and 5+2i. toHexString drops leading
                // zeros, so bytes 0x00 and 0x01 give "1", and no "::" compression is applied.
                int offset = (iterator.nextInt() * 2) + 4;
                groups.add(Integer.toHexString((bytes[offset + 1] & 255) | ((bytes[offset] & 255) << 8)));
            }
            return new HopRequest.Connect(CollectionsKt.joinToString(groups, ":", "", "", -1, "...", null), readU16(bytes, 20), false);
        }
    }

    /**
     * Reads an unsigned big-endian value: bytes 0x01 and 0xBB give 443. The caller must ensure
     * offset+1 is within the array.
     */
    public static int readU16(byte[] bytes, int offset) {
        return ((bytes[offset + 1] & 255) | ((bytes[offset] & 255) << 8));
    }
}

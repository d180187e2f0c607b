/*
 * Converts Java values to and from a compact tagged binary form, where each value starts with one
 * tag byte that gives its type and often its length or count. pack walks the value recursively
 * (null, Boolean, UUID, numbers, String, byte[], arrays, collections and maps), concatenating the
 * encodings of nested items. unpack reads one value from the front of a byte array and returns it
 * together with the unread tail, recursing for containers. Each direction keeps its own list of
 * already-seen items for the whole call, and one-byte tags from 0xa0 to 0xc0 refer to entries of
 * that list by position.
 */
package com.connectsdk.service.airplay.util;

import android.util.Pair;

import com.connectsdk.etc.helper.BytesUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AirPlayOPACK {

    /**
     * Starts a fresh shared list, so back-reference positions count from zero for each top-level
     * call.
     */
    @SuppressWarnings("unchecked")
    public static byte[] pack(Object data) {
        ArrayList<byte[]> objects = new ArrayList<>();
        return pack(data, objects);
    }

    /**
     * Returns the decoded value plus whatever bytes follow it; callers can feed the tail back in
     * to read consecutive values.
     */
    public static Pair<Object, byte[]> unpack(byte[] data) {
        ArrayList<Object> objects = new ArrayList();
        return unpack(data, objects);
    }

    /**
     * Encoding is chosen by the runtime type in the order below; an object matching none of the
     * branches leaves res empty and contributes zero bytes.
     */
    private static byte[] pack(Object object, ArrayList<byte[]> objects) {
        byte[] res = new byte[0];
        if (object == null) {
            res = new byte[]{type_none};
        } else if (object instanceof Boolean) {
            res = new byte[1];
            res[0] = (byte) (((Boolean) object) ? type_true : type_false);
        } else if (object instanceof UUID) {
            UUID uuid = (UUID) object;
            // The tag 0x05 is followed by 16 bytes: the high 64 bits, then the low 64 bits, both
            // big-endian (the ByteBuffer default), which is the order unpack reads them back in.
            res = BytesUtil.joinBytes(new byte[]{type_uuid}, ByteBuffer.wrap(new byte[16]).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        } else if (object instanceof Byte) {
            res = BytesUtil.joinBytes(new byte[]{0x30}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((Byte) object).array());
        } else if (object instanceof Short) {
            res = BytesUtil.joinBytes(new byte[]{0x31}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((Short) object).array());
        } else if (object instanceof Integer) {
            int value = (Integer) object;
            // Small values are folded into the tag itself: 5 becomes the single byte 0x08 + 5 =
            // 0x0D. Larger values take a width tag and a little-endian body, so 300 becomes 0x31
            // 0x2C 0x01.
            if (value < 0x28) {
                res = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (value + type_int64_min)).array();
            } else if (value <= 0xFF) {
                res = BytesUtil.joinBytes(new byte[]{0x30}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) value).array());
            } else if (value <= 0x7FFF) {
                res = BytesUtil.joinBytes(new byte[]{0x31}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array());
            } else if (value <= Integer.MAX_VALUE) {
                res = BytesUtil.joinBytes(new byte[]{0x32}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
            } else if (value <= Double.MAX_VALUE) {
                res = BytesUtil.joinBytes(new byte[]{0x33}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
            }
        } else if (object instanceof Double) {
            res = BytesUtil.joinBytes(new byte[]{type_float64}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((Double) object).array());

        } else if (object instanceof String) {
            byte[] bytes = ((String) object).getBytes(StandardCharsets.UTF_8);
            double value = bytes.length;
            // The length is measured in UTF-8 bytes, not characters. Up to 32 bytes, the length is
            // added to 0x40, so "hi" packs to 0x42 'h' 'i'. Longer strings use a 0x61–0x64 tag
            // followed by an explicit little-endian length.
            if (value <= 32) {
                res = BytesUtil.joinBytes(ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (value + type_string_base)).array(), bytes);
            } else if (value <= 0xFF) {
                res = BytesUtil.joinBytes(new byte[]{0x61}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) value).array(), bytes);
            } else if (value <= 0x7FFF) {
                res = BytesUtil.joinBytes(new byte[]{0x62}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array(), bytes);
            } else if (value <= Integer.MAX_VALUE) {
                // Only the low three bytes of the little-endian int are kept, giving a 3-byte
                // length field; unpack reads tag 0x63 as a 3-byte length.
                res = BytesUtil.joinBytes(new byte[]{0x63}, Arrays.copyOfRange(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array(), 0, 3), bytes);
            } else if (value <= Double.MAX_VALUE) {
                res = BytesUtil.joinBytes(new byte[]{0x64}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), bytes);
            }
        } else if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            double value = bytes.length;
            if (value <= 32) {
                // Mirrors the string rules with base 0x70. A 40-byte array packs to 0x91 0x28
                // followed by the 40 bytes.
                res = BytesUtil.joinBytes(ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (value + type_bytes_base)).array(), bytes);
            } else if (value <= 0xFF) {
                res = BytesUtil.joinBytes(new byte[]{(byte) 0x91}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) value).array(), bytes);
            } else if (value <= 0x7FFF) {
                res = BytesUtil.joinBytes(new byte[]{(byte) 0x92}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array(), bytes);
            } else if (value <= Integer.MAX_VALUE) {
                res = BytesUtil.joinBytes(new byte[]{(byte) 0x93}, Arrays.copyOfRange(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array(), 0, 3), bytes);
            } else if (value <= Double.MAX_VALUE) {
                res = BytesUtil.joinBytes(new byte[]{(byte) 0x94}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), bytes);
            }

        } else if (object instanceof Object[]) {
            Object[] objects1 = (Object[]) object;
            // The low nibble holds the element count, capped at 15. An array of 3 items starts
            // with 0xD3, and any array of 15 or more starts with 0xDF.
            res = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (type_array + Math.min(objects1.length, 0xF))).array();
            for (Object obj : objects1) {
                res = BytesUtil.joinBytes(res, pack(obj, objects));
            }
            // With the count capped, a list of 15 or more items is closed with the 0x03
            // terminator, which unpack looks for when the nibble is 15.
            if (objects1.length >= 0xF) {
                res = BytesUtil.joinBytes(res, new byte[]{type_term});
            }
        } else if (object instanceof Collection) {
            Collection objects1 = (Collection) object;
            res = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (type_array + Math.min(objects1.size(), 0xF))).array();
            for (Object obj : objects1) {
                res = BytesUtil.joinBytes(res, pack(obj, objects));
            }
            if (objects1.size() >= 0xF) {
                res = BytesUtil.joinBytes(res, new byte[]{type_term});
            }
        } else if (object instanceof Map) {
            Map map = (Map) object;
            // Each entry is written as its packed key followed by its packed value, in the map's
            // iteration order. The count nibble and terminator follow the same rules as arrays.
            res = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (type_dict + Math.min(map.size(), 0xF))).array();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                res = BytesUtil.joinBytes(res, pack(entry.getKey(), objects), pack(entry.getValue(), objects));
            }
            if (map.size() >= 0xF) {
                res = BytesUtil.joinBytes(res, new byte[]{type_term});
            }
        }

        // Collections.indexOfSubList supplies index. A non-negative index replaces res with the
        // single byte 0xa0 + index. Otherwise, any encoding longer than one byte is recorded in
        // the shared list, so single-byte tags never take a list position.
        int index = Collections.indexOfSubList(Collections.singletonList(objects), Collections.singletonList(res));
        if (index != -1) {
            res = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (type_pointers + index)).array();
        } else if (res.length > 1) {
            objects.add(res);
        }

        return res;
    }

    /**
     * Dispatches on the first byte; data must hold at least one byte. The branch order matters,
     * because several ranges overlap the mask tests further down.
     */
    private static Pair<Object, byte[]> unpack(byte[] data, ArrayList<Object> objects) {
        int size = data.length;
        Object res = null;
        byte[] buff = new byte[0];
        boolean should_add = false;

        // Java bytes are signed, so tags of 0x80 and above arrive negative; adding 256 maps them
        // back to 0–255 for the range comparisons.
        int type = data[0];
        if (type < 0) {
            type += 256;
        }

        if (type == type_true) {
            buff = Arrays.copyOfRange(data, 1, size);
            res = true;
        } else if (type == type_false) {
            buff = Arrays.copyOfRange(data, 1, size);
            res = false;
        } else if (type == type_none) {
            buff = Arrays.copyOfRange(data, 1, size);
        } else if (type == type_uuid) {
            byte[] uuid2 = Arrays.copyOfRange(data, 1, 17);
            buff = Arrays.copyOfRange(data, 17, size);

            UUID uuid = new UUID(ByteBuffer.wrap(uuid2).getLong(), ByteBuffer.wrap(uuid2, 8, 8).getLong());
            res = uuid;
            should_add = true;
        } else if (type == type_int_8_bytes) {
            // Only the first four of the eight little-endian bytes are read as an int, but all
            // eight are consumed from the input.
            byte[] number = Arrays.copyOfRange(data, 1, 9);
            buff = Arrays.copyOfRange(data, 9, size);
            res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getInt();
            should_add = true;
        } else if (type >= type_int64_min && type <= type_int64_max) {
            buff = Arrays.copyOfRange(data, 1, size);
            // Inverse of the small-int fold in pack: tag 0x0D yields 5.
            res = type - type_int64_min;
        } else if (type == type_float32) {
            byte[] number = Arrays.copyOfRange(data, 1, 5);
            buff = Arrays.copyOfRange(data, 5, size);
            res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            should_add = true;
        } else if (type == type_float64) {
            byte[] number = Arrays.copyOfRange(data, 1, 9);
            buff = Arrays.copyOfRange(data, 9, size);
            res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            should_add = true;
        } else if ((type & type_flag_mask) == type_generic_int_base) {
            int fl_int = type & 0x0F;
            // The low nibble n selects a body of 2^n bytes after the tag: 0x30 reads 1 byte, 0x31
            // reads 2, 0x32 reads 4 and 0x33 reads 8. Tags 0x35 and 0x36 share this high nibble
            // but are claimed by the float branches tested earlier, so those branches must stay
            // ahead of this one.
            int length = (int) Math.pow(2, fl_int) + 1;
            byte[] number = Arrays.copyOfRange(data, 1, length);
            if (number.length == 1) {
                res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).get();
            } else if (number.length == 2) {
                res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getShort();
            } else if (number.length == 4) {
                res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (number.length == 8) {
                res = ByteBuffer.wrap(number).order(ByteOrder.LITTLE_ENDIAN).getLong();
            }
            buff = Arrays.copyOfRange(data, length, size);
            should_add = true;
        } else if (type >= type_string_base && type <= type_string_max) {
            String str;
            // When the length folded into the tag exceeds the array length, the rest of the data
            // is taken as the string and nothing remains. Bytes are decoded with the platform
            // default charset.
            if (type - type_string_base > size) {
                byte[] string = Arrays.copyOfRange(data, 1, size);
                str = new String(string);
                buff = new byte[0];
            } else {
                byte[] string = Arrays.copyOfRange(data, 1, type - type_string_base + 1);
                str = new String(string);
                buff = Arrays.copyOfRange(data, type - type_string_base + 1, size);
            }
            res = str;
            should_add = true;
        } else if (type > type_string_max && type <= type_generic_string) {
            int bits = type & 0x0f;
            // The tag's low nibble is the size of the length field: 0x61 gives one byte, 0x62 two,
            // 0x63 three (zero-padded to an int) and 0x64 four. Here length is the offset where
            // the payload starts.
            int length = bits + 1;
            byte[] size_ = Arrays.copyOfRange(data, 1, length);
            long string_length = 0;

            if (size_.length == 1) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).get();
            } else if (size_.length == 2) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            } else if (size_.length == 3) {
                string_length = ByteBuffer.wrap(Arrays.copyOf(size_, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (size_.length == 4) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (size_.length == 8) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getLong();
            }

            // A one-byte length read via get() is signed; adding 256 restores values 0x80–0xFF,
            // for example 0xC8 read as -56 becomes 200.
            if (string_length < 0) {
                string_length += 256;
            }

            // Clamping to size means a declared length beyond the data yields a shorter payload
            // and an empty tail, rather than padding.
            int end = (int) Math.min(length + string_length, size);
            byte[] string = Arrays.copyOfRange(data, length, end);
            String str = new String(string);
            buff = Arrays.copyOfRange(data, end, size);
            res = str;
            should_add = true;
        } else if (type >= type_bytes_base && type <= type_bytes_max) {
            if (type - type_bytes_base > size) {
                byte[] bytes = Arrays.copyOfRange(data, 1, size);
                buff = new byte[0];
                res = bytes;
            } else {
                byte[] bytes = Arrays.copyOfRange(data, 1, type - type_bytes_base + 1);
                buff = Arrays.copyOfRange(data, type - type_bytes_base + 1, size);
                res = bytes;
            }
            should_add = true;
        } else if (type > type_bytes_max && type <= type_generic_bytes) {
            // Same layout as the long-string branch above, but the payload is returned as raw
            // bytes instead of a String.
            int bits = type & 0x0f;
            int length = bits + 1;
            byte[] size_ = Arrays.copyOfRange(data, 1, length);
            long string_length = 0;
            if (size_.length == 1) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).get();
            } else if (size_.length == 2) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            } else if (size_.length == 3) {
                string_length = ByteBuffer.wrap(Arrays.copyOf(size_, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (size_.length == 4) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (size_.length == 8) {
                string_length = ByteBuffer.wrap(size_).order(ByteOrder.LITTLE_ENDIAN).getLong();
            }

            if (string_length < 0) {
                string_length += 256;
            }

            int end = (int) Math.min(length + string_length, size);
            byte[] bytes = Arrays.copyOfRange(data, length, end);
            buff = Arrays.copyOfRange(data, end, size);
            res = bytes;
            should_add = true;
        } else if ((type & type_flag_mask) == type_array) {
            int count = type & 0x0F;
            ArrayList<Object> list = new ArrayList();
            res = list;
            buff = Arrays.copyOfRange(data, 1, size);
            // Count 15 means the number of elements is not stored; items are read until a 0x03
            // byte is at the front, and that byte is then dropped.
            if (count == 15) {
                while (buff[0] != type_term) {
                    Pair<Object, byte[]> res1 = unpack(buff, objects);
                    list.add(res1.first);
                    buff = res1.second;
                }
                buff = Arrays.copyOfRange(buff, 1, buff.length);
            } else {
                for (; count != 0; count--) {
                    Pair<Object, byte[]> res1 = unpack(buff, objects);
                    list.add(res1.first);
                    buff = res1.second;
                }
            }
        } else if ((type & type_dict_mask) == type_dict) {
            int count = type & 0x0F;
            Map dict = new HashMap();
            res = dict;
            buff = Arrays.copyOfRange(data, 1, size);
            if (count == 15) {
                // Keys and values are decoded alternately from the same stream. A repeated key
                // overwrites the earlier entry in the HashMap.
                while (buff[0] != type_term) {
                    Pair<Object, byte[]> key_res = unpack(buff, objects);
                    Pair<Object, byte[]> res2 = unpack(key_res.second, objects);
                    buff = res2.second;
                    dict.put(key_res.first, res2.first);
                }
                buff = Arrays.copyOfRange(buff, 1, buff.length);
            } else {
                for (; count != 0; count--) {
                    Pair<Object, byte[]> key_res = unpack(buff, objects);
                    Pair<Object, byte[]> res2 = unpack(key_res.second, objects);
                    buff = res2.second;
                    dict.put(key_res.first, res2.first);
                }
            }

        } else if (type >= type_pointers && type <= type_pointers_max) {
            // A pointer byte 0xa0 + i returns the i-th value recorded in this call's shared list,
            // so it depends on the earlier values having been decoded first and in the same order.
            res = objects.get(type - type_pointers);
            buff = Arrays.copyOfRange(data, 1, size);
            should_add = true;
        } else if (type >= type_alt_uuid_base && type <= type_alt_uuid_max) {
            // Tags 0xc1–0xc4 carry 1 to 4 raw bytes: 0xc1 reads one byte, 0xc4 reads four. They
            // are returned as a byte array, not a UUID.
            int length = type - type_alt_uuid_base + 2;
            byte[] uuid = Arrays.copyOfRange(data, 1, length);
            res = uuid;
            buff = Arrays.copyOfRange(data, length, size);
            should_add = true;
        } else {
            // unknown type: yields null and consumes the rest of the data
            should_add = true;
        }

        // Only values marked above are recorded, and contains() keeps equal values from taking a
        // second position, so pointer indexes stay aligned with first occurrences.
        if (should_add && !objects.contains(res)) {
            objects.add(res);
        }

        return new Pair<>(res, buff);
    }

    /**
     * Tag byte values and range bounds shared by pack and unpack. Several ranges are contiguous
     * blocks in which the offset from the base encodes a small value or length.
     */
    private static final int type_true = 0x01;
    private static final int type_false = 0x02;
    private static final int type_term = 0x03;
    private static final int type_none = 0x04;
    private static final int type_uuid = 0x05;
    private static final int type_int_8_bytes = 0x06;
    private static final int type_float32 = 0x35;
    private static final int type_float64 = 0x36;
    private static final int type_flag_mask = 0xf0;
    private static final int type_int64_min = 0x08;
    private static final int type_int64_max = 0x2f;
    private static final int type_string_base = 0x40;
    private static final int type_string_max = 0x60;
    private static final int type_generic_string = 0x64;
    private static final int type_generic_int_base = 0x30;
    private static final int type_bytes_base = 0x70;
    private static final int type_bytes_max = 0x90;
    private static final int type_alt_uuid_base = 0xc1;
    private static final int type_alt_uuid_max = 0xc4;
    private static final int type_generic_bytes = 0x94;
    private static final int type_array = 0xd0;
    /**
     * Equal to type_dict, so the dict test matches every tag from 0xe0 to 0xff, with the low
     * nibble as the entry count.
     */
    private static final int type_dict_mask = 0xe0;
    private static final int type_dict = 0xe0;
    private static final int type_pointers = 0xa0;
    private static final int type_pointers_max = 0xc0;
}

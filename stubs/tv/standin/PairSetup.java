// Device stand-in helper (no outside code): what the Apple TV stand-ins (CompanionTv, MrpTv)
// share: TLV8 items and the TV's side of one SRP-6a pair-setup (3072 bits, SHA-512, user
// "Pair-Setup") for the PIN it shows. B and the TV's proof go out at their full lengths.
package tv.standin;

import com.connectsdk.service.airplay.general.AirPlayClientEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayServerEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayXRoutineWithUserIdentity;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class PairSetup {
    static final int TAG_METHOD = 0, TAG_USERNAME = 1, TAG_SALT = 2, TAG_PUBLIC_KEY = 3, TAG_PROOF = 4,
            TAG_ENCRYPTED = 5, TAG_SEQUENCE = 6, TAG_ERROR = 7, TAG_SIGNATURE = 10;

    private final SRP6ServerSession srp;
    /** The M2 reply: salt and B. */
    final byte[] reply;

    /** Pair-setup M1: a new session for the PIN shown. */
    PairSetup(String pin) {
        SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator(params);
        generator.setXRoutine(new AirPlayXRoutineWithUserIdentity());
        byte[] salt = generator.generateRandomSalt(16);
        salt[0] |= 0x80;
        BigInteger verifier = generator.generateVerifier(new BigInteger(1, salt), "Pair-Setup", pin);
        srp = new SRP6ServerSession(params);
        srp.setClientEvidenceRoutine(new AirPlayClientEvidenceRoutine());
        srp.setServerEvidenceRoutine(new AirPlayServerEvidenceRoutine());
        byte[] publicKey = unsigned(srp.step1("Pair-Setup", new BigInteger(1, salt), verifier), 384);
        reply = tlv(TAG_SEQUENCE, new byte[]{2}, TAG_SALT, salt, TAG_PUBLIC_KEY, publicKey);
    }

    /** Pair-setup M3, the client's A and proof: the M4 reply with the TV's proof; SRP6Exception for a wrong PIN. */
    byte[] verify(Map<Integer, byte[]> tlv) throws SRP6Exception {
        BigInteger proof = srp.step2(new BigInteger(1, tlv.get(TAG_PUBLIC_KEY)), new BigInteger(1, tlv.get(TAG_PROOF)));
        return tlv(TAG_SEQUENCE, new byte[]{4}, TAG_PROOF, unsigned(proof, 64));
    }

    /** The session key after a verified M3. */
    byte[] key() {
        return srp.getSessionKeyHash();
    }

    /** The value as a big-endian unsigned number of the given length, as the TV sends it. */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray(), fixed = new byte[length];
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, bytes.length - n, fixed, length - n, n);
        return fixed;
    }

    /** TLV8 from tag/value pairs, values over 255 bytes split into items of the same tag. */
    static byte[] tlv(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < items.length; i += 2) {
            byte[] value = (byte[]) items[i + 1];
            int offset = 0;
            do {
                int n = Math.min(255, value.length - offset);
                out.write((Integer) items[i]);
                out.write(n);
                out.write(value, offset, n);
                offset += n;
            } while (offset < value.length);
        }
        return out.toByteArray();
    }

    /** The items of TLV8 data, split items joined again. */
    static Map<Integer, byte[]> parseTlv(byte[] data) {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        for (int pos = 0; pos + 2 <= data.length; ) {
            int tag = data[pos] & 0xFF, n = data[pos + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(data, pos + 2, Math.min(data.length, pos + 2 + n));
            byte[] before = items.get(tag);
            items.put(tag, before == null ? value : ByteBuffer.allocate(before.length + value.length).put(before).put(value).array());
            pos += 2 + n;
        }
        return items;
    }
}

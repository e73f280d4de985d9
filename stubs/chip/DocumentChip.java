// Stands in for an ID document's chip (a device, not rebuilt here); compiled for tests only.
package chip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain ISO 7816-4 card holding files by file id. It answers SELECT of the eMRTD applet and of a
 * file (6A82 for one it lacks) and READ BINARY at an offset, with no access control. With
 * {@link #wantsBac} set it refuses every read (6982) like a chip that wants BAC, which it does not do.
 */
public class DocumentChip {
  private static final byte[] EMRTD_APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

  private final Map<Integer, byte[]> files = new HashMap<>();
  private byte[] selected;
  public boolean wantsBac;

  public void put(int fid, byte[] content) {
    files.put(fid, content);
  }

  public byte[] transceive(byte[] apdu) {
    int ins = apdu[1] & 0xFF;
    int p1 = apdu[2] & 0xFF;
    int p2 = apdu[3] & 0xFF;
    if (ins == 0xA4) {
      byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
      if (p1 == 0x04) return status(Arrays.equals(data, EMRTD_APPLET) ? 0x9000 : 0x6A82);
      selected = data.length == 2 ? files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : null;
      return status(selected == null ? 0x6A82 : 0x9000);
    }
    if (ins == 0xB0) {
      if (wantsBac) return status(0x6982);
      if (selected == null) return status(0x6986);
      int offset = (p1 << 8) | p2;
      if (offset > selected.length) return status(0x6B00);
      int le = (apdu.length > 4 && apdu[4] != 0) ? apdu[4] & 0xFF : 256;
      int end = Math.min(selected.length, offset + le);
      byte[] answer = Arrays.copyOfRange(selected, offset, end + 2);
      answer[end - offset] = (byte) 0x90;
      answer[end - offset + 1] = 0x00;
      return answer;
    }
    return status(0x6D00);
  }

  private static byte[] status(int sw) {
    return new byte[]{(byte) (sw >> 8), (byte) sw};
  }
}

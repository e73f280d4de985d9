// Joins the app's IsoDep to the stand-in of the document's chip (DocumentChip); compiled for tests only.
package chip;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {
  /** The chip that the next tag holds. */
  public static DocumentChip chip;

  @Override
  @Implementation
  protected byte[] transceive(byte[] data) {
    return chip.transceive(data);
  }
}

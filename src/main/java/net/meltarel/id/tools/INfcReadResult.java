/*
 * Callbacks through which an NFC document read reports progress steps, the parsed MRZ, the face
 * photo as hex with its MIME type, hex security data and a final result.
 */
package net.meltarel.id.tools;

import org.jmrtd.lds.MRZInfo;

public interface INfcReadResult
{

   public void nfcDone(boolean error,
                       String log);


   public void nfcPhoto(String face,
                        String mime);


   public void nfcSecurity(String dg1Hex,
                           String dg2Hex,
                           String sodHex);


   public void nfcMrz(MRZInfo mrz);


   public void nfcProgress(int step);

}

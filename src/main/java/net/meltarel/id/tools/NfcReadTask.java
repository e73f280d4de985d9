/*
 * Reads an electronic passport chip over an IsoDep tag on a background thread using jmrtd. It
 * tries PACE with a BAC key built from document number, birth date and expiry, and runs BAC only
 * if a plain EF.COM read then fails. After that it reads EF.COM and EF.SOD, then DG1 and DG2,
 * keeping each only if its digest equals the hash that the SOD lists for it. Accepted files
 * collect in lds, alongside mrzInfo, face, faceMime and a text log, all written in doInBackground.
 * onPostExecute then reads them on the UI thread. It sends the MRZ, photo and hex security data
 * followed by nfcDone(false), or nfcDone(true) with the log if anything is missing.
 */
package net.meltarel.id.tools;

import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.COMFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.DG1File;
import org.jmrtd.lds.DG2File;
import org.jmrtd.lds.FaceImageInfo;
import org.jmrtd.lds.FaceInfo;
import org.jmrtd.lds.LDS;
import org.jmrtd.lds.MRZInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NfcReadTask extends AsyncTask<Void, Integer, Exception>
{

  private static final String TAG = "MAA-" + "NfcReadTask";

  /**
   * The most attempts each readCOM, readSOD, readDG1 and readDG2 call makes.
   */
  private static final int REREAD = 5;

  /**
   * Step codes passed to nfcProgress, in the order the read reaches them.
   */
  public static final int NFC_AUTHENTICATE = 0x01;
  public static final int NFC_SOD = 0x02;
  public static final int NFC_DG1 = 0x03;
  public static final int NFC_DG2 = 0x04;

  private final IsoDep isoDep;
  private final StringBuilder log;

  /**
   * Null when BACKey rejects its inputs. The constructor only logs this, and it matters only once
   * PACE or BAC uses the key.
   */
  private BACKeySpec bacKey;
  private MRZInfo mrzInfo;
  /**
   * face holds the image bytes as lowercase hex. faceMime is the MIME type that DG2 declares for
   * them.
   */
  private String face, faceMime;

  /**
   * Holds only the files that were accepted. onPostExecute takes DG1, DG2 and SOD from here.
   */
  private final LDS lds;
  private final INfcReadResult nfcresult;


  public NfcReadTask(final Intent intent,
                     final String passport,
                     final String birthdate,
                     final String expiry,
                     final INfcReadResult nfcresult)
  {
    // Puts the provider at position 1 so that it is preferred for the crypto that the reads use.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
    this.log = new StringBuilder();
    // A missing tag or key does not stop construction. It is only logged, and any failure surfaces
    // in doInBackground.
    this.isoDep = NfcSys.getIsoDep(intent);
    try
    {
      this.bacKey = new BACKey(passport, birthdate, expiry);
    }
    catch (Exception e)
    {
      this.bacKey = null;
    }
    if (this.isoDep == null) this.log.append("isoDep is null\n");
    if (this.bacKey == null) this.log.append("bacKey is null\n");
    this.nfcresult = nfcresult;
    this.mrzInfo = null;
    this.lds = new LDS();
  }


  /**
   * Two lowercase hex digits per byte, so {0x0A, 0xFF} gives "0aff". Null gives "", which never
   * equals a non-empty SOD hash, so hash comparisons fail when the digest is missing.
   */
  public static String getHex(final byte[] raw)
  {
    final StringBuilder hex = new StringBuilder();
    if (raw == null) return "";
    for (int i = 0; i < raw.length; i++)
    {
      hex.append(String.format("%02x", raw[i]));
    }
    return hex.toString();
  }


  public static byte[] fromHex(final String hex)
  {
    if (hex == null) return null;
    // Expects an even-length string. With length 3, k rounds up to 2 and the fourth charAt throws.
    // Non-hex characters are not rejected; Character.digit gives -1 for them.
    final int k = (int) Math.round(hex.length() / 2.0);
    final byte[] newbytes = new byte[k];
    int j = 0;
    for (int i = 0; i < newbytes.length; i++)
    {
      final char hi = hex.charAt(j++);
      final char lo = hex.charAt(j++);
      newbytes[i] = (byte) ((Character.digit(hi, 16) << 4) + Character.digit(lo, 16));
    }
    return newbytes;
  }


  /**
   * Hashes with the digest algorithm that the SOD names for its data group hashes. Returns null if
   * the digest is unavailable.
   */
  private byte[] digest(final byte[] raw)
  {
    try
    {
      // Needs the SOD already in lds. Without it this throws inside the try and returns null, so
      // getHex gives "" and every DG comparison fails.
      final MessageDigest digest = MessageDigest.getInstance(this.lds.getSODFile().getDigestAlgorithm());
      return digest.digest(raw);
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * Stops at the first parse that yields a COM file. After REREAD failures it returns quietly, and
   * doInBackground carries on without COM.
   */
  private void readCOM(final PassportService passportService)
  {
    int counter = 0;
    do
    {
      COMFile comFile;
      try
      {
        final CardFileInputStream comIn = passportService.getInputStream(PassportService.EF_COM);
        // lds parses the file from the card stream using the length the card reports.
        this.lds.add(PassportService.EF_COM, comIn, comIn.getLength());
        comFile = this.lds.getCOMFile();
      }
      catch (Exception e)
      {
        this.log.append("readCOM exception: ").append(e.getMessage()).append("\n");
        comFile = null;
      }
      if (comFile != null) return;
      Log.v(TAG, "We need to read COM again, read error");
      this.log.append("We need to read COM again, read error").append("\n");
    }
    while (++counter < REREAD);
    // We do not want to continue
  }


  /**
   * Same retry pattern as readCOM. Giving up leaves lds without a SOD, which makes doInBackground
   * skip every data group.
   */
  private void readSOD(final PassportService passportService)
  {
    int counter = 0;
    do
    {
      SODFile sodFile;
      try
      {
        final CardFileInputStream sodIn = passportService.getInputStream(PassportService.EF_SOD);
        this.lds.add(PassportService.EF_SOD, sodIn, sodIn.getLength());
        sodFile = this.lds.getSODFile();
      }
      catch (Exception e)
      {
        Log.w(TAG, e);
        this.log.append("readSOD exception: ").append(e.getMessage()).append("\n");
        sodFile = null;
      }
      if (sodFile != null) return;
      Log.v(TAG, "We need to read SOD again, read error");
      this.log.append("We need to read SOD again, read error").append("\n");
    }
    while (++counter < REREAD);
    // We do not want to continue
  }


  /**
   * Each attempt parses into a fresh LDS, so a copy is added to this.lds only once its hex digest
   * equals dg1Hash. Returns null after REREAD failed or mismatched reads.
   */
  private MRZInfo readDG1(final PassportService passportService,
                          final String dg1Hash)
  {
    int counter = 0;
    DG1File dg1File = null;
    do
    {
      try
      {
        final LDS tmpLDS = new LDS();
        final CardFileInputStream dg1In = passportService.getInputStream(PassportService.EF_DG1);
        tmpLDS.add(PassportService.EF_DG1, dg1In, dg1In.getLength());
        dg1File = tmpLDS.getDG1File();
      }
      catch (Exception e)
      {
        this.log.append("readDG1 exception: ").append(e.getMessage()).append("\n");
        dg1File = null;
      }
      if (dg1File != null)
      {
        // Only a digest match ends the loop. A mismatch is treated like a read error and uses up
        // one of the REREAD attempts.
        if (getHex(digest(dg1File.getEncoded())).equals(dg1Hash)) break;
        dg1File = null;
      }
      Log.v(TAG, "We need to read DG1 again, read error");
      this.log.append("We need to read DG1 again, read error").append("\n");
    }
    while (++counter < REREAD);
    // We do not want to continue
    if (dg1File == null) return null;
    // The copy that matched is the one stored, so onPostExecute sends exactly the bytes that were
    // checked against the SOD.
    this.lds.add(dg1File);
    return dg1File.getMRZInfo();
  }


  /**
   * Only a DG2 whose hex digest equals dg2Hash is kept; face and faceMime come from that accepted
   * read.
   */
  private void readDG2(final PassportService passportService,
                       final String dg2Hash)
  {
    int counter = 0;
    DG2File dg2File;
    do
    {
      dg2File = null;
      try
      {
        final LDS tmpLDS = new LDS();
        final CardFileInputStream dg2In = passportService.getInputStream(PassportService.EF_DG2);
        tmpLDS.add(PassportService.EF_DG2, dg2In, dg2In.getLength());
        final DG2File readFile = tmpLDS.getDG2File();
        if (readFile == null)
        {
          Log.v(TAG, "We need to read DG2 again, we could not decode it");
          this.log.append("We need to read DG2 again, we could not decode it").append("\n");
          // In a do-while, continue jumps to the ++counter test, so this attempt still counts and
          // the "no photo" log lines below are skipped.
          continue;
        }
        final String hash = getHex(digest(readFile.getEncoded()));
        if (!hash.equals(dg2Hash))
        {
          Log.v(TAG, "We need to read DG2 again, hash error: " + hash + " ? " + dg2Hash);
          this.log.append("We need to read DG2 again, hash error: ").append(hash).append(" ? ").append(dg2Hash).append("\n");
          continue;
        }
        // Images from every FaceInfo are gathered, but only the first one becomes the photo.
        final List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
        final List<FaceInfo> faceInfos = readFile.getFaceInfos();
        for (final FaceInfo faceInfo : faceInfos) allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
        // A matching DG2 with no image is still accepted, but face stays null, and onPostExecute
        // reports that as an error.
        if (!allFaceImageInfos.isEmpty())
        {
          final FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();
          final int imageLength = faceImageInfo.getImageLength();
          Log.v(TAG, "Photo found with length " + imageLength);
          this.log.append("Photo found with length ").append(imageLength).append("\n");
          final DataInputStream dataInputStream = new DataInputStream(faceImageInfo.getImageInputStream());
          final byte[] faceBytes = new byte[imageLength];
          // If the stream holds fewer than imageLength bytes, readFully throws. The catch then
          // leaves dg2File null and the file is read again.
          dataInputStream.readFully(faceBytes, 0, imageLength);
          this.face = getHex(faceBytes);
          this.faceMime = faceImageInfo.getMimeType();
        }
        dg2File = readFile;
      }
      catch (Exception e)
      {
        // a failed read is retried below
      }
      if (dg2File != null) break;
      Log.v(TAG, "We need to read DG2 again, no photo");
      this.log.append("We need to read DG2 again, no photo").append("\n");
    }
    while (++counter < REREAD);
    if (dg2File == null) return;
    this.lds.add(dg2File);
  }


  @Override
  protected Exception doInBackground(final Void... params)
  {
    CardService cardService = null;
    try
    {
      // Opens the card connection. Any failure from here to the end of the reads jumps to the
      // outer catch.
      cardService = CardService.getInstance(this.isoDep);
      cardService.open();
      this.publishProgress(NFC_AUTHENTICATE);
      final PassportService passportService = new PassportService(cardService);
      passportService.open();
      boolean paceSucceeded = false;
      try
      {
        // If the card has no EF.CardAccess or PACE fails, the exception is logged here and the
        // read continues with paceSucceeded false.
        final CardAccessFile cardAccessFile = new CardAccessFile(passportService.getInputStream(PassportService.EF_CARD_ACCESS));
        this.log.append("cardAccessFile\n");
        final Collection<PACEInfo> paceInfos = cardAccessFile.getPACEInfos();
        this.log.append("paceInfos\n");
        if (paceInfos != null && paceInfos.size() > 0)
        {
          this.log.append("paceInfos.size() > 0\n");
          // Only the first PACE entry is tried.
          final PACEInfo paceInfo = paceInfos.iterator().next();
          this.log.append("paceInfo\n");
          passportService.doPACE(this.bacKey,
                                 paceInfo.getObjectIdentifier(),
                                 PACEInfo.toParameterSpec(paceInfo.getParameterId()));
          this.log.append("service.doPACE\n");
          paceSucceeded = true;
          this.log.append("paceSucceeded=true\n");
        }
        else
          this.log.append("paceSucceeded=false\n");
      }
      catch (Exception e)
      {
        this.log.append("pace exception: ").append(e.getMessage()).append("\n");
      }
      // Tells the passport service whether PACE ran before the applet is selected.
      passportService.sendSelectApplet(paceSucceeded);
      this.log.append("service.sendSelectApplet\n");
      // Without PACE, reading one byte of EF.COM tests whether the chip allows access without
      // authentication. BAC runs only if that read throws, and an exception from doBAC ends the
      // whole read through the outer catch.
      if (!paceSucceeded)
      {
        try
        {
          final CardFileInputStream is = passportService.getInputStream(PassportService.EF_COM);
          final int r = is.read();
          Log.v(TAG, "Read EF_COM" + r);
          this.log.append("Read EF_COM\n");
        }
        catch (Exception e)
        {
          this.log.append("Read EF_COM exception: ").append(e.getMessage()).append("\n");
          passportService.doBAC(this.bacKey);
        }
      }
      // readCOM and readSOD do not throw when they give up, so these log lines follow even after
      // failed reads.
      this.readCOM(passportService);
      this.log.append("readCOM\n");
      this.publishProgress(NFC_SOD);
      this.readSOD(passportService);
      this.log.append("readSOD\n");

      final SODFile sodFile = lds.getSODFile();
      if (sodFile != null)
      {
        this.log.append("sodFile != null\n");
        final Map<Integer, byte[]> dgHashes = sodFile.getDataGroupHashes();
        // Only the DG1 and DG2 entries are acted on. Other data groups listed in the SOD are
        // logged and skipped.
        for (final Integer dg : dgHashes.keySet())
        {
          final String hex = getHex(dgHashes.get(dg));
          Log.e(TAG, "Hash for DG" + dg + ":\n" + hex);
          this.log.append("Hash for DG").append(dg).append(": ").append(hex);
          switch (dg)
          {
            case 1:
              this.publishProgress(NFC_DG1);
              // mrzInfo stays null if DG1 never matched its hash.
              this.mrzInfo = this.readDG1(passportService, hex);
              this.log.append("readDG1\n");
              break;
            case 2:
              this.publishProgress(NFC_DG2);
              this.readDG2(passportService, hex);
              this.log.append("readDG2\n");
              break;
          }
        }
      }
      // Null means only that no exception escaped. onPostExecute still checks that every required
      // file was accepted.
      return null;
    }
    catch (Exception e)
    {
      Log.w(TAG, e);
      this.log.append("NFC exception: ").append(e.getMessage()).append("\n");
      // A returned exception makes onPostExecute report nfcDone(true) with the log.
      return e;
    }
    finally
    {
      // The tag connection is let go whether the read ended or failed.
      if (cardService != null) cardService.close();
    }
  }


  @Override
  protected void onProgressUpdate(final Integer... step)
  {
    super.onProgressUpdate(step);
    // Runs on the UI thread and passes on only the first published value.
    this.nfcresult.nfcProgress(step[0]);
  }


  @Override
  protected void onPostExecute(final Exception result)
  {
    super.onPostExecute(result);
    if (result != null)
    {
      this.nfcresult.nfcDone(true, this.log.toString());
      return;
    }
    try
    {
      final DG1File dg1File = lds.getDG1File();
      final DG2File dg2File = lds.getDG2File();
      final SODFile sodFile = lds.getSODFile();
      // All five parts are required. For example, a DG2 that matched but had no image leaves face
      // null and gives an error result.
      if (dg1File == null || dg2File == null || sodFile == null || this.mrzInfo == null || this.face == null)
      {
        this.nfcresult.nfcDone(true, this.log.toString());
        return;
      }
      // The success order is MRZ, photo, security data, then nfcDone(false).
      this.nfcresult.nfcMrz(this.mrzInfo);
      this.nfcresult.nfcPhoto(this.face, this.faceMime);
      this.nfcresult.nfcSecurity(getHex(dg1File.getEncoded()),
                                 getHex(dg2File.getEncoded()),
                                 getHex(sodFile.getEncoded()));
      this.nfcresult.nfcDone(false, this.log.toString());
    }
    catch (Exception e)
    {
      // An exception thrown by getEncoded or by a callback ends in nfcDone(true), possibly after
      // some success callbacks have already run.
      this.nfcresult.nfcDone(true, this.log.toString());
    }
  }

}

/*
 * Tests the NFC jobs of the page bridge. Each test opens a Page, sends it messages as the web page
 * would, and checks the JSON answers posted back on the port. The read helper starts listening,
 * gives ShadowChipIsoDep a DocumentChip filled by Chip, and delivers a mock tag as a new intent.
 * It runs the read task on the calling thread. Chip builds the document files with JMRTD and signs
 * an SOD over their hashes, so a test can vary the digest, the face format or the DG1 hash. Every
 * Page made is told to stop listening after its test.
 */
package net.meltarel.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import chip.DocumentChip;
import chip.ShadowChipIsoDep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.x500.X500Principal;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import net.meltarel.id.tools.NfcReadTask;
import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.lds.COMFile;
import org.jmrtd.lds.DG1File;
import org.jmrtd.lds.DG2File;
import org.jmrtd.lds.FaceImageInfo;
import org.jmrtd.lds.FaceInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.MRZInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.FaceImageInfo.FeaturePoint;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.spongycastle.x509.X509V3CertificateGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class NfcJobsTest {
  /**
   * Carries the document number, birth date and expiry date in the YYMMDD form of the MRZ; they
   * are the same values Chip encodes into DG1.
   */
  private static final String LISTEN =
      "{\"name\":\"listen\",\"number\":\"X12345678\",\"birthday\":\"900101\",\"expiry\":\"301231\"}";
  /**
   * Collects every Page opened through page(), so that stopListening can reach each activity after
   * the test.
   */
  private final List<Page> pages = new ArrayList<>();

  /**
   * Sends stop to each page so that no activity stays registered for foreground NFC dispatch once
   * its test is over.
   */
  @After
  public void stopListening() {
    for (Page page : pages) page.send("nfc", "{\"name\":\"stop\"}");
  }

  /**
   * Opens a Page and marks it ready. With nfc true, the package manager reports the NFC feature
   * before the Page and its activity are built; with false, the feature is left unset.
   */
  private Page page(boolean nfc) {
    if (nfc) {
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
          .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }
    Page page = new Page();
    pages.add(page);
    // Ready lets the activity post to the port; until then its messages are held back, as
    // PageJobsTest.bridgeQueuesUntilReady shows.
    page.send("ready", "{}");
    return page;
  }

  @Test
  public void nfcPermissionWithoutHardware() throws Exception {
    // page(false) leaves the NFC feature off, so the answer is -3, apart from the -2 given for
    // hardware that is present but switched off.
    Page page = page(false);
    page.send("permission", "{\"name\":\"nfc\",\"code\":7}");
    assertEquals(-3, page.lastContent().getInt("granted"));
  }

  @Test
  public void nfcPermissionOffAndOn() throws Exception {
    Page page = page(true);
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(page.activity);
    // A disabled adapter gives -2; once it is enabled and the NFC permission granted, the same
    // request gives 1, and the answer echoes the name and code that were sent.
    shadowOf(adapter).setEnabled(false);
    page.send("permission", "{\"name\":\"nfc\",\"code\":7}");
    assertEquals(-2, page.lastContent().getInt("granted"));
    shadowOf(adapter).setEnabled(true);
    // a normal permission: the system grants it at install
    shadowOf(page.activity.getApplication()).grantPermissions(android.Manifest.permission.NFC);
    page.send("permission", "{\"name\":\"nfc\",\"code\":7}");
    JSONObject answer = page.lastContent();
    assertEquals("nfc", answer.getString("name"));
    assertEquals(7, answer.getInt("code"));
    assertEquals(1, answer.getInt("granted"));
  }

  @Test
  public void listenThenStop() {
    Page page = page(true);
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(page.activity);
    // Listening enables foreground dispatch for this very activity, and the first tech of its
    // first tech list is IsoDep.
    page.send("nfc", LISTEN);
    assertSame(page.activity, shadowOf(adapter).getEnabledActivity());
    assertEquals(IsoDep.class.getName(), shadowOf(adapter).getTechLists()[0][0]);
    page.send("nfc", "{\"name\":\"stop\"}");
    assertSame(page.activity, shadowOf(adapter).getDisabledActivity());
  }

  @Test
  public void readsTheChipIntoThePage() throws Exception {
    // A JPEG face with SHA-256 hashes; null for the DG1 hash lets Chip compute the real one, so
    // the SOD matches the files.
    Chip chip = new Chip(jpegFace(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG, null, "SHA-256");
    List<JSONObject> got = read(chip.card, TagTechnology.ISO_DEP);

    List<Integer> steps = new ArrayList<>();
    // Progress messages carry a step number; a full read reports steps 0 to 4 in that order.
    for (JSONObject c : got) if (c.has("step")) steps.add(c.getInt("step"));
    assertEquals(List.of(0, 1, 2, 3, 4), steps);
    // with takes the first message that has the key, so each check reads the message that carried
    // that part: MRZ fields, then the photo, then the raw files in hex.
    JSONObject mrz = with(got, "first");
    assertEquals("ANNA", mrz.getString("first"));
    assertEquals("MUSTER", mrz.getString("last"));
    assertEquals(Gender.FEMALE.toString(), mrz.getString("gender"));
    assertEquals("AB1234567", mrz.getString("personal"));
    assertEquals("UTO", mrz.getString("state"));
    assertEquals("UTO", mrz.getString("national"));
    // The photo must decode back to the 40 by 50 bitmap that jpegFace drew.
    assertPhoto(with(got, "photo"), 40, 50);
    JSONObject security = with(got, "sod");
    // DG1, DG2 and SOD reach the page as hex from NfcReadTask.getHex, so they are compared to the
    // exact bytes put on the chip.
    assertEquals(NfcReadTask.getHex(chip.dg1), security.getString("dg1"));
    assertEquals(NfcReadTask.getHex(chip.dg2), security.getString("dg2"));
    assertEquals(NfcReadTask.getHex(chip.sod), security.getString("sod"));
    // The last nfc message closes the read: done 1, and error 0 on success.
    JSONObject done = got.get(got.size() - 1);
    assertEquals(1, done.getInt("done"));
    assertEquals(0, done.getInt("error"));
  }

  @Test
  public void jpeg2000FaceReachesThePage() throws Exception {
    // The face is JPEG 2000 here, yet the photo sent to the page must still decode with
    // BitmapFactory at 40 by 50.
    Chip chip = new Chip(jpeg2000Face(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000, null, "SHA-256");
    List<JSONObject> got = read(chip.card, TagTechnology.ISO_DEP);
    assertPhoto(with(got, "photo"), 40, 50);
    assertEquals(0, got.get(got.size() - 1).getInt("error"));
  }

  @Test
  public void sodHashesMadeWithSha1AreChecked() throws Exception {
    // The data group hashes use SHA-1 while the signature stays SHA256withRSA; the read still ends
    // without error.
    Chip chip = new Chip(jpegFace(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG, null, "SHA-1");
    List<JSONObject> got = read(chip.card, TagTechnology.ISO_DEP);
    assertEquals("ANNA", with(got, "first").getString("first"));
    assertEquals(0, got.get(got.size() - 1).getInt("error"));
  }

  @Test
  public void failedReadsEndInError() throws Exception {
    // Three failures follow. First, a chip that answers every read with 6982, as if BAC were
    // needed; then a tag with only NFC-A; then an SOD whose DG1 hash is 32 zero bytes and does not
    // match DG1.
    Chip bac = new Chip(jpegFace(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG, null, "SHA-256");
    bac.card.wantsBac = true;
    assertFailed(read(bac.card, TagTechnology.ISO_DEP));
    assertFailed(read(null, TagTechnology.NFC_A)); // no IsoDep: no chip is asked
    Chip wrongHash = new Chip(jpegFace(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG, new byte[32], "SHA-256");
    List<JSONObject> got = read(wrongHash.card, TagTechnology.ISO_DEP);
    assertFailed(got);
    // A hash mismatch must stop the read before any MRZ field or photo is posted, not only flag an
    // error at the end.
    assertTrue(got.stream().noneMatch(c -> c.has("first") || c.has("photo")));
  }

  /**
   * A failed read still ends with done 1, here with error 1 and a non-empty log text.
   */
  private static void assertFailed(List<JSONObject> got) throws Exception {
    JSONObject done = got.get(got.size() - 1);
    assertEquals(1, done.getInt("done"));
    assertEquals(1, done.getInt("error"));
    assertTrue(done.getString("log").length() > 0);
  }

  /**
   * Decodes the base64 photo and checks the bitmap size; a null bitmap means the bytes were not an
   * image that BitmapFactory can decode.
   */
  private static void assertPhoto(JSONObject message, int width, int height) throws Exception {
    byte[] photo = Base64.decode(message.getString("photo"), Base64.DEFAULT);
    Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
    assertNotNull(bitmap);
    assertEquals(width, bitmap.getWidth());
    assertEquals(height, bitmap.getHeight());
  }

  /**
   * orElseThrow throws NoSuchElementException when no message has the key, which fails the test
   * right there.
   */
  private static JSONObject with(List<JSONObject> got, String key) {
    return got.stream().filter(c -> c.has(key)).findFirst().orElseThrow();
  }

  /** Drives a read as the page does: listen, a tag arrives, the task runs; returns the nfc messages. */
  private List<JSONObject> read(DocumentChip card, int tech) throws Exception {
    Page page = page(true);
    page.send("nfc", LISTEN);
    // The field is static, so each read replaces the previous test's chip. It is set after
    // listening starts and before the tag arrives.
    ShadowChipIsoDep.chip = card;
    // Runs AsyncTask work on the thread that posts it, so the read completes inside the newIntent
    // and idle calls below instead of on a background executor.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The mock tag lists just the given tech, and each listed tech needs its own extras bundle.
    Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{tech}, new Bundle[]{new Bundle()}, 0L);
    // Delivers the tag as a tech-discovered dispatch to the activity that is listening.
    page.controller.newIntent(
        new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    // Runs pending main-looper work so that the task's progress and result reach the port.
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> got = new ArrayList<>();
    // received() holds every message since the Page started, the resume message too; only nfc
    // subjects are kept, each unwrapped to its content.
    for (String text : page.received()) {
      JSONObject message = new JSONObject(text);
      if (message.getString("subject").equals("nfc")) got.add(message.getJSONObject("content"));
    }
    return got;
  }

  /**
   * A plain 40 by 50 face in one colour, compressed as JPEG at quality 90; its size matches the
   * width and height given to FaceImageInfo.
   */
  private static byte[] jpegFace() {
    Bitmap face = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
    face.eraseColor(Color.rgb(200, 150, 120));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    face.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  /**
   * Writes a binary PPM (a P6 header, then one RGB triple for each of the 40*50 pixels) and
   * encodes it to a JP2 file with the JJ2000 encoder.
   */
  private static byte[] jpeg2000Face() throws Exception {
    File dir = Files.createTempDirectory("face").toFile();
    File ppm = new File(dir, "face.ppm");
    try (FileOutputStream out = new FileOutputStream(ppm)) {
      out.write("P6\n40 50\n255\n".getBytes());
      for (int i = 0; i < 40 * 50; i++) out.write(new byte[]{(byte) 200, (byte) 150, 120});
    }
    File jp2 = new File(dir, "face.jp2");
    String[][] all = Encoder.getAllParameters();
    ParameterList defaults = new ParameterList();
    // Column 3 of each parameter entry holds its default; only entries with one are copied, and pl
    // falls back to them for anything not set here.
    for (String[] p : all) if (p[3] != null) defaults.put(p[0], p[3]);
    ParameterList pl = new ParameterList(defaults);
    pl.put("i", ppm.getPath());
    pl.put("o", jp2.getPath());
    // With file_format on, the output is a JP2 file in its box wrapper, not a bare codestream.
    pl.put("file_format", "on");
    new Encoder(pl).run();
    return Files.readAllBytes(jp2.toPath());
  }

  /** A document's files (EF.COM, DG1, DG2, SOD) on a stand-in chip; the SOD signed with a throwaway key. */
  private static class Chip {
    final DocumentChip card = new DocumentChip();
    final byte[] dg1;
    final byte[] dg2;
    final byte[] sod;

    /**
     * Builds DG1 from a fixed MRZ, DG2 from the given face, and an SOD over their hashes. dg1Hash,
     * when not null, replaces the true DG1 hash. digest is used both to hash the data groups and
     * as the digest named in the SOD.
     */
    Chip(byte[] face, int imageType, byte[] dg1Hash, String digest) throws Exception {
      dg1 = new DG1File(new MRZInfo("P", "UTO", "MUSTER", "ANNA", "X12345678", "UTO", "900101",
          Gender.FEMALE, "301231", "AB1234567")).getEncoded();
      FaceImageInfo image = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
          FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3], new int[3],
          FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
          FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0, new FeaturePoint[0], 40, 50,
          new ByteArrayInputStream(face), face.length, imageType);
      // One FaceInfo holding one image; its 40 by 50 must agree with the size the tests expect
      // from the photo.
      dg2 = new DG2File(List.of(new FaceInfo(List.of(image)))).getEncoded();
      MessageDigest hash = MessageDigest.getInstance(digest);
      // The TreeMap keeps the data group numbers sorted, 1 before 2.
      Map<Integer, byte[]> hashes = new TreeMap<>();
      hashes.put(1, dg1Hash != null ? dg1Hash : hash.digest(dg1));
      hashes.put(2, hash.digest(dg2));
      // Each Chip makes a fresh 1024-bit RSA key that signs both the certificate and the SOD;
      // issuer and subject are the same name, so the certificate is self-issued.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      KeyPair keys = generator.generateKeyPair();
      X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
      X500Principal signer = new X500Principal("CN=Test Document Signer");
      certificate.setSerialNumber(BigInteger.ONE);
      certificate.setIssuerDN(signer);
      certificate.setSubjectDN(signer);
      certificate.setNotBefore(new Date(0));
      certificate.setNotAfter(new Date(4102444800000L));
      certificate.setPublicKey(keys.getPublic());
      certificate.setSignatureAlgorithm("SHA256withRSA");
      X509Certificate cert = certificate.generate(keys.getPrivate());
      sod = new SODFile(digest, "SHA256withRSA", hashes, keys.getPrivate(), cert).getEncoded();
      // EF.COM lists DG1 and DG2 as present, matching the files put on the card below.
      card.put(PassportService.EF_COM,
          new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG}).getEncoded());
      card.put(PassportService.EF_DG1, dg1);
      card.put(PassportService.EF_DG2, dg2);
      card.put(PassportService.EF_SOD, sod);
    }
  }
}

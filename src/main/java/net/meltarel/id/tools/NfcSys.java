/*
 * Static helpers around the device's default NfcAdapter. They check whether NFC is present and
 * enabled, open the NFC settings screen, turn foreground dispatch for IsoDep tags on and off for
 * an activity, recognise tech-discovered intents, and pull the IsoDep out of one. A single static
 * _listening flag makes a repeated listen or unlisten return without doing anything. The flag is
 * shared by all activities, so after listen on one activity, listen on another does nothing until
 * unlisten runs. A null activity or a missing adapter makes each method return false, null or
 * nothing.
 */
package net.meltarel.id.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Arrays;

public class NfcSys
{

  private static boolean _listening = false;


  public static boolean exists(final Activity activity)
  {
    if (activity == null) return false;
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
    return (nfc != null);
  }


  public static boolean enabled(final Activity activity)
  {
    if (activity == null) return false;
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
    if (nfc == null) return false;
    return nfc.isEnabled();
  }


  public static void settings(final Activity activity)
  {
    if (activity == null) return;
    final Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
    // NEW_TASK lets the settings screen start in a task of its own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }



  public static void listen(final Activity activity)
  {
    if (_listening) return;
    if (activity == null) return;
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
    if (nfc == null) return;
    // The intent points back at the same activity class, and SINGLE_TOP delivers the tag to the
    // running instance instead of creating a new one.
    final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
    // Above Android 11 (R) a PendingIntent must declare its mutability. It is made mutable here so
    // the system can add the tag extras to it.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
      flag = flag | PendingIntent.FLAG_MUTABLE;
    final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flag);
    // With no intent filters and a tech list naming only IsoDep, dispatch happens only for IsoDep
    // tags, as ACTION_TECH_DISCOVERED.
    final IntentFilter[] filters = null;
    final String[][] techs = new String[][]{new String[]{IsoDep.class.getCanonicalName()}};
    nfc.enableForegroundDispatch(activity, pendingIntent, filters, techs);
    // The flag is set only after dispatch is actually enabled. An early return leaves it false so
    // that a later call can try again.
    _listening = true;
  }


  public static void unlisten(final Activity activity)
  {
    if (!_listening) return;
    if (activity == null) return;
    final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
    if (nfc == null) return;
    nfc.disableForegroundDispatch(activity);
    _listening = false;
  }


  public static boolean listening()
  {
    return _listening;
  }


  public static boolean intent(final Intent intent)
  {
    if (intent == null) return false;
    // Only ACTION_TECH_DISCOVERED counts, which matches the tech-list dispatch set up in listen.
    return NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction());
  }


  public static IsoDep getIsoDep(final Intent intent)
  {
    if (intent == null) return null;
    final Bundle extras = intent.getExtras();
    if (extras == null) return null;
    final Tag tag = extras.getParcelable(NfcAdapter.EXTRA_TAG);
    if (tag == null) return null;
    final String[] techList = tag.getTechList();
    // A tag without IsoDep support yields null rather than an IsoDep.
    if (!Arrays.asList(techList).contains(IsoDep.class.getName())) return null;
    return IsoDep.get(tag);
  }

}

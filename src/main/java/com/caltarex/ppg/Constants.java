package com.caltarex.ppg;

/**
 * Each value below selects a separate DB extension, so the numbers must stay distinct. Stored
 * entries are keyed by the number, not by the constant's name, so renumbering one leaves entries
 * already saved under the old value behind.
 */
public interface Constants extends alcatel.tess.hometop.gateways.utils.Constants
{
	
  /**
   * The DB_PUSHREQ_ID "extension" is used for storing push request entries.
   * The key will be the destination PAP address, and the value will be an xml doc containing all push requests.
   */
  public static final int DB_PUSHREQ_ID    = 22;
  
  /**
   * The DB_PUSHDELAY_ID "extension" is used for storing push request entries.
   * The key will be the received SMS ID, and the value will be an xml doc (PersistablePushEntry).
   */
  public static final int DB_PUSHDELAY_ID    = 23;


  /**
   * The DB_PUSH_INITIATOR "extension" is used for storing push initiators (contentOrigin).
   * The key will be the push initiator id, and the value a DB data.
   */
  public static final int DB_PUSH_INITIATOR_ID = 24;

  /**
   * The DB_PUSHSIA_ID "extension" is used for storing push initiators SIA and access restrictions.
   * The key will be the push initiator id, and the value a DB data.
   */
  public static final int DB_PUSHSIA_ID = 26;

  /**
   * The DB_OLDPUSHREQ_ID "extension" is used for storing dereferenced push requests.
   * The key will be the destination PAP address, and the value a dictionary containing all push requests.
   */
  public static final int DB_OLDPUSHREQ_ID = 37;
  
  /**
   * The DB_SMSDELIVERY_ID "extension" is used for storing WAP push dereference markers.
   * Note that the dereference marker is also contained as text in the received push SMS, so in
   * practice only the keys are of interest.
   * The key will the dereference marker, and the value contains timestamp of reception.
   */
  public static final int DB_SMSDELIVERY_ID = 39;
  
  /**
   * The DB_HANDSETS_ID "extension" is used for storing customizable handset models  mapping.
   * The key will be an IMEITAC, and the value will be a handset provisioning ID.
   */
  public static final int DB_HANDSETS_ID = 111;

  /**
   * The DB_UAPROFS_ID "extension" is used for storing customizable UAProf profile ID mapping
   * The key will be an UAProf URL, and the value will be a handset provisioning ID.
   */
  public static final int DB_UAPROFS_ID = 130;
  
}

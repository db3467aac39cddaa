/**
 * Exposes a native library's functions to Java through a static initializer that loads the library
 * named MSRUsbServiceJNI when the class is first initialized. Each private native method is
 * reached only through a public wrapper whose name adds an X suffix. Most wrappers pass arguments
 * and results through unchanged. The getters from account number to service code convert the
 * native byte array into a String.
 */
public class MSRUsbServiceJNI {
  static {
    // This runs once, during class initialization. If the library cannot be found on
    // java.library.path, System.loadLibrary throws UnsatisfiedLinkError, so the class fails to
    // initialize and no wrapper can be called.
    System.loadLibrary("MSRUsbServiceJNI");
  }

  /**
   * These native declarations are private so that callers go through the X wrappers. JNI binds
   * each one by a symbol built from this class name and the method name, so renaming either breaks
   * the binding when the method is first called.
   */
  private native int OpenMSRUsb(int version, int timeout);
  private native void CloseMSRUsb();
  private native int SetDecodeMode(boolean isoTrack1, boolean isoTrack2,
      boolean isoTrack3, boolean title2Track1, boolean title2Track2,
      int title2Track2Format);
  private native int getDataCount();
  private native int getT4DataCount();
  private native int ClearInput();
  private native void ClearInputProperty();
  private native int getNewCard();
  private native int getT4NewCard();
  private native void setTransmitSentinels(boolean v);
  private native boolean getTransmitSentinels();
  private native void setDecodeData(boolean v);
  private native boolean getDecodeData();
  private native void setParseDecodeData(boolean v);
  private native boolean getParseDecodeData();
  private native void setDeviceEnable(boolean v);
  private native boolean getDeviceEnable();
  private native void setAutoDisable(boolean v);
  private native void setTracksToRead(int v);
  private native int getTracksToRead();
  private native byte[] getTrack1Data();
  private native byte[] getTrack2Data();
  private native byte[] getTrack3Data();
  private native byte[] getTrack4Data();
  private native byte[] getTrack1DiscretionaryData();
  private native byte[] getTrack2DiscretionaryData();
  private native byte[] getAccountNumber();
  private native byte[] getExpirationDate();
  private native byte[] getTitle();
  private native byte[] getFirstName();
  private native byte[] getMiddleInitial();
  private native byte[] getSurname();
  private native byte[] getSuffix();
  private native byte[] getServiceCode();


  /**
   * Version and timeout pass through unchanged, and the native int comes back as-is, because the
   * wrapper adds no checking of its own.
   */
  public int OpenMSRUsbX(int version, int timeout) {
    return OpenMSRUsb(version, timeout);
  }
  public void CloseMSRUsbX() {
    CloseMSRUsb();
  }

  public void setDeviceEnableX(boolean v) {
    setDeviceEnable(v);
  }
  public int SetDecodeModeX(boolean isoTrack1, boolean isoTrack2,
      boolean isoTrack3, boolean title2Track1, boolean title2Track2,
      int title2Track2Format) {
    // Arguments must stay in the declared order, since five of them are booleans and a swapped
    // pair would still compile.
    return SetDecodeMode(isoTrack1, isoTrack2,
      isoTrack3, title2Track1, title2Track2, title2Track2Format);
  }
  public int ClearInputX() {
    return ClearInput();
  }
  public void ClearInputPropertyX() {
    ClearInputProperty();
  }
  public int getDataCountX() {
    return getDataCount();
  }
  public int getT4DataCountX() {
    return getT4DataCount();
  }
  public int getNewCardX() {
    return getNewCard();
  }
  public int getT4NewCardX() {
    return getT4NewCard();
  }
  public void setTransmitSentinelsX(boolean v) {
    setTransmitSentinels(v);
  }
  public boolean getTransmitSentinelsX() {
    return getTransmitSentinels();
  }
  public void setDecodeDataX(boolean v) {
    setDecodeData(v);
  }
  public boolean getDecodeDataX() {
    return getDecodeData();
  }
  public void setParseDecodeDataX(boolean v) {
    setParseDecodeData(v);
  }
  public boolean getParseDecodeDataX() {
    return getParseDecodeData();
  }
  public void setAutoDisableX(boolean v) {
    setAutoDisable(v);
  }
  public boolean getDeviceEnableX() {
    return getDeviceEnable();
  }
  public void setTracksToReadX(int v) {
    setTracksToRead(v);
  }
  public int getTracksToReadX() {
    return getTracksToRead();
  }
  /**
   * The track getters return the native array directly, with no copying or decoding.
   */
  public byte[] getTrack1DataX() {
    return getTrack1Data();
  }
  public byte[] getTrack2DataX() {
    return getTrack2Data();
  }
  public byte[] getTrack3DataX() {
    return getTrack3Data();
  }
  public byte[] getTrack4DataX() {
    return getTrack4Data();
  }
  public byte[] getTrack1DiscretionaryDataX() {
    return getTrack1DiscretionaryData();
  }
  public byte[] getTrack2DiscretionaryDataX() {
    return getTrack2DiscretionaryData();
  }
  public String getAccountNumberX() {
    // new String(byte[]) decodes with the platform default charset, and a null array from native
    // code throws NullPointerException here. The same holds for every String getter below.
    return new String(getAccountNumber());
  }
  public String getExpirationDateX() {
    return new String(getExpirationDate());
  }
  public String getTitleX() {
    return new String(getTitle());
  }
  public String getFirstNameX() {
    return new String(getFirstName());
  }
  public String getMiddleInitialX() {
    return new String(getMiddleInitial());
  }
  public String getSurnameX() {
    return new String(getSurname());
  }
  public String getSuffixX() {
    return new String(getSuffix());
  }
  public String getServiceCodeX() {
    return new String(getServiceCode());
  }
}

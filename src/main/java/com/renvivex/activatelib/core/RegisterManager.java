/*
 * Registers the app with a serial code through a remote service and keeps the granted state both
 * on the server and in local preferences. doRegister runs registerSerial, which validates the
 * code, fetches a check code, sends an encrypted length-prefixed request and decrypts the reply;
 * status 128 is then saved by saveRegisterResult. checkRegisterStatus acts at most once per
 * calendar day, judged by the stored "activation_option" time, counting down days for state "04"
 * and asking the server for state "yy". init must set extraInfo before any request, since every
 * endpoint path is appended to it.
 */
package com.renvivex.activatelib.core;

import android.app.Application;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.activatelib.model.ApiResponse;
import com.renvivex.activatelib.util.DeviceInfo;
import com.renvivex.activatelib.util.PreferenceUtil;
import com.renvivex.activatelib.util.RegisterUtil;
import com.renvivex.activatelib.util.ResponseParser;
import com.renvivex.activatelib.util.TimeUtil;
import com.renvivex.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Register manager
 *
 */
public class RegisterManager extends RegisterBase {

  private static RegisterManager instance;

  /**
   * Singleton; getInstance creates it lazily and the constructor loads the base configuration.
   */
  private RegisterManager() {
    loadConfig();
  }

  public static RegisterManager getInstance() {
    if (instance == null) {
      synchronized (RegisterManager.class) {
        if (instance == null) {
          instance = new RegisterManager();
        }
      }
    }

    return instance;
  }

  /**
   * Runs the base initialisation under the tag "RegisterManager", then picks the base address for
   * all calls, with test selecting the test server.
   */
  public static void init(Application ctx, boolean test) {
    init(ctx, "RegisterManager");
    if (test) {
      extraInfo = "https://linkmsg-test.example/api/v1/register";
    } else {
      extraInfo = "https://linkmsg.example/link/api/v1/register";
    }
  }

  /**
   * 获取注册验证码
   *
   * @return return current register check code
   */
  private String fetchCheckCode() {
    // Plain GET with no parameters; the returned data, which may be null or empty, is the check
    // code registerSerial embeds in its request.
    String url = extraInfo + "/generateCheckCode";
    String strState = HttpManager.getInstance().get(url, null);

    ApiResponse response = ResponseParser.parse(strState, "generateCheckCode");
    return response.getData();
  }

  /**
   * 激活并返回激活结果
   *
   * @param authRequest 搜集到的服务端激活必要信息
   * @return return response string
   */
  private String requestRegister(String authRequest) {
    // Posts the encrypted request to the base address itself, with no extra path, and returns only
    // the reply's data.
    String url = extraInfo;
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("authRequestString", authRequest);
    String strState = HttpManager.getInstance().post(url, paramMap, "application/json; charset=UTF-8");
    ApiResponse response = ResponseParser.parse(strState, "register");
    return response.getData();
  }

  /**
   * Pushes the encoded state to the server under activeKey; repeat is "1" after a fresh
   * registration, or "0"/"1" when handleRegisterStatus counts down.
   */
  private ApiResponse storeActiveValue(String repeat, String activeKey, String activeValue) {
    String url = extraInfo + "/store";
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("repeat", repeat);
    paramMap.put("activeKey", activeKey);
    paramMap.put("activeValue", activeValue);
    String strState = HttpManager.getInstance().post(url, paramMap, "application/json; charset=UTF-8");
    ApiResponse response = ResponseParser.parse(strState, "store");
    return response;
  }

  /**
   * Asks the server for the value stored under activeKey; queryRemoteStatus decodes the reply.
   */
  private ApiResponse queryActiveValue(String activeKey) {
    String url = extraInfo + "/getActiveValueByKey";
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("activeKey", activeKey);
    String strState = HttpManager.getInstance().post(url, paramMap, "application/json; charset=UTF-8");
    ApiResponse response = ResponseParser.parse(strState, "getRegisterResponse");
    return response;
  }

  /**
   * 服务端所需要的激活信息加密
   *
   * @param checkCode    check code
   * @param serialNumber serial number
   * @param macAddress   mac address
   * @param lang         language
   * @return return the encrypted param
   */
  private String encodeAuthRequest(@NonNull String checkCode, @NonNull String serialNumber, @NonNull String macAddress,
      @NonNull String lang) {
    byte[] authRequest = null;
    String authRequestEncode = null;

    // Each field is written as a four-byte little-endian length from intToBytes followed by its
    // characters; writeBytes keeps only the low byte of each char, so "AB" becomes 02 00 00 00 41
    // 42.
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    DataOutputStream dataOutStream = new DataOutputStream(outStream);
    try {
      dataOutStream.write(intToBytes(checkCode.length()));
      dataOutStream.writeBytes(checkCode);
      dataOutStream.write(intToBytes(serialNumber.length()));
      dataOutStream.writeBytes(serialNumber);
      dataOutStream.write(intToBytes(macAddress.length()));
      dataOutStream.writeBytes(macAddress);
      dataOutStream.write(intToBytes(lang.length()));
      dataOutStream.writeBytes(lang);

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Taken in finally so whatever was written is kept even if a write failed; closing the
      // streams afterwards does not change the array.
      authRequest = outStream.toByteArray();
      try {
        dataOutStream.close();
        outStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (authRequest != null) {
      // The buffer is encrypted with the register key; a null or empty result leaves the method
      // returning null, otherwise the text is prefixed with "02".
      byte[] request = RegisterUtil.encrypt("REGISTER_KEY_PLACEHOLDER", authRequest, authRequest.length);
      if (request != null && request.length != 0) {
        authRequestEncode = "02" + new String(request);
      }
    }
    return authRequestEncode;
  }


  /**
   * 解析注册返回数据
   *
   * @param responseString 服务端激活返回数据
   * @return 返回即激活结果实体
   */
  private RegisterResult decodeRegisterResponse(String responseString) {
    // Decryption errors are logged and then treated like a null result, which yields an empty
    // RegisterResult.
    byte[] response = null;
    try {
      response = RegisterUtil.decrypt("REGISTER_KEY_PLACEHOLDER", responseString);
    } catch (Exception e) {
      Logger.error(tag, "decodeRegisterResponse RegisterUtil.decrypt error ", e);
    }

    if (response == null) {
      return new RegisterResult();
    } else {
      // The decrypted layout is a status int at bytes 0-3, a length int at bytes 4-7, then that
      // many bytes of text from offset 8.
      int statusNum = readInt(response, 0);
      int extraLen = readInt(response, 1);
      String str = new String(response, 8, extraLen);
      Logger.debug(tag, "decodeRegisterResponse str:" + str);

      // Status 128 must carry at least three '|'-separated parts, read as auth, serial code and
      // day count; otherwise status 0 is returned with the raw encrypted string. Any other status
      // is returned alone.
      if (statusNum == 128) {
        String[] temp = str.split("\\|");
        if (temp != null && temp.length >= 3) {
          return new RegisterResult(statusNum, temp[0], temp[1], temp[2], str);
        } else {
          Logger.error(tag, "decodeRegisterResponse ：the abnormal result on server's response");
          return new RegisterResult(0, responseString);
        }
      } else {
        return new RegisterResult(statusNum);
      }
    }
  }

  /**
   * Reads four little-endian bytes starting at index*4. The shift uses i*8 with the absolute
   * position i; Java masks int shift distances to five bits, so for index 1 the shifts 32, 40, 48,
   * 56 act as 0, 8, 16, 24, and bytes 04 00 00 00 give 4.
   */
  private int readInt(byte[] buffer, int index) {
    int num = 0;
    int start = index * 4;
    int end = 4 * index + 4;
    for (int i = start; i < end; i++) {
      num += (buffer[i] & 0xff) << i * 8;
    }
    return num;
  }


  /**
   * Little-endian: the value 258 gives bytes 02 01 00 00. The cast to byte cuts the sign-extended
   * top shift back to eight bits.
   */
  public static byte[] intToBytes(int value) {
    byte[] src = new byte[4];
    src[0] = (byte) (value & 0xFF);
    src[1] = (byte) ((value & 0xFF00) >> 8);
    src[2] = (byte) ((value & 0xFF0000) >> 16);
    src[3] = (byte) ((value & 0xFF000000) >> 24);
    return src;
  }

  /**
   * 注册
   *
   * @param registerCode serial number
   */
  private RegisterResult registerSerial(String registerCode) {
    // Checks run in order and return early: no MAC gives an empty result, and a null code or one
    // failing the format check gives status 38. An empty check code, a null encrypted request or a
    // null server reply also gives an empty result.
    String macAddress = DeviceInfo.getMacAddress();
    if (macAddress == null) {
      Logger.debug(tag, "onRegister.macAddress is null");
      return new RegisterResult();
    } else {
      if (registerCode == null) {
        Logger.debug(tag, "onRegister.serialCode is null");
        return new RegisterResult(38);
      } else {
        // The code must contain appCode followed by versionCode at a fixed offset: 2 for
        // 29-character codes, 1 for 20-character codes. With appCode "AB" and versionCode "10", a
        // 20-character code needs "AB10" at characters 1..4; any other length is rejected.
        String appCodeVersion = appCode + versionCode;
        if (registerCode.length() == 29) {
          if (!registerCode.startsWith(appCodeVersion, 2)) {
            Logger.debug(tag, "onRegister.serialCode is not exist, correct length");
            return new RegisterResult(38);
          }
        } else if (registerCode.length() == 20) {
          if (!registerCode.startsWith(appCodeVersion, 1)) {
            Logger.debug(tag, "onRegister.serialCode is not exist, correct length");
            return new RegisterResult(38);
          }
        } else {
          Logger.debug(tag, "onRegister.serialCode is not exist, incorrect length");
          return new RegisterResult(38);
        }

        String checkCode = fetchCheckCode();
        if (TextUtils.isEmpty(checkCode)) {
          return new RegisterResult();
        } else {
          String lang = "";
          Logger.debug(tag, "onRegister checkCode:" + checkCode + ", serialCode:"
              + registerCode + ", macAddress:" + macAddress);

          String authRequestEncode = encodeAuthRequest(checkCode, registerCode, macAddress, lang);
          if (authRequestEncode == null) {
            Logger.debug(tag, "onRegister.authRequestEncode is null");
            return new RegisterResult();
          } else {
            String authResponse = requestRegister(authRequestEncode);
            if (authResponse == null) {
              Logger.debug(tag, "onRegister.authResponse is null");
              return new RegisterResult();
            } else {
              return decodeRegisterResponse(authResponse);
            }
          }
        }
      }
    }
  }

  /**
   * 注册
   *
   * @param code register code
   * @return return the activate result
   */
  public ActivateResult doRegister(String code) {
    // Copies status, auth and day count from the RegisterResult into an ActivateResult; only code
    // 128 is saved, with repeat "1", so the state goes to the server as well as to local storage.
    RegisterResult rr = registerSerial(code);
    Logger.debug(tag, "doRegister.registerResult:" + rr.toString());

    ActivateResult registerStatus =
        new ActivateResult(rr.getStatus(), rr.getAuth(), rr.getDayOrUnit());
    Logger.debug(tag, "doRegister.registerStatus:" + registerStatus.toString());

    // 服务端注册成功，保存授权信息
    if (registerStatus.getCode() == 128) {
      saveRegisterResult("1", registerStatus);
    }

    return registerStatus;
  }

  /**
   * Without a stored key the result is state "xx" and nothing is sent; otherwise the server's
   * value is decoded, and on failure decodeStoreValue gets null with its last flag false.
   */
  private ActivateResult queryRemoteStatus() {
    ActivateResult result;
    String keyState = getStoreValue();
    if (keyState == null) {
      result = new ActivateResult("xx");
    } else {
      ApiResponse response = queryActiveValue(keyState);
      if (response.isSuccess()) {
        ActivateResult temp = decodeStoreValue(response.getData(), true, true);
        result = temp;
      } else {
        result = decodeStoreValue(null, true, false);
      }
    }
    return result;
  }

  /**
   * A null repeat stores only locally. Otherwise the value goes to the server first; if that fails
   * and the day count is not trialDays - 1, the local copy keeps one day more, e.g. days 5 is
   * stored as 6. Every save also records the current time under "activation_option", which
   * checkRegisterStatus reads.
   */
  private void saveRegisterResult(String repeat, ActivateResult registerStatus) {
    if (registerStatus.getStateCode() != null) {
      String activeKey = getStoreValue();
      String activeValue = encodeStoreValue(registerStatus.getStateCode(), registerStatus.getDays());
      if (repeat == null) {
        PreferenceUtil.put(activeKey, (Object) activeValue);
      } else {
        ApiResponse response = storeActiveValue(repeat, activeKey, activeValue);
        if (!response.isSuccess() && registerStatus.getDays() != trialDays - 1) {
          PreferenceUtil.put(activeKey,
              (Object) encodeStoreValue(registerStatus.getStateCode(), registerStatus.getDays() + 1));
        } else {
          PreferenceUtil.put(activeKey, (Object) activeValue);
        }
      }
      PreferenceUtil.put("activation_option", Long.valueOf(System.currentTimeMillis()));
    }
  }

  /**
   * While days remain, one day is taken off and the server is told with repeat "0"; at zero or
   * below the auth is reset and repeat "1" is sent.
   */
  private void handleRegisterStatus(ActivateResult registerStatus) {
    String stateCode;
    if (registerStatus.getDays() > 0) {
      stateCode = "0";
      registerStatus.decrementDays();
    } else {
      stateCode = "1";
      registerStatus.resetAuth();
    }
    saveRegisterResult(stateCode, registerStatus);
  }

  public void checkRegisterStatus() {
    // Yields 0 when nothing is recorded; the checks below run only if the last record is not from
    // today.
    long lastRecordTime = PreferenceUtil.getLong("activation_option", 0L);
    boolean interval = TimeUtil.isSameDay(lastRecordTime);
    if (!interval) {
      ActivateResult localStatus = getRegisterInfo();
      Logger.debug(tag, "checkRegisterStatus.localStatus:" + localStatus.toString());

      String status = localStatus.getStateCode();
      // "xx" does nothing, "01" and "00" only refresh the timestamp, "04" counts down through
      // handleRegisterStatus, and "yy" defers to the server. Any other state leaves the timestamp
      // unchanged, so the next call checks again.
      if (!"xx".equals(status)) {
        if ("01".equals(status) || "00".equals(status)) {
          PreferenceUtil.put("activation_option", Long.valueOf(System.currentTimeMillis()));
        } else {
          if ("04".equals(status)) {
            handleRegisterStatus(localStatus);
          } else if ("yy".equals(status)) {
            checkRemoteStatus();
          }
        }
      }
    }
  }

  /**
   * Same state dispatch as checkRegisterStatus but on server data: "01" and "00" are copied to
   * local storage only, "04" counts down, and "yy" or "xx" change nothing.
   */
  private void checkRemoteStatus() {
    ActivateResult remoteStatus = queryRemoteStatus();
    Logger.debug(tag, "checkRegisterStatus.remoteStatus:" + remoteStatus.toString());

    String status = remoteStatus.getStateCode();
    if (!"xx".equals(status)) {
      if ("01".equals(status) || "00".equals(status)) {
        saveRegisterResult(null, remoteStatus);
      } else {
        if ("04".equals(status)) {
          handleRegisterStatus(remoteStatus);
        } else if ("yy".equals(status)) {
        }
      }
    }
  }

  /**
   * Outcome of one registration attempt; the empty constructor leaves status 0 and every string
   * null, which doRegister passes on unchanged.
   */
  private static class RegisterResult {

    private int status;
    private String response;
    private String auth;
    private String serialCode;
    private String dayOrUnit;

    RegisterResult(int status) {
      this.status = status;
    }

    RegisterResult(int status, String response) {
      this.status = status;
      this.response = response;
    }

    RegisterResult() {

    }

    RegisterResult(int status, String auth, String serialCode, String dayOrUnit, String response) {
      this.status = status;
      this.auth = auth;
      this.serialCode = serialCode;
      this.dayOrUnit = dayOrUnit;
      this.response = response;
    }

    public int getStatus() {
      return status;
    }

    public String getAuth() {
      return auth;
    }

    public String getSerialCode() {
      return serialCode;
    }

    public String getDayOrUnit() {
      return dayOrUnit;
    }

    public String getResponse() {
      return response;
    }

    @Override
    public String toString() {
      return "[status:" + status + ",auth:" + auth + ",serialCode:" + serialCode + ",dayOrUnit:"
          + dayOrUnit +
          ",response:" + response + "]";
    }
  }
}

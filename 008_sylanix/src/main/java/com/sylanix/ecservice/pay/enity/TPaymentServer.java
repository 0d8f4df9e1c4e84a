package com.sylanix.ecservice.pay.enity;

import com.sylanix.hbmxml.EPayServer;

/**
 * One configured payment server (a row of E_PAY_SERVER). The fields are those of the EPayServer
 * record; the payment code reads the PAY_PLATFORM column as "platform". Instances are cached by
 * PaymentDataService, so they stay Serializable through EPayServer.
 */
public class TPaymentServer extends EPayServer {

  private static final long serialVersionUID = 1L;

  public String getPlatform() {
    return getPayPlatform();
  }

  public void setPlatform(String platform) {
    setPayPlatform(platform);
  }
}

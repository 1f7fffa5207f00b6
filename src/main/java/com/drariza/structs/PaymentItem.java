/*
 * Serializable payment record holding an id, a billid, a foodlist string, five float amounts, a
 * paydt string and info text; BillItem wraps one alongside a food count and seat name.
 */
package com.drariza.structs;

import java.io.Serializable;

public class PaymentItem implements Serializable{
  private static final long serialVersionUID = -34624964852928458L;

  /**
   * id starts at -1 and every amount at 0.0F, so an unfilled record reports zero money.
   */
  private int id = -1;
  private String billid = null;
  /**
   * foodlist is a free-form string; nothing in this class parses it.
   */
  private String foodlist = null;
  private float paymoney = 0.0F;
  private float servicemoney = 0.0F;
  private float clearmoney = 0.0F;
  private float kouchumoney = 0.0F;
  /**
   * No setter cross-checks or recomputes amounts; realpaymoney keeps whatever was last set,
   * independent of paymoney, servicemoney, clearmoney and kouchumoney.
   */
  private float realpaymoney = 0.0F;
  /**
   * paydt is held as a plain string; its format is neither parsed nor validated here.
   */
  private String paydt = null;
  private String info = null;

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getBillid()
  {
    return billid;
  }

  public void setBillid(String billid)
  {
    this.billid = billid;
  }

  public String getFoodlist()
  {
    return foodlist;
  }

  public void setFoodlist(String foodlist)
  {
    this.foodlist = foodlist;
  }

  public float getPaymoney()
  {
    return paymoney;
  }

  public void setPaymoney(float paymoney)
  {
    this.paymoney = paymoney;
  }

  public float getServicemoney()
  {
    return servicemoney;
  }

  public void setServicemoney(float servicemoney)
  {
    this.servicemoney = servicemoney;
  }

  public float getClearmoney()
  {
    return clearmoney;
  }

  public void setClearmoney(float clearmoney)
  {
    this.clearmoney = clearmoney;
  }

  public float getKouchumoney()
  {
    return kouchumoney;
  }

  public void setKouchumoney(float kouchumoney)
  {
    this.kouchumoney = kouchumoney;
  }

  public float getRealpaymoney()
  {
    return realpaymoney;
  }

  public void setRealpaymoney(float realpaymoney)
  {
    this.realpaymoney = realpaymoney;
  }

  public String getPaydt()
  {
    return paydt;
  }

  public void setPaydt(String paydt)
  {
    this.paydt = paydt;
  }

  public String getInfo()
  {
    return info;
  }

  public void setInfo(String info)
  {
    this.info = info;
  }

}

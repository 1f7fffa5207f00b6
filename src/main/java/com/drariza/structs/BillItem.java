/*
 * Serializable bean pairing a PaymentItem with a food count and a seat name; it has no logic, so
 * callers keep the three fields consistent themselves.
 */
package com.drariza.structs;

import java.io.Serializable;

public class BillItem implements Serializable{
  private static final long serialVersionUID = 3070705983354497031L;

  private PaymentItem paymentItem;
  /**
   * Defaults to 1, not 0, so a new item counts once until set.
   */
  private int foodcounts = 1;
  private String seatname = null;

  public PaymentItem getPaymentItem()
  {
    return paymentItem;
  }

  public void setPaymentItem(PaymentItem paymentItem)
  {
    this.paymentItem = paymentItem;
  }

  public int getFoodcounts()
  {
    return foodcounts;
  }

  public void setFoodcounts(int foodcounts)
  {
    this.foodcounts = foodcounts;
  }

  public String getSeatname()
  {
    return seatname;
  }

  public void setSeatname(String seatname)
  {
    this.seatname = seatname;
  }

}

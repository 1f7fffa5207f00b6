/*
 * Serializable bean for one sales total (money, food count and bill count) under an id and a paydt
 * string, with plain accessors and no validation.
 */
package com.drariza.structs;

import java.io.Serializable;

public class DaySaleItem implements Serializable{
  private static final long serialVersionUID = 2053071915098923532L;
  
  /**
   * id starts at -1 and the totals at zero, so a fresh instance reads as empty until setters fill
   * it.
   */
  private int id = -1;
  /**
   * Kept as float, so totals summed into it carry binary rounding.
   */
  private float moneys = 0.0F;
  private int foodcounts = 0;
  private int billcounts = 0;
  private String paydt = null;


  public int getId() {
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getFoodcounts()
	{
		return foodcounts;
	}

	public void setFoodcounts(int foodcounts)
	{
		this.foodcounts = foodcounts;
	}

  public int getBillcounts()
  {
    return billcounts;
  }

  public void setBillcounts(int billcounts)
  {
    this.billcounts = billcounts;
  }
  
	public float getMoneys()
  {
    return moneys;
  }

  public void setMoneys(float moneys)
  {
    this.moneys = moneys;
  }

  public String getPaydt()
	{
		return paydt;
	}

	public void setPaydt(String paydt)
	{
		this.paydt = paydt;
	}

}

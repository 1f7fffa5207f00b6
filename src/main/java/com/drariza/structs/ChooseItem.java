/*
 * Serializable pairing of a FoodItem with a count and a pratice string; StateBillUtils builds
 * these when merging bills and reads them when writing bill strings.
 */
package com.drariza.structs;

import java.io.Serializable;

public class ChooseItem implements Serializable{
  private static final long serialVersionUID = -276855992453080514L;
 
  private FoodItem foodItem;
	/**
	 * Starts at 1 so an item built without setCounts counts once.
	 */
	private int counts = 1;
	private String pratice = null;

	public int getCounts()
	{
		return counts;
	}

	public void setCounts(int counts)
	{
		this.counts = counts;
	}

	public String getPratice()
	{
		return pratice;
	}

	public void setPratice(String pratice)
	{
		this.pratice = pratice;
	}

  public FoodItem getFoodItem()
  {
    return foodItem;
  }

  public void setFoodItem(FoodItem foodItem)
  {
    this.foodItem = foodItem;
  }

}

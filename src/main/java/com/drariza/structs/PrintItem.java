/*
 * Serializable holder for one food line of a paid bill, filled field by field through setters and
 * read back by name, counts and price.
 */
package com.drariza.structs;

import java.io.Serializable;

/**
 * One line of a paid bill's food list: name, counts and unit price.
 */
public class PrintItem implements Serializable{
  private static final long serialVersionUID = 1739443552384596695L;

  private int id = -1;
  private String name = null;
  /**
   * Starts at -1 until set; setCounts and setPrice do no range check.
   */
  private int counts = -1;
  private float price = -1.0F;

  public void setId(int id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getCounts()
  {
    return counts;
  }

  public void setCounts(int counts)
  {
    this.counts = counts;
  }

  public float getPrice()
  {
    return price;
  }

  public void setPrice(float price)
  {
    this.price = price;
  }

}

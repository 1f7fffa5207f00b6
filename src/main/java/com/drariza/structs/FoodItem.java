/*
 * Serializable holder for one food's fields, filled and read only through getter and setter pairs.
 * No setter checks its value; numeric fields start at -1 and text fields at null until set.
 */
package com.drariza.structs;

import java.io.Serializable;

/**
 * A row of the Foods table without its photo, which ImageFetcher reads by id. codeid holds the
 * code column, ftypeid type_id. rebate is the percent of the price charged. recommend 1 marks a
 * recommended food. Keep serialVersionUID unchanged.
 */
public class FoodItem implements Serializable{
  private static final long serialVersionUID = 3283504794315334565L;

  private int id = -1;
  private String codeid = null;
  private String name = null;
  private int ftypeid = -1;
  /**
   * -1.0F until set; one portion is charged price × rebate / 100, so price 28 with rebate 90
   * charges 25.2.
   */
  private float price = -1.0F;
  private String unit = null;
  /**
   * -1 until set, which lies outside the percent range rebate holds; the test data stores 100,
   * meaning full price.
   */
  private int rebate = -1;
  private String helpcode = null;
  /**
   * 0 means not recommended; the parameter is a byte, so setRecommend needs a cast when given an
   * int literal.
   */
  private byte recommend = 0;
  /**
   * Kept as text, not a date; nothing here parses it.
   */
  private String buildtime = null;
  private String info = null;

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getCodeid()
  {
    return codeid;
  }

  public void setCodeid(String codeid)
  {
    this.codeid = codeid;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getFtypeid()
  {
    return ftypeid;
  }

  public void setFtypeid(int ftypeid)
  {
    this.ftypeid = ftypeid;
  }

  public float getPrice()
  {
    return price;
  }

  public void setPrice(float price)
  {
    this.price = price;
  }

  public String getUnit()
  {
    return unit;
  }

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public int getRebate()
  {
    return rebate;
  }

  public void setRebate(int rebate)
  {
    this.rebate = rebate;
  }

  public String getHelpcode()
  {
    return helpcode;
  }

  public void setHelpcode(String helpcode)
  {
    this.helpcode = helpcode;
  }

  public byte getRecommend()
  {
    return recommend;
  }

  public void setRecommend(byte recommend)
  {
    this.recommend = recommend;
  }

  public String getBuildtime()
  {
    return buildtime;
  }

  public void setBuildtime(String buildtime)
  {
    this.buildtime = buildtime;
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

/*
 * Serializable holder for one food type's id, name, print flag and info, read and written only
 * through getter and setter pairs.
 */
package com.drariza.structs;

import java.io.Serializable;

/**
 * A row of the Ftypes table; printtype 1 sends its foods to the kitchen slip. Keep serialVersionUID
 * unchanged.
 */
public class FtypeItem implements Serializable{
  private static final long serialVersionUID = -8907186339906318643L;

  private int id = -1;
  private String name = null;
  /**
   * -1 until set, which is neither 1 nor the 0 that the test data stores for a type kept off the
   * slip.
   */
  private int printtype = -1;
  private String info = null;

  public int getId()
  {
    return id;
  }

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

  public int getPrinttype()
  {
    return printtype;
  }

  public void setPrinttype(int printtype)
  {
    this.printtype = printtype;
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

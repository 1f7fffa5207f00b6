/*
 * Plain serializable holder for one floor's id, name and info, each read and written through a
 * getter and setter pair with no checks.
 */
package com.drariza.structs;

import java.io.Serializable;

/**
 * A row of the Floors table. Keep serialVersionUID unchanged.
 */
public class FloorItem implements Serializable{
  private static final long serialVersionUID = 6733131366023003391L;

  /**
   * -1 until setId is called; name and info stay null until set.
   */
  private int id = -1;
  private String name = null;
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

  public String getInfo()
  {
    return info;
  }

  public void setInfo(String info)
  {
    this.info = info;
  }

}

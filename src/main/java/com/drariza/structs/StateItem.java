/*
 * Serializable triple of seat id, state and parent id as ints, each defaulting to -1 until set,
 * with plain accessors and no logic or validation.
 */
package com.drariza.structs;

import java.io.Serializable;

public class StateItem implements Serializable {
  private static final long serialVersionUID = -1847472061972016732L;
  
  private int seatid = -1;
  private int state = -1;
  private int parentid = -1;

  public int getSeatid()
  {
    return seatid;
  }

  public void setSeatid(int seatid)
  {
    this.seatid = seatid;
  }

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getParentid()
  {
    return parentid;
  }

  public void setParentid(int parentid)
  {
    this.parentid = parentid;
  }
  
}

/*
 * Serializable seat record with identifiers, capacity, pricing fields and a state, all behind
 * plain accessors; StateBillUtils reads getId and getState to persist seat states and calls
 * setState to restore them.
 */
package com.drariza.structs;

import java.io.Serializable;

public class SeatItem implements Serializable{
  private static final long serialVersionUID = -3680969928714121133L;
  
  /**
   * Compared by StateBillUtils.matchStateToSeat; if two seats share an id, only the first in
   * GlobalVar.seatItems receives a restored state.
   */
  private int id = -1;
  private String codeid = null;
  private String name = null;
  /**
   * Every numeric field defaults to -1 (floats to -1.0F) and strings to null, so an unfilled seat
   * can be told apart from one set to zero.
   */
  private int floorid = -1;
  private int sites = -1;
  private int used = -1;
  /**
   * No method here combines basemoney, the price fields and servicemoney into a charge.
   */
  private float basemoney = -1.0F;
  private int pricetype = -1;
  private float priceonetime = -1.0F;
  private float priceperhour = -1.0F;
  private float servicemoney = -1.0F;
  private String info = null;
  /**
   * Saved with the id as an "id:state" pair by StateBillUtils.saveSeatState and read back with
   * Integer.parseInt, so it must stay a plain int.
   */
  private int state = -1;
  private int parentid = -1;
  
  public int getId() {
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

	public int getFloorid()
	{
		return floorid;
	}

	public void setFloorid(int floorid)
	{
		this.floorid = floorid;
	}

	public int getSites()
	{
		return sites;
	}

	public void setSites(int sites)
	{
		this.sites = sites;
	}

	public int getUsed()
	{
		return used;
	}

	public void setUsed(int used)
	{
		this.used = used;
	}

	public float getBasemoney()
	{
		return basemoney;
	}

	public void setBasemoney(float basemoney)
	{
		this.basemoney = basemoney;
	}

	public int getPricetype()
	{
		return pricetype;
	}

	public void setPricetype(int pricetype)
	{
		this.pricetype = pricetype;
	}

	public float getPriceonetime()
	{
		return priceonetime;
	}

	public void setPriceonetime(float priceonetime)
	{
		this.priceonetime = priceonetime;
	}

	public float getPriceperhour()
	{
		return priceperhour;
	}

	public void setPriceperhour(float priceperhour)
	{
		this.priceperhour = priceperhour;
	}

	public float getServicemoney()
	{
		return servicemoney;
	}

	public void setServicemoney(float servicemoney)
	{
		this.servicemoney = servicemoney;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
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

  public String getCodeid()
  {
    return codeid;
  }

  public void setCodeid(String codeid)
  {
    this.codeid = codeid;
  }
  
}

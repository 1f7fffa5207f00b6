/*
 * Persists seat states and per-codeid bills in the private "seat_states" preference file, working
 * on the shared GlobalVar.seatItems and GlobalVar.chooseItems lists. Seat states are flattened to
 * "id:state:id:state" and restored onto matching seats. Bills are "foodid/counts" entries joined
 * by "//"; saveBillOverlying merges current choices into an existing bill, and saveTempBill also
 * stores each item's practice text under a separate "temp" key.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.SeatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateBillUtils{
  private static Context mContext = null;
  private static SharedPreferences preference = null;
  private static final String KEY_STATE = "seatstate";
  
  public StateBillUtils(Context context)
  {
    mContext = context;
    preference = mContext.getSharedPreferences("seat_states",
        Context.MODE_PRIVATE);
  }
  
  public void saveSeatState()
  {
    String stateString = null;
    for(SeatItem sitem : GlobalVar.seatItems)
    {
      // The first pair gets no leading colon; e.g. seats 4 (state 1) and 9 (state 0) give
      // "4:1:9:0". If GlobalVar.seatItems is empty, null is passed to putString.
      if(stateString == null)
      {
        stateString = sitem.getId() +":"+sitem.getState();
      }
      else
      {
        stateString = stateString + ":" + sitem.getId() +":"+sitem.getState();
      }
    }
    
    SharedPreferences.Editor editor = preference.edit();
    editor.putString(KEY_STATE, stateString);
    editor.commit();
  }
  
  private void matchStateToSeat(int id,int state){
    for (SeatItem sitem : GlobalVar.seatItems)
    {
      if (sitem.getId() == id)
      {
        sitem.setState(state);
        break;
      }
    }
  }
  
  public void readSeatState() {
    String stateString = preference.getString(KEY_STATE, "");
    // An empty or missing string leaves every seat's current state untouched.
    if(stateString.length() > 0)
    {
      String spliteStrings[] = stateString.split(":");
      if(spliteStrings.length > 0)
      {
        // Tokens are read in id,state pairs, so "4:1:9:0" restores state 1 to seat 4 and 0 to seat
        // 9; ids with no matching seat are ignored, and a non-numeric token makes parseInt throw
        // NumberFormatException.
        for(int i=0;i<spliteStrings.length;i+=2)
        {
          int id = Integer.parseInt(spliteStrings[i]);
          int state = Integer.parseInt(spliteStrings[i+1]);
          matchStateToSeat(id,state);
        }
      }
    }
  }
  
  /**
   * Returns the first item whose food id matches, or null; each item must hold a non-null
   * FoodItem.
   */
  public static ChooseItem getHadItemByid(List<ChooseItem> hadItems,int foodid)
  {
    for(ChooseItem fitem : hadItems)
    {
      if (foodid == fitem.getFoodItem().getId())
      {
        return fitem;
      }
    }
    return null;
  }
  
  public void saveBillOverlying(String codeid,String hadString)
  {
    List<ChooseItem> haddownItems = new ArrayList<ChooseItem>();
    if (hadString != null && hadString.length() > 0)
    {
      String[] hadspliteString = hadString.split("//");
      if ((hadspliteString != null) && (hadspliteString.length > 0))
      {
        for (int i = 0; i < hadspliteString.length; i++)
        {
          String[] haddetailsplitString = hadspliteString[i].split("/");
          // Entries without exactly two parts, such as three-part temp entries, are skipped, as
          // are ids for which GlobalVar.getFoodItemByid returns null.
          if(haddetailsplitString.length == 2)
          {
            int id = Integer.parseInt(haddetailsplitString[0]);
            int counts = Integer.parseInt(haddetailsplitString[1]);
            FoodItem foodItem = GlobalVar.getFoodItemByid(id);
            if(null != foodItem)
            {
              ChooseItem chItem = new ChooseItem();
              chItem.setCounts(counts);
              chItem.setFoodItem(foodItem);
              haddownItems.add(chItem);
            }
          }
        }
      }
    }
    
    // A current choice whose food is already on the bill adds to that entry's count, and new foods
    // are appended; e.g. "5/2//7/1" plus choices 5×3 and 9×1 becomes "5/5//7/1//9/1". Pratice text
    // is not carried over.
    for (int i = 0; i < GlobalVar.chooseItems.size(); i++)
    {
      ChooseItem cItem = GlobalVar.chooseItems.get(i);
      int foodid = cItem.getFoodItem().getId();
      int counts = cItem.getCounts();
      ChooseItem hadItem = getHadItemByid(haddownItems, foodid);
      if (hadItem != null)
      {
        hadItem.setCounts(hadItem.getCounts() + counts);
      } else
      {
        ChooseItem chItem = new ChooseItem();
        chItem.setCounts(counts);
        chItem.setFoodItem(cItem.getFoodItem());
        haddownItems.add(chItem);
      }
    }
    
    String billString = "";
    for(int i=0;i<haddownItems.size();i++)
    {
      ChooseItem cItem = haddownItems.get(i);
      int id = cItem.getFoodItem().getId();
      int counts = cItem.getCounts();
      if(i == 0)
      {
        billString = id+"/"+counts;
      }
      else
      {
        billString = billString +"//"+id+"/"+counts;
      }
    }
    saveBillDirect(codeid,billString);
  }
  
  public void saveBillDirect(String codeid,String billString)
  {
    SharedPreferences.Editor editor = preference.edit();
    // Bill and temp keys share this file with the seat state key, told apart only by their "bill"
    // and "temp" prefixes.
    editor.putString("bill"+codeid, billString);
    editor.commit();
  }
  
  public String readBill(String codeid)
  {
    return preference.getString("bill"+codeid, "");
  }
  
  public void removeBill(String codeid)
  {
    SharedPreferences.Editor editor = preference.edit();
    editor.remove("bill"+codeid);
    editor.commit();
  }

  public void saveTempBill(String codeid)
  {
    SharedPreferences.Editor editor = preference.edit();
    String billString = "";
    for (int i = 0; i < GlobalVar.chooseItems.size(); i++)
    {
      ChooseItem cItem = GlobalVar.chooseItems.get(i);
      int id = cItem.getFoodItem().getId();
      int counts = cItem.getCounts();
      String practiceString = cItem.getPratice();
      if (practiceString != null)
      {
        // "//" is listed before "/", so a double slash becomes one ";" rather than two; stripping
        // separators and line breaks keeps each entry splittable into exactly three parts, e.g.
        // "less/salt" saves as "less;salt".
        Pattern p = Pattern.compile("\t|\r|\n|//|/");
        Matcher m = p.matcher(practiceString);
        practiceString = m.replaceAll(";");
      }
      
      // A single space stands in for missing text because String.split drops trailing empty
      // strings, which would leave the entry with only two parts.
      if(practiceString == null || practiceString.length() <= 0)
      {
        practiceString = " ";
      }
      
      if (billString.length() <= 0)
      {
        billString = id + "/" + counts +"/"+ practiceString;
      } else
      {
        billString = billString + "//" + id + "/" + counts+"/"+practiceString;
      }
    }
    editor.putString("temp" + codeid, billString);
    editor.commit();
  }

  public String readTempBill(String codeid)
  {
    return preference.getString("temp" + codeid, "");
  }

  public void removeTempBill(String codeid)
  {
    SharedPreferences.Editor editor = preference.edit();
    editor.remove("temp" + codeid);
    editor.commit();
  }
}

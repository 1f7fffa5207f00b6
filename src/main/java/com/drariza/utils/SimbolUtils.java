/*
 * Static text helpers: pinyin initials of Chinese text through pinyin4j, and the current local
 * time as a formatted string.
 */
package com.drariza.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SimbolUtils{

  /**
   * 取每个汉字拼音的首字母（小写），其他字符原样保留。多音字取第一个读音。
   */
  public static String getFirstSpell(String chinese)
  {
    StringBuffer spell = new StringBuffer();
    // A null argument throws NullPointerException here; an empty string gives an empty result.
    for (char c : chinese.toCharArray())
    {
      String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
      if (pinyins != null && pinyins.length > 0)
      {
        spell.append(Character.toLowerCase(pinyins[0].charAt(0)));
      }
      else
      {
        // Characters with no pinyin reading, such as digits and Latin letters, are kept, so "A1"
        // stays "A1".
        spell.append(c);
      }
    }
    return spell.toString();
  }

  /**
   * 当前时间，格式 yyyy-MM-dd HH:mm:ss。
   */
  public static String getCurrentDataTimeString()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

}

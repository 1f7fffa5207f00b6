/*
 * Holds the app's shared in-memory state as static fields: catalogue lists, the current seat, that
 * seat's chosen list and search results. Lookup helpers scan these lists linearly and return the
 * first match or null. Screens read and write the lists directly, so their contents depend on the
 * order in which screens fill and clear them.
 */
package com.drariza.cnswybao;

import com.drariza.structs.ChooseItem;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.SeatItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalVar {

	public static final int FS_WEIXIADAN = 0;// 座位未下单
	public static final int FS_XIADAN = 1;// 座位已下单

	public static final int SS_FREE = 0;// 座位闲闲
	public static final int SS_USED = 1;// 座位有人

	public static final int MAXFOOD_ID = 1000000;// 最大的菓品ID

	public static List<FloorItem> floorItems = new ArrayList<FloorItem>();
	public static List<SeatItem> seatItems = new ArrayList<SeatItem>();
	public static List<FtypeItem> ftypeItems = new ArrayList<FtypeItem>();
	public static List<FoodItem> foodItems = new ArrayList<FoodItem>();
	public static List<ChooseItem> chooseItems = new ArrayList<ChooseItem>();// 本桌已点菜列表
	public static List<List<FoodItem>> orderFoodItems = new ArrayList<List<FoodItem>>();
	public static List<FoodItem> findFoodItems = new ArrayList<FoodItem>();// 搜寻到的菓品列表

	public static String programpath = null;// 系统根目录
	/**
	 * The seat whose order is being taken; the ordering screen uses it for its title and as the
	 * key of the saved bill.
	 */
	public static SeatItem select_seatitem = null;

	public static final String[] Sheets = { "大图片模式", "小图片模式", "列表模式" };

	public static boolean would_to_reload_datas = false;// 是否需要重载数据

	public static String current_phone = null;// 当前登录帐号的电话号码
	public static String used_to_dtstring = null;// 当前登录帐号的有效使用期
	public static int left_used_days = 0;// 帐号使用期剩余天数

	public static int listview_pagecounts = 12;// ListView每页显示个数
	public static int listview_realpaddingleftright = 0;// ListView实际水平padding位
	public static int listview_realpaddingtopbottom = 0;// ListView实际上下padding位

	// 检测菓品是否已点
	public static boolean isChoosed(int id) {
		// Linear scan that stops at the first entry whose food id matches; ids are compared
		// through each entry's FoodItem.
		boolean isChoose = false;

		for (ChooseItem fitem : chooseItems) {
			if (id == fitem.getFoodItem().getId()) {
				isChoose = true;
				break;
			}
		}

		return isChoose;
	}

	// 根据给定ID读取已点列表项
	public static ChooseItem getChooseItemByid(int id) {
		ChooseItem chooseItem = null;

		for (ChooseItem fitem : chooseItems) {
			if (id == fitem.getFoodItem().getId()) {
				chooseItem = fitem;
				break;
			}
		}

		return chooseItem;
	}

	// 根据给定ID读取菓品项
	public static FoodItem getFoodItemByid(int id) {
		FoodItem foodItem = null;

		for (FoodItem fitem : foodItems) {
			if (id == fitem.getId()) {
				foodItem = fitem;
				break;
			}
		}

		return foodItem;
	}

	// 根据给定ID读取座位项
	public static SeatItem getSeatItemByid(int id) {
		SeatItem seatItem = null;

		for (SeatItem sitem : seatItems) {
			if (id == sitem.getId()) {
				seatItem = sitem;
				break;
			}
		}

		return seatItem;
	}

	// 根据给定ID读取菓品分类
	public static FtypeItem getFtypeItemByid(int id) {
		FtypeItem ftypeItem = null;

		for (FtypeItem ftitem : ftypeItems) {
			if (id == ftitem.getId()) {
				ftypeItem = ftitem;
				break;
			}
		}

		return ftypeItem;
	}

	// 将dp转化成px大小
	public static int diptopx(float scale, float dipValue) {
		// Rounds to the nearest value by adding 0.5 before truncating: scale 1.5 and 10.3 dp give
		// 15.45 + 0.5 = 15.95, which becomes 15.
		return (int) (dipValue * scale + 0.5f);
	}

	// pxtodip,将px转化成dp大小
	public static int pxtodip(float scale, float pxValue) {
		// Same rounding in reverse: 25 px at scale 1.5 is 16.67 + 0.5 = 17.17, which becomes 17.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int seat_gridview_colwidth = 170;// dip
}
